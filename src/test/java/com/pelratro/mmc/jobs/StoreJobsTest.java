package com.pelratro.mmc.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.braintreepayments.api.models.PaymentMethod;
import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.R;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.activity.Upgrade;
import com.pelratro.mmc.view.activity.UpgradeTrial;
import com.pelratro.mmc.view.activity.UpgradeWithFreeAlbum;
import com.pelratro.mmc.view.activity.UrlSchemeListener;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.dialog.Alert;
import com.pelratro.mmc.view.dialog.PurchasePopup;
import com.pelratro.mmc.view.fragment.Main;
import com.pelratro.mmc.view.fragment.NewReleases;
import com.pelratro.mmc.view.fragment.StoreAlbum;
import com.pelratro.mmc.view.fragment.StoreAlbumsByArtist;
import com.pelratro.mmc.view.fragment.StoreSearch;
import com.pelratro.mmc.view.fragment.Top25;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 37 to 42: the store, previews, purchases, the upgrade offer and the app's links. */
public class StoreJobsTest extends AppTestBase {

	private static int users;

	/**
	 * As on a device, each activity gets its own base context, whose inflater makes views of that
	 * activity (StoreLoader inflates its rows through activity.getBaseContext(), and the rows' buy
	 * buttons find their android:onClick method on it). Robolectric otherwise hands every activity
	 * the application's context. (Not for all classes: Robolectric's AccountManager then keeps
	 * accounts per context, where Android keeps them for the whole device.)
	 */
	@BeforeClass
	public static void activityContexts() {
		System.setProperty("robolectric.createActivityContexts", "true");
	}

	@AfterClass
	public static void noActivityContexts() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void browseNewReleasesAndTop25ToAnAlbumWithItsTracks() throws Exception {
		Main main = onStoreTab();
		main.findViewById(R.id.newReleases).performClick();
		NewReleases releases = follow(NewReleases.class);
		ListView tracks = loaded(releases, R.id.list, 0);
		// Newest first: Porch Sessions (2017-08-25) by Juniper Hollow.
		assertEquals("Screen Door", row(tracks, 0).getTitle());
		ListView albums = loaded(releases, R.id.list, 1);
		assertEquals("Porch Sessions", row(albums, 0).getTitle());

		main.findViewById(R.id.top25).performClick();
		Top25 top = follow(Top25.class);
		ListView topTracks = loaded(top, R.id.list, 0);
		// Most played: Paper Skies, 990 plays.
		assertEquals("Paper Skies", row(topTracks, 0).getTitle());
		AbsListView topAlbums = loaded(top, R.id.grid, 1);
		tap(topAlbums, 0);
		StoreAlbum album = follow(StoreAlbum.class);
		ListView albumTracks = loaded(album, R.id.list, -1);
		// Most played album: Paper Skies, its four tracks in album order.
		assertEquals("Paper Skies", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());
		assertEquals(4, albumTracks.getAdapter().getCount());
		assertEquals("Fold", row(albumTracks, 3).getTitle());
		assertEquals("$8.99", ((TextView) album.findViewById(R.id.buy)).getText().toString());
	}

