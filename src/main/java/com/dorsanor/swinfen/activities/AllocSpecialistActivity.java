/*
 * Lists specialists fetched from the server, lets the user check one, and posts an allocation
 * request for the case number passed in under "case_no". Both requests report to the one
 * spListHandler, which tells them apart by the reply: a "message" means an allocation answer, a
 * "count" means the list. A list reply fills the adapter, then builds the alphabet entries and the
 * letter-to-row map that updateList turns into a column of letters. Touches and scrolls on that
 * column go through displayListItem to jump the list to a letter's first row. A confirmed
 * allocation returns the checked specialist's name as "spc_name" with RESULT_OK.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.adapters.SpecialistListAdapter;
import com.dorsanor.swinfen.adapters.SpecialistListAdapter.Section;
import com.dorsanor.swinfen.analytics.AnalyticsTracker;
import com.dorsanor.swinfen.customviews.WaitingDialog;
import com.dorsanor.swinfen.util.Authenticator;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.JSONToBundleConverter;
import com.dorsanor.swinfen.util.ServerRequestProcess;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AllocSpecialistActivity extends Activity{

	// just for receiving case number from caller
	String caseNo="";
	Activity context;
	
	Button btnDone;
	ListView spList;
	SpecialistListAdapter spListAdapter;
	WaitingDialog waitingAlert;
	private GestureDetector mGestureDetector;
	/**
	 * Static, so shared by every instance of this screen; they hold the last point on the side
	 * index, set by its touch listener and shifted by onScroll.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	/**
	 * Number of alphabet entries, the count displayListItem divides the column height by.
	 */
	private int indexListSize;
	private int sideIndexHeight;
	/**
	 * One entry per distinct first letter, as {uppercased letter, start row, end row}; its order
	 * sets both the labels drawn by updateList and which slot a touch falls in.
	 */
	private List<Object[]> alphabet = new ArrayList<Object[]>();
	/**
	 * Maps a section's letter to the list row displayListItem scrolls to.
	 */
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alloc_specialist);
		
		// get the caseinfo from parent
		caseNo=getIntent().getStringExtra("case_no");
		
		// initialize buttons
		btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a checked row, sends an "Allocate" request for this case with the app's
				// referral message, the specialist's id and real_patient "N"; with none checked
				// the screen just closes with no result.
				SpecialistListAdapter.Item i= spListAdapter.getSelectedSpecialist();
				
				if(i!=null){
					sendAllocRequest("Allocate", caseNo,
							getResources().getString(R.string.sent_from_this_app),
							i.id, "N");
				}else
					finish();
				
			}
		});

		// initialize components
		spList = (ListView) findViewById(R.id.spList);
		
		spList.setOnItemClickListener(new OnItemClickListener() {

			// Tapping a row marks it as the one the Done button later reads through
			// getSelectedSpecialist.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// setting 'checked' to a specific item				
				spListAdapter.setChecked(position);
			}
		});
		
		// Shown while the adapter has no rows, which stays the case when the server reports a
		// count of zero.
		spList.setEmptyView((LinearLayout)findViewById(R.id.emptyListView));
		spListAdapter = new SpecialistListAdapter(this);
		spList.setAdapter(spListAdapter);
		
    	context = this;
		// A weak reference lets Global reach this screen without keeping it from being collected.
		Global.context = new WeakReference<>(this);
		// Activity-level touch events reach this detector through onTouchEvent, and its listener
		// moves the side-index point on scroll.
		mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
		
		fetchSpList();
		// spListHandler hides this dialog on every message it gets, so it has to exist before any
		// reply is handled.
		waitingAlert = new WaitingDialog(this);
	}

	@Override
	public void onStart(){
		super.onStart();
		// for analytics
		AnalyticsTracker.getInstance(getApplicationContext()).trackEvent(Global.USER_TYPE.toUpperCase(), "Allocate Specialist", "btnAllocSpclst", 0L);
	}
	
	// send allocation request to server
	private void sendAllocRequest(String submit, String recno,
			String referral_msg, String specialist, String real_patient) {
		
		// The dialog stays up until spListHandler receives the reply.
		waitingAlert.showWaiting("Processing...");

		Bundle params = new Bundle();
		params.putString("submit", submit);
		params.putString("recno", recno);
		params.putString("referral_msg", referral_msg);
		params.putString("specialist", specialist);
		params.putString("real_patient", real_patient);

		// The reply goes to the same handler as the list fetch, which recognises it by its
		// "message" key.
		ServerRequestProcess proc = new ServerRequestProcess(spListHandler, this);
		proc.makeRequest("m_allocate.php", params, "POST");
	}

	// fetch list from server
	private void fetchSpList() {
		
		ServerRequestProcess proc = new ServerRequestProcess(spListHandler, this);
		// No parameters; the reply carries "count" and "list", which the handler turns into rows
		// and the letter index.
		proc.makeRequest("m_spclist.php", null, "GET");
	}

	/**
	 * CONNECTION_ERROR closes the screen. GOT_RESPONSE carries the server reply under
	 * "response". Any other value only hides the waiting dialog.
	 */
	private Handler spListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs first for every message, also for the list fetch, which never shows the dialog.
			waitingAlert.hideWaiting();

			switch (msg.what) {

			case ServerRequestProcess.CONNECTION_ERROR:
				// With no connection the screen closes without a result.
				Global.prepareNoInternet(null);
				finish();
				break;
				
			case ServerRequestProcess.GOT_RESPONSE:
				// a response has arrived
				Bundle mainResponse;
				String response = msg.getData().getString("response");

				try {
					// Bad JSON, a missing "status" (getString returns null, so equals throws) or
					// any other exception lands in the catch below, which shows a toast and keeps
					// the screen open.
					JSONObject json = new JSONObject(response);
					mainResponse = JSONToBundleConverter.Convert(json);

					String status = mainResponse.getString("status");

					if (status.equals("success")) {

						// if the response contains message then allocation
						// request is sent successfully, so finish it
						if (mainResponse.containsKey("message")) {
							// A success message without this text changes nothing and leaves the
							// screen open.
							if (mainResponse.getString("message").contains("Case successfully allocated!")) {
								
								SpecialistListAdapter.Item row = spListAdapter
										.getSelectedSpecialist();
								String spcName = null;
								
								if (row != null)
									spcName = row.text;

								// Without a checked row no result data is set before finish().
								if (spcName != null) {
									Intent data = new Intent();
									data.putExtra("spc_name", spcName);

									context.setResult(RESULT_OK, data);
								}
								
								finish();
							}
								
						}

						// if the response contains count then its a fetch
						// request of list
						else if (mainResponse.containsKey("count")) {
							// A count of zero or less leaves the adapter empty, so no index is
							// built and the empty view stays.
							int no_sps = mainResponse.getInt("count");
							if (no_sps > 0) {
								Bundle sps = mainResponse.getBundle("list");
								spListAdapter.setBaseBundle(sps);

								// Walks the adapter's sections in order. For sections with letters
								// A, A, B, the map gets A→0 (start is still 0 for the first
								// section) and B→the B section's startIndex, while alphabet gets
								// an A entry inside the loop when B is reached and a B entry after
								// it.
								String previousLetter = null;
								Object[] tmpIndexItem = null;
								int start = 0;
								ArrayList<Section> secs = spListAdapter
										.getSections();

								for (Iterator<Section> iterator = secs
										.iterator(); iterator.hasNext();) {
									Section section = iterator.next();
									String firstLetter = section.text;

									// create a section in the index with the
									// start and end row numbers
									if (previousLetter != null
											&& !firstLetter
													.equals(previousLetter)) {
										start = section.startIndex;
										int end = start + section.items.size();
										tmpIndexItem = new Object[3];
										tmpIndexItem[0] = previousLetter
												.toUpperCase(Locale.UK);
										tmpIndexItem[1] = start;
										tmpIndexItem[2] = end;
										alphabet.add(tmpIndexItem);

									}

									// Only the first of consecutive sections sharing a letter sets
									// that letter's row.
									if (!firstLetter.equals(previousLetter))
										sections.put(firstLetter, start);

									previousLetter = firstLetter;
								}

								// The last letter is never followed by a change, so its entry is
								// added here, ending at the adapter's last row; previousLetter is
								// null only when there were no sections.
								if (previousLetter != null) {
									tmpIndexItem = new Object[3];
									tmpIndexItem[0] = previousLetter
											.toUpperCase(Locale.UK);
									tmpIndexItem[1] = start;
									tmpIndexItem[2] = spListAdapter.getCount() - 1;
									alphabet.add(tmpIndexItem);
								}

								// Draws the letter column from the entries just built.
								updateList();
							}
						} else {
							SwinfenToast.makeText(
									context,
									"Error!Failed to fetch specialist list",
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}// if success
					else {
						// unsuccessful response

						if (mainResponse.containsKey("message")) {
							String message = mainResponse.getString("message");
							Log.d(this.getClass().getSimpleName(), message);

							// if not in session; force login
							if (message.contains("Invalid session")) {
								Global.clearCookie(context);
								Authenticator.login(AllocSpecialistActivity.this);
								// finish this activity
								finish();
							}
						}
					}
				} catch (Exception e) {
					// Also catches exceptions thrown by updateList, since it runs inside this try.
					e.printStackTrace();
					SwinfenToast.makeText(context,
							"Response parsing error.Can be for slow internet.",
							Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	};

	// -------------------------------
	// ----implementing indexing------
	// -------------------------------
	public void displayListItem() {
		// Turns the stored touch Y into an alphabet slot by dividing the column height equally.
		// With a 400-pixel column and 10 letters each slot is 40 pixels, so Y 130 gives slot 3,
		// the fourth letter, and the list jumps to that letter's row from the sections map.
		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);

		// compute number of pixels for every side index item
		sideIndexHeight = sideIndex.getHeight();
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		// get the item (we can do it since we know item index)
		if (itemPosition < alphabet.size()) {
			Object[] indexItem = alphabet.get(itemPosition);
			int subitemPosition = sections.get(indexItem[0]);
			spList.setSelection(subitemPosition);
		}
	}

	public void updateList() {
		// Rebuilds the letter column from alphabet; with no entries it stays empty and gets no
		// touch listener.
		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		sideIndex.removeAllViews();

		indexListSize = alphabet.size();
		if (indexListSize < 1) {
			return;
		}

		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
		int tmpIndexListSize = indexListSize;

		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = tmpIndexListSize / 2;
		}

		double delta;

		delta = 1;

		double i = 1;

		// Adds one label per alphabet entry in order; positions are 1-based, hence the -1 when
		// reading.
		while (i <= indexListSize) {
			int position = (int) i;
			String tmpLetter = alphabet.get(position - 1)[0].toString();
			final TextView tmpTV = new TextView(this);
			tmpTV.setText(tmpLetter);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(16);
			// A weight of 1.0 makes every letter share the column evenly, which the equal-slice
			// math in displayListItem relies on.
			tmpTV.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					1.0f));
			LayoutParams params = (LayoutParams) tmpTV.getLayoutParams();
			params.bottomMargin = 5;
			tmpTV.setPadding(3, 3, 3, 3);
			tmpTV.setLayoutParams(params);
			sideIndex.addView(tmpTV);
			Global.log(this, tmpLetter);
			i = i + delta;
		}

		sideIndexHeight = sideIndex.getHeight();

		sideIndex.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// now you know coordinates of touch
				sideIndexX = event.getX();
				sideIndexY = event.getY();

				// and can display a proper item in the specialist list
				displayListItem();

				// Returning false leaves the touch unconsumed, so the rest of the gesture can
				// reach the activity's onTouchEvent and the gesture detector, whose onScroll
				// continues from this point.
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns whether the detector consumed the event.
		return this.mGestureDetector.onTouchEvent(event);
	}
	

	class SideIndexGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// we know already coordinates of first touch
			// we know as well a scroll distance

			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			// when the user scrolls within our side index
			// we can show for every position in it a proper
			// item in the specialist list
			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
}
