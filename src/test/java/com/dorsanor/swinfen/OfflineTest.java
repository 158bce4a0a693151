/*
 * Tests the offline path that starts from the launcher's offline button. It covers the drafts
 * screen in its offline colour, a new referral that is saved as a draft instead of sent, and
 * logout back to the login form. It also checks the about box and the usage events that the app
 * logs under the Tracker tag.
 */
package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.dorsanor.swinfen.activities.DraftsActivity;
import com.dorsanor.swinfen.activities.NewReferralActivity;
import com.dorsanor.swinfen.activities.SwinfenLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	/**
	 * Waits out the splash and taps the offline button, leaving the drafts screen on top.
	 */
	static Host offlineDrafts() {
		return Host.launch().pump(4000).click(R.id.btnOfln);
	}

	@Test
	public void offlineReferralIsSavedAsADraft() {
		Host host = offlineDrafts();
		assertTrue(host.top() instanceof DraftsActivity);
		assertEquals(host.top().getResources().getColor(R.color.offline_tb_bg_color),
				((ColorDrawable) host.view(R.id.backDrop).getBackground()).getColor());
		assertTrue(host.view(R.id.btnCreatePane).isShown());

		host.click(R.id.btn_create_new);
		assertTrue(host.top() instanceof NewReferralActivity);
		// Offline, the email field starts empty and the submit button reads Save.
		assertEquals("", ReferralTest.text(host, R.id.txt_email));
		assertEquals("Save", ReferralTest.text(host, R.id.btn_submit));
		// Only the patient name is filled, yet the draft is saved, whereas an online submit checks
		// every field.
		host.type(R.id.txt_patient, "Olly Offline").click(R.id.btn_submit).pump(100);
		assertEquals("Draft saved.", Host.latestToast());
		assertEquals("Referral for Olly Offline", ReferralTest.text(host, R.id.lbl_msg_title));

		host.click(R.id.btn_logout_big);
		assertTrue(host.top() instanceof SwinfenLauncher);
		assertTrue(host.view(R.id.btnLgn).isShown());
	}

	@Test
	public void aboutBoxShowsAndCloses() {
		Host host = offlineDrafts().click(R.id.home_btn);
		assertEquals("About Swinfen", ReferralTest.text(host, R.id.alertTitle));
		assertTrue(ReferralTest.text(host, R.id.message).startsWith("Swinfen lets referring doctors"));
		assertEquals(R.drawable.app_icon, shadowOf(((ImageView) host.view(R.id.icon)).getDrawable())
				.getCreatedFromResId());
		host.click("Close");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void usageEventsReachTheTracker() {
		// This test runs online through the case list: it creates a referral and taps attach so
		// that both actions are logged.
		Host host = ReferralTest.caseList().click(R.id.btn_create_new).pump(1000).click(R.id.btn_attach);
		List<String> events = new ArrayList<String>();
		// Gathers every message logged under Tracker; the whole list is the assertion message, so
		// a failure shows what was actually logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			events.add(item.msg);
		}
		assertTrue(events.toString(), events.contains(
				"default event: REFERRER | New Referral creation | btnNewRef | null"));
		// The attach event is expected twice, in two formats; only the second ends in 0 instead of
		// null.
		assertTrue(events.toString(), events.contains(
				"default event: REFERRER | Attach file | btnAttchFile | null"));
		assertTrue(events.toString(), events.contains(
				"UA-00000000-0 event: REFERRER | Attach file | btnAttchFile | 0"));
	}
}
