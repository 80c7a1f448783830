/*
 * Account and session tests run against the test server through real screens. Each test sets up
 * users and tracks on the server, drives the screens by clicking, and follows the activity chain
 * with follow/open from the base class. Then it checks the logged user, the stored database and
 * the system accounts of type com.pelratro.mmc. The social tests answer the SDKs' activity
 * requests by hand. The authenticator and sync tests bind the app's services as the system would.
 * Helpers at the end fill forms, find buttons by text and talk to the server over plain HTTP as a
 * second device.
 */
package com.pelratro.mmc.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.FacebookActivity;
import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.account.AuthenticatorService;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.Device;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.synchronize.request.json.LoginRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.Login;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.activity.Registration;
import com.pelratro.mmc.view.activity.TermsAndConditions;
import com.pelratro.mmc.view.dialog.Alert;
import com.pelratro.mmc.view.fragment.Devices;
import com.pelratro.mmc.view.fragment.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 11 of the survey (account and session): signing in, joining, the social paths, logging
 * out, devices, the account screen and the system account with its sync adapter.
 */
public class AccountJobsTest extends AppTestBase {

	// job 1

	@Test
	public void launchLogsStoredUserInAndOpensMain() throws Exception {
		storedUser("bo@example.com");
		// Taken before newProcess so it can be compared with the session held after the restart.
		String session = NetworkManager.getInstance().getJSessionId();
		// Clears the singletons a second time inside the test; the stored user survives and is
		// what the launch finds.
		newProcess();
		// The launcher intent has MAIN/LAUNCHER like a tap on the home screen, not the
		// performLogin extra that signIn sends.
		start(LoginProgress.class, launcher());
		follow(Main.class);

		assertTrue(app().getLoggedUser().isAuthenticated());
		// The stored session was checked with the server and kept: no new login was needed.
		assertEquals(session, NetworkManager.getInstance().getJSessionId());
		assertEquals("bo@example.com", accounts()[0].name);
	}

	@Test
	public void launchWithServerUnreachableKeepsStoredUserOffline() throws Exception {
		storedUser("bob@example.com");
		newProcess();
		String address = System.getProperty("mmc.server");
		// Port 1 on the local host refuses connections at once, so the app sees the server as
		// unreachable without a long timeout.
		System.setProperty("mmc.server", "http://127.0.0.1:1");
		try {
			start(LoginProgress.class, launcher());
			follow(Main.class);
		} finally {
			// Restored in finally so later tests of the class reach the test server again even if
			// this one fails.
			System.setProperty("mmc.server", address);
		}

		assertTrue(app().getLoggedUser().isAuthenticated());
		// Offline, the user is still let in from the stored data and only told by a toast.
		assertEquals(app().getString(R.string.no_reception_message), ShadowToast.getTextOfLatestToast());
	}

	// job 2

	@Test
	public void welcomeScreenOpensSignInAndJoin() throws Exception {
		start(LoginProgress.class, launcher());
		follow(Login.class).findViewById(R.id.login).performClick();
		follow(Credentials.class);

		// The second path starts Login again instead of going back, so the Credentials screen from
		// the first path does not get in the way.
		start(Login.class).findViewById(R.id.join).performClick();
		follow(Registration.class);
	}

	@Test
	public void welcomeScreenRefusesSignInAndJoinOffline() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the welcome screen finds the app offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start(LoginProgress.class, launcher());
		Login login = follow(Login.class);

