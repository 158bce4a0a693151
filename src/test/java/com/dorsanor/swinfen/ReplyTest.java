package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dorsanor.swinfen.activities.ReplyActivity;
import com.dorsanor.swinfen.activities.SingleCaseActivity;
import com.dorsanor.swinfen.util.FileUploaderEngine;
import com.dorsanor.swinfen.util.FileUploadingTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReplyTest {

	/** Opens the case's reply screen from its details, as the signed-in user. */
	private static Host reply(Bundle row) {
		// pump takes milliseconds; the second of a second lets the reply screen start before its
		// type is checked.
		Host host = new Host().openCase(row).click(R.id.msgToSysOpBtn).pump(1000);
		assertTrue(host.top() instanceof ReplyActivity);
		return host;
	}

	private static String text(Host host, int id) {
		// The view under that id must be a TextView, or the cast throws ClassCastException.
		return ((TextView) host.view(id)).getText().toString();
	}

	@Test
	public void aReplyWithAFileAndANoteReachesTheCaseAndTheSysop() throws Exception {
		Host host = reply(Host.newCase("John Doe"));
		// Opening the recipient list and picking row 0 puts that name into the button's label,
		// "Recipients - Ben Adams".
		host.click(R.id.btnExpndRecipientList).item(R.id.sysopRecipientList, 0);
		assertEquals("Recipients - Ben Adams", text(host, R.id.btnExpndRecipientList));
		host.type(R.id.replyTxtBox, "Please review the film");
		// The same id is clicked again, now on the reply screen, before text goes into sysOpMsgBx.
		host.click(R.id.msgToSysOpBtn).type(R.id.sysOpMsgBx, "Patient is deteriorating");

		// Attachments come as a Bundle of Bundles keyed "0", "1" and so on, each with path,
		// file_name and file_description, the shape the attachment screen returns under "files".
		Bundle file = new Bundle();
		file.putString("path", Host.redImage().getPath());
		file.putString("file_name", "xray.png");
		file.putString("file_description", "Second film");
		Bundle files = new Bundle();
		files.putBundle("0", file);
		host.click(R.id.btn_reply_atch);
		// The attachment screen is skipped: the test sets its result and finishes it, and pump(0)
		// delivers that result, so the counter reads "(1)".
		Activity attach = host.top();
		attach.setResult(Activity.RESULT_OK, new Intent().putExtra("files", files));
		attach.finish();
		host.pump(0);
		assertEquals("(1)", text(host, R.id.atchmnt_no_tb));

		// Three seconds leave time for the upload and the send before the screen is checked.
		host.click(R.id.btn_reply_snd).pump(3000);
		assertTrue(host.top() instanceof SingleCaseActivity);
		// Before a reply the case shows "1" message, so the reply makes it "2", counted as one
		// query.
		assertEquals("2", text(host, R.id.noMsgsField));
		assertEquals("1", text(host, R.id.noQueriesField));
		host.item(R.id.msgList, 1).pump(1500);
		String screen = host.screen();
		assertTrue(screen, screen.contains("subjectField: Query\nFiles \nattachMentNoField: (1)"));
		assertTrue(screen, screen.contains("Please review the film"));
		assertTrue(screen, screen.contains("Sent from Swinfen for Android"));
		assertTrue(screen, screen.contains("lblDesc: Second film"));

		// Signing in as the sysop switches the session, so the fetch returns the operator's notes
		// with the referrer's name as sender.
		Host.signIn("sysop", "oppass");
		JSONObject note = Host.post("m_fetch_sysop_msgs.php").getJSONArray("cases")
				.getJSONObject(0);
		assertEquals("Anna Kumar: Patient is deteriorating",
				note.getString("msg_from") + ": " + note.getString("comment"));
	}

	@Test
	public void aMissingFileIsLeftOutAndTheFilesAfterItGoWithTheReply() throws Exception {
		Host host = reply(Host.newCase("Joe Bloggs"));
		host.click(R.id.btnExpndRecipientList).item(R.id.sysopRecipientList, 0);
		host.type(R.id.replyTxtBox, "Films attached").click(R.id.btn_reply_atch);
		// The middle path does not exist. A toast names it by its file name, "gone.png", while the
		// first and third files still go, giving "(2)" and the third's description "Film 2".
		String[] paths = { Host.redImage().getPath(), "/nowhere/gone.png", Host.redImage().getPath() };
		Bundle files = new Bundle();
		for (int i = 0; i < paths.length; i++) {
			Bundle file = new Bundle();
			file.putString("path", paths[i]);
			file.putString("file_description", "Film " + i);
			files.putBundle("" + i, file);
		}
		host.top().setResult(Activity.RESULT_OK, new Intent().putExtra("files", files));
		host.top().finish();
		host.pump(0).click(R.id.btn_reply_snd).pump(3000);
		assertTrue(ShadowToast.showedToast("gone.png could not be found!"));
		assertTrue(host.top() instanceof SingleCaseActivity);
		String screen = host.item(R.id.msgList, 1).pump(1500).screen();
		assertTrue(screen, screen.contains("attachMentNoField: (2)"));
		assertTrue(screen, screen.contains("lblDesc: Film 2"));
	}

	@Test
	public void theSysopWritesToSeveralParticipants() throws Exception {
		Bundle row = Host.newCase("Mary Roe");
		// The referrer makes the case first; the sysop signs in only afterwards, so reply() opens
		// it as the sysop.
		Host.signIn("sysop", "oppass");
		Host host = reply(row);
		host.click(R.id.btnExpndRecipientList).item(R.id.sysopRecipientList, 0)
				.item(R.id.sysopRecipientList, 1);
		// Two picked names are joined with a comma and no space.
		assertEquals("Recipients - Anna Kumar,Ben Adams", text(host, R.id.btnExpndRecipientList));
		host.type(R.id.replyTxtBox, "Please both join a call").click(R.id.btn_reply_snd).pump(2000);
		assertTrue(host.top() instanceof SingleCaseActivity);
		String screen = host.item(R.id.msgList, 1).pump(1500).screen();
		assertTrue(screen, screen.contains("senderName: Sam Okafor\nsubjectField: Operator Message"));
		assertTrue(screen, screen.contains("Please both join a call"));
	}

	@Test
	public void checksTheTextAndTheRecipientThenGoesBackUnsent() throws Exception {
		Host host = reply(Host.newCase("Ann Poe"));
		// Empty text is checked before recipients; going back then leaves the count at "1", so
		// nothing was sent.
		host.click(R.id.btn_reply_snd);
		assertEquals("Please write something", Host.latestToast());
		host.type(R.id.replyTxtBox, "Any news?").click(R.id.btn_reply_snd);
		assertEquals("Select one recipient at least", Host.latestToast());
		host.click(R.id.bckToCaseBtn).pump(1000);
		assertTrue(host.top() instanceof SingleCaseActivity);
		assertEquals("1", text(host, R.id.noMsgsField));
	}

	@Test
	public void anUploadQueuedAsTheEngineStartsRuns() throws Exception {
		Host host = reply(Host.newCase("Eve Moe"));
		String rec = Host.post("m_create_referral.php").getString("msg_id");
		Bundle params = new Bundle();
		params.putString("rec_no", rec);
		params.putString("upfile", Host.redImage().getPath());
		params.putString("upload", "yes");
		// Five rounds: each new engine starts, gets one task and is asked to stop at once. join
		// waits up to ten seconds, and exactly one completed upload proves that a task queued just
		// before requestStop still runs.
		for (int i = 0; i < 5; i++) {
			FileUploaderEngine engine = new FileUploaderEngine(null);
			engine.start();
			engine.enqueueUploadTask(new FileUploadingTask(host.top(), "m_upload_form.php", "POST", params));
			engine.requestStop();
			engine.join(10000);
			assertEquals(1, engine.getTotalCompleted());
		}
		Host.post("m_store_referral_info.php", "lastrec", rec, "patient", "Eve Moe");
		String no = Host.post("m_display_users_cases.php").getJSONArray("cases").getJSONObject(0)
				.getString("case_no");
		// All five uploads named the same rec_no, so once stored the case's first message counts
		// "5" attachments.
		assertEquals("5", Host.post("m_display_case_msgs.php", "case_no", no)
				.getJSONArray("messages").getJSONObject(0).getString("no_of_attachment"));
	}
}
