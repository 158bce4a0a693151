/*
 * Exercises the referral form against the running case server. It covers a submit with a file,
 * recovery from a missing file or a lost connection, a session refused by the server, per-field
 * validation, and the saving, reopening and deleting of drafts. The helpers build the shared
 * states, and Host.post seeds or reads cases directly on the server.
 */
package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsanor.swinfen.activities.CaselistActivity;
import com.dorsanor.swinfen.activities.NewReferralActivity;
import com.dorsanor.swinfen.activities.SwinfenLauncher;
import com.dorsanor.swinfen.app.SwinfenApp;
import com.dorsanor.swinfen.database.DBManager;
import com.dorsanor.swinfen.util.FileUploaderEngine;
import com.dorsanor.swinfen.util.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import standin.CaseServer;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

	/**
	 * Logs in as referrer after the 4000 ms splash, then pumps 1500 ms so the case list can load.
	 */
	static Host caseList() {
		Host host = Host.launch().pump(4000);
		return host.type(R.id.username, "referrer").type(R.id.password, "refpass").click(R.id.btnLgn)
				.pump(1500);
	}

	/**
	 * Host.view returns null for an absent id, so this throws NullPointerException when the view
	 * is missing.
	 */
	static String text(Host host, int id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	/** Attaches a file, and the paths given after it, as the attach screen hands them back; returns the file. */
	static File attach(Host host, String... others) throws Exception {
		// Fixed content lets the upload test read the same line back from the server.
		File file = File.createTempFile("scan", ".mp3");
		Files.write(file.toPath(), "x-ray notes".getBytes());
		Bundle files = new Bundle();
		// Index 0 is the new file and indexes 1 to others.length are the given paths, hence <=;
		// with one extra path the bundle holds keys "0" and "1".
		for (int i = 0; i <= others.length; i++) {
			Bundle entry = new Bundle();
			entry.putString("path", i == 0 ? file.getPath() : others[i - 1]);
			entry.putString("file_description", "X-ray");
			files.putBundle("" + i, entry);
		}
		// Sets the attach screen's result, finishes it and pumps once, so the form receives the
		// bundle as if the user had picked the files.
		host.click(R.id.btn_attach);
		host.top().setResult(Activity.RESULT_OK, new Intent().putExtra("files", files));
		host.top().finish();
		host.pump(0);
		return file;
	}

	/**
	 * Pumps 100 ms at a time for at most 100 rounds; it returns even if the screen never appears,
	 * so callers assert afterwards.
	 */
	static Host until(Host host, Class<?> screen) {
		for (int i = 0; i < 100 && !screen.isInstance(host.top()); i++) {
			host.pump(100);
		}
		return host;
	}

	@Test
	public void referralWithAFileReachesTheCaseList() throws Exception {
		Host host = caseList();
		// Seeds an earlier case so the test can check that the new referral is listed above it.
		Host.post("m_store_referral_info.php", "patient", "Earlier Patient");
		host.click(R.id.btn_create_new).pump(1000);
		assertEquals("anna.kumar@example.org", text(host, R.id.txt_email));
		host.type(R.id.txt_email, "anna@clinic.org");
		// The first row of the list filtered by "Ken" must be Kenya, and choosing it must keep the
		// email that was typed.
		host.click(R.id.btn_country_select).type(R.id.txt_country_search, "Ken").pump(300);
		host.item(android.R.id.list, 0);
		assertEquals("Kenya", text(host, R.id.lbl_country));
		assertEquals("anna@clinic.org", text(host, R.id.txt_email));
		host.type(R.id.txt_patient, "John Doe").type(R.id.txt_location, "Nairobi General")
				.type(R.id.txt_age, "42").type(R.id.txt_message, "Chest pain");
		File file = attach(host);
		assertEquals("1 file/s...", text(host, R.id.atchmnt_no_tv));
		// The upload runs in the background, so until waits for the case list and 1500 ms more
		// lets the list refresh.
		until(host.click(R.id.btn_submit), CaselistActivity.class).pump(1500);

		assertTrue(ShadowToast.showedToast("Referral submitted successfully."));
		String screen = host.screen();
		assertTrue(screen, screen.indexOf("John Doe") < screen.indexOf("Earlier Patient"));
		try (Scanner in = new Scanner(new URL(Global.BASE_URL + "files/1/" + file.getName())
				.openStream())) {
			assertEquals("x-ray notes", in.nextLine());
		}
	}

	/** The referral form of a new case, filled in. */
	static Host filledForm(String patient) {
		Host host = caseList().click(R.id.btn_create_new).pump(1000).type(R.id.txt_patient, patient)
				.type(R.id.txt_location, "Lusaka").type(R.id.txt_age, "30").type(R.id.txt_message, "Cough");
		return host.click(R.id.btn_country_select).item(android.R.id.list, 0);
	}

	@Test
	public void aMissingFileStopsTheReferralAndSubmitAgainSendsTheRest() throws Exception {
		Host host = filledForm("Jane Roe");
		attach(host, "/nowhere/gone.mp3");
		// The missing file stops the submit: the form stays open, a toast names the file and the
		// progress dialog closes.
		host.click(R.id.btn_submit).pump(1500);
		assertTrue(host.top() instanceof NewReferralActivity);
		assertEquals("gone.mp3 could not be found", Host.latestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		until(host.click(R.id.btn_submit), CaselistActivity.class).pump(1500);
		JSONObject row = Host.post("m_display_users_cases.php").getJSONArray("cases").getJSONObject(0);
		assertEquals("Jane Roe", row.getString("patient_name"));
		// The retry succeeds, and the server records one attachment: the file that exists.
		assertEquals("1", Host.post("m_display_case_msgs.php", "case_no", row.getString("case_no"))
				.getJSONArray("messages").getJSONObject(0).getString("no_of_attachment"));
	}

	@Test
	public void submitAgainAfterTheConnectionFailedUploadsAgain() throws Exception {
		Host host = filledForm("Jim Roe");
		attach(host);
		Activity referral = host.top();
		// Clicked without Host, so nothing is pumped; the test polls the private uploader every 20
		// ms, at most 200 times, and cuts the connection once one file has completed.
		referral.findViewById(R.id.btn_submit).performClick();
		FileUploaderEngine engine = ReflectionHelpers.getField(referral, "uploaderEngine");
		for (int i = 0; i < 200 && engine.getTotalCompleted() < 1; i++) {
			Thread.sleep(20);
		}
		((CaseServer) Host.server()).stop();
		System.getProperties().remove("standin.server");
		String warning = referral.getString(R.string.no_connection_warning);
		// Round 0 waits for the warning from the submit already under way; round 1 submits again
		// and must see it too. Idling the main looper lets the toast be posted.
		for (int round = 0; round < 2; round++) {
			ShadowToast.reset();
			if (round > 0) {
				referral.findViewById(R.id.btn_submit).performClick();
			}
			for (int i = 0; i < 200 && !ShadowToast.showedToast(warning); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(ShadowToast.showedToast(warning));
		}
		Host.server();
	}

	@Test
	public void refusedFormRequestEndsTheSession() throws Exception {
		Host host = caseList();
		// Logs out on the server alone, so the app's cookie is now refused on the next form
		// request.
		Host.post("m_logout.php");
		host.click(R.id.btn_create_new);
		for (int i = 0; i < 200 && !ShadowToast.showedToast("Invalid session. Please log in again."); i++) {
			Thread.sleep(20);
			host.pump(0);
		}
		assertTrue(host.top() instanceof SwinfenLauncher);
		assertEquals("", Global.getCookie(host.top()));
		assertTrue(host.view(R.id.btnLgn).isShown());
	}

	@Test
	public void formChecksEachFieldWithItsMessage() {
		// Opens the form without login and with an empty email, so every check fails at first.
		Host host = new Host().open(new Intent(RuntimeEnvironment.getApplication(),
				NewReferralActivity.class).putExtra("msg_id", "1").putExtra("email", "")
				.putExtra("offline_mode", false));
		// Fields are filled in the order the form checks them, so each message appears only once
		// the field before it is valid.
		expect(host, "Patient name can't be empty");
		host.type(R.id.txt_patient, "John Doe");
		expect(host, "Location can't be empty");
		host.type(R.id.txt_location, "Nairobi");
		expect(host, "Select a country");
		host.click(R.id.btn_country_select).item(android.R.id.list, 0);
		expect(host, "Specify an age");
		host.type(R.id.txt_age, "42");
		expect(host, "Empty case message is not allowed");
		host.type(R.id.txt_message, "Chest pain");
		expect(host, "Must provide a valid email");
		// An incomplete address shows an inline message at once and still fails submit; a valid
		// address clears that message.
		host.type(R.id.txt_email, "anna@");
		assertEquals("Invalid e-mail address", text(host, R.id.txt_autosv_msg));
		expect(host, "Must provide a valid email");
		host.type(R.id.txt_email, "anna@example.org");
		assertEquals("", text(host, R.id.txt_autosv_msg));
	}

	/**
	 * Submits, asserts the alert's message and dismisses it with OK so the next step starts back
	 * on the form.
	 */
	private static void expect(Host host, String message) {
		host.click(R.id.btn_submit);
		assertEquals(message, text(host, R.id.message));
		host.click("OK");
	}

	@Test
	public void savedDraftReopensFilledAndIsDeletedWhenSent() throws Exception {
		Host host = caseList();
		SwinfenApp app = (SwinfenApp) host.top().getApplication();
		// Leaving a form that has only a name brings up a save prompt; answering No keeps no
		// draft.
		host.click(R.id.btn_create_new).pump(1000).type(R.id.txt_patient, "Nobody").back();
		host.click("No");
		assertTrue(host.top() instanceof CaselistActivity);
		assertEquals(0, app.getAvailableDraftsCount());

		host.click(R.id.btn_create_new).pump(1000).type(R.id.txt_patient, "Mary Major")
				.type(R.id.txt_location, "Lusaka").type(R.id.txt_age, "7")
				.type(R.id.txt_message, "Rash");
		// Values other than the defaults (the third country, months, female) prove that reopening
		// restores what was stored.
		host.click(R.id.btn_country_select).item(android.R.id.list, 2);
		host.click(R.id.spnr_age_unit).click("months");
		host.click(R.id.female_radio);
		File file = attach(host);
		host.back().click("Yes");
		assertEquals("Draft saved.", Host.latestToast());
		assertEquals("(1)", text(host, R.id.lblDraftsNumber));

		host.click(R.id.btn_draft);
		assertEquals("Referral for Mary Major", text(host, R.id.lbl_msg_title));
		assertEquals("Rash", text(host, R.id.lbl_msg_body));
		assertTrue(text(host, R.id.lbl_timestamp),
				text(host, R.id.lbl_timestamp).matches("\\w+ \\d+, \\d+:\\d\\d[AP]M"));
		// Opening the first draft must restore every field, including the attachment, which the
		// attach screen lists by file name.
		host.item(R.id.draftsList, 0).pump(1000);
		assertEquals("Mary Major", text(host, R.id.txt_patient));
		assertEquals("Algeria", text(host, R.id.lbl_country));
		assertEquals("months", ((Spinner) host.view(R.id.spnr_age_unit)).getSelectedItem());
		assertEquals(R.id.female_radio, ((RadioGroup) host.view(R.id.radiogrp_sex))
				.getCheckedRadioButtonId());
		assertEquals("1 file/s...", text(host, R.id.atchmnt_no_tv));
		host.click(R.id.btn_attach);
		android.widget.ListView files = (android.widget.ListView) host.view(R.id.messageList);
		assertEquals(file.getName(), ((TextView) files.getAdapter().getView(0, null, files)
				.findViewById(R.id.lblName)).getText().toString());
		host.click(R.id.btnClose);

		// Sending the reopened draft must delete it.
		until(host.click(R.id.btn_submit), CaselistActivity.class).pump(1500);
		assertTrue(ShadowToast.showedToast("Referral submitted successfully."));
		assertEquals(0, app.getAvailableDraftsCount());
		assertTrue(host.screen().contains("Mary Major"));
	}

	@Test
	public void draftsAreDeletedOneOrAllWithTheirFiles() {
		Host host = caseList();
		// Writes three drafts straight into the database, the second with an empty name, each with
		// one attachment row keyed by its case id.
		DBManager cases = new DBManager(host.top(), "cases", Global.FIELDS_CASES_WITH_ID).open();
		DBManager files = new DBManager(host.top(), "attachments", Global.FIELDS_ATTACHMENTS_WITH_ID)
				.open();
		for (String patient : new String[] { "Alpha", "", "Gamma" }) {
			long id = cases.insertToDB(Global.FIELDS_CASES, new String[] { patient, "", "", "", "years",
					"Male", "Note " + patient, "", "Dec 16, 2026 4:03:28 AM" });
			files.insertToDB(Global.FIELDS_ATTACHMENTS, new String[] { "" + id, "/f" + id, "", "no" });
		}
		host.click(R.id.btn_draft);
		// The newest draft is listed first, and the empty name shows as N/A.
		assertEquals("Referral for Gamma", text(host, R.id.lbl_msg_title));
		android.widget.ListView list = (android.widget.ListView) host.view(R.id.draftsList);
		assertEquals("Referral for N/A", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.lbl_msg_title)).getText().toString());
		assertEquals("Dec 16, 4:03AM", text(host, R.id.lbl_timestamp));

		// Deletes the middle row, the empty-name draft with id 2; after Yes, two drafts remain and
		// its attachment row is gone.
		list.getAdapter().getView(1, null, list).findViewById(R.id.deleteBtn).performClick();
		assertEquals("Are you sure you want to discard it?", text(host, R.id.message));
		host.click("Yes");
		assertEquals(2, list.getAdapter().getCount());
		Cursor gone = files.fetchFromDB("case_id", 2);
		assertEquals(0, gone.getCount());
		gone.close();
		host.back();
		assertEquals("(2)", text(host, R.id.lblDraftsNumber));

		// Delete all asks once; after Yes the button is disabled, no attachment rows remain and
		// the case list shows no count.
		host.click(R.id.btn_draft).click(R.id.btnDeleteAllDrafts);
		assertEquals("Discard all?", text(host, R.id.message));
		host.click("Yes");
		assertFalse(host.view(R.id.btnDeleteAllDrafts).isEnabled());
		assertEquals(0, files.fetchAllFromDB().getCount());
		host.back();
		assertEquals("", text(host, R.id.lblDraftsNumber));
		cases.close();
		files.close();
	}
}
