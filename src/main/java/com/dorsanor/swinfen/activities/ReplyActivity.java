/*
 * Lets a user reply on a case: it fetches the recipient list, lets the user pick recipients and
 * attach files, then uploads the files and posts the reply. onCreate reads the case number, wires
 * the views and calls doPreparation, whose GET response goes to replyHandler; the handler fills
 * lastNo, usrMail, patientName, nUsers and the recipient adapter. The send button runs
 * btnReplyAction, then concurrentUploadAndReply, which either calls makeReplyRequest at once or
 * queues uploads on a FileUploaderEngine. Its onUpdateUploadingState callbacks send the reply
 * after the last upload. Sysop users and other users use different endpoints and request fields.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.adapters.MessageRecipientListAdapter;
import com.dorsanor.swinfen.analytics.AnalyticsTracker;
import com.dorsanor.swinfen.analytics.AnalyticsTrackerV2;
import com.dorsanor.swinfen.customviews.CustomProgressDialog;
import com.dorsanor.swinfen.customviews.WaitingDialog;
import com.dorsanor.swinfen.listeners.FileUploadingListener;
import com.dorsanor.swinfen.util.FileUploaderEngine;
import com.dorsanor.swinfen.util.FileUploadingTask;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.JSONToBundleConverter;
import com.dorsanor.swinfen.util.ServerRequestProcess;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyActivity extends Activity implements View.OnClickListener, FileUploadingListener {

	TextView 					attchMntNo;
	EditText					replyBox,
								msgToSysOpBox;
	ImageView 					replyBtn,
								btnAttch;
	LinearLayout				backToCaseBtn;
	TextView 					caseNo,
								btnRecipientListExpander,
								msgToSysOpBtn;
	View		 				sysOpMsgPane,
								recipientListHolder,
			 					recipientListInnerContainer;
	Handler						uiHandler;
	CustomProgressDialog        pDialog;
	WaitingDialog 				waitingAlert;
	/**
	 * These two flags together gate onBackPressed: back is ignored while an upload runs, and also
	 * once a reply sent after uploads has set isReplyNotDone to false.
	 */
	boolean 					isReplyNotDone = true,
								isUploadRunning = false;
	ListView 					recipientList;
	
	private final Object 		lock = new Object();
	MessageRecipientListAdapter recipientListAdapter;
	
	/**
	 * Attachments keyed "0" to size - 1, each a Bundle with "path", "file_description" and
	 * "isUploaded"; it is replaced by the result of FileAttachActivity and passed back to that
	 * screen.
	 */
	Bundle			 			uploadingFileList = new Bundle();
	
	/**
	 * lastNo, usrMail, patientName and nUsers stay null until replyHandler parses the fetch
	 * response; case_no stays "" unless the intent carries both extras.
	 */
	String 						lastNo,
								usrMail,
								patientName,
								nUsers,
								case_no="";
	
	/*
	 * For keyboard visibility checking
	 */
	boolean
		isKeyboardVisible = false,
		isReplyBoxFocused = false,
		isSysopBoxFocused = false;

	Activity context;

	/**
	 * Created anew on each send that has attachments; null before that, which is why onDestroy
	 * checks it.
	 */
	FileUploaderEngine          uploaderEngine = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reply_screen);
		
		// Both extras must be present, but only case_no is read; without them requests go out with
		// an empty case number and the header reads "Case ".
		if(getIntent().hasExtra("case_no") && getIntent().hasExtra("recipient"))
		{
			case_no = getIntent().getStringExtra("case_no");

		}

		uiHandler = new Handler();
		waitingAlert = new WaitingDialog(this);
		pDialog = new CustomProgressDialog(this, ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
		caseNo = (TextView) findViewById(R.id.bckToCaseNo);
		sysOpMsgPane = findViewById(R.id.sysop_msg_pane);
		replyBtn = (ImageView) findViewById(R.id.btn_reply_snd);
		replyBox = (EditText) findViewById(R.id.replyTxtBox);
		btnAttch = (ImageView)findViewById(R.id.btn_reply_atch);
		attchMntNo = (TextView)findViewById(R.id.atchmnt_no_tb);
		backToCaseBtn = (LinearLayout)findViewById(R.id.bckToCaseBtn);

		caseNo.setText("Case "+case_no);
		backToCaseBtn.setOnClickListener(this);
		btnAttch.setOnClickListener(this);
		replyBtn.setOnClickListener(this);

		context = this;
		
		// Published as a weak reference so the shared Global helpers can reach this screen without
		// keeping it alive.
		Global.context = new WeakReference<>(this);
		
		recipientListHolder = findViewById(R.id.recipientListContainer);
		recipientListInnerContainer = recipientListHolder.findViewById(R.id.list);
		btnRecipientListExpander = (TextView)findViewById(R.id.btnExpndRecipientList);
		// The tag must hold a Boolean because btnRecipientListExpanderAction casts it and flips it
		// on each click.
		btnRecipientListExpander.setTag(false);// indicates currently hidden
		btnRecipientListExpander.setOnClickListener(this);
		recipientListHolder.setVisibility(View.VISIBLE);
		recipientList = (ListView) recipientListHolder.findViewById(R.id.sysopRecipientList);
		recipientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

					// Toggles the tapped row and rebuilds the header label; with nothing selected
					// the label falls back to plain "Recipients".
					boolean isSelected = recipientListAdapter.isSelected(position);
					recipientListAdapter.setSelected(position, ! isSelected);
					String s = recipientListAdapter.getSelectedNames().equalsIgnoreCase("")? "Recipients" : "Recipients - "+recipientListAdapter.getSelectedNames();
					btnRecipientListExpander.setText(s);
			}

		});
		recipientList.setEmptyView((TextView)findViewById(R.id.emptyview));
		recipientListAdapter = new MessageRecipientListAdapter(this);
		recipientList.setAdapter(recipientListAdapter);
		
		// Sysops get multi-selection, no sysop message pane and the create-message endpoint;
		// everyone else gets single selection, the sysop message box, the focus listeners and the
		// keyboard layout listener below.
		if(Global.USER_TYPE.equalsIgnoreCase("sysop"))
		{
			sysOpMsgPane.setVisibility(View.GONE);
			recipientListAdapter.enableMultiSelection(true);
			doPreparation(true);
		}
		else
		{
			doPreparation(false);
			msgToSysOpBtn = (TextView)findViewById(R.id.msgToSysOpBtn);
			msgToSysOpBtn.setTag(false);
			msgToSysOpBox = (EditText)findViewById(R.id.sysOpMsgBx);
			msgToSysOpBtn.setOnClickListener(this);
			recipientListAdapter.enableMultiSelection(false);

			msgToSysOpBox.setOnFocusChangeListener(new SysopBoxOnFocusListener());
			replyBox.setOnFocusChangeListener(new ReplyBoxOnFocusListener());


			final View root = Global.getRootOfAnActivity(this);
			// Runs on every layout pass to guess whether the soft keyboard is open, then frees
			// room for the focused text box.
			root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					root.getWindowVisibleDisplayFrame(r);
					int screenHeight = root.getRootView().getHeight();

					// r.bottom is the position above soft keypad or device button.
					// if keypad is shown, the r.bottom is smaller than that before.
					int keypadHeight = screenHeight - (r.bottom - r.top);

					// A third of the screen is the threshold, so small insets such as a status bar
					// don't count as a keyboard.
					boolean localKeyboardVisibility = keypadHeight > screenHeight / 3;

					isKeyboardVisible = localKeyboardVisibility;

					// With the keyboard up, focus in the reply box hides the sysop pane, while
					// focus in the sysop box hides the recipients and reply box; each branch
					// restores its views otherwise.
					if(localKeyboardVisibility && isReplyBoxFocused)
					{
						sysOpMsgPane.setVisibility(View.GONE);
					}
					else
						sysOpMsgPane.setVisibility(View.VISIBLE);

					if(localKeyboardVisibility && isSysopBoxFocused)
					{
						recipientListHolder.setVisibility(View.GONE);
						replyBox.setVisibility(View.GONE);
					}
					else {
						recipientListHolder.setVisibility(View.VISIBLE);
						replyBox.setVisibility(View.VISIBLE);
					}

				}
			}); 
		}	
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.msgToSysOpBtn:
			btnMessageToSysopClickAction(v);
			break;
		case R.id.bckToCaseBtn:
			finish();
			break;
		case R.id.btnExpndRecipientList:
			btnRecipientListExpanderAction(v);
			break;
		case R.id.btn_reply_atch:

			AnalyticsTrackerV2.getInstance().onEvent(v);

			showAttachDialog();
			break;
		case R.id.btn_reply_snd:

			AnalyticsTrackerV2.getInstance().onEvent(v);

			btnReplyAction();
			break;
		default:
			break;
		}

	}

	/**
	 * Checks in order: non-blank text, then a selection, but only when the adapter has rows. An
	 * empty list sends with no selection.
	 */
	private void btnReplyAction() {
		if(! replyBox.getText().toString().trim().isEmpty() )
		{
			if(recipientListAdapter.getCount()>0)
			{
				if(! recipientListAdapter.getSelectedIds().isEmpty())
				{
					// Uses the values set by replyHandler, so they are null if the fetch response
					// has not arrived.
					concurrentUploadAndReply(lastNo, usrMail, patientName);
				}
				else
					SwinfenToast.makeText(this, "Select one recipient at least", Toast.LENGTH_SHORT).show();
			}
			else {
				//no recipients listed, so no need to check for a selection.
				concurrentUploadAndReply(lastNo, usrMail, patientName);
			}
		}
		else
			SwinfenToast.makeText(this, "Please write something", Toast.LENGTH_SHORT).show();
		// Tracked on every tap, whether or not the reply went out.
		AnalyticsTracker.getInstance(getApplicationContext())
				.trackEvent(Global.USER_TYPE.toUpperCase(), "Reply to message", "btnReply", 0L);
	}

	private void btnMessageToSysopClickAction(View v) {
		// Flips the Boolean tag set in onCreate and shows or hides the sysop message box, swapping
		// the arrow drawable to match.
		v.setTag(!((boolean)v.getTag()) );
		if((boolean)v.getTag())
		{
			msgToSysOpBox.setVisibility(View.VISIBLE);	
			msgToSysOpBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.file10, 0);
			AnalyticsTracker.getInstance(getApplicationContext())
					.trackEvent(Global.USER_TYPE.toUpperCase(), "Reply to sysop pane opened", "btnSysop", 1L);

		}
		else
		{
			msgToSysOpBox.setVisibility(View.GONE);
			msgToSysOpBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.file07, 0);
			AnalyticsTracker.getInstance(getApplicationContext())
					.trackEvent(Global.USER_TYPE.toUpperCase(), "Reply to sysop pane closed", "btnSysop", 1L);
		}
	}

	private void btnRecipientListExpanderAction(View v) {

		// Same toggle pattern as the sysop button, applied to the inner recipient list container.
		v.setTag(!((boolean)v.getTag()) );
		if((boolean)v.getTag())
		{
			recipientListInnerContainer.setVisibility(View.VISIBLE);
			btnRecipientListExpander.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.file10, 0);
			AnalyticsTracker.getInstance(getApplicationContext())
					.trackEvent(Global.USER_TYPE.toUpperCase(), "Reply to sysop pane opened", "btnSysop", 1L);

		}
		else
		{
			recipientListInnerContainer.setVisibility(View.GONE);
			btnRecipientListExpander.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.file07, 0);
			AnalyticsTracker.getInstance(getApplicationContext())
					.trackEvent(Global.USER_TYPE.toUpperCase(), "Reply to sysop pane closed", "btnSysop", 1L);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Registers the activity with the global stack each time it starts.
		Global.addToActivityStack(this);
	}

	/**
	 * Shows the waiting dialog and GETs the recipient data from the role's endpoint; replyHandler
	 * hides the dialog and handles the response.
	 */
	private void doPreparation(boolean sysMsg) {
		waitingAlert.showWaiting("Fetching recipient list...");
		String getParams;
		if(sysMsg)
		{
			ServerRequestProcess srp = new ServerRequestProcess(replyHandler, this);
			getParams = "m_create_new_message.php?case_no="+case_no;
			srp.makeRequest(getParams, null, "GET");
		}
		else {
			//regular user
			ServerRequestProcess srp = new ServerRequestProcess(replyHandler, this);
			getParams = "m_answer.php?case_no=" + case_no;
			srp.makeRequest(getParams,null,"GET");
		}
	}

	/**
	 * Handles both the recipient fetch and the later reply POST, since both requests use this
	 * handler.
	 */
	private Handler replyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden for every message, so the waiting dialog shown by either request is cleared.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					waitingAlert.hideWaiting();
				}
			});
			switch (msg.what) {
			// No connection: the screen cannot work without the recipient data, so it
			// closes.
			case ServerRequestProcess.CONNECTION_ERROR:
				Global.prepareNoInternet(null);
				finish();
				
				break;
			case ServerRequestProcess.GOT_RESPONSE:
				String response = msg.getData().getString("response");

				try {
					JSONObject json = new JSONObject(response);
					Bundle mainResponse = JSONToBundleConverter.Convert(json);

					if(mainResponse.getString("status").equals("success"))
					{
						// Takes the first key met whose name contains "last". A success response
						// with no such key is read as a finished send, and the screen returns
						// RESULT_OK; finish() does not stop this method, so the remaining checks
						// still run.
						String keyForLastNo = "";
						for(String key : mainResponse.keySet()){
							if(key.contains("last")){
								keyForLastNo = key;
								break;
							}
						}
						if(! keyForLastNo.isEmpty()){
							lastNo=mainResponse.getString(keyForLastNo);
						}
						else{
							sendDataBackAndFinish();
						}

						if(mainResponse.containsKey("user_email") && mainResponse.containsKey("patient_name"))
						{
							usrMail = mainResponse.getString("user_email");
							patientName = mainResponse.getString("patient_name");
						}

						// Two response shapes are accepted. In the first, each participant is a
						// one-entry Bundle mapping id to name; in the second, each entry has "id"
						// and "name" fields. Both become id, name and state "unchecked" rows.
						if(mainResponse.containsKey("total_participant"))
						{
							nUsers = String.valueOf(mainResponse.getInt("total_participant"));

							Bundle listOfParticipants = mainResponse.getBundle("list_of_participants");
							Bundle data;
							for(String key : listOfParticipants.keySet())
							{
								data = listOfParticipants.getBundle(key);
								// The entry's only key is the id. For example, an entry {"17":
								// "Ann"} yields id "17" and name "Ann".
								String onlyKey = data.keySet().iterator().next();
								String name = data.getString(onlyKey);
								data = new Bundle();
								data.putString("id", onlyKey);
								data.putString("name", name);
								data.putString("state", "unchecked");
								Global.log(this, data.getString("id")+" "+data.getString("name"));
								recipientListAdapter.addItem(data);
							}
						}
						else if(mainResponse.containsKey("reciepient_list"))
						{
							Bundle listOfParticipants = mainResponse.getBundle("reciepient_list");

							Bundle data;

							//for a specialist with an empty recipient list, the referrer is added manually
							if(listOfParticipants.size() == 0 && Global.USER_TYPE.equalsIgnoreCase("specialist"))
							{
								data = new Bundle();
								String onlyKey = mainResponse.getString("ref_id");

								String name = mainResponse.getString("ref_name");
								data.putString("id", onlyKey);
								data.putString("name", name);
								data.putString("state", "unchecked");
								recipientListAdapter.addItem(data);

							}
							for(String key : listOfParticipants.keySet())
							{

								data = listOfParticipants.getBundle(key);

								String onlyKey = data.getString("id");

								String name = data.getString("name");
								data = new Bundle();
								data.putString("id", onlyKey);
								data.putString("name", name);
								data.putString("state", "unchecked");
								Global.log(this, data.getString("id")+" "+data.getString("name"));
								recipientListAdapter.addItem(data);
							}
						}
					}
				} catch (JSONException e) {

					SwinfenToast.makeText(context, "Response parsing error.Can be for slow internet.", Toast.LENGTH_SHORT).show();
					finish();

					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					SwinfenToast.makeText(context, "Some unexpected error occured!Please try restarting the app.", Toast.LENGTH_SHORT).show();
					finish();
				}
				
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds and POSTs the reply; it is called from the UI thread, directly or through uiHandler,
	 * and its response goes to replyHandler.
	 */
	private void makeReplyRequest() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				waitingAlert.showWaiting("Sending reply...");
			}
		});

		String replyMsg = replyBox.getText().toString();

		// The reply always ends with a blank line and the app's signature string.
		replyMsg += "\n\n" + getResources().getString(R.string.sent_from_this_app);
		Bundle params;
		String sendToList = recipientListAdapter.getSelectedIds();
		if(! Global.USER_TYPE.equalsIgnoreCase("sysop"))
		{
			params = new Bundle();
			
			// Non-sysop fields: the sysop message is sent as typed, and "attach" is always empty
			// because files travel through separate upload requests.
			params.putString("lastno", lastNo);
			params.putString("usr_email", usrMail);
			params.putString("ans_msg",replyMsg);
			params.putString("caseno", case_no);
			params.putString("recipient", sendToList);
			params.putString("opr_msg", msgToSysOpBox.getText().toString());
			params.putString("attach","");
			params.putString("submit", "send");
			new ServerRequestProcess(replyHandler, this).makeRequest("m_answer.php", params, "POST");
		}
		else {
			// A sysop reply needs at least one selected id; otherwise the waiting dialog is
			// cleared and nothing is sent.
			if(!sendToList.equals("")) {
				Global.log(this, lastNo + "\n" +
						replyMsg + "\n" +
						case_no + "\n" +
						nUsers + "\n" +
						sendToList);

				params = new Bundle();

				params.putString("lastno", lastNo);
				params.putString("message_text", replyMsg);
				params.putString("caseno", case_no);
				params.putString("n_users", nUsers);
				params.putString("send_to", sendToList);
				params.putString("submit", "yes");
				new ServerRequestProcess(replyHandler, this).makeRequest("m_create_new_message.php", params, "POST");
			}
			else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						waitingAlert.hideWaiting();
						SwinfenToast.makeText(context, "Select at least one recipient", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	public void showAttachDialog()
	{
		// The current attachment list goes to the attach screen; its result comes back through
		// onActivityResult.
		Intent intent = new Intent(this, FileAttachActivity.class);

		intent.putExtra("files", uploadingFileList);

		startActivityForResult(intent, Global.ATTACHMENT_SCREEN_RESULT);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		if (resultCode == RESULT_OK) {
			if (requestCode == Global.ATTACHMENT_SCREEN_RESULT) {

				 // The returned list replaces the old one entirely, and the counter shows its
				 // size, for example "(3)".
				 Bundle files = data.getExtras().getBundle("files");

					uploadingFileList.clear();
					uploadingFileList.putAll(files);
				
				attchMntNo.setText("("+uploadingFileList.size()+")");
			}

		} else {
			Log.d("activity-result", "unsuccessful");
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while uploading or after a reply has been sent following uploads.
		if(! isUploadRunning && isReplyNotDone)
			super.onBackPressed();
	}
	
	/*
	 * Queues the attached files for upload; the reply is sent once all
	 * uploads are done, or right away when nothing is attached.
	 */
	private void concurrentUploadAndReply(String last_no,String usr_mail,String name)
	{
		if(uploadingFileList.size()>0)
		{
			// The engine is started before tasks are enqueued and is marked running so back
			// presses are ignored.
			uploaderEngine = new FileUploaderEngine(this);
			uploaderEngine.start();
			isUploadRunning = true;
			pDialog.show();

			Bundle fileInfo, fileParameters;
			// Attachments are keyed by their index as a string, "0" to size - 1. The count is taken
			// once, as a missing file is removed from the list while the loop runs.
			for(int i=0, count=uploadingFileList.size();i<count;i++)
			{

				fileInfo = uploadingFileList.getBundle(String.valueOf(i));
				fileParameters = new Bundle();

				fileParameters.putString("rec_no",last_no);
				fileParameters.putString("pt", patientName);
				fileParameters.putString("description", fileInfo.getString("file_description"));
				fileParameters.putString("upload", "yes");

				File file;
				// A missing file is dropped from the list and the counter updates. For example,
				// with three files and "1" missing, only "0" and "2" can be queued and the counter
				// shows "(2)".
				if((file = new File(fileInfo.getString("path"))).exists())
				{
					fileParameters.putString("upfile", fileInfo.getString("path"));
				}
				else
				{
					SwinfenToast.makeText(this, file.getName()+" could not be found!", Toast.LENGTH_SHORT).show();
					uploadingFileList.remove(String.valueOf(i));
					attchMntNo.setText("("+uploadingFileList.size()+")");
					Log.d("location", "file not found");
				}

				// Files already flagged as uploaded, and missing ones, are not queued.
				if(fileParameters.containsKey("upfile") && !fileInfo.getBoolean("isUploaded")) {
					FileUploadingTask task = new FileUploadingTask(this, "m_upload_form.php", "POST", fileParameters);
					uploaderEngine.enqueueUploadTask(task);
				}

			}
			// With nothing queued no upload reports back, so the reply is sent from here.
			if(uploaderEngine.getTotalQueued() == 0)
				onUpdateUploadingState();
		}
		else{
			makeReplyRequest();
		}

	}

	/**
	 * send data back and finish this dialog after it's done
	 *
	 *
	 */
	private void sendDataBackAndFinish()
	{

		// Tells the caller the reply went through: RESULT_OK with "successful" set to true.
		Intent data = new Intent();
		data.putExtra("successful", true);
		setResult(RESULT_OK, data);
		finish();
	}

    @Override
    public void onUpdateUploadingState() {

        // Upload callbacks are posted to uiHandler, created on the main thread in onCreate, so the
        // dialog and views change on that thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                int total = uploaderEngine.getTotalQueued(),
                        completed = uploaderEngine.getTotalCompleted();
                // Shows the next file's number. For example, total 3 and completed 1 give
                // "Uploading 2 of 3 files..." with progress at 1 of 3.
                pDialog.setMessage("Uploading " + (completed + 1) + " of " + total + " files...");

                pDialog.setMax(total);
                pDialog.setProgress(0);
                pDialog.setProgress(completed);

                // Once all queued uploads have completed, the engine is stopped and the reply is
                // sent, once: updates posted before the last upload ended may run after it.
                if(total == completed && isUploadRunning)
                {
                    pDialog.hide();
                    isUploadRunning = false;
                    isReplyNotDone = false;
                    // The engine is stopped before the reply goes out, because no more tasks will
                    // be queued.
                    uploaderEngine.requestStop();
                    makeReplyRequest();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any upload engine still running when the screen is destroyed.
        if(uploaderEngine!=null)
            uploaderEngine.requestStop();
    }
	
	/**
	 * Keeps isReplyBoxFocused current for the keyboard layout listener; it is attached only for
	 * non-sysop users.
	 */
	class ReplyBoxOnFocusListener implements View.OnFocusChangeListener
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			isReplyBoxFocused = hasFocus;
		}
		
	}
	
	/**
	 * Keeps isSysopBoxFocused current for the same layout listener, also for non-sysop users only.
	 */
	class SysopBoxOnFocusListener implements View.OnFocusChangeListener
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			isSysopBoxFocused = hasFocus;
		}
		
	}
}
