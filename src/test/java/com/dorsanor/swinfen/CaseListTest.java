/*
 * Robolectric tests of the case list screen, run through Host against the local case server:
 * paging, status colours, a garbled page followed by a refresh, the empty state, the system
 * operator's switch between referrers and specialists, and an expired session. Cases are made by
 * posting straight to the server through refer, and then the app is launched and pumped so its
 * requests finish. The server is started once and kept in a system property, so cases from earlier
 * tests can remain, and the tests top counts up rather than assume an empty server.
 */
package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.swinfen.activities.SwinfenLauncher;
import com.dorsanor.swinfen.util.Global;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CaseServer;

@RunWith(RobolectricTestRunner.class)
public class CaseListTest {

	/** n new referrals from the referrer, who stays signed in. */
	static void refer(int n) throws Exception {
		// Each call signs in as referrer again, whoever was signed in before.
		Host.signIn("referrer", "refpass");
		for (int i = 0; i < n; i++) {
			Host.post("m_store_referral_info.php", "patient", "Patient " + i, "location", "St Mary",
					"sex", "Male", "age", "40", "age_unit", "Years", "referral_msg", "Fever");
		}
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int colour(View row, int id) {
		return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void theReferrersCasesComeNewestFirstPageByPage() throws Exception {
		Host.signIn("referrer", "refpass");
		// Tops the referrer's cases up to 31 whatever earlier tests made: with 5 already there, 26
		// are added.
		refer(31 - Host.post("m_display_users_cases.php").getInt("total_cases"));
		// Waiting over a second puts the last case in a later second than the 31 made before it.
		Thread.sleep(1100);
		refer(1);
		Host.signIn("sysop", "oppass");
		// Giving record 32, the newest, to specialist 2 gives its row a specialist name and the
		// status colour checked below.
		Host.post("m_allocate.php", "recno", "32", "specialist", "2");
		Host.signIn("referrer", "refpass");
		Host host = Host.launch().pump(1500);
		ListView list = (ListView) host.view(R.id.caselist);
		assertEquals(1 + 30 + 1, list.getCount()); // the header, a page and the fetching row
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("32", text(newest, R.id.caseNo));
		assertEquals("Patient 0", text(newest, R.id.patientName));
		assertTrue(text(newest, R.id.submitionTime).endsWith("ago"));
		assertEquals("Ben Adams", text(newest, R.id.specialistName));
		// The allocated row's second block is orange. The next, unallocated row shows "..." and a
		// red first block.
		assertEquals(Color.parseColor("#fdaa35"), colour(newest, R.id.statusBlock2));
		View next = list.getAdapter().getView(2, null, list);
		assertEquals("...", text(next, R.id.specialistName));
		assertEquals(Color.parseColor("#bf1e2d"), colour(next, R.id.statusBlock1));

		refer(1); // a new case shifts the pages: the second one starts with a case already listed
		for (int i = 0; i < 3; i++) {
			// Each scroll to the last row, the fetching row, asks for the next page, and the pump
			// lets that fetch return.
			host.scroll(R.id.caselist, list.getCount() - 1).pump(700);
		}
		HashSet<String> numbers = new HashSet<String>();
		for (int i = 1; i < list.getCount(); i++) {
			numbers.add(((Bundle) list.getItemAtPosition(i)).getString("case_no"));
		}
		// Removing the header leaves 32 rows with 32 distinct case numbers, so the case repeated
		// by the shift is listed once, and the oldest case, number 1, has been reached.
		assertEquals(32, list.getCount() - 1);
		assertEquals(32, numbers.size());
		assertTrue(numbers.contains("1"));
	}

	@Test
	public void aGarbledPageIsToldAndARefreshFetchesAgain() throws Exception {
		Host.signIn("referrer", "refpass");
		refer(31 - Host.post("m_display_users_cases.php").getInt("total_cases"));
		Host host = Host.launch().pump(1500);
		ListView list = (ListView) host.view(R.id.caselist);
		CaseServer server = (CaseServer) Host.server();
		server.stop(); // a gateway answers with its own page in the server's place
		// The gateway binds the server's own port, so the app's base URL now reaches it.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", server.port()), 0);
		gateway.createContext("/", ex -> {
			// A length of 0 sends a chunked body, here an HTML page rather than the JSON the app
			// expects.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<html>Bad gateway</html>".getBytes());
			ex.close();
		});
		gateway.start();
		host.scroll(R.id.caselist, list.getCount() - 1).pump(1500);
		gateway.stop(0);
		System.getProperties().remove("standin.server"); // a fresh server is back
		assertEquals("Response parsing error.Can be for slow internet", Host.latestToast());
		assertEquals(1 + 30, list.getCount()); // the header and the first page: no fetching row

		refer(1);
		// refer signs in through server(), which starts a new server after the property was
		// removed. Its one case, Patient 0, shows after the refresh.
		String screen = host.click(R.id.btnRfrsh).pump(1500).screen();
		assertTrue(screen, screen.contains("patientName: Patient 0"));
	}

	@Test
	public void aSpecialistWithoutCasesIsToldSo() throws Exception {
		// The one case made is not allocated to this specialist, so the list holds only its header
		// and the empty row, a count of 2.
		refer(1);
		Host.signIn("morgan", "specpass");
		Host host = Host.launch().pump(1500);
		assertEquals("(SPECIALIST)", text(host.top().getWindow().getDecorView(), R.id.lbl_menu_subtitle));
		assertEquals(View.GONE, host.view(R.id.btnPanel).getVisibility());
		assertEquals(2, ((ListView) host.view(R.id.caselist)).getCount());
		assertEquals(host.top().getString(R.string.empty_case_list_info),
				text(host.top().getWindow().getDecorView(), R.id.emptyLabel));

		Host.signIn("sysop", "oppass");
		// Allocating record 1 to specialist 3 gives the signed-in specialist a case, which the
		// refresh then shows in place of the empty message.
		Host.post("m_allocate.php", "recno", "1", "specialist", "3");
		Host.signIn("morgan", "specpass");
		String screen = host.click(R.id.btnRfrsh).pump(1500).screen();
		assertTrue(screen, screen.contains("patientName: Patient 0"));
		assertFalse(screen, screen.contains(host.top().getString(R.string.empty_case_list_info)));
	}

	@Test
	public void theSysopSwitchesBetweenReferrersAndSpecialists() throws Exception {
		refer(1);
		Host.signIn("sysop", "oppass");
		Host host = Host.launch().pump(1500);
		View screen = host.top().getWindow().getDecorView();
		assertEquals("(SYSTEM OPERATOR)", text(screen, R.id.lbl_menu_subtitle));
		assertEquals(View.VISIBLE, host.view(R.id.btnSysopInbx).getVisibility());
		assertEquals("REFERRER", text(screen, R.id.whoField));
		assertEquals("Anna Kumar", text(screen, R.id.specialistName));
		// The toggle switches whoField from REFERRER to SPECIALIST, and the name column changes
		// with it.
		host.click(R.id.btnTglUser);
		assertEquals("SPECIALIST", text(screen, R.id.whoField));
		assertEquals("", text(screen, R.id.specialistName)); // no specialist yet: the allocate button
		assertEquals(View.VISIBLE, host.view(R.id.btnAddSp).getVisibility());
	}

	@Test
	public void anExpiredSessionReturnsToTheLoginForm() throws Exception {
		refer(1);
		Host host = Host.launch().pump(1500);
		Host.post("m_logout.php"); // the server forgets the session the app still holds
		host.click(R.id.btnRfrsh).pump(1500);
		assertTrue(host.top() instanceof SwinfenLauncher);
		// The stored cookie is cleared and the login form shows again.
		assertEquals("", Global.getCookie(host.top()));
		assertTrue(host.view(R.id.btnLgn).isShown());
	}
}
