/*
 * Robolectric tests of the case details screen, driven through Host against the local case server.
 * Each test builds a case of its own through openAnsweredCase, so the referral, its red xray.png
 * attachment and one specialist answer are on the server before the screen opens. The tests then
 * read views, tap rows and buttons, and pump the main looper for real time so the screen's
 * requests can return. One test runs DownloadFileFromURL against its own small HTTP server to
 * check that a cut-short download is fetched whole later.
 */
package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.swinfen.activities.FilePreviewActivity;
import com.dorsanor.swinfen.activities.SwinfenLauncher;
import com.dorsanor.swinfen.adapters.MessageListAdapter;
import com.dorsanor.swinfen.util.DownloadFileFromURL;
import com.dorsanor.swinfen.util.Global;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaseDetailsTest {

	/** The case with Ben Adams' answer, opened by the referrer. */
	private Host openAnsweredCase(String patient) throws Exception {
		// newCase leaves the referrer signed in and returns the case's list row, which the screen
		// is opened with.
		Bundle row = Host.newCase(patient);
		String no = row.getString("case_no");
		// The answer is sent as specialist 2. m_answer.php is called twice: first with the case
		// number alone to get last_no, then with it as lastno along with the message.
		Host.signIn("adams", "specpass");
		String last = Host.post("m_answer.php", "case_no", no).getString("last_no");
		Host.post("m_answer.php", "lastno", last, "caseno", no, "ans_msg", "Start antibiotics",
				"submit", "send");
		// Signing back in as referrer makes the screen load with that session, hence the
		// "(REFERRER)" subtitle.
		Host.signIn("referrer", "refpass");
		return new Host().openCase(row);
	}

	private static String text(Host host, int id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	@Test
	public void showsTheHeaderAndTheMessagesNewestFirst() throws Exception {
		Host host = openAnsweredCase("John Doe");
		assertEquals("John Doe", text(host, R.id.patientNameField));
		// The age and its unit are shown joined: "42" and "Years" as "42 Years".
		assertEquals("42 Years", text(host, R.id.ageField));
		assertEquals("Female", text(host, R.id.sexField));
		// The hospital field joins the location and the country given when the case was made.
		assertEquals("St Mary, Kenya", text(host, R.id.hospitalField));
		// Two messages, the referral and the answer; no queries were sent.
		assertEquals("2", text(host, R.id.noMsgsField));
		assertEquals("0", text(host, R.id.noQueriesField));
		assertFalse(text(host, R.id.timeToFirstRefField).isEmpty());
		assertFalse(text(host, R.id.timeToFirstRefField).equals("N/A"));
		assertEquals("(REFERRER)", text(host, R.id.lbl_menu_subtitle));
		ListView list = (ListView) host.view(R.id.msgList);
		// Position 0 is the list's header, and messages come newest first, so position 1 is the
		// answer and position 2 the referral.
		View answer = list.getAdapter().getView(1, null, list);
		View referral = list.getAdapter().getView(2, null, list);
		assertEquals("Ben Adams", ((TextView) answer.findViewById(R.id.senderName)).getText());
		assertEquals("Response", ((TextView) answer.findViewById(R.id.subjectField)).getText());
		assertEquals(View.INVISIBLE, answer.findViewById(R.id.attch_pane).getVisibility());
		assertEquals("Referral", ((TextView) referral.findViewById(R.id.subjectField)).getText());
		// The referral carries the single attachment that newCase uploads.
		assertEquals("(1)", ((TextView) referral.findViewById(R.id.attachMentNoField)).getText());
	}

	@Test
	public void aTappedMessageShowsItsTextAndAttachment() throws Exception {
		Host host = openAnsweredCase("Mary Roe");
		// Tapping the referral expands it. The pump gives its attachment row time to load the
		// thumbnail.
		host.item(R.id.msgList, 2).pump(1500);
		String screen = host.screen();
		assertTrue(screen, screen.contains("Cough for a month"));
		assertTrue(screen, screen.contains("lblName: xray.png"));
		assertTrue(screen, screen.contains("lblDesc: Chest film"));
		// Only the tapped message's text shows until the read-all control is used.
		assertFalse(screen, screen.contains("Start antibiotics"));
		ImageView thumbnail = (ImageView) host.view(R.id.imgThmbnail);
		Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
		// The first pixel is red, the colour redImage filled, so the thumbnail is the uploaded
		// file itself.
		assertEquals(Color.RED, shown.getPixel(0, 0));

		host.click(R.id.readAllControl).pump(1500);
		assertTrue(host.screen().contains("Start antibiotics"));
		assertTrue(host.screen().contains("Collapse"));
	}

	@Test
	public void aTappedImageAttachmentIsDownloadedAndPreviewed() throws Exception {
		Host host = openAnsweredCase("Ann Poe");
		host.item(R.id.msgList, 2).pump(1500);
		// Tapping the attachment's name downloads it into Global.baseFolder's downloads folder and
		// then opens the preview.
		host.click(R.id.lblName).pump(1500);
		assertTrue(host.top() instanceof FilePreviewActivity);
		assertTrue(host.screen(), host.screen().contains("xray.png"));
		assertTrue(new File(Global.baseFolder, "downloads/xray.png").exists());
	}

	@Test
	public void aDownloadCutShortIsFetchedWholeTheNextTime() throws Exception {
		// A file server that first sends half of the 4000 bytes that it announces.
		boolean[] cut = {true};
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", ex -> {
			// The header always announces 4000 bytes, but while cut[0] is true only 2000 are
			// written, so the client sees a body that stops short.
			ex.sendResponseHeaders(200, 4000);
			ex.getResponseBody().write(new byte[cut[0] ? 2000 : 4000]);
			ex.close();
		});
		files.start();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/film.png";
		try {
			download(screen, url);
			// The second serving is whole. The final length must be 4000: 2000 would mean the
			// partial file was kept, and 6000 that the whole body was added to it.
			cut[0] = false;
			download(screen, url);
		} finally {
			// Stopping in finally frees the port even when a download throws.
			files.stop(0);
		}
		assertEquals(4000, new File(Global.baseFolder, "downloads/film.png").length());
	}

	/**
	 * Waits at most 100 rounds of 50 ms, about 5 s, for a message whose what is DOWNLOAD_FINISHED
	 * or higher. Any smaller what value resets end to 0, so the loop goes on.
	 */
	private static void download(Activity screen, String url) throws Exception {
		int[] end = {0};
		new DownloadFileFromURL(screen, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				end[0] = msg.what >= DownloadFileFromURL.DOWNLOAD_FINISHED ? msg.what : 0;
			}
		}).execute(url);
		for (int i = 0; i < 100 && end[0] == 0; i++) {
			Thread.sleep(50);
			// Idling the main looper each round delivers the handler messages that the download
			// posts from its own thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theNoMessagesRowAndMessageRowsTakeEachOthersPlace() throws Exception {
		Host host = openAnsweredCase("Kim Loe");
		ListView list = (ListView) host.view(R.id.msgList);
		// The list wraps its adapter to add the header, so the MessageListAdapter is unwrapped to
		// feed it data directly.
		MessageListAdapter adapter = (MessageListAdapter) ((HeaderViewListAdapter) list
				.getAdapter()).getWrappedAdapter();
		Bundle empty = new Bundle(); // what the screen shows for a case without messages
		empty.putString(Global.SWINFEN_EMPTY, "");
		adapter.clear();
		adapter.setData(empty);
		String noMessages = host.top().getString(R.string.empty_msg_list_info);
		// Scrolling to position 1 lays that row out, so the screen text includes it.
		assertTrue(host.scroll(R.id.msgList, 1).screen(), host.screen().contains(noMessages));
		host.click(R.id.msgToSysOpBtn).pump(1000).back().pump(1500); // back, the case reloads
		String screen = host.scroll(R.id.msgList, 1).screen();
		assertTrue(screen, screen.contains("senderName: Ben Adams"));
		assertFalse(screen, screen.contains(noMessages));
		// The unwrapped adapter has no header, so position 0 is the newest message, the answer,
		// and only the referral stays.
		adapter.delete(0);
		screen = host.scroll(R.id.msgList, 1).screen();
		assertFalse(screen, screen.contains("Ben Adams"));
		assertTrue(screen, screen.contains("subjectField: Referral"));
	}

	@Test
	public void anExpiredSessionGoesToLogin() throws Exception {
		// The server session ends after the case is made, so loading its details meets a
		// logged-out reply and the app returns to SwinfenLauncher.
		Bundle row = Host.newCase("Lee Coe");
		Host.post("m_logout.php");
		Host host = new Host().openCase(row);
		assertTrue(host.top() instanceof SwinfenLauncher);
	}
}