		login.findViewById(R.id.login).performClick();
		assertAlert(R.string.network_error_message);
		login.findViewById(R.id.join).performClick();
		assertAlert(R.string.network_error_message);
		// Neither click may open a screen; the alerts are all the user gets.
		assertNull(nextStarted());
	}

	// job 3

	@Test
	public void logInWithEmailAndPasswordReachesMain() throws Exception {
		server.addUser("ann@example.com", "secret", "Ann Lee");
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText("ann@example.com");
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		credentials.findViewById(R.id.login).performClick();

		// The login itself runs in LoginProgress, which then opens Main.
		follow(LoginProgress.class);
		Main main = follow(Main.class);

		assertTrue(app().getLoggedUser().isAuthenticated());
		// A successful login also adds a system account named by the email.
		assertEquals("ann@example.com", AccountManager.get(main).getAccountsByType("com.pelratro.mmc")[0].name);
	}

	@Test
	public void loginOfAnotherUserReplacesTheStoredUserAndLibrary() throws Exception {
		server.addUser("kim@example.com", "secret", "Kim Ray");
		server.addTrack("kim@example.com", "The Lanterns", "Night Roads", "Headlights", new byte[64000]);
		server.addUser("lou@example.com", "secret", "Lou Fox");
		User user = app().getLoggedUser();
		user.setUsername("kim@example.com");
		user.setPassword("secret");
		// Logs in directly, without screens, which also syncs the first user's single track into
		// the library.
		assertTrue(Synchronize.getInstance().login(user));
		assertEquals(1, GenericDAO.getInstance().getAll(Audio.class).size());

		// Another user signs in on this device: the login request as Synchronize.login sends it.
		user.setUsername("lou@example.com");
		// The request alone, waited on, without the rest of Synchronize.login, so the check below
		// sees only what the login answer does.
		NetworkManager.getInstance().doRequestAndWait(new LoginRequest(user));

		// The first user's library is dropped once a different user signs in.
		assertTrue(GenericDAO.getInstance().getAll(Audio.class).isEmpty());
		// The single stored user now has the same id as the in-memory user object.
		assertEquals(user.getId(), ((User) GenericDAO.getInstance().getUniqueResult(User.class, true)).getId());
	}

	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception {
		server.addUser("cy@example.com", "secret", "Cy Reed");
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText("cy@example.com");
		((EditText) credentials.findViewById(R.id.password)).setText("wrong");
		credentials.findViewById(R.id.login).performClick();

		// A failed login goes back through Login to Credentials, where the alert shows.
		follow(LoginProgress.class);
		follow(Login.class);
		follow(Credentials.class);

		assertAlert(R.string.login_failed_message);
		assertFalse(app().getLoggedUser().isAuthenticated());
	}

	@Test
	public void emptyEmailIsRefusedByTheScreen() throws Exception {
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		// The email field is left empty, so the screen refuses before any request or new screen.
		credentials.findViewById(R.id.login).performClick();

		assertAlert(R.string.email_empty_message);
		assertNull(nextStarted());
	}

	// job 4

	@Test
	public void registerNewAccountReachesMain() throws Exception {
		Registration registration = start(Registration.class);
		registration.findViewById(R.id.terms).performClick();
		TermsAndConditions terms = follow(TermsAndConditions.class);
		terms.findViewById(R.id.agree).performClick();
		// Agreeing closes the terms screen and returns to the registration form.
		assertTrue(terms.isFinishing());

		register(registration, "dee@example.com", "Dee Park");
		follow(LoginProgress.class);
		follow(Main.class);

		User user = app().getLoggedUser();
		assertTrue(user.isAuthenticated());
		// The first name is taken from the full name typed in: "Dee Park" gives "Dee".
		assertEquals("Dee", user.getFirstName());
		assertEquals("dee@example.com", accounts()[0].name);
	}

	@Test
	public void takenEmailShowsAlreadyRegistered() throws Exception {
		server.addUser("eve@example.com", "secret", "Eve Stone");
		register(start(Registration.class), "eve@example.com", "Eve Other");
		follow(LoginProgress.class);
		follow(Login.class);
		// As with a wrong password, the failure goes back through Login to the form it came from.
		follow(Registration.class);

		assertAlert(R.string.username_already_registered_message);
		assertFalse(app().getLoggedUser().isAuthenticated());
	}

	// job 5: the SDK asks for its FacebookActivity; with no Facebook here the host ends it
	// cancelled, or with no result, which the SDK reports as an error

	@Test
	public void facebookCancelAndErrorLeaveTheScreen() throws Exception {
		Credentials credentials = start(Credentials.class);
		button(credentials, "Facebook").performClick();
		// The SDK starts its activity for a result; here the test reads that request and answers
		// it in its place.
		ShadowActivity.IntentForResult asked = shadowOf(credentials).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), asked.intent.getComponent().getClassName());
		shadowOf(credentials).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

		Registration registration = start(Registration.class);
		button(registration, "Facebook").performClick();
		asked = shadowOf(registration).getNextStartedActivityForResult();
		// RESULT_OK with no data is what the comment above calls the error case.
		shadowOf(registration).receiveResult(asked.intent, Activity.RESULT_OK, null);

		assertFalse(credentials.isFinishing());
		assertFalse(registration.isFinishing());
		// Drains every pending started intent and fails if any of them is LoginProgress.
		assertNotStarted(LoginProgress.class);
		assertFalse(Utils.isFacebookUser());
	}

	// job 6: the Play services stand-in gives no Google token

	@Test
	public void googlePlusWithoutTokenShowsError() throws Exception {
		Credentials credentials = start(Credentials.class);
		button(credentials, "Google+").performClick();

		// The token error is reported from background work, so the toast is waited for instead of
		// read at once.
		waitFor("the error toast", new Callable<Boolean>() {
			public Boolean call() {
				return app().getString(R.string.unexpected_error_message).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(credentials.isFinishing());
		// On this path no screen is opened, and the current one stays.
		assertNull(nextStarted());
	}

	// job 7

	@Test
	public void logOutClearsDataAndAccountsAndShowsLogin() throws Exception {
		server.addUser("fay@example.com", "secret", "Fay Long");
		Main main = signIn("fay@example.com");
		shadowOf(main).clickMenuItem(R.id.logout);
		// The logout menu item opens a confirmation dialog; its own logout button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.logout).performClick();

		follow(Login.class);
		// The system accounts are removed in the background, after the Login screen has already
		// been asked for.
		waitFor("the accounts removed", new Callable<Boolean>() {
			public Boolean call() {
				return accounts().length == 0;
			}
		});
		assertTrue(main.isFinishing());
		assertNull(GenericDAO.getInstance().getUniqueResult(User.class, true));
		assertFalse(app().getLoggedUser().isAuthenticated());
	}

	// job 8

	@Test
	public void devicesListsAndDeauthorizes() throws Exception {
		server.addUser("gus@example.com", "secret", "Gus Hart");
		Main main = signIn("gus@example.com");
		// A second device signs in on the server under its own session, so the devices list shows
		// two entries.
		String otherSession = logInFromOtherDevice("gus@example.com", "tablet-2");
		shadowOf(main).clickMenuItem(R.id.account);
		button(follow(com.pelratro.mmc.view.fragment.Account.class), "Devices").performClick();
		Devices devices = follow(Devices.class);
		final ListView list = (ListView) devices.findViewById(R.id.list);
		waitFor("two devices listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});

		deauthorize(list, "tablet-2");
		waitFor("the other device removed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// Once deauthorized, the other device's session is refused by the server.
		assertTrue(post(otherSession, "{}").contains("SESSION_INVALID"));

		// Deauthorizing this device ends this session too: the app logs out and shows Login.
		deauthorize(list, Utils.getDeviceId());
		follow(Login.class);
		waitFor("the accounts removed", new Callable<Boolean>() {
			public Boolean call() {
				return accounts().length == 0;
			}
		});
		assertFalse(app().getLoggedUser().isAuthenticated());
	}

	// job 9

	@Test
	public void accountShowsDetailsAndKeepsToggles() throws Exception {
		server.addUser("hal@example.com", "secret", "Hal Moss");
		server.addTrack("hal@example.com", "The Lanterns", "Night Roads", "Headlights", new byte[64000]);
		shadowOf(signIn("hal@example.com")).clickMenuItem(R.id.account);
		com.pelratro.mmc.view.fragment.Account account = follow(com.pelratro.mmc.view.fragment.Account.class);

		assertEquals("hal@example.com", text(account, R.id.email));
		assertEquals(app().getString(R.string.free), text(account, R.id.account_type));
		assertEquals("1", text(account, R.id.tracks_stored));
		// One playable track out of a quota of 250, with the numbers in the order the format
		// string takes them.
		assertEquals(String.format(app().getString(R.string.playable_tracks), 1, 250), text(account, R.id.quotaDescription));

		account.findViewById(R.id.wifiOnly).performClick();
		account.findViewById(R.id.downloadQ).performClick();
		// Finishing and starting the screen again shows that the two toggles were saved, not just
		// changed on screen.
		account.finish();
		account = start(com.pelratro.mmc.view.fragment.Account.class);
		assertTrue(((ToggleButton) account.findViewById(R.id.wifiOnly)).isChecked());
		// One click each flipped them, so wifiOnly had started off and downloadQ on.
		assertFalse(((ToggleButton) account.findViewById(R.id.downloadQ)).isChecked());
	}

	// job 10: the AccountManager finds the authenticator by its meta-data, binds it and asks it to add an account

	@Test
	public void authenticatorServiceAddsAccountThroughLogin() throws Exception {
		Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app().getPackageName());
		ServiceInfo service = app().getPackageManager().resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
		XmlResourceParser xml = service.loadXmlMetaData(app().getPackageManager(), "android.accounts.AccountAuthenticator");
		// Skips the document start and any non-tag events up to the root element, where the
		// attributes are.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		assertEquals("com.pelratro.mmc", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

		// Permission to talk to the authenticator, as the AccountManager has.
		shadowOf(app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(bindService(bind));
		final Bundle[] answer = new Bundle[1];
		// The authenticator answers through this callback; only onResult is kept, and errors are
		// left for the null check below to show up.
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle result) {
				answer[0] = result;
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
			}
		}, "com.pelratro.mmc", null, null, new Bundle());

		// addAccount answers with an intent to open, here LoginProgress, rather than with an
		// account.
		Intent login = answer[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(LoginProgress.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void authenticatorServiceEndingKeepsTheUserLoggedIn() throws Exception {
		server.addUser("joy@example.com", "secret", "Joy Hale");
		signIn("joy@example.com");

		// The system ends the service once an account request is answered; the account stays.
		Robolectric.buildService(AuthenticatorService.class).create().destroy();

		assertTrue(app().getLoggedUser().isAuthenticated());
		assertEquals("joy@example.com", ((User) GenericDAO.getInstance().getUniqueResult(User.class, true)).getUsername());
	}

	// job 11: the system binds SyncService and starts a sync of the account

	@Test
	public void syncAdapterSyncsLoggedInUsersLibrary() throws Exception {
		server.addUser("ivy@example.com", "secret", "Ivy Lane");
		signIn("ivy@example.com");
		// Added after sign-in, so only the sync below can bring it into the library.
		server.addTrack("ivy@example.com", "Cold Static", "Signal Drift", "Shortwave", new byte[64000]);

		syncAsSystem(accounts()[0]);

		List<String> names = new ArrayList<String>();
		for (ListModel audio : GenericDAO.getInstance().getAll(Audio.class)) {
			names.add(((Audio) audio).getName());
		}
		assertTrue(names.toString(), names.contains("Shortwave"));
	}

	@Test
	public void syncAdapterWithNoUserRemovesAccounts() throws Exception {
		// An account with no logged-in user behind it; the sync must notice and remove it.
		AccountManager.get(app()).addAccountExplicitly(new Account("old@example.com", "com.pelratro.mmc"), "secret", null);

		syncAsSystem(accounts()[0]);

		waitFor("the accounts removed", new Callable<Boolean>() {
			public Boolean call() {
				return accounts().length == 0;
			}
		});
	}

	// -------------------------------------------------------------------------------------------

	/** A user who logged in on an earlier run: stored in the database with a session. */
	private static void storedUser(String email) {
		server.addUser(email, "secret", "Bo Hill");
		User user = app().getLoggedUser();
		user.setUsername(email);
		user.setPassword("secret");
		assertTrue(Synchronize.getInstance().login(user));
	}

	/** Signs in as Credentials does and returns the Main screen LoginProgress opens. */
	private Main signIn(String email) throws Exception {
		User user = app().getLoggedUser();
		user.setUsername(email);
		user.setPassword("secret");
		// The performLogin extra makes LoginProgress log in with the user's new username and
		// password instead of the stored session.
		start(LoginProgress.class, new Intent(app(), LoginProgress.class).putExtra("com.pelratro.mmc.performLogin", true));
		return follow(Main.class);
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), LoginProgress.class);
	}

	private static void register(Registration registration, String email, String name) {
		((EditText) registration.findViewById(R.id.username)).setText(email);
		((EditText) registration.findViewById(R.id.fullName)).setText(name);
		((EditText) registration.findViewById(R.id.password)).setText("secret");
		((EditText) registration.findViewById(R.id.confirmPassword)).setText("secret");
		registration.findViewById(R.id.join).performClick();
	}

	private static void assertNotStarted(Class<? extends Activity> activity) {
		// Takes every pending started intent off the queue; none may name the given class.
		for (Intent next; (next = nextStarted()) != null;) {
			assertFalse(next.toString(), next.getComponent().getClassName().equals(activity.getName()));
		}
	}

	private static Account[] accounts() {
		return AccountManager.get(app()).getAccountsByType("com.pelratro.mmc");
	}

	private static void assertAlert(int message) {
		Dialog alert = ShadowDialog.getLatestDialog();
		// The latest dialog must be an Alert that is still showing, and its text must be the given
		// string resource.
		assertTrue(alert instanceof Alert && alert.isShowing());
		assertEquals(app().getString(message), ((TextView) alert.findViewById(R.id.message)).getText().toString());
	}

	private static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the given text; the first match is
		// clicked, so labels must be distinct enough.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the deauthorize button of the device's row and confirms. */
	private static void deauthorize(ListView list, String deviceId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row is built anew with a null convertView; the deauthorize button's tag holds
			// the Device of that row.
			View button = list.getAdapter().getView(i, null, list).findViewById(R.id.deauthorize);
			if (((Device) button.getTag()).getId().equals(deviceId)) {
				button.performClick();
				// The deauthorize click opens a confirmation dialog, and confirm sends the
				// request.
				ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
				return;
			}
		}
		throw new AssertionError("no row for " + deviceId);
	}

	/** Another device of the user logs in as the app does there; returns its session id. */
	private static String logInFromOtherDevice(String email, String deviceId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/TMusic/userJson").openConnection();
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		// The same body the app sends to log in, with a device id of the test's choosing.
		os.write(("{\"loginMobile\":{\"username\":\"" + email + "\",\"password\":\"secret\",\"deviceId\":\"" + deviceId + "\"}}").getBytes("UTF-8"));
		os.close();
		assertEquals(200, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie");
		// A cookie "JSESSIONID=abc; Path=/" gives "abc": the text between the first '=' and the
		// first ';'.
		return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
	}

	/** A request of the other device on its session; returns the answer. */
	private static String post(String session, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/TMusic/userJson").openConnection();
		// The session cookie makes the server treat this as that device's request.
		c.setRequestProperty("Cookie", "JSESSIONID=" + session);
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		InputStream is = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which stops the loop.
		for (int n; (n = is.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** Binds the app's service as the system does and returns its binder. */
	private static IBinder bindService(Intent intent) throws Exception {
		final IBinder[] bound = new IBinder[1];
		// BIND_AUTO_CREATE has the service created for the bind; false from bindService means no
		// installed service matched, so the assert fails.
		assertTrue(app().bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE));
		// The connection is called back on the main looper, so the binder is waited for while the
		// looper runs.
		waitFor("the service bound", new Callable<Boolean>() {
			public Boolean call() {
				return bound[0] != null;
			}
		});
		return bound[0];
	}

	/** Starts a sync of the account as the SyncManager does, and waits until the adapter reports it finished. */
	private static void syncAsSystem(Account account) throws Exception {
		ISyncAdapter sync = ISyncAdapter.Stub.asInterface(bindService(new Intent("android.content.SyncAdapter").setPackage(app().getPackageName())));
		final SyncResult[] finished = new SyncResult[1];
		// The adapter takes calls from the system's uid only.
		ShadowBinder.setCallingUid(1000);
		sync.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				finished[0] = result;
			}
		}, "com.pelratro.mmc.content", account, new Bundle());
		// Reset right after the call so that later binder calls in the test are not seen as coming
		// from the system.
		ShadowBinder.reset();
		waitFor("the sync finished", new Callable<Boolean>() {
			public Boolean call() {
				return finished[0] != null;
			}
		});
		// A finished sync must report no error; the result's text is the failure message.
		assertFalse(finished[0].toString(), finished[0].hasError());
	}
}