	@Test
	public void buyButtonsOfNewReleasesAndTop25WorkAfterTheScreenTurns() throws Exception {
		Main main = onStoreTab();
		main.findViewById(R.id.newReleases).performClick();
		NewReleases releases = open(NewReleases.class).recreate().get();
		rowView(loaded(releases, R.id.list, 0), 0).findViewById(R.id.buy).performClick();
		assertEquals("Screen Door", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

		main.findViewById(R.id.top25).performClick();
		Top25 top = open(Top25.class).recreate().get();
		rowView(loaded(top, R.id.list, 0), 0).findViewById(R.id.buy).performClick();
		assertEquals("Paper Skies", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		rowView(loaded(top, R.id.grid, 1), 0).findViewById(R.id.buy).performClick();
		assertEquals("Paper Skies", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void searchTheStoreThenOpenAnArtistsAlbums() throws Exception {
		Main main = onStoreTab();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		StoreSearch search = follow(StoreSearch.class);
		search.onQueryTextSubmit("Juniper");

		ListView tracks = loaded(search, R.id.tracks, 0);
		// Five tracks of Juniper Hollow, then the row that loads page 2.
		assertEquals(6, tracks.getAdapter().getCount());
		assertEquals("Timber & Rain", row(tracks, 0).getTitle());
		assertTrue(row(tracks, 5).isLoadMoreRow());
		assertEquals(2, row(tracks, 5).getPage());
		assertEquals("Porch Sessions", row(loaded(search, R.id.albums, 1), 1).getTitle());
		ListView artists = loaded(search, R.id.artists, 2);
		assertEquals("Juniper Hollow", row(artists, 0).getTitle());

		tap(artists, 0);
		StoreAlbumsByArtist byArtist = follow(StoreAlbumsByArtist.class);
		ListView albums = loaded(byArtist, R.id.list, -1);
		assertEquals("Timber & Rain", row(albums, 0).getTitle());
		tap(albums, 1);
		StoreAlbum album = follow(StoreAlbum.class);
		assertEquals("Screen Door", row(loaded(album, R.id.list, -1), 0).getTitle());
	}

	@Test
	public void searchTheStoreAfterTheScreenTurns() throws Exception {
		onStoreTab().onOptionsItemSelected(new RoboMenuItem(R.id.search));
		StoreSearch search = open(StoreSearch.class).recreate().get();

		search.onQueryTextSubmit("Juniper");

		assertEquals("Timber & Rain", row(loaded(search, R.id.tracks, 0), 0).getTitle());
	}

	@Test
	public void loadMoreShowsTheNextPageOfTheSearch() throws Exception {
		Main main = onStoreTab();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		StoreSearch search = follow(StoreSearch.class);
		search.onQueryTextSubmit("Lanterns");
		final ListView tracks = loaded(search, R.id.tracks, 0);
		// 27 tracks of The Lanterns: a page of 25, then the row that loads page 2.
		assertEquals(26, tracks.getAdapter().getCount());

		tap(tracks, 25);
		waitFor("page 2", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tracks.getAdapter().getCount() == 3;
			}
		});
		assertFalse(row(tracks, 0).isLoadMoreRow());
		assertEquals(3, row(tracks, 2).getPage());

		// A new query starts from its first page.
		search.onQueryTextSubmit("Juniper");
		waitFor("the new query's first page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tracks.getAdapter().getCount() == 6 && "Timber & Rain".equals(row(tracks, 0).getTitle());
			}
		});
	}

