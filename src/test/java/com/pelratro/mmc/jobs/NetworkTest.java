package com.pelratro.mmc.jobs;

import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.synchronize.request.json.GetUserDetailsRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The network core (ConnectionRequest, NetworkManager, CommonRequest) against the server
 * replacement: the session cookie of a login is kept and sent, and an unreachable server puts the
 * app on its NO_RECEPTION path.
 */
public class NetworkTest extends AppTestBase {

	@Test
	public void loginKeepsSessionCookieAndStoresUser() throws Exception {
		server.addUser("kim@example.com", "secret", "Kim Ross");
		User user = logInUser("kim@example.com");

		assertTrue(Synchronize.getInstance().login(user));

		String session = NetworkManager.getInstance().getJSessionId();
		assertNotNull(session);
		NetworkManager.getInstance().doRequestAndWait(new GetUserDetailsRequest());
		assertEquals("SUCCESS", app().getSyncStatus());

		User stored = (User) GenericDAO.getInstance().getUniqueResult(User.class, true);
		assertEquals("kim@example.com", stored.getUsername());
		assertEquals("Kim", stored.getFirstName());
		assertEquals(session, stored.getJsessionId());
		assertTrue(stored.isAuthenticated());
	}

	@Test
	public void unreachableServerGivesNoReception() throws Exception {
		User user = logInUser("lee@example.com");
		String address = System.getProperty("mmc.server");
		System.setProperty("mmc.server", "http://127.0.0.1:1");
		try {
			assertFalse(Synchronize.getInstance().login(user));
		} finally {
			System.setProperty("mmc.server", address);
		}

		assertEquals("NO_RECEPTION", app().getSyncStatus());
		assertEquals(app().getString(R.string.network_error_message), app().getLoginMessage());
		assertFalse(app().getLoggedUser().isAuthenticated());
	}

	private static User logInUser(String email) {
		User user = app().getLoggedUser();
		user.setUsername(email);
		user.setPassword("secret");
		return user;
	}
}
