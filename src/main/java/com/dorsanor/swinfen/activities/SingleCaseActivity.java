/*
 * Shows a single case: a header with the patient's details and the case's message list, both
 * filled from a server response, plus buttons to reply and, for system operators, to allocate a
 * specialist. onCreate reads the "case" extra for the case number and reply recipient, builds the
 * header view and adds it above the list. onStart wires the title bar buttons and calls
 * fetchCaseDetails, whose response arrives in msgListHandler; that handler fills the header
 * through setCaseInfo and hands the messages to the adapter. When the reply or allocation screen
 * returns RESULT_OK, refresh clears the adapter and fetches again.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.adapters.MessageListAdapter;
import com.dorsanor.swinfen.analytics.AnalyticsTrackerV2;
import com.dorsanor.swinfen.app.SwinfenApp;
import com.dorsanor.swinfen.util.Authenticator;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.JSONToBundleConverter;
import com.dorsanor.swinfen.util.ServerRequestProcess;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleCaseActivity extends Activity {

	TextView tvPatient, tvAge, tvSex, tvHospital, tvDateOfRef, tvFirstReplyTime, tvQueries, tvNoMsgs, tvFollowUp, tvCaseNo;
	LinearLayout showAllButton;
	MessageListAdapter msgListAdapter;
	ListView msgList;
	LayoutInflater mInflater;

	View btnAbout, btnLogout;
	TextView lblTitle, lblSubtitle;
	ImageView btnAllocSpclst;
	
	Activity context;
	/**
	 * Both stay "" unless the "case" extra supplies them, and finish() does not end onCreate, so
	 * the rest of setup still runs with an empty case number.
	 */
	String caseNo="", replyRecipient="";
	Button replyButton;
	/**
	 * Both must be true for onBackPressed to return RESULT_OK: needSpAllocation comes from the
	 * launching intent (system operators only) and spAllocationDone is set once the allocation
	 * screen reports success.
	 */
	boolean spAllocationDone = false, needSpAllocation = false;
	
	final String TAG = this.getClass().getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlecase);
		context = this;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		replyButton = (Button) this.findViewById(R.id.msgToSysOpBtn);
		replyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToReplyScreen(caseNo);
			}
		});

		msgListAdapter = new MessageListAdapter(context);

		msgList = (ListView) this.findViewById(R.id.msgList);
		msgList.setEmptyView((LinearLayout) this.findViewById(R.id.emptyListView));
		msgList.setOnItemClickListener(new OnItemClickListener() {
			// Listener for clicks on the messages
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				// The header view takes list position 0.
				msgListAdapter.setExpanded(position-1);
				// Scrolling and selection use the raw list position, which still counts the
				// header, unlike the adapter index passed to setExpanded.
				msgList.smoothScrollToPosition(position);
				msgList.setSelection(position);
			}
		});
		msgList.setSelector(R.drawable.list_item_selector);

		// This one header layout holds both the case fields and the title bar controls, so
		// initializeTitlebar and initializeAllocSpecialistButton look their views up in it rather
		// than in the activity layout.
		View view = mInflater.inflate(R.layout.casedetails_header, null);
		tvPatient = (TextView) view.findViewById(R.id.patientNameField);
		tvAge = (TextView) view.findViewById(R.id.ageField);
		tvSex = (TextView) view.findViewById(R.id.sexField);
		tvHospital = (TextView) view.findViewById(R.id.hospitalField);
		tvDateOfRef = (TextView) view.findViewById(R.id.dateOfRefField);
		tvFirstReplyTime = (TextView) view.findViewById(R.id.timeToFirstRefField);
		tvQueries = (TextView) view.findViewById(R.id.noQueriesField);
		tvNoMsgs = (TextView) view.findViewById(R.id.noMsgsField);
		tvFollowUp = (TextView) view.findViewById(R.id.followUpField);
		tvCaseNo = (TextView) view.findViewById(R.id.caseNoField);
		showAllButton=(LinearLayout) view.findViewById(R.id.readAllControl);
		if(getIntent().hasExtra("case")){
			Bundle mCase = getIntent().getBundleExtra("case");
			caseNo = mCase.getString("case_no");

			//This is the recipient for the reply messages.
			//If user is a specialist, then recipient is the referrer of the case and vice versa.
			if(Global.USER_TYPE.equalsIgnoreCase("referrer"))
				replyRecipient = mCase.getString("specialist");
			// For any other user type, such as "sysop", replyRecipient keeps its empty default.
			if(Global.USER_TYPE.equalsIgnoreCase("specialist"))
				replyRecipient = mCase.getString("referrer");

			// Sex is the only field taken from the intent; setCaseInfo fills the others from the
			// server.
			tvSex.setText(mCase.getString("sex")); 
		}
		else{
			SwinfenToast.makeText(this, "Case could not be loaded!",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// For other user types btnAllocSpclst is never looked up and stays null.
		if(Global.USER_TYPE.equalsIgnoreCase("sysop")) 
			initializeAllocSpecialistButton(view);
		
		tvCaseNo.setText("Case " + caseNo);

		// Passing false for isSelectable keeps the header from taking item clicks, which is why
		// the click listener can subtract one from every position.
		msgList.addHeaderView(view, null, false);
		msgList.setAdapter(msgListAdapter);

		initializeTitlebar(view);
		
		Global.context = new WeakReference<Activity>(this);
		
		// The tag records the toggle state: "collapsed" makes the next click expand all messages,
		// and any other value makes it collapse them.
		showAllButton.setTag("collapsed");
		
		showAllButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String tag=(String) v.getTag();
				if(tag.equals("collapsed")){
					open(v);
					msgListAdapter.setAllExpanded(true);
				}
				else{
					collapse(v);
					msgListAdapter.setAllExpanded(false);
				}	
					
			}
			
			// Every child that is not an ImageView is cast to TextView, so the readAllControl
			// layout may hold only image and text children.
			private void open(View v) {
				v.setTag("opened");
				LinearLayout ll=(LinearLayout)v;
				int childs=ll.getChildCount();
				for(int i=0;i<childs;i++){
					View child=ll.getChildAt(i);
					if(child instanceof ImageView){
						((ImageView) child).setImageResource(R.drawable.file10);
					}else{
						((TextView) child).setText("Collapse");
					}
				}
					
			}
			private void collapse(View v) {
				v.setTag("collapsed");
				LinearLayout ll=(LinearLayout)v;
				int childs=ll.getChildCount();
				for(int i=0;i<childs;i++){
					View child=ll.getChildAt(i);
					if(child instanceof ImageView){
						((ImageView) child).setImageResource(R.drawable.file07);
					}else{
						((TextView) child).setText("Read all");
					}
				}
				
			}
		});
		
	}

	private void initializeAllocSpecialistButton(View view) {
		btnAllocSpclst = (ImageView) view.findViewById(R.id.btnAllocSpclst);
		// Defaults to false, so the button stays hidden unless the launching screen asks for
		// allocation.
		needSpAllocation = getIntent().getBooleanExtra("needSpAllocation", false);
		btnAllocSpclst.setVisibility(needSpAllocation? View.VISIBLE:View.GONE);
		btnAllocSpclst.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTrackerV2.getInstance().onEvent(v);
				Intent i = new Intent(context, AllocSpecialistActivity.class);
				i.putExtra("case_no", caseNo);
				// The ALLOC_DONE request code routes the result to the allocation branch of
				// onActivityResult.
				startActivityForResult(i, Global.ALLOC_DONE);
			}
		});
	}
	
	private void initializeTitlebar(View view) {
		btnAbout = view.findViewById(R.id.home_btn);
		btnLogout = view.findViewById(R.id.btn_logout_big);
		lblTitle = (TextView) view.findViewById(R.id.lbl_menu_title);
		lblSubtitle = (TextView) view.findViewById(R.id.lbl_menu_subtitle);

		// Get all stored preferences.
		SharedPreferences settings = getSharedPreferences(Global.SHARED_PREF_KEY, MODE_PRIVATE);
		// If nothing is stored, both labels keep their layout text; a non-empty map is assumed to
		// contain "username".
		Map<String, ?> saved_values = settings.getAll();
		if (saved_values.size() > 0) {
			lblTitle.setText(Global.getNameRepresentation(saved_values
					.get("username").toString()));
			lblSubtitle.setText("("+Global.USER_TYPE.toUpperCase()+")");
			// An exact "sysop" match replaces the upper-cased type with the full label.
			if(Global.USER_TYPE.equals("sysop")) // Single display of sysop keyword
				lblSubtitle.setText("(SYSTEM OPERATOR)");
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
		Global.addToActivityStack(this);
		// Listeners are set on each start, so each visit replaces the previous ones.
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, CaselistActivity.class);
				finish();
				context.startActivity(i);
			}
		});

		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Authenticator.logout(SingleCaseActivity.this, false);
				finish();
			}
		});
		
		// Reports offline when the application finds no network, and the base theme is chosen from
		// that.
		boolean isOffline = ((SwinfenApp) getApplication()).isNetworkAvailable()?false:true;
		Global.applyBaseTheme(this, isOffline);
		// Because this runs on every start, coming back to the screen reloads the case as well.
		fetchCaseDetails(caseNo);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply result only refreshes when it also carries "successful" set to true; an
		// allocation result refreshes as soon as it is RESULT_OK.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode==Global.REPLY_SCREEN_RESULT){
				boolean flag = data.getBooleanExtra("successful", false);
				if(flag){
					refresh();
				}	
			}
			if(requestCode==Global.ALLOC_DONE){
				spAllocationDone = true; 
				refresh();
			}	
		}
	}
	
	private void refresh() {
		SwinfenToast.makeText(context, "Refreshing...", Toast.LENGTH_SHORT).show();
		// Clearing first keeps old messages from showing while the new request is pending.
		msgListAdapter.clear();
		fetchCaseDetails(caseNo);
	}

	/**
	 * Handles the case details response from the server.
	 */
	private Handler msgListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String response;
			switch (msg.what) {
			case ServerRequestProcess.GOT_RESPONSE:
				response = msg.getData().getString("response");
				JSONObject json;
				try {
					json = new JSONObject(response);
					Bundle mainResponse = JSONToBundleConverter
							.Convert(json);
					// Only a "success" status fills the screen; any other status is handled
					// through its "message" text.
					if (mainResponse.getString("status").equals(
							"success")) {
						Bundle caseInfo = mainResponse
								.getBundle("case_info");
						// Populate the header view with case info
						setCaseInfo(caseInfo);

						// Populate the message list in listview
						int no_of_msgs = Integer.parseInt(caseInfo.getString("no_of_msgs"));
						Log.d("CaseDetails", "No Of Msgs "+no_of_msgs);
						// With zero messages the adapter receives a bundle holding only the
						// SWINFEN_EMPTY key, and the first-reply label is left as it was.
						if(no_of_msgs> 0){
							Bundle msgs = mainResponse
									.getBundle("messages");
							msgListAdapter.setBaseBundle(msgs);
							String firstReplyTime = "";
							// If the adapter cannot compute the first reply time, the label is set
							// to "".
							try{
								firstReplyTime = msgListAdapter.getTimestampForFirstReply();
							}catch(Exception e){						
								e.printStackTrace();
							}
							tvFirstReplyTime.setText(firstReplyTime);
						}else{
							Bundle empty = new Bundle();
							empty.putString(Global.SWINFEN_EMPTY, "");
							msgListAdapter.setData(empty);
						}


					} else {
						String message = mainResponse
								.getString("message");
						Log.d(TAG, message);
						// An expired session clears the stored cookie, logs out and closes this
						// screen.
						if(message.contains("Invalid session")){
							Global.clearCookie(context);
							Authenticator.logout(SingleCaseActivity.this, false);
							finish();
						}

					}
				} catch (JSONException e) {
					// A response that is not valid JSON closes the screen after the toast.
					SwinfenToast
					.makeText(context,
							"Response parsing error.Can be for slow internet",
							Toast.LENGTH_SHORT).show();
					finish();
					e.printStackTrace();
				}
				break;
			case ServerRequestProcess.CONNECTION_ERROR:

				Global.prepareNoInternet(null);
				finish();
				break;
			}

		}
	};

	private void goToReplyScreen(String caseNo) {
		Intent intent = new Intent(context, ReplyActivity.class);
		intent.putExtra("case_no", caseNo);
		intent.putExtra("recipient", replyRecipient);
		startActivityForResult(intent, Global.REPLY_SCREEN_RESULT);
	}
	
	@Override
	public void onBackPressed(){
		// Returns RESULT_OK to the caller only when an allocation was both needed and made;
		// otherwise the default back handling applies.
		if(needSpAllocation && spAllocationDone){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}else{
			super.onBackPressed();
		}
	}

	private void fetchCaseDetails(String caseNo) {
			ServerRequestProcess srp = new ServerRequestProcess(msgListHandler,this);
			// A GET with the case number in the query string; the reply comes back to
			// msgListHandler.
			srp.makeRequest("m_display_case_msgs.php?case_no=" + caseNo, null,"GET");
	}

	private void setCaseInfo(Bundle caseInfo) {

		tvPatient.setText(caseInfo.getString("patient_name"));
		tvAge.setText(caseInfo.getString("age"));

		tvHospital.setText(caseInfo.getString("hospital_name"));
		tvDateOfRef.setText(caseInfo.getString("received_time"));

		tvNoMsgs.setText(caseInfo.getString("no_of_msgs"));
		tvQueries.setText(caseInfo.getString("no_of_queries"));
		tvFollowUp.setText(caseInfo.getString("follow_up_data"));

	}

}
