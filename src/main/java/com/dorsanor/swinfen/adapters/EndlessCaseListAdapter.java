/*
 * Pages a user's case list from the server into a wrapped CaseListAdapter, thirty cases per
 * request. Each time the pending row is reached, cacheInBackground sends a GET with an offset and
 * a count. caseListHandler later parses the reply, appends the cases to the wrapped adapter and
 * calls onDataReady. The handler also decides when paging ends: a short page, a refused request or
 * an unparsable reply calls stopAppending, while an invalid session or a connection error finishes
 * the Activity. refresh resets the page counter and the flag before paging restarts.
 */
package com.dorsanor.swinfen.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.util.Authenticator;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.JSONToBundleConverter;
import com.dorsanor.swinfen.util.ServerRequestProcess;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EndlessCaseListAdapter extends EndlessAdapter {

	private View pendingView = null;
	private TextView loadingTextView = null;
	private int page = 0;
	
	Bundle newCases = null;
	CaseListAdapter mainAdapter = null;
	boolean shouldKeepFetching = true;
	int FETCH_CASES_AMOUNT = 30;
	
	WeakReference<Activity> mContext;
	
	public EndlessCaseListAdapter(Activity context, ListAdapter wrapped,
			int pendingResource) {
		super(context, wrapped, pendingResource);
		newCases = new Bundle();
		mContext = new WeakReference<Activity>(context);
		mainAdapter = (CaseListAdapter) getWrappedAdapter();
		// One inflated loading row is kept and returned for every pending request, so
		// setTextOnLoadingView changes the text wherever that row shows; the layout's root is cast
		// to TextView.
		pendingView= LayoutInflater.from(mContext.get()).inflate(R.layout.fetching_more_view, null);
		loadingTextView = (TextView) pendingView;
		// Turns off EndlessAdapter's background task; the server reply arrives through
		// caseListHandler, not through appendCachedData.
		setRunInBackground(false);
	}
	
	public void setTextOnLoadingView(String text){
		if (loadingTextView != null)
			loadingTextView.setText(text);
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
		return pendingView;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		// The offset grows by one page per call, and the second value is the page size: page 2
		// gives from=60, to=30. page is bumped after the request is sent, not after its reply.
		int from = page*FETCH_CASES_AMOUNT;
		int to = FETCH_CASES_AMOUNT;
		fetchCaseList(from, to);
		page += 1;
		// Tells EndlessAdapter whether to keep its pending row, using the flag as the last handled
		// response left it; a short page stops appending itself when it arrives.
		return shouldKeepFetching;
	}
	
	@Override
	protected void appendCachedData() {
		// Data is appended by the response handler instead
	}

	private Handler caseListHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		String message = "";
    		String response = "";
    		String status = "";
    		Bundle mainResponse = null;
    		int noOfCases = 0;
    		
    		switch (msg.what) {
    		case ServerRequestProcess.GOT_RESPONSE:
    			response = msg.getData().getString("response");
    			try {
					JSONObject json = new JSONObject(response);
					mainResponse = JSONToBundleConverter.Convert(json);
					
					status = mainResponse.getString("status");
					if (status.equals("success")){
						noOfCases = mainResponse.getInt("total_cases");
						// A page with fewer than 30 cases is the last one: 12 cases sets the flag
						// false and removes the pending row.
						if (noOfCases < FETCH_CASES_AMOUNT){
							shouldKeepFetching = false;
							stopAppending();
						}
						
						if (noOfCases>0){
							// newCases is one shared Bundle, cleared and refilled on every reply
							// before it is handed to appendData.
							newCases.clear();
							newCases.putAll(mainResponse.getBundle("cases"));
									
							if (newCases != null && newCases.size()>0){
								mainAdapter.appendData(newCases);
							}
						}else if( mainAdapter.getCount() == 0){
							//Even the first page was empty, show the first time you have no cases message
							Bundle empty = new Bundle();
							empty.putString(Global.SWINFEN_EMPTY, "");
							mainAdapter.setData(empty); //So we can notify the user that there's no cases
						}
						
						// Tells EndlessAdapter the pending load is done after every successful
						// reply, including empty pages.
						onDataReady();
					} else {
						message = mainResponse.getString("message");

                        Global.log(EndlessCaseListAdapter.this, message);
                        // An expired session clears the stored cookie, starts login and closes the
                        // current Activity without calling stopAppending.
                        if(message.contains("Invalid session")){
                            Global.clearCookie(mContext.get());
                            Authenticator.login(mContext.get());
                            mContext.get().finish();
                        } else {
                            // Any other refusal is shown, and the pending row goes.
                            SwinfenToast.makeText(mContext.get(), message, Toast.LENGTH_SHORT).show();
                            stopAppending();
                        }
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SwinfenToast.makeText(mContext.get(),
							"Response parsing error.Can be for slow internet",
							Toast.LENGTH_SHORT).show();
					stopAppending();
				}
    			
    			break;

    		case ServerRequestProcess.CONNECTION_ERROR:
    			// A connection failure ends the Activity rather than retrying.
    			Global.prepareNoInternet(null);
    			mContext.get().finish();
    			break;
    		}
    	}
    };
    
	private void fetchCaseList(int from, int to){
		
        Global.log(this, "Fetching " + to + " cases after case number:" + from);
		String query = "?from="+from+"&to="+to;
        // The reply is posted to caseListHandler; from and to reach the server only through the
        // query string.
        ServerRequestProcess srp = new ServerRequestProcess(caseListHandler, getContext());
        srp.makeRequest("m_display_users_cases.php"+query, null, "GET");
	}	
	
	public void toggleSPName(boolean flag){
		mainAdapter.toggleSPName(flag);
	}
	
	public void refresh(){
		// Together these steps make the next fetch start at offset 0 with paging re-enabled, and
		// the cleared wrapped adapter holds no earlier cases.
		page=0;
		mainAdapter.clear();
		shouldKeepFetching = true;
		this.restartAppending();
	}
	
	@Override
	public Bundle getItem(int position){
		// Items come from the wrapped adapter as Bundles, not through EndlessAdapter.
		return mainAdapter.getItem(position);
	}
}
