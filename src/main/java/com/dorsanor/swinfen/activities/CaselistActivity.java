/*
 * Main screen listing cases in an endless list beneath a header that holds the user's name and
 * role, a column toggle, and create, draft and logout controls. onCreate builds the views and
 * adapters. onStart reads stored preferences to set the name and role, shapes the header for
 * specialists, system operators and referrers, and wires the listeners. Opening a case or the
 * drafts uses startActivityForResult, and a RESULT_OK from those or from an allocation code makes
 * onActivityResult reload the list. onResume updates the drafts count shown on the draft button.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.adapters.CaseListAdapter;
import com.dorsanor.swinfen.adapters.EndlessCaseListAdapter;
import com.dorsanor.swinfen.analytics.AnalyticsTrackerV2;
import com.dorsanor.swinfen.app.SwinfenApp;
import com.dorsanor.swinfen.util.Authenticator;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.NewRow;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CaselistActivity extends Activity implements OnClickListener {
	
  final String TAG = this.getClass().getSimpleName();

  // views
  ListView caseList;
	
  EndlessCaseListAdapter endlessCaseListAdapter;

  View btnLogout ;
  View btnAbout ;

  TextView lblTitle;
  TextView lblSubtitle;
  TextView lblWhoView;
  
  LinearLayout btnTglUser;
  ImageView tglImg;
  
  LinearLayout btnCreate;
  LinearLayout btnDraft;
  
  ImageView btnRefresh;
  
  LinearLayout btnPanel;
  ImageView btnSysopInbox;

  Activity context;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // set layout
    super.onCreate(savedInstanceState);
    setContentView(R.layout.menu);
    // When getCookie returns an empty string, login is opened and this screen finished; the rest
    // of onCreate still runs, since finish() does not end this method.
    if(Global.getCookie(this).equals(""))
    	showLogin();

    context = this;

    // referencing UIs
    
    btnSysopInbox = (ImageView)findViewById(R.id.btnSysopInbx);
    
    // get reference to header to use

    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent; its views are looked up here before it is added as a list header
    // below.
    View listHeader = layoutInflater.inflate(R.layout.caselist_header, null);
    
    btnAbout = listHeader.findViewById(R.id.home_btn);
    btnAbout.findViewById(R.id.nothing2).setVisibility(View.INVISIBLE);  
    
    btnLogout = listHeader.findViewById(R.id.btn_logout_big);
    
    lblTitle = (TextView)listHeader.findViewById(R.id.lbl_menu_title);
    lblSubtitle = (TextView)listHeader.findViewById(R.id.lbl_menu_subtitle);
    lblWhoView = (TextView)listHeader.findViewById(R.id.whoField);
    
    btnTglUser = (LinearLayout)listHeader.findViewById(R.id.btnTglUser);
    tglImg = (ImageView)listHeader.findViewById(R.id.tglImg);
    
    btnCreate = (LinearLayout)listHeader.findViewById(R.id.btn_create_new);   
    btnDraft = (LinearLayout)listHeader.findViewById(R.id.btn_draft);
    
    btnPanel = (LinearLayout)listHeader.findViewById(R.id.btnPanel);
    
    // btnRefresh and btnSysopInbox come from the activity layout, the other controls from the
    // header.
    btnRefresh = (ImageView)findViewById(R.id.btnRfrsh);

    // getting caselist view ref
    caseList = (ListView) findViewById(R.id.caselist);
    
    caseList.setEmptyView((LinearLayout) findViewById(R.id.emptyListView));
    
    // adding header
    caseList.addHeaderView(listHeader, null, false);

    CaseListAdapter caseListAdapter = new CaseListAdapter(context);
    // The endless adapter wraps caseListAdapter and is given the fetching_more_view layout;
    // refresh and toggleSPName both go through it.
    endlessCaseListAdapter = new EndlessCaseListAdapter(this, caseListAdapter, R.layout.fetching_more_view);
    caseList.setAdapter(endlessCaseListAdapter);

    caseList.setSelector(R.drawable.list_item_selector);
    
    
  }

  @Override
  public void onStart() {
	// Role layout and listeners are set here rather than in onCreate, so they are applied again on
	// every start; setOnClickListener replaces a listener instead of adding one.
	super.onStart();
	Global.addToActivityStack(this);
    	// Any stored preference counts as a session; username and user_type are then read, and
    	// user_type becomes Global.USER_TYPE, which AllocSpecialistActivity also reads for
    	// analytics.
    	Map<String,?> keys = getSharedPreferences(Global.SHARED_PREF_KEY, Context.MODE_PRIVATE).getAll();
    	Log.d(TAG,"size:"+keys.size());
    	if(keys.size()>0){
    		lblTitle.setText(Global.getNameRepresentation(keys.get("username").toString()));
    		Global.USER_TYPE = keys.get("user_type").toString();
    		lblSubtitle.setText("("+Global.USER_TYPE.toUpperCase()+")");
    		
    		// Roles are checked independently; a type matching none of the three keeps the
    		// layout's defaults.
    		if(Global.USER_TYPE.equals("specialist")){
    			btnPanel.setVisibility(View.GONE);
    			tglImg.setVisibility(View.GONE);
    			lblWhoView.setText("referrer".toUpperCase());
    			endlessCaseListAdapter.toggleSPName(false);
    		}
    		
    		// Only this role tags lblWhoView, and the toggle below acts only on a tagged label, so
    		// only system operators can switch the column; they also get the inbox button.
    		if(Global.USER_TYPE.equals("sysop")){
    			lblSubtitle.setText("(SYSTEM OPERATOR)");
    			btnPanel.setVisibility(View.GONE);
    			tglImg.setVisibility(View.VISIBLE);
    			lblWhoView.setText("referrer".toUpperCase());
    			lblWhoView.setTag("referrer");
    			btnSysopInbox.setVisibility(View.VISIBLE);
    			btnSysopInbox.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						showSysopMessageInbox();
					}
				});
    			endlessCaseListAdapter.toggleSPName(false);
    		}
    		
    		if(Global.USER_TYPE.equals("referrer")){
    			tglImg.setVisibility(View.GONE);
    			endlessCaseListAdapter.toggleSPName(true);
    			
    		}
    	}
    
    // refresh
	btnRefresh.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			refresh();
		}
	});
	
    // Flips the column between REFERRER and SPECIALIST, swapping the arrow and the toggleSPName
    // flag; the tag records the current side.
    btnTglUser.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(lblWhoView.getTag()!=null){
				if(((String)lblWhoView.getTag()).equals("referrer")){
					lblWhoView.setText("SPECIALIST");
					lblWhoView.setTag("specialist");
					tglImg.setImageResource(R.drawable.up);
					endlessCaseListAdapter.toggleSPName(true);
				}else {
					lblWhoView.setText("REFERRER");
					lblWhoView.setTag("referrer");
					tglImg.setImageResource(R.drawable.down);
					endlessCaseListAdapter.toggleSPName(false);
				}
			}
		}
	});
      

	btnAbout.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Global.showAbout(context);
		}
	});
    
    btnLogout.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
        	// Passes false to logout and then closes the list.
        	Authenticator.logout(CaselistActivity.this,false);
          finish();
        }
      });// set on logout activity
      
    // create_new button listener 
    	btnCreate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Case creation is handed to NewRow, then the click is reported to analytics.
				NewRow newrow = new NewRow(context, false, null);
	    		newrow.createNew(false);
	    		
	    		AnalyticsTrackerV2.getInstance().onEvent(v);
			}
		});
    	
	 // draft button listener 
    	btnDraft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToDrafts();
				
				AnalyticsTrackerV2.getInstance().onEvent(v);
			}
		});
    
    

    caseList.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> list, View arg1, int index, long arg3) {
    	  // fixing the header off set (by 1)
    	  index = index -1;
    	  
        Bundle case_data = endlessCaseListAdapter.getItem(index);
        goToCaseDetails(case_data);
        
        AnalyticsTrackerV2.getInstance().onListItemEvent(list);
      }
    });
    
    Global.context = new WeakReference<>(this);
    
	// checks connectivity and applies the base theme
    boolean is_offline = true;
    
	// The base theme is applied in its offline form unless the app reports a network.
	if(((SwinfenApp)getApplication()).isNetworkAvailable())
		is_offline = false;
	
	Global.applyBaseTheme(this, is_offline);
  }
  
  @Override
  public void onResume(){
	  super.onResume();
	  
	  // get the number of drafts
	  int no_of_drafts=((SwinfenApp)this.getApplication()).getAvailableDraftsCount();

	  // At zero drafts the label is cleared.
	  ((TextView)btnDraft.findViewById(R.id.lblDraftsNumber)).setText(no_of_drafts!=0 ? "("+no_of_drafts+")" : "");
	  
  }
  
  private void showSysopMessageInbox(){
	  Intent intent = new Intent(CaselistActivity.this, SysopInboxActivity.class);
	  startActivity(intent);
  }
	private void refresh() {
		// Only reloads when rows are already present; an empty list gets neither a toast nor a
		// reload.
		if(endlessCaseListAdapter.getCount()>0){
			Toast t = SwinfenToast.makeText(context, "Refreshing", Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			endlessCaseListAdapter.refresh();
		}
	}
  
  @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if(resultCode == RESULT_OK) {
	    	// Case details, an allocation or drafts: any listed code returning
	    	// RESULT_OK reloads the list.
	    	if ((requestCode == Global.ALLOC_DONE_FROM_CASE_DETAILS)
	    			||(requestCode == Global.ALLOC_DONE)
	    			||(requestCode == Global.REFERREL_SENT)) {
	    		Log.d(this.getClass().getSimpleName(),"Refresh called in Main list");
	    		refresh();
	    	}
	    }
	}
  
 

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  // open the details of a single case
  private void goToCaseDetails(Bundle mCase){
	  // needSpAllocation is set to true; a RESULT_OK under ALLOC_DONE_FROM_CASE_DETAILS reloads
	  // the list.
	  Intent intent = new Intent(context, SingleCaseActivity.class);
	  intent.putExtra("case", mCase);
	  intent.putExtra("needSpAllocation", true);
	  startActivityForResult(intent, Global.ALLOC_DONE_FROM_CASE_DETAILS);
  }
  
  private void goToDrafts(){
	  Intent intent = new Intent(this, DraftsActivity.class);
	  // REFERREL_SENT is one of the request codes that onActivityResult refreshes on.
	  startActivityForResult(intent, Global.REFERREL_SENT);
  }

  // on back pressing
  @Override
  public void onBackPressed(){
 	super.onBackPressed();
  }
  
 

  private void showLogin() {
		Authenticator.login(this);
	   finish();
 }



@Override
public void onClick(View v) {
		
	
}

/**
 * Copies nine string fields of a case object into a Bundle under the same keys; getString throws
 * JSONException for a missing key, and that exception goes to the caller.
 */
private Bundle getCaseDataFromJSON(JSONObject object) throws JSONException {

	Bundle newData = new Bundle();

	newData.putString("case_no", object.getString("case_no"));
	newData.putString("case_status", object.getString("case_status"));
	newData.putString("patient_name", object.getString("patient_name"));
	String name = object.getString("referrer");
	newData.putString("referrer", name);
	newData.putString("sex", object.getString("sex"));
	newData.putString("age", object.getString("age"));
	newData.putString("age_unit", object.getString("age_unit"));
	newData.putString("received_at", object.getString("received_at"));
	newData.putString("current_time", object.getString("current_time"));

	return newData;
}

}
