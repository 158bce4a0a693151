package com.dorsanor.swinfen;

import android.app.Activity;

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
import java.io.InputStreamReader;

/**
 * Starts the app in its host, Robolectric, against the stand-in server: launches it, lets the
 * splash pass and prints the screen. Then it reads taps from standard input, one a line, and
 * prints the screen after each:
 *   type ID TEXT | click ID | click "TEXT" | item LIST_ID N | back | wait SECONDS | show | quit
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
			Host host = Host.launch();
			System.out.println("Stand-in server: " + Global.BASE_URL);
			host.pump(4000);
			System.out.print(host.screen());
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
					} else if (w[0].equals("back")) {
						host.back();
					} else if (w[0].equals("wait")) {
						host.pump((long) (Double.parseDouble(w[1]) * 1000));
					} else if (!w[0].equals("show") && !w[0].isEmpty()) {
						System.out.println("? " + line);
						continue;
					}
					host.pump(1500);
				} catch (RuntimeException e) {
					System.out.println("! " + e);
				}
				System.out.println("> " + line);
				System.out.print(host.stack.isEmpty() ? "(the app has closed)\n" : host.screen());
				ShadowToast.reset();
			}
		}

		private static int id(Activity a, String name) {
			return a.getResources().getIdentifier(name, "id", a.getPackageName());
		}
	}
}
