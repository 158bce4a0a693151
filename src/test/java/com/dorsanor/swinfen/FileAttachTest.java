/*
 * Robolectric tests of FileAttachActivity, with the camera, gallery, microphone and file explorer
 * answered by Host. Before each test the camera and gallery apps are registered and a fresh attach
 * screen opens. A test then taps one source, answers it, and checks the rows of messageList or the
 * alert shown. Files are made under external storage. The class config instruments the activities
 * package so that ShadowSystemClock can move the recording clock on.
 */
package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsanor.swinfen.activities.FileAttachActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

/** The attach screen with the device's camera, gallery, microphone and storage played here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorsanor.swinfen.activities") // so that the clock can be moved on
public class FileAttachTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own Host and screen stack.
	 */
	Host host = new Host();
	/**
	 * The folder the explorer opens first, the same root FileExplorerActivity starts from.
	 */
	File storage = Environment.getExternalStorageDirectory();

	@Before
	public void open() {
		// Registered first, so that the capture and pick intents the screen sends resolve to an
		// app.
		Host.installCameraAndGallery();
		host.open(new Intent(RuntimeEnvironment.getApplication(), FileAttachActivity.class));
	}

	@Test
	public void cameraPhotoIsWrittenToTheGivenFileAndAdded() throws IOException {
		File shot = Host.image(new File(storage, "some.png"));
		// answer copies the shot into the output file that the app passed to the camera.
		host.click(R.id.btn_cptr_img).answer(shot);
		ListView list = (ListView) host.view(R.id.messageList);
		File photo = new File(((Bundle) list.getAdapter().getItem(0)).getString("path"));
		assertTrue(photo.getName().matches("photo_.*\\.jpg"));
		assertEquals(photo.getName(), rowText(0, R.id.lblName));
		// Equal lengths show that the photo_*.jpg file holds the camera's bytes.
		assertEquals(shot.length(), photo.length());
	}

	@Test
	public void aPhotoTakenWhileTheScreenIsRecreatedIsAdded() throws IOException {
		host.click(R.id.btn_cptr_img);
		// The screen is recreated between the camera request and its answer, yet a row must still
		// appear.
		host.stack.get(0).controller.recreate();
		host.answer(Host.image(new File(storage, "some.png")));
		assertTrue(rowText(0, R.id.lblName).matches("photo_.*\\.jpg"));
	}

	@Test
	public void aGalleryItemWithoutAFileIsToldAndNotAdded() {
		// Nothing serves this content URI, so no file path can be read from it.
		host.click(R.id.btn_load_images).answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/1")));
		assertTrue(host.screen(), host.screen().contains("The file you selected could not be read."));
		assertEquals(0, ((ListView) host.view(R.id.messageList)).getAdapter().getCount());
	}

	@Test
	public void cameraVideoAndGalleryImageAndVideoComeThroughMediaStore() throws IOException {
		// A captured video and gallery picks come back as Gallery row URIs, and the rows appear in
		// the order they were added.
		host.click(R.id.btn_cptr_vdo).answer(Host.video(new File(storage, "clip.mp4")));
		host.click(R.id.btn_load_images).answer(Host.image(new File(storage, "scan.png")));
		host.click(R.id.btn_load_vdo).answer(Host.video(new File(storage, "echo.mkv")));
		assertEquals("clip.mp4", rowText(0, R.id.lblName));
		assertEquals("scan.png", rowText(1, R.id.lblName));
		assertEquals("echo.mkv", rowText(2, R.id.lblName));
	}

	@Test
	public void recordingShowsTimeAndLevelStopsItselfAtTwoMinutesAndReturnsItsFile() {
		host.click(R.id.btn_cptr_sound);
		// Before recording starts, the countdown shows the full two minutes.
		assertEquals("-02:00", ((TextView) host.view(R.id.emptyview)).getText().toString());
		host.click(R.id.btnRec);
		assertEquals(R.drawable.rec_stop_icon, shadowOf(((ImageView) host.view(R.id.btnRec_icon)).getDrawable()).getCreatedFromResId());
		// Moving the clock 30 s and then pumping 1.1 s of real time lets the screen's timer tick
		// at the new time.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		host.pump(1100);
		assertTrue(((TextView) host.view(R.id.lblSec)).getText().toString().startsWith("3"));
		assertTrue(((TextView) host.view(R.id.emptyview)).getText().toString().startsWith("-01:"));
		assertTrue(((ProgressBar) host.view(R.id.voice_level)).getProgress() > 0);
		// 90 more seconds makes 120 in all. The recorder stops itself, closes, and adds a
		// rec_*.3gp row.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
		host.pump(1100);
		assertTrue(host.top() instanceof FileAttachActivity);
		assertTrue(rowText(0, R.id.lblName).matches("rec_.*\\.3gp"));
	}

	@Test
	public void aClosedRecordingScreenLeavesNoClockRunning() throws InterruptedException {
		// java.util.Timer threads are named "Timer-" plus a number by default. The count after the
		// recording screen closes must equal the count before.
		long clocks = clocks();
		host.click(R.id.btn_cptr_sound).back();
		// The pause gives a cancelled timer's thread time to end.
		Thread.sleep(200);
		assertEquals(clocks, clocks());
	}

	static long clocks() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void explorerListsFoldersAndSoundsAndReturnsTheChosenOne() throws IOException {
		// A music folder holding a 300-byte heart.wav, and a notes.txt that the sound filter must
		// hide.
		new File(storage, "music").mkdir();
		Files.write(new File(storage, "music/heart.wav").toPath(), new byte[300]);
		new File(storage, "notes.txt").createNewFile();
		host.click(R.id.btn_load_sound);
		assertEquals(storage.getPath(), ((TextView) host.view(R.id.path)).getText().toString());
		String screen = host.screen();
		assertTrue(screen.contains(": music\n") && screen.contains(": swinfen\n") && !screen.contains("notes"));
		// At root there is no ".." row, and music sorts first by path, so row 0 opens it.
		host.item(android.R.id.list, 0);
		// Inside music, ".." comes first with an empty size, then heart.wav with its size.
		assertTrue(host.screen().endsWith(": ..\nlbl_explorer_filesize: \nlbl_explorer_filename: heart.wav\nlbl_explorer_filesize: 300 bytes\n"));
		// Row 1 is heart.wav, and choosing it returns to the attach screen with that file.
		host.item(android.R.id.list, 1);
		assertEquals("heart.wav", rowText(0, R.id.lblName));
		Activity attach = host.top();
		host.click(R.id.btnClose);
		// Closing the attach screen returns a "files" Bundle with one entry.
		assertEquals(1, shadowOf(attach).getResultIntent().getBundleExtra("files").size());
	}

	@Test
	public void tooLargeAndDuplicateFilesGiveTheirAlertsAndDeleteRemovesARow() throws IOException {
		// A file of exactly 10485760 bytes, 10 × 1024 × 1024, already gets the "larger than 10 MB"
		// alert.
		new RandomAccessFile(new File(storage, "big.mp3"), "rw").setLength(10485760L);
		new File(storage, "small.mp3").createNewFile();
		// At root, big.mp3 sorts before small.mp3, so positions 0 and 1 pick them.
		explore(0);
		assertTrue(host.screen().contains("larger than 10 MB"));
		explore(1);
		// Adding small.mp3 a second time gives the duplicate alert instead of a second row.
		explore(1);
		assertTrue(host.screen().contains("You already added this."));
		((ListView) host.view(R.id.messageList)).getChildAt(0).findViewById(R.id.btnDel).performClick();
		// The pump lets the delete's list update run before the count is read.
		host.pump(0);
		assertEquals(0, ((ListView) host.view(R.id.messageList)).getAdapter().getCount());
	}

	@Test
	public void previewEditsTheDescriptionOfItsRow() throws IOException {
		new File(storage, "a.mp3").createNewFile();
		new File(storage, "b.mp3").createNewFile();
		explore(0);
		explore(1);
		((ListView) host.view(R.id.messageList)).getChildAt(1).findViewById(R.id.imgThmbnail).performClick();
		host.pump(0);
		assertEquals("b.mp3", ((TextView) host.view(R.id.lblFileNm)).getText().toString());
		// Back from the preview returns the edited Bundle, so only row 1's description changes.
		host.type(R.id.editDescrption, "Heart sounds").back();
		assertEquals("Heart sounds", rowText(1, R.id.lblDesc));
		assertEquals("Tap on thumbnail to add a Description", rowText(0, R.id.lblDesc));
	}

	void explore(int pos) {
		// Opens the explorer at root and picks row pos there.
		host.click(R.id.btn_load_sound).item(android.R.id.list, pos).pump(0);
	}

	String rowText(int pos, int id) {
		return ((TextView) row(pos, id)).getText().toString();
	}

	android.view.View row(int pos, int id) {
		ListView list = (ListView) host.view(R.id.messageList);
		// The row is built fresh from the adapter, so it needn't be laid out on screen.
		return list.getAdapter().getView(pos, null, list).findViewById(id);
	}
}