	@Test
	public void previewPlaysTheServersSampleAndStopsWhenTheScreenLeaves() throws Exception {
		// The host's media player: any file plays for 30 s, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				return new MediaInfo(30000, 0);
			}
		});
		Main main = onStoreTab();
		main.findViewById(R.id.newReleases).performClick();
		ActivityController<NewReleases> screen = Robolectric.buildActivity(NewReleases.class, started(NewReleases.class)).setup();
		ListView tracks = loaded(screen.get(), R.id.list, 0);
		tap(tracks, 0);

		waitFor("the preview to play", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				SongPlayer player = SongPlayer.getInstance();
				return player.getTypeBeingPlayed() == 2 && player.isPlaying();
			}
		});
		assertEquals("900022", SongPlayer.getInstance().getMedia().getId());
		assertTrue(row(tracks, 0).isPlaying());

		screen.pause();
		assertFalse(SongPlayer.getInstance().isPlaying());
		assertFalse(row(tracks, 0).isPlaying());
	}

	/** Job 40, and issue 3's path through a stand-in: the Braintree drop-in answers cancelled, nothing is bought. */
	@Test
	public void buyATrackEndsOnTheCancelledPaymentScreen() throws Exception {
		Top25 top = top25();
		ListView tracks = loaded(top, R.id.list, 0);
		rowView(tracks, 0).findViewById(R.id.buy).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("Paper Skies", ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertEquals("$0.99", ((TextView) popup.findViewById(R.id.price)).getText().toString());

		popup.findViewById(R.id.purchase).performClick();
		Intent payment = pay(top);

		// The drop-in got the server's client token; the app's purchase code takes its cancel as no
		// purchase: no purchase request, no message, the popup stays for another try.
		assertNotNull(payment.getStringExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN"));
		assertTrue(popup.isShowing());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof Alert);
		}
		assertEquals(null, app().getTransactionId());
	}

	@Test
	public void aCardTheServerRefusesShowsPurchasesNotAllowed() throws Exception {
		Top25 top = top25();
		rowView(loaded(top, R.id.list, 0), 0).findViewById(R.id.buy).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.purchase).performClick();
		BraintreePaymentActivity.setNextAnswer(Activity.RESULT_OK, card());
		pay(top);

		waitFor("the purchase answer", alert(top.getString(R.string.purchase_not_allowed)));
		assertEquals("PURCHASE_NOT_ALLOWED", app().getSyncStatus());
	}

	@Test
	public void aFreeAlbumGoesStraightToThePurchaseAndTheServerDecides() throws Exception {
		NewReleases releases = newReleases();
		tap(loaded(releases, R.id.list, 1), 0);
		StoreAlbum album = follow(StoreAlbum.class);
		assertEquals("Porch Sessions", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());
		album.findViewById(R.id.buy).performClick();

		// No purchase popup, no payment screen: the purchase loader asks the server at once.
		waitFor("the purchase answer", alert(album.getString(R.string.purchase_not_allowed)));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof PurchasePopup);
		}
		for (Intent next; (next = nextStarted()) != null; ) {
			assertFalse(BraintreePaymentActivity.class.getName().equals(next.getComponent().getClassName()));
		}
	}

	@Test
	public void upgradeShowsTheServersOfferAndPayingEndsUnpaid() throws Exception {
		Main main = logIn();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.upgrade));
		final Upgrade upgrade = follow(Upgrade.class);
		waitFor("the offer", text(upgrade, R.id.price, "$7.99"));

		upgrade.findViewById(R.id.upgradeBtn).performClick();
		Dialog methods = ShadowDialog.getLatestDialog();
		assertEquals("$7.99", ((TextView) methods.findViewById(R.id.price)).getText().toString());
		methods.findViewById(R.id.credit_card).performClick();
		BraintreePaymentActivity.setNextAnswer(Activity.RESULT_OK, card());
		pay(upgrade);

		waitFor("the offer purchase answer", alert(upgrade.getString(R.string.purchase_not_allowed)));
		assertFalse(app().getLoggedUser().isUnlimited());
		assertFalse(upgrade.isFinishing());
	}

	@Test
	public void anEmptyOrUnknownPromoCodeIsRefused() throws Exception {
		Main main = logIn();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.upgrade));
		Upgrade upgrade = follow(Upgrade.class);
		waitFor("the offer", text(upgrade, R.id.price, "$7.99"));
		upgrade.findViewById(R.id.promo_code).performClick();
		Dialog promo = ShadowDialog.getLatestDialog();

		promo.findViewById(R.id.ok).performClick();
		assertTrue(alert(upgrade.getString(R.string.invalid_promo_code)).call());

		((EditText) promo.findViewById(R.id.promo_code)).setText("SPRING10");
		promo.findViewById(R.id.ok).performClick();
		waitFor("the server's answer", alert(upgrade.getString(R.string.invalid_promotion_code)));
		assertEquals(null, app().getUnlimitedOffer().getPromotionCode());
		assertEquals("$7.99", ((TextView) upgrade.findViewById(R.id.price)).getText().toString());
	}

	@Test
	public void linksOpenTheUpgradeScreensTheCodeMapsThemTo() throws Exception {
		logIn();
		assertEquals(Upgrade.class.getName(), openLink("mymusiccloud://upgrade"));
		assertEquals(UpgradeTrial.class.getName(), openLink("mymusiccloud://freeTrial/summer"));
		assertEquals("summer", app().getTrialName());
		assertEquals(UpgradeWithFreeAlbum.class.getName(), openLink("mymusiccloud://album/800003"));
		assertEquals("800003", app().getFreeContentId());


		// The trial screen sells the server's offer that allows a trial.
		UpgradeTrial trial = start(UpgradeTrial.class);
		waitFor("the trial offer", enabled(trial, R.id.upgradeBtn));
		assertEquals(7.99, app().getUnlimitedOffer().getPrice(), 0);
		// The free-album screen loads the album the link named (JSONParser.parseAlbumRequest takes
		// the answer's artistName for its title) and the server's offer.
		UpgradeWithFreeAlbum free = start(UpgradeWithFreeAlbum.class);
		waitFor("the album", text(free, R.id.album_name, String.format(free.getString(R.string.album_promotion_2), "Mira Vale")));
		waitFor("the offer", enabled(free, R.id.upgradeBtn));
	}

	@Test
	public void anUpgradeLinkWithNoUserLoggedInOpensLoginProgress() throws Exception {
		assertEquals(LoginProgress.class.getName(), openLink("mymusiccloud://upgrade"));
	}

	@Test
	public void aStoreAlbumLinkLoadsThatAlbum() throws Exception {
		logIn();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mymusiccloud://store?albumId=800003"));
		StoreAlbum album = Robolectric.buildActivity(StoreAlbum.class, link).create().get();

		assertTrue(album.isFinishing());
		started(LoginProgress.class);
		waitFor("the album", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Paper Skies".equals(app().getCurrentAlbumElement().getTitle());
			}
		});
		assertEquals("Mira Vale", app().getCurrentAlbumElement().getSubtitle());
		assertEquals("$8.99", app().getCurrentAlbumElement().getAmount());
	}

	/** Logs a new user in as AccountJobsTest does: Credentials, LoginProgress, the sync, Main. */
	private Main logIn() throws Exception {
		String name = "buyer" + (++users) + "@example.com";
		server.addUser(name, "secret", "Bo Buyer");
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText(name);
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		credentials.findViewById(R.id.login).performClick();
		follow(LoginProgress.class);
		return follow(Main.class);
	}

	/** Logged in, Main on its Store tab. */
	private Main onStoreTab() throws Exception {
		Main main = logIn();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
		idle();
		return main;
	}

	/** The intent of the next activity of that class the app asked for. */
	private static Intent started(final Class<?> activity) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(activity.getSimpleName() + " to be started", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next;
				while ((next = nextStarted()) != null) {
					if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
						found[0] = next;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	private Top25 top25() throws Exception {
		onStoreTab().findViewById(R.id.top25).performClick();
		return follow(Top25.class);
	}

	private NewReleases newReleases() throws Exception {
		onStoreTab().findViewById(R.id.newReleases).performClick();
		return follow(NewReleases.class);
	}

	/**
	 * The host's part for the payment screen the app asked for: runs the Braintree drop-in
	 * stand-in, then hands its result back to the asking screen, as Android does.
	 */
	private static Intent pay(Activity asking) throws Exception {
		Intent request = started(BraintreePaymentActivity.class);
		BraintreePaymentActivity payment = Robolectric.buildActivity(BraintreePaymentActivity.class, request).setup().get();
		assertTrue(payment.isFinishing());
		shadowOf(asking).receiveResult(request, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		idle();
		return request;
	}

	/** What the drop-in hands back when the user entered a card. */
	private static Intent card() {
		return new Intent().putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE", "nonce-from-test")
				.putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD", new Card());
	}

	static class Card extends PaymentMethod {
		@Override
		public String getTypeLabel() {
			return "Visa";
		}
	}

	/**
	 * Opens a link as the host does: the manifest picks the activity for it, which runs; returns the
	 * class name of the screen the app then asks for.
	 */
	private static String openLink(String uri) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo info = app().getPackageManager().resolveActivity(link, 0);
		assertEquals(UrlSchemeListener.class.getName(), info.activityInfo.name);
		UrlSchemeListener listener = Robolectric.buildActivity(UrlSchemeListener.class, link).create().get();
		assertTrue(listener.isFinishing());
		return nextStarted().getComponent().getClassName();
	}

	private static Callable<Boolean> enabled(final Activity activity, final int id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(id).isEnabled();
			}
		};
	}

	/** Holds once the view shows that text. */
	private static Callable<Boolean> text(final Activity activity, final int id, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(((TextView) activity.findViewById(id)).getText().toString());
			}
		};
	}

	/** Holds once the app shows its alert with that message. */
	private static Callable<Boolean> alert(final String message) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog instanceof Alert && dialog.isShowing()
						&& message.equals(((TextView) dialog.findViewById(R.id.message)).getText().toString());
			}
		};
	}

	/** The row view the list shows at that position. */
	private static View rowView(AbsListView list, int position) {
		View view = list.getChildAt(position - list.getFirstVisiblePosition());
		return view != null ? view : list.getAdapter().getView(position, null, list);
	}

	/** The list (or grid) of the given pager page (-1: of the screen itself), once its loader filled it. */
	@SuppressWarnings("unchecked")
	private static <T extends AbsListView> T loaded(final FragmentActivity activity, final int id, final int page) throws Exception {
		final AbsListView[] found = new AbsListView[1];
		if (page >= 0) {
			((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		}
		waitFor("store list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View root = activity.findViewById(android.R.id.content);
				if (page >= 0) {
					// FragmentPagerAdapter's tag for the page's fragment
					Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
					root = fragment == null ? null : fragment.getView();
				}
				found[0] = root == null ? null : (AbsListView) root.findViewById(id);
				return found[0] != null && found[0].getAdapter() != null && found[0].getAdapter().getCount() > 0;
			}
		});
		return (T) found[0];
	}

	private static StoreElement row(AbsListView list, int position) {
		return (StoreElement) list.getAdapter().getItem(position);
	}

	/** Taps a row as the user would: the row view the list shows, through the list's click. */
	private static void tap(AbsListView list, int position) {
		list.performItemClick(rowView(list, position), position, list.getAdapter().getItemId(position));
		idle();
	}
}
