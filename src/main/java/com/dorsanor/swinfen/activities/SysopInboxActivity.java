/*
 * Shows a list of system-operator messages fetched from the server, with buttons to delete them
 * all and to close the screen. onCreate wires the buttons, the list and a SysopInboxAdapter to
 * this activity as click, item-click and dataset listener, then calls fetchMessages. The server's
 * reply comes back through a Handler, which hides the waiting dialog, parses the JSON into Bundles
 * and adds each case to the adapter. Tapping a row toggles its expansion and marks it read, and
 * onDatasetChanged keeps the delete-all button enabled only while the list has rows.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.adapters.SysopInboxAdapter;
import com.dorsanor.swinfen.customviews.WaitingDialog;
import com.dorsanor.swinfen.listeners.DatasetChangeListener;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.JSONToBundleConverter;
import com.dorsanor.swinfen.util.ServerRequestProcess;
import com.dorsanor.swinfen.util.SwinfenToast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class SysopInboxActivity extends Activity implements
		View.OnClickListener, DatasetChangeListener,
		AdapterView.OnItemClickListener {

	SysopInboxAdapter messageListAdapter;
	ListView messageList;
	Button btnDeleteAll;
	Button btnClose;
	/**
	 * Created in onCreate before fetchMessages uses it; shown while the request runs and hidden
	 * when either kind of reply message arrives.
	 */
	WaitingDialog waitingAlert = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sysop_inbox);
		waitingAlert = new WaitingDialog(this);

		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		btnDeleteAll = (Button) findViewById(R.id.btnDeleteAll);
		btnDeleteAll.setOnClickListener(this);

		messageList = (ListView) findViewById(R.id.messageList);
		messageList.setOnItemClickListener(this);
		// The ListView shows this view whenever the adapter reports no rows, which covers both an
		// empty inbox and a fetch that added nothing.
		messageList.setEmptyView((TextView) findViewById(R.id.emptyview));

		messageListAdapter = new SysopInboxAdapter(this, this);
		messageList.setAdapter(messageListAdapter);

		fetchMessages();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.btnDeleteAll:
			messageListAdapter.deleteAllMessages();
			break;
		case R.id.btnClose:
			this.finish();
			break;
		}
	}

	@Override
	public void onDatasetChanged() {
		// The adapter calls this after its data changes; a count of zero disables the delete-all
		// button and any other count enables it.
		if (messageListAdapter.getCount() == 0) {
			btnDeleteAll.setEnabled(false);
		} else {
			btnDeleteAll.setEnabled(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		// expand is the opposite of the row's current state: tapping an expanded row collapses it
		// without scrolling, and tapping a collapsed row scrolls to it and expands it.
		boolean expand = messageListAdapter.isExpanded(pos) ? false : true;

		if (expand) {
			messageList.smoothScrollToPosition(pos);
			messageList.setSelection(pos);
		}

		messageListAdapter.setExpanded(expand, pos);

		// mark the message as read
		if (!messageListAdapter.isRead(pos)) {
			messageListAdapter.setRead(pos);
		}
	}

	private void fetchMessages() {

		waitingAlert.showWaiting("Fetching messages...");
		// The Handler is created on the thread running onCreate, which is the UI thread, so
		// handleMessage and the adapter updates it makes run there.
		final Handler msgListHandler = new Handler() {
			public void handleMessage(Message msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						waitingAlert.hideWaiting();
					}
				});
				// GOT_RESPONSE carries the server reply under "response". CONNECTION_ERROR closes the
				// screen after the no-internet handling.
				switch (msg.what) {
				case ServerRequestProcess.GOT_RESPONSE:
					String strResponse = msg.getData().getString("response");
					// strip null entries from the response
					strResponse = strResponse.replaceAll("(?<=[\\[,])null,", "");

					// Removing "null," after "[" or "," turns [null,{...}] into [{...}]; a field's
					// null value, after ":", stays, and a null just before a closing bracket is
					// left in place.
					try {
						JSONObject jsonResponse = new JSONObject(strResponse);
						Bundle mainResponse = JSONToBundleConverter
								.Convert(jsonResponse);

						// A status other than "success" or a zero total_cases leaves the list empty
						// without telling the user; a parse failure is told below.
						if (mainResponse.getString("status").equals("success")) {
							int no_cases = mainResponse.getInt("total_cases");
							if (no_cases > 0) {
								// there are messages
								Bundle cases = mainResponse.getBundle("cases");
								// Each inner Bundle under "cases" is one message, added in the
								// order the Bundle's key set yields.
								Iterator<String> iter = cases.keySet()
										.iterator();
								while (iter.hasNext()) {
									String caseno = iter.next();
									Bundle c = cases.getBundle(caseno);
									messageListAdapter.addMessage(c);
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						SwinfenToast.makeText(SysopInboxActivity.this,
								"Response parsing error.Can be for slow internet.", Toast.LENGTH_SHORT).show();
					}
					break;
				case ServerRequestProcess.CONNECTION_ERROR:
					Global.prepareNoInternet(null);
					SysopInboxActivity.this.finish();
					break;

				}
			}
		};

		ServerRequestProcess serverRequest = new ServerRequestProcess(
				msgListHandler, this);
		// No parameters are sent, and the reply arrives later on msgListHandler rather than as a
		// return value.
		serverRequest.makeRequest("m_fetch_sysop_msgs.php", null, "GET");
	}
}
