/*
 * Covers failures of the server and of the network. If the case server stops before a submit, the
 * user is sent back to the launcher with the no-connection toast. With the network off, login and
 * logout each show their own warning.
 */
package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dorsanor.swinfen.activities.DraftsActivity;
import com.dorsanor.swinfen.activities.NewReferralActivity;
import com.dorsanor.swinfen.activities.SwinfenLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

	@Test
	public void requestToAStoppedServerReturnsToTheLauncher() {
		Application app = RuntimeEnvironment.getApplication();
		// Opens the referral form directly with the extras it reads, so no login is needed;
		// offline_mode false puts it in online mode.
		Host host = new Host().open(new Intent(app, NewReferralActivity.class).putExtra("msg_id", "1")
				.putExtra("email", "anna@example.org").putExtra("offline_mode", false));
		host.type(R.id.txt_patient, "John Doe").type(R.id.txt_location, "Nairobi")
				.type(R.id.txt_age, "42").type(R.id.txt_message, "Chest pain");
		host.click(R.id.btn_country_select).item(android.R.id.list, 0);
		((standin.CaseServer) Host.server()).stop();
		ReferralTest.until(host.click(R.id.btn_submit), SwinfenLauncher.class);
		assertTrue(host.top() instanceof SwinfenLauncher);
		assertEquals(app.getString(R.string.no_connection_warning), Host.latestToast());
	}

	@Test
	public void withoutANetworkLoginAndLogoutWarn() {
		Application app = RuntimeEnvironment.getApplication();
		Host host = Host.launch().pump(4000);
		Host.network(false);
		host.click(R.id.btnLgn);
		assertEquals(app.getString(R.string.try_offline_warning), Host.latestToast());

		// The drafts screen is opened directly here because its logout button needs the network.
		host.open(new Intent(app, DraftsActivity.class)).click(R.id.btn_logout_big);
		assertEquals(app.getString(R.string.logout_failed_internet_warning), Host.latestToast());
	}
}
