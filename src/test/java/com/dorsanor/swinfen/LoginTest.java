/*
 * Drives the login form through Host against the case server. A correct password opens the case
 * list, stores a cookie starting with SID= and remembers the user type but never the password. A
 * wrong password keeps the launcher and shows a toast. Logout clears the cookie, and the server
 * then rejects the old session.
 */
package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.dorsanor.swinfen.activities.CaselistActivity;
import com.dorsanor.swinfen.activities.SwinfenLauncher;
import com.dorsanor.swinfen.util.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Waits out the splash, fills both fields, taps login and pumps 1000 ms for the reply; callers
	 * read the result from host.top().
	 */
	static Host logIn(String user, String pass) {
		return Host.launch().pump(4000).type(R.id.username, user).type(R.id.password, pass)
				.click(R.id.btnLgn).pump(1000);
	}

	@Test
	public void theRightPasswordOpensTheCaseListAndTheUserIsRememberedButNotThePassword() {
		Host host = logIn("referrer", "refpass");
		assertTrue(host.top() instanceof CaselistActivity);
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(Global.getCookie(app).startsWith("SID="));
		assertEquals("referrer", app.getSharedPreferences(Global.SHARED_PREF_KEY, 0)
				.getString("user_type", ""));

		// With the cookie cleared, the next launch shows the login form rather than the case list;
		// a launch with a cookie goes straight to the list, as the logout test shows.
		Global.clearCookie(app);
		host = Host.launch().pump(4000);
		AutoCompleteTextView name = (AutoCompleteTextView) host.view(R.id.username);
		assertEquals("referrer", name.getText().toString());
		assertEquals("", ((TextView) host.view(R.id.password)).getText().toString());
		assertFalse(app.getSharedPreferences(Global.SHARED_PREF_KEY, 0).contains("password"));
		// One letter opens the suggestion popup; picking the remembered name must fill the field
		// and close the popup.
		host.type(R.id.username, "r").click("referrer");
		assertEquals("referrer", name.getText().toString());
		assertFalse(name.isPopupShowing());
	}

	@Test
	public void aWrongPasswordIsRefused() {
		Host host = logIn("referrer", "wrong");
		assertTrue(host.top() instanceof SwinfenLauncher);
		assertEquals("Username or password incorrect. Please try again", Host.latestToast());
		assertEquals("", Global.getCookie(host.top()));
	}

	@Test
	public void loggingOutEndsTheSession() throws Exception {
		Host.signIn("sysop", "oppass");
		Context app = RuntimeEnvironment.getApplication();
		String cookie = Global.getCookie(app);
		Host host = Host.launch().pump(1000);
		assertTrue(host.top() instanceof CaselistActivity);
		host.click(R.id.btn_logout_big).pump(1000);
		assertTrue(host.top() instanceof SwinfenLauncher);
		assertTrue(host.view(R.id.btnLgn).isShown());
		assertEquals("", Global.getCookie(app));

		// Restores the old cookie as the session so the next request sends it, proving the server
		// ended that session and not just the app.
		app.getSharedPreferences("session", 0).edit().putString("sess_data", cookie).commit();
		assertTrue(Host.post("m_display_users_cases.php").getString("message")
				.contains("Invalid session"));
	}
}
