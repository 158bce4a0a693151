package com.dorsanor.swinfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.swinfen.activities.CaselistActivity;
import com.dorsanor.swinfen.activities.SingleCaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sysop's inbox and the allocation of a specialist, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SysopTest {

	static {
		// More specialists than the screen shows, so that the side index's jump shows.
		System.setProperty("standin.accounts", "src/test/resources/standin/many-specialists.txt");
	}

	/**
	 * JUnit makes a new instance for each test, so each test gets its own Host.
	 */
	Host host = new Host();

	@Test
	public void inboxListsNotesNewestFirstAndExpandsAndMarksOneRead() throws Exception {
		note(newCase("Ann Lee"), "First note");
		// Waiting more than a second keeps the two notes' times apart, so newest-first order is
		// clear.
		Thread.sleep(1100);
		String second = newCase("Bob Ray");
		Host.signIn("sysop", "oppass");
		// The second case is allocated before its note, so its case number shows orange #fdaa35;
		// the unallocated first case shows red #bf1e2d.
		Host.post("m_allocate.php", "recno", second, "specialist", "2");
		Host.signIn("referrer", "refpass");
		note(second, "Culture null, repeat");
		openInbox();
		assertEquals("From Anna Kumar", text(0, R.id.lbl_msg_title));
		assertEquals("Culture null, repeat", text(0, R.id.lbl_msg_hint));
		assertEquals("Case " + second, text(0, R.id.case_no));
		assertEquals(Color.parseColor("#fdaa35"), color(0, R.id.case_no));
		assertEquals(Color.parseColor("#bf1e2d"), color(1, R.id.case_no));
		assertEquals(View.GONE, row(0).findViewById(R.id.lbl_msg_body).getVisibility());
		// Clicking row 0 expands it: the hint hides, the body shows and its title loses bold as
		// read. Row 1 stays bold and collapsed.
		host.item(R.id.messageList, 0);
		assertEquals(View.GONE, row(0).findViewById(R.id.lbl_msg_hint).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.lbl_msg_body).getVisibility());
		assertFalse(bold(0));
		assertTrue(bold(1));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.lbl_msg_hint).getVisibility());
	}

	@Test
	public void inboxDeletesOneAndAllAndCloses() throws Exception {
		note(newCase("Ann Lee"), "First note");
		note(newCase("Bob Ray"), "Second note");
		openInbox();
		host.item(R.id.messageList, 0); // read, then deleted: its row now shows the unread one
		// getChildAt(0) is the laid-out row, so the click reaches the delete button on the view
		// the list actually shows.
		list().getChildAt(0).findViewById(R.id.deleteBtn).performClick();
		host.pump(0);
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("First note", text(0, R.id.lbl_msg_hint));
		TextView shown = (TextView) list().getChildAt(0).findViewById(R.id.lbl_msg_title);
		assertEquals(Typeface.BOLD, shown.getTypeface().getStyle() & Typeface.BOLD);
		// Delete-all empties the adapter, disables itself and shows the empty view; close then
		// returns to the case list.
		host.click(R.id.btnDeleteAll);
		assertEquals(0, list().getAdapter().getCount());
		assertFalse(host.view(R.id.btnDeleteAll).isEnabled());
		assertEquals(View.VISIBLE, host.view(R.id.emptyview).getVisibility());
		host.click(R.id.btnClose);
		assertTrue(host.top() instanceof CaselistActivity);
	}

	@Test
	public void allocationFromTheListChecksOneSpecialistAndTurnsTheCaseYellow() throws Exception {
		newCase("Ann Lee");
		openCaseList();
		host.click(R.id.btnTglUser);
		caseRow().findViewById(R.id.btnAddSp).performClick();
		host.pump(1500);
		ListView spList = (ListView) host.view(R.id.spList);
		// The screen text shows initials above names, and the side index's second child is "M";
		// tapping it scrolls the list to position 2.
		assertTrue(host.screen().contains("text: A\nspcNm: Ben Adams\ntext: M\nspcNm: Clara Morgan\n"));
		LinearLayout index = (LinearLayout) host.view(R.id.sideIndex);
		assertEquals("M", ((TextView) index.getChildAt(1)).getText().toString());
		host.tap(index.getChildAt(1));
		assertEquals(2, spList.getFirstVisiblePosition());
		// Picking row 3 after row 1 leaves file33 only on row 3 and puts row 1 back to file34, so
		// one specialist stays checked.
		host.item(R.id.spList, 1).item(R.id.spList, 3);
		assertEquals(R.drawable.file34, checkBox(spList, 1));
		assertEquals(R.drawable.file33, checkBox(spList, 3));
		host.click(R.id.btnDone).pump(1500);
		assertTrue(host.top() instanceof CaselistActivity);
		assertEquals(Color.parseColor("#fdaa35"), ((ColorDrawable) caseRow().findViewById(R.id.statusBlock2).getBackground()).getColor());
		host.click(R.id.btnTglUser);
		assertEquals("Clara Morgan", ((TextView) caseRow().findViewById(R.id.specialistName)).getText().toString());
	}

	@Test
	public void allocationFromDetailsClosesWithNobodyCheckedAndReloadsOnDone() throws Exception {
		newCase("Ann Lee");
		openCaseList();
		host.item(R.id.caselist, 1).pump(1000);
		host.click(R.id.btnAllocSpclst).pump(1500);
		// Done with nobody checked just returns to the details. With one checked, it toasts
		// "Refreshing..." and the case list later shows the allocation's #fdaa35.
		host.click(R.id.btnDone);
		assertTrue(host.top() instanceof SingleCaseActivity);
		host.click(R.id.btnAllocSpclst).pump(1500).item(R.id.spList, 1).click(R.id.btnDone).pump(1500);
		assertTrue(host.top() instanceof SingleCaseActivity);
		assertEquals("Refreshing...", Host.latestToast());
		host.back().pump(1500);
		assertEquals(Color.parseColor("#fdaa35"), ((ColorDrawable) caseRow().findViewById(R.id.statusBlock2).getBackground()).getColor());
	}

	/** A referrer's new case, not yet allocated; returns its number. */
	static String newCase(String patient) throws Exception {
		Host.signIn("referrer", "refpass");
		// The referral's msg_id is the record that m_store_referral_info.php fills through
		// lastrec.
		String rec = Host.post("m_create_referral.php").getString("msg_id");
		Host.post("m_store_referral_info.php", "lastrec", rec, "patient", patient, "location",
				"St Mary", "sex", "Male", "age", "30", "age_unit", "Years", "referral_msg", "Fever");
		// The first entry of the signed-in user's case list is taken as the case just made.
		return Host.post("m_display_users_cases.php").getJSONArray("cases").getJSONObject(0)
				.getString("case_no");
	}

	/** The signed-in user's reply to a case with a note to the operator. */
	static void note(String caseNo, String text) throws Exception {
		// The first call only reads last_no, which the send must return as lastno; opr_msg carries
		// the note to the operator's inbox.
		String last = Host.post("m_answer.php", "case_no", caseNo).getString("last_no");
		Host.post("m_answer.php", "submit", "Send", "caseno", caseNo, "lastno", last, "ans_msg",
				"Any news?", "opr_msg", text);
	}

	void openCaseList() throws Exception {
		Host.signIn("sysop", "oppass");
		host.open(new Intent(RuntimeEnvironment.getApplication(), CaselistActivity.class)).pump(1500);
	}

	void openInbox() throws Exception {
		openCaseList();
		host.click(R.id.btnSysopInbx).pump(1500);
	}

	View caseRow() {
		ListView cases = (ListView) host.view(R.id.caselist);
		// Position 1 is the row these tests read as the case.
		return cases.getAdapter().getView(1, null, cases);
	}

	static int checkBox(ListView list, int pos) {
		ImageView box = (ImageView) list.getAdapter().getView(pos, null, list).findViewById(R.id.chkBx);
		// Robolectric's shadow gives the resource id the check box's drawable was made from, to
		// tell file33 from file34.
		return shadowOf(box.getDrawable()).getCreatedFromResId();
	}

	ListView list() {
		return (ListView) host.view(R.id.messageList);
	}

	View row(int pos) {
		return list().getAdapter().getView(pos, null, list());
	}

	String text(int pos, int id) {
		return ((TextView) row(pos).findViewById(id)).getText().toString();
	}

	boolean bold(int pos) {
		Typeface face = ((TextView) row(pos).findViewById(R.id.lbl_msg_title)).getTypeface();
		// A null typeface counts as not bold.
		return face != null && (face.getStyle() & Typeface.BOLD) != 0;
	}

	int color(int pos, int id) {
		// The background must be a ColorDrawable, or the cast throws.
		return ((ColorDrawable) row(pos).findViewById(id).getBackground()).getColor();
	}
}
