/*
 * Backs a message list with one Bundle (mData) whose child Bundles are stored under position keys
 * "0", "1", … so getCount is simply its size and every mutator keeps those keys contiguous.
 * getItem adds display date and time fields to a row the first time it is read, and getView binds
 * either a message row or an empty placeholder. Expanding a row either renders details already
 * stored under MSG_DETAILS or calls fetchMessage, whose MessageDetailsHandler stores the parsed
 * response and calls notifyDataSetChanged so getView runs again and draws the body and
 * attachments. Tapping an attachment starts a DownloadFileFromURL task whose progress
 * ShowAttachmentHandler shows in a dialog.
 */
package com.dorsanor.swinfen.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.customviews.CustomProgressDialog;
import com.dorsanor.swinfen.util.Authenticator;
import com.dorsanor.swinfen.util.DownloadFileFromURL;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.JSONToBundleConverter;
import com.dorsanor.swinfen.util.ServerRequestProcess;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class MessageListAdapter extends BaseAdapter {
	/**
	 * Key under which a row Bundle holds the fetched detail response; whether it is present
	 * decides whether getView renders details or starts a request.
	 */
	public static String MSG_DETAILS = "msgdetails";
	// Constants
	String defaultStatusColor = "#d1d2d4";
	String RED = "#bf1e2d";
	String YELLOW = "#fdaa35";
	String GREEN = "#8cc63f";
	/**
	 * Keys that formatDate writes into each row Bundle and that getView reads for the date and
	 * time fields.
	 */
	String DATE_PART = "datePart";
	String TIME_PART = "timePart";
	final String TAG = this.getClass().getSimpleName();
	// Month Array
	String[] months = new String[] { "", "Jan", "Feb", "Mar", "Apr", "May",
			"June", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	Activity mContext;
	LayoutInflater mInflater;
	/**
	 * Holds the row Bundles under keys "0" to "n-1"; getItem looks rows up by
	 * String.valueOf(position), so a gap in the keys breaks lookup.
	 */
	Bundle mData;

	public MessageListAdapter(Activity context) {
		super();
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = new Bundle();
	}

	/**
	 * Uses the last row's "date" as the reference, then scans from the second-to-last row down to
	 * row 0 and returns Global.getTimeDiff for the first row whose msg_type contains "Response".
	 * With 3 rows, row 2 is the reference and rows 1 then 0 are checked. Returns "N/A" when no row
	 * matches. The reference row itself is never tested.
	 */
	public String getTimestampForFirstReply() throws ParseException {
		String retVal = "N/A";
		// getItem also fills in the date parts for this row as a side effect.
		String timeStamp = this.getItem(getCount() - 1).getString("date");
		for (int i = 1; i < getCount(); i++) {
			int actual = (getCount() - i - 1);
			Bundle b = getItem(actual);
			Global.log(this, "here1");
			if (b.getString("msg_type").contains("Response")) {
				Global.log(this, "here2");
				String currTime = b.getString("date");
				String ret = Global.getTimeDiff(currTime, timeStamp);
				Global.log(this, ret);
				return ret;
			}
		}
		return retVal;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Bundle getItem(int position) {
		// Adds datePart and timePart the first time a row is read. formatDate writes them into the
		// stored Bundle, so later reads skip the parsing. The empty marker has no date.
		Bundle data = mData.getBundle(String.valueOf(position));
		if (!data.containsKey(Global.SWINFEN_EMPTY)
				&& (!data.containsKey(DATE_PART) || !data.containsKey(TIME_PART)))
			data = formatDate(data);
		return data;
	}

	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Out-of-range positions are ignored, but the list is notified anyway. The new Bundle has no
	 * date parts yet, so getItem parses them on its next read.
	 */
	public void replace(int pos, Bundle data) {
		if (pos >= 0 && pos < this.getCount())
			mData.putBundle(String.valueOf(pos), data);
		notifyDataSetChanged();
	}

	public void delete(int pos) {
		if (pos >= 0 && pos < this.getCount()) {
			// Later rows move down by one, so the keys stay contiguous from "0".
			for (int i = pos + 1; i < this.getCount(); i++)
				mData.putBundle(String.valueOf(i - 1), mData.getBundle(String.valueOf(i)));
			// Example: with 4 rows, deleting row 1 copies row 2 to key "1" and row 3 to key "2",
			// then removes "3". getCount still returns the old size here because nothing has been
			// removed yet.
			mData.remove(String.valueOf(this.getCount() - 1));
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces all rows with the entries of the given Bundle, so the caller must key its children
	 * "0", "1", … for getItem to find them.
	 */
	public void setBaseBundle(Bundle data) {
		mData.clear();
		mData.putAll(data);
		notifyDataSetChanged();
	}

	public void setData(Bundle data) {
		// Appends under a key equal to the current size; with 2 rows the new row goes under "2",
		// which keeps the keys contiguous.
		mData.putBundle(String.valueOf(mData.size()), data);
		// Check for 0 messages here..
		Log.d(
				TAG,
				mData.getBundle(String.valueOf((mData.size() - 1))).containsKey(
						Global.SWINFEN_EMPTY) ? "NO_MESSAGES"
						: "MESSAGES_AVAILABLE");
		notifyDataSetChanged();
	}

	/**
	 * Writes "exp" on every stored row; getView reads it to show or hide the message body pane.
	 */
	public void setAllExpanded(boolean val) {
		Iterator<String> itr = mData.keySet().iterator();
		while (itr.hasNext()) {
			String index = itr.next();
			mData.getBundle(index).putBoolean("exp", val);
		}
		notifyDataSetChanged();
	}

	/**
	 * A missing "exp" reads as false, so the first call on a row expands it.
	 */
	public void setExpanded(int pos) {
		Bundle bundle = getItem(pos);
		bundle.putBoolean("exp", !bundle.getBoolean("exp"));
		notifyDataSetChanged();
	}

	/**
	 * Expects year, month and day tokens in that order. The month token indexes the months array
	 * directly, so "03" gives "Mar", and the day token is kept as written.
	 */
	private String getFormattedDate(String date, String delim) {
		StringTokenizer tokens = new StringTokenizer(date, delim);
		// Skip the year
		tokens.nextToken();
		String month = months[Integer.parseInt(tokens.nextToken())];
		String day = tokens.nextToken();
		return new StringBuilder(month).append(" ").append(day).toString();
	}

	/**
	 * Expects "date" as a date part and a time part separated by a space, with the time split on
	 * ':'. Only hours and minutes are kept, so "14:05:33" becomes "14:05". The results are written
	 * into the Bundle that was passed in, which is the stored row.
	 */
	private Bundle formatDate(Bundle data) {
		String time = data.getString("date");
		StringTokenizer tokens = new StringTokenizer(time, " ");
		String datePart = getFormattedDate(tokens.nextToken(), "-");
		tokens = new StringTokenizer(tokens.nextToken(), ":");
		data.putString(DATE_PART, datePart);
		data.putString(TIME_PART,
				new StringBuilder(tokens.nextToken()).append(":")
						.append(tokens.nextToken()).toString());
		return data;
	}

	/**
	 * Inflates the views accordingly..
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null for the empty placeholder, which skips all binding below.
		ViewHolder holder = null;
		Bundle data = getItem(position);
		// Inflate the row if it is null, if it is the empty placeholder (null tag) or if the data
		// is the empty marker, so a message always gets a message row and the marker the placeholder
		if (convertView == null || convertView.getTag() == null
				|| data.containsKey(Global.SWINFEN_EMPTY)) {
			if (data.containsKey(Global.SWINFEN_EMPTY)) {
				Log.d(TAG, "No messages.generating empty view...");
				convertView = mInflater.inflate(R.layout.empty_list, null);
				((TextView) convertView).setText(mContext
						.getString(R.string.empty_msg_list_info));
				// The empty placeholder carries a null tag. The holder stays null and no row
				// binding happens.
				convertView.setTag(null);
			} else {
				convertView = mInflater.inflate(R.layout.case_message, null);
				holder = new ViewHolder();
				holder.senderName = ((TextView) convertView
						.findViewById(R.id.senderName));
				holder.attachmentNoField = (TextView) convertView
						.findViewById(R.id.attachMentNoField);
				holder.attachPane = (LinearLayout) convertView
						.findViewById(R.id.attch_pane);
				holder.subjectField = (TextView) convertView
						.findViewById(R.id.subjectField);
				holder.sentTimeField = (TextView) convertView
						.findViewById(R.id.timeField);
				holder.sentDateField = (TextView) convertView
						.findViewById(R.id.dateField);
				holder.msgBodyPane = (RelativeLayout) convertView
						.findViewById(R.id.msgbodyPane);
				holder.msgDetails = (LinearLayout) convertView
						.findViewById(R.id.msgDetails);
				holder.loadingView = (LinearLayout) convertView
						.findViewById(R.id.emptyListView);
				convertView.setTag(holder);
			}
		} else {
			// A recycled message row: its child views are already cached in the tag.
			holder = (ViewHolder) convertView.getTag();
		}
		// Message rows are rebound on every call because recycled views still show the previous
		// row's values.
		if (holder != null) {
			holder.senderName.setText(data.getString("sender"));
			holder.subjectField.setText(data.getString("msg_type"));
			holder.sentDateField.setText(data.getString(DATE_PART));
			holder.sentTimeField.setText(data.getString(TIME_PART));

			// Trimming tolerates padded counts. INVISIBLE keeps the pane's space in the layout, so
			// the rows stay aligned.
			if (data.getString("no_of_attachment").trim().equals("0")) {
				Log.d(TAG, "Invisibility called for attachement count on:"
						+ position);
				holder.attachPane.setVisibility(View.INVISIBLE);
			} else {
				holder.attachPane.setVisibility(View.VISIBLE);
				holder.attachmentNoField.setText("("
						+ data.getString("no_of_attachment") + ")");
			}
			// A missing "exp" reads as false, so a row starts collapsed.
			boolean shouldExpand = data.getBoolean("exp");
			holder.msgBodyPane.setVisibility(shouldExpand ? View.VISIBLE
					: View.GONE);
			if (shouldExpand) {
				// The detail view is rebuilt from scratch on each bind, which stops a recycled
				// view from piling up children.
				if (data.containsKey(MSG_DETAILS)) {
					showMessageDetailsLoading(holder.loadingView, false);
					Bundle base = data.getBundle(MSG_DETAILS);
					Bundle msgDetails = base.getBundle("msg_detail");
					Bundle attchmntArray = base.getBundle("attachments");
					if (msgDetails != null) {
						// Get the msg detail view...
						holder.msgDetails.removeAllViews();
						TextView body = new TextView(mContext);
						body.setTextSize(14);
						body.setTextColor(Color.BLACK);
						String txt = "";
						if (msgDetails.containsKey("message")
								&& !msgDetails.getString("message").equals(""))
							txt = msgDetails.getString("message");
						else
							txt = "[no details available]";
						// The message text is treated as HTML and rendered as styled text.
						body.setText(Html.fromHtml(txt));
						holder.msgDetails.addView(body);
						// Each child Bundle of "attachments" becomes one presenter view with a
						// thumbnail and a click handler.
						if (attchmntArray != null && !attchmntArray.isEmpty()) {
							Iterator<String> itr = attchmntArray.keySet()
									.iterator();
							while (itr.hasNext()) {
								Bundle temp = attchmntArray.getBundle(itr
										.next());
								String link = temp.getString("file_location");
								String name = temp.getString("file_name");
								String desc = temp
										.getString("file_description");
								View v = Global.getSimpleAttachmentPresenter(
										name, desc, null, mContext);
								// The attachment values go into the view's tag, so the click
								// listener reads them from the view it receives rather than from
								// loop variables.
								HashMap<String, String> parcel = new HashMap<String, String>();
								parcel.put("link", link);
								parcel.put("name", name);
								parcel.put("desc", desc);
								v.setTag(parcel);
								AQuery aq = new AQuery(v);
								boolean memCache = true;
								boolean fileCache = true;
								// Loads the thumbnail for the link with memory and file caching,
								// sized to the thumbnail dimension, and shows file_icon while
								// loading or on failure.
								aq.id(Global.ATTACHMENT_FILE_PREVIEW_ID).image(
										link,
										memCache,
										fileCache,
										mContext.getResources()
												.getDimensionPixelSize(
														R.dimen.thumbnail_img_size),
										R.drawable.file_icon);
								// Each click creates a new download task and a new progress
								// handler, and passes link, name and description in that order.
								v.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										HashMap<String, String> receivedParcel = (HashMap<String, String>) v
												.getTag();
										DownloadFileFromURL dwnldTask = new DownloadFileFromURL(
												mContext,
												new ShowAttachmentHandler(
														mContext));
										dwnldTask
												.execute(new String[] {
														receivedParcel
																.get("link"),
														receivedParcel
																.get("name"),
														receivedParcel
																.get("desc") });

									}
								});
								holder.msgDetails.addView(v);
							}
						}
					}
				} else {
					// No details stored yet: show the loading view, drop detail views left in a
					// recycled row and request them. Each bind of this row issues a request until
					// a response stores MSG_DETAILS.
					showMessageDetailsLoading(holder.loadingView, true);
					if (holder.msgDetails.getChildCount() > 0)
						holder.msgDetails.removeAllViews();

					// Start fetching message details from the server
					String msgNo = data.getString("msg_no");
					fetchMessage(msgNo, holder, position, this);
				}
			}
		}
		return convertView;
	}

	/**
	 * Show the message detail loading
	 * 
	 * @param view
	 *            - the view to be hidden
	 * @param show
	 *            - true - show, false - hide
	 */
	private void showMessageDetailsLoading(View view, boolean show) {
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The handler remembers the position, not the message number, so the response is stored into
	 * whatever row is at that position when it arrives.
	 */
	private void fetchMessage(String number, ViewHolder holder, int pos,
			MessageListAdapter adapter) {
		MessageDetailsHandler msgdetailsHandler = new MessageDetailsHandler(
				mContext, pos, adapter);
		ServerRequestProcess srp = new ServerRequestProcess(msgdetailsHandler,
				mContext);
		srp.makeRequest("m_display_one_msg.php?msg_no=" + number, null,
				"GET");
	}

	/**
	 * Handles the detail request result. CONNECTION_ERROR means no connection and GOT_RESPONSE
	 * that a response arrived; other codes are ignored.
	 */
	private class MessageDetailsHandler extends Handler {

		/**
		 * Held weakly; get() returns null once the activity has been collected.
		 */
		WeakReference<Activity> mContext;
		int position = 0;
		MessageListAdapter mAdapter;

		public MessageDetailsHandler(Activity _context, int pos,
				MessageListAdapter _adapter) {
			mContext = new WeakReference<Activity>(_context);
			position = pos;
			mAdapter = _adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ServerRequestProcess.CONNECTION_ERROR:
				// No connection
				SwinfenToast.makeText(mContext.get(),
						"Check your internet connection!", Toast.LENGTH_SHORT)
						.show();
				break;
			case ServerRequestProcess.GOT_RESPONSE:
				// Server response received
				Bundle b = msg.getData();
				String response = b.getString("response");
				try {
					JSONObject json = new JSONObject(response);
					Bundle mainResponse = JSONToBundleConverter.Convert(json);
					// On success the whole converted response is stored; getView later reads its
					// "msg_detail" and "attachments" children.
					if (mainResponse.getString("status").equals("success")) {
						mAdapter.getItem(position).putBundle(MSG_DETAILS,
								mainResponse);
						mAdapter.notifyDataSetChanged();
					} else {
						String message = mainResponse.getString("message");
						Log.d(TAG, message);
						// An expired session clears the cookie, starts the login flow and closes
						// the current activity.
						if (message.contains("Invalid session")) {
							Global.clearCookie(mContext.get());
							Authenticator.login(mContext.get());
							mContext.get().finish();
						}
					}

				} catch (Exception e) {
					// Any failure while parsing or reading the response, such as a missing key,
					// ends here and is reported with a toast.
					e.printStackTrace();
					SwinfenToast.makeText(mContext.get(),
							"Response parsing error.Can be for slow internet",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Drives the download dialog. DOWNLOAD_BEGUN shows it, DOWNLOAD_RUNNING sets progress from
	 * arg1, DOWNLOAD_FINISHED hides it on completion, and DOWNLOAD_ERROR hides it and
	 * reports the percentage reached in arg1.
	 */
	private class ShowAttachmentHandler extends Handler {
		/**
		 * Created in the constructor, so each attachment click gets its own dialog.
		 */
		CustomProgressDialog pDialog;
		WeakReference<Activity> mContext;

		public ShowAttachmentHandler(Activity _context) {
			super();
			mContext = new WeakReference<Activity>(_context);
			pDialog = new CustomProgressDialog(mContext.get(),
					ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMessage("Downloading...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			// Not cancelable, so the dialog stays until the download finishes or fails.
			pDialog.setCancelable(false);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadFileFromURL.DOWNLOAD_BEGUN:
				// Dialog calls are posted to the activity's UI thread.
				mContext.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.show();
					}
				});
				break;
			case DownloadFileFromURL.DOWNLOAD_RUNNING:
				mContext.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.setProgress(msg.arg1);
					}
				});
				break;
			case DownloadFileFromURL.DOWNLOAD_FINISHED:
				mContext.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.hide();
					}
				});
				break;
			case DownloadFileFromURL.DOWNLOAD_ERROR:
				mContext.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.hide();
					}
				});
				// Example: arg1 of 40 produces "Error:Failed to open attachment! 40% got
				// downloaded!".
				SwinfenToast.makeText(mContext.get(), new StringBuilder(
						"Error:Failed to open attachment! ").append(msg.arg1)
						.append("% got downloaded!").toString(),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;

			}
		}
	}

	/**
	 * Caches a message row's child views once per inflated layout; it is stored as that view's
	 * tag.
	 */
	private static class ViewHolder {
		// Views handles for holding data
		public TextView senderName;
		public TextView subjectField;
		public TextView sentTimeField;
		public TextView sentDateField;
		public LinearLayout statusBlock1;
		public LinearLayout statusBlock2;
		public LinearLayout statusBlock3;
		public TextView attachmentNoField;
		public LinearLayout attachPane;
		public RelativeLayout msgBodyPane;
		public LinearLayout msgDetails;
		public LinearLayout loadingView;
	}
}
