/*
 * Turns a clicked view's or list's resource id into a Google Analytics event sent through
 * EasyTracker, from one lazily created instance. Each event's category is the current user type in
 * upper case. Its action and label come from two maps keyed by the same short codes, which the
 * constructor fills from two parallel arrays. Ids not listed in either switch send nothing.
 */
package com.dorsanor.swinfen.analytics;

import android.view.View;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.EasyTracker;
import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.util.Global;

import java.util.HashMap;
import java.util.Locale;

public class AnalyticsTrackerV2 implements AnalyticsListener {

	static AnalyticsTrackerV2 implementation = null;

	/**
	 * actions and labels are parallel: index i in both belongs to the same short code in the
	 * constructor, so reordering one array without the other mismatches events.
	 */
	String[] actions = { "Submit Case", "View Case details", "Reply to Case",
			"Attach file", "New Referral creation", "Drafts manipulation",
			"Allocate Specialist" };
	
	String[] labels = { "btnSbmtCase", "listItemCase", "btnReply",
	"btnAttchFile", "btnNewRef", "btnDrafts",
	"btnAllocSpclst" };
	
	String uType = Global.USER_TYPE;

	/**
	 * Both maps get the same seven keys, so any code used in onEvent finds both an action and a
	 * label.
	 */
	HashMap<String, String> action_map = new HashMap<String, String>();
	HashMap<String, String> labels_map = new HashMap<String, String>();

	private AnalyticsTrackerV2() {
		action_map.put("SC", this.actions[0]);
		action_map.put("VCD", this.actions[1]);
		action_map.put("RC", this.actions[2]);
		action_map.put("AF", this.actions[3]);
		action_map.put("NRC", this.actions[4]);
		action_map.put("DM", this.actions[5]);
		action_map.put("AS", this.actions[6]);
		
		labels_map.put("SC", this.labels[0]);
		labels_map.put("VCD", this.labels[1]);
		labels_map.put("RC", this.labels[2]);
		labels_map.put("AF", this.labels[3]);
		labels_map.put("NRC", this.labels[4]);
		labels_map.put("DM", this.labels[5]);
		labels_map.put("AS", this.labels[6]);
	}

	public static AnalyticsTrackerV2 getInstance() {
		if (implementation == null) {
			implementation = new AnalyticsTrackerV2();
		}
		return implementation;
	}

	@Override
	public void onEvent(View v) {

		// Every matching case sends one event with a null value; EasyTracker needs a context
		// first, which SwinfenApp.onCreate sets.
		int id = v.getId();

		switch (id) {
		case R.id.btnAllocSpclst:
			// Global.USER_TYPE is read at the time of each event, so a change of user type shows
			// in later events without a new instance.
			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US),
					action_map.get("AS"), labels_map.get("AS"), null);
			break;
		case R.id.btn_create_new:
			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US),
					action_map.get("NRC"), labels_map.get("NRC"), null);
			break;
		case R.id.btn_draft:
			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US),
					action_map.get("DM"), labels_map.get("DM"), null);
			break;
		// This button and btn_reply_atch both report the "AF" action, so the two are not told
		// apart in analytics.
		case R.id.btn_attach:
			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US),
					action_map.get("AF"), labels_map.get("AF"), null);
			break;
		case R.id.btn_submit:
			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US), action_map.get("SC"), labels_map.get("SC"),null);
			break;
			
			
		case R.id.btn_reply_atch:
			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US),
					action_map.get("AF"), labels_map.get("AF"), null);
			
			break;

	
		case R.id.btn_reply_snd:
			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US),
					action_map.get("RC"), labels_map.get("RC"), null);
		
			break;
		// Reports the same "AS" action and label as btnAllocSpclst.
		case R.id.btnAddSp:
			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US),
					action_map.get("AS"), labels_map.get("AS"), null);
			break;
			
			
		default:
			break;
		}

	}

	@Override
	public void onListItemEvent(AdapterView<?> v) {
		int id = v.getId();

		switch (id) {
		// Only the case list reports an item event, as "VCD".
		case R.id.caselist:

			EasyTracker.getTracker().sendEvent(
					Global.USER_TYPE.toUpperCase(Locale.US),
					action_map.get("VCD"), labels_map.get("VCD"), null);
			break;

		default:
			break;
		}
	}

}
