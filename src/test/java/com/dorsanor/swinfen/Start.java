package com.dorsanor.swinfen;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.dorsanor.swinfen.util.Global;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import standin.CaseServer;

/**
 * Starts the app in its host, Robolectric, against the stand-in server: launches it, lets the
 * splash pass and prints the screen. Then it reads taps from standard input, one a line, and
 * prints the screen after each, with what the app sent outside itself:
 *   type ID TEXT | click ID | click "TEXT" | item LIST_ID N | scroll LIST_ID N | answer FILE |
 *   network off | network on | server stop | server start | launch | back | wait SECONDS | show |
 *   quit
 * answer FILE: the camera or the gallery answers the app's newest request with FILE, a path on
 * this machine or a name in the device's storage (made there as a picture, or by its extension a
 * video, when missing).
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A tall screen, so that a list shows its rows below a long header. */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w411dp-h1600dp")
	public static class Device {
		@Test
		public void run() throws Exception {
			Host.installCameraAndGallery();
			Host host = Host.launch();
			System.out.println("Stand-in server: " + Global.BASE_URL);
			host.pump(4000);
			System.out.print(host.screen());
			Set<Intent> shown = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] w = line.trim().split(" ", 3);
				if (w[0].equals("quit")) {
					break;
				}
				try {
					if (w[0].equals("type")) {
						host.type(id(host.top(), w[1]), w.length > 2 ? w[2] : "");
					} else if (w[0].equals("click") && w[1].startsWith("\"")) {
						host.click(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
					} else if (w[0].equals("click")) {
						host.click(id(host.top(), w[1]));
					} else if (w[0].equals("item")) {
						host.item(id(host.top(), w[1]), Integer.parseInt(w[2]));
					} else if (w[0].equals("scroll")) {
						host.scroll(id(host.top(), w[1]), Integer.parseInt(w[2]));
					} else if (w[0].equals("answer")) {
						String name = line.trim().substring(7);
						File file = new File(name);
						if (!file.isAbsolute()) {
							file = new File(Environment.getExternalStorageDirectory(), name);
						}
						if (!file.exists()) {
							Host.image(file);
						}
						if (name.matches(".*\\.(mp4|avi|mpg|mpeg|mkv)")) {
							Host.video(file);
						}
						host.answer(file);
					} else if (line.trim().equals("network off") || line.trim().equals("network on")) {
						Host.network(w[1].equals("on"));
					} else if (line.trim().equals("server stop")) {
						((CaseServer) Host.server()).stop();
						System.getProperties().remove("standin.server");
					} else if (line.trim().equals("server start")) {
						Host.server();
					} else if (w[0].equals("launch")) {
						host.open(Host.launcher());
					} else if (w[0].equals("back")) {
						host.back();
					} else if (w[0].equals("wait")) {
						host.pump((long) (Double.parseDouble(w[1]) * 1000));
					} else if (!w[0].equals("show") && !w[0].isEmpty()) {
						System.out.println("? " + line);
						continue;
					}
					host.pump(1500);
				} catch (Exception | AssertionError e) {
					System.out.println("! " + String.valueOf(e).split("\n")[0]);
				}
				System.out.println("> " + line);
				System.out.print(host.stack.isEmpty() ? "(the app has closed)\n" : host.screen());
				for (Intent sent : host.outside) {
					if (shown.add(sent)) {
						Intent request = Intent.ACTION_CHOOSER.equals(sent.getAction())
								? (Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
						System.out.println("[outside] " + request.getAction() + " "
								+ request.getType() + " " + request.getData());
					}
				}
				ShadowToast.reset();
			}
		}

		private static int id(Activity a, String name) {
			return a.getResources().getIdentifier(name, "id", a.getPackageName());
		}
	}
}
