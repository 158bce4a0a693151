/*
 * Turns a JSONObject into an Android Bundle with the same keys, recursing into nested objects and
 * arrays so that the whole tree becomes nested Bundles, with each array becoming a Bundle keyed by
 * index.
 */
package com.dorsanor.swinfen.util;

import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToBundleConverter {

	/**
	 * Strings, ints, doubles and booleans map directly; values of other types, such as Long or
	 * JSONObject.NULL, match no branch and are left out. For example {"a":[{"x":1}]} gives a
	 * Bundle whose a entry holds bundle "0" with int x = 1.
	 */
	public static Bundle Convert(JSONObject json) throws JSONException {
		String TAG = JSONToBundleConverter.class.getSimpleName();
		Bundle mainBundle = new Bundle();

		Iterator<?> grabber = json.keys();

		// Accept all element keys.
		while (grabber.hasNext()) {
			String key = grabber.next().toString();
			Object object = json.get(key);

			if (object instanceof String) {
				mainBundle.putString(key, (String) object);
			}

			else if (object instanceof Integer) {
				mainBundle.putInt(key, (Integer) object);
			}

			else if (object instanceof Double) {
				mainBundle.putDouble(key, (Double) object);
			}

			else if (object instanceof Boolean) {
				mainBundle.putBoolean(key, (Boolean) object);
			}

			else if (object instanceof JSONArray) {

				Bundle intermediary = new Bundle();

				JSONArray array = (JSONArray) object;

				Log.d(TAG, "Parsing array for key:" + key);

				for (int i = 0; i < array.length(); i++) {
					// Every array element must be a JSON object; any other element makes
					// getJSONObject throw JSONException, which propagates to the caller.
					JSONObject o = array.getJSONObject(i);
					Bundle objectBundle = Convert(o);
					intermediary.putBundle("" + i, objectBundle);
				}
				
				Log.d(TAG, "Completed parsing array for key:" + key);

				mainBundle.putBundle(key, intermediary);

			}

			else if (object instanceof JSONObject) {

				JSONObject o = (JSONObject) object;

				Bundle intermediary = Convert(o);
				mainBundle.putBundle(key, intermediary);
			}

		}
		return mainBundle;
	}
}
