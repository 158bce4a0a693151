/*
 * Checks the launch sequence under Robolectric. At first the launcher shows the splash with
 * app_category visible and has no login button. After pump(4000) the login form has replaced it,
 * with username and btnLgn present and app_category gone.
 */
package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorsanor.swinfen.activities.SwinfenLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void splashGivesWayToTheLoginForm() {
		Host host = Host.launch();
		assertTrue(host.top() instanceof SwinfenLauncher);
		assertEquals(View.VISIBLE, host.view(R.id.app_category).getVisibility());
		assertEquals(null, host.view(R.id.btnLgn));
		host.pump(4000);
		assertNotNull(host.view(R.id.username));
		assertNotNull(host.view(R.id.btnLgn));
		assertEquals(null, host.view(R.id.app_category));
	}
}
