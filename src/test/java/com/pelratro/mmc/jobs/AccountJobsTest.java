package com.pelratro.mmc.jobs;

import android.accounts.AccountManager;
import android.widget.EditText;

import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.R;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.fragment.Main;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountJobsTest extends AppTestBase {

	@Test
	public void logInWithEmailAndPasswordReachesMain() throws Exception {
		server.addUser("ann@example.com", "secret", "Ann Lee");
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText("ann@example.com");
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		credentials.findViewById(R.id.login).performClick();

		follow(LoginProgress.class);
		Main main = follow(Main.class);

		assertTrue(app().getLoggedUser().isAuthenticated());
		assertEquals("ann@example.com", AccountManager.get(main).getAccountsByType("com.pelratro.mmc")[0].name);
	}
}
