/*
 * Lets the user pick a country from the country_list resource array, filtering the list by the
 * search box's text as it changes and offering fast scrolling by first letter. The tapped name
 * goes back to the caller under "country" with RESULT_OK. CountryListAdapter builds its letter
 * sections once, from the unfiltered array.
 */
package com.dorsanor.swinfen.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.util.Global;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class CountrySelection extends ListActivity{
    ListView listCountry;
    String[] strCountryList;
    TextView lblTitle;
    EditText txtSearch;
    
    CountryListAdapter<String> adapter;
    
    public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.country_select);
	   txtSearch = (EditText) findViewById(R.id.txt_country_search);
	   listCountry = getListView();
	   listCountry.setFastScrollEnabled(true);
	   listCountry.setTextFilterEnabled(true);
	   lblTitle = (TextView) findViewById(R.id.lbl_country_title);
	  strCountryList = getResources().getStringArray(R.array.country_list);
	  adapter = new CountryListAdapter<String>(this, android.R.layout.simple_list_item_1, strCountryList);
	  this.setListAdapter(adapter);
	  this.getListView().setSelector(R.drawable.list_item_selector);

   }
    
    @Override
    public void onStart(){
    	super.onStart();
    	Global.addToActivityStack(this);
    	// for searching
    	txtSearch.addTextChangedListener(new TextWatcher() {
  		  
  		  @Override
  		  public void onTextChanged(CharSequence arg0, int arg1, int arg2,
  		    int arg3) {
  		  	adapter.getFilter().filter(arg0);
  		  }

  		  @Override
  		  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
  		    int arg3) {
  		   
  		  }

  		  @Override
  		  public void afterTextChanged(Editable arg0) {

  		  }
  		 });
   	
    	
    }
    
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Get the item that was clicked
		String country = (String) l.getAdapter().getItem(position);
    	Log.d("country",country);
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra("country",country);
    	setResult(RESULT_OK,returnIntent);     
    	finish();
    }
    
    /**
     * Gives fast scroll one section per first letter, each pointing at that letter's first row.
     */
    class CountryListAdapter<T> extends ArrayAdapter<String> implements SectionIndexer, Filterable{
    	HashMap<String, Integer> alphabetIndexer;
        String[] sections;
        String[] list;
       
        public CountryListAdapter(Context context, int textViewResourceId, String[] list) {
            super(context, textViewResourceId, list);
            this.list = list;
            indexCountry();
        }
        
        private void indexCountry() {
            // Letters keep the list's order.
            alphabetIndexer = new LinkedHashMap<String, Integer>();
            
            for(int i=0; i< list.length; i++){
                // Each letter maps to the first index starting with it. "Albania", "Algeria",
                // "Benin" give A→0 and B→2.
                if (!alphabetIndexer.containsKey(list[i].substring(0, 1)))
                    alphabetIndexer.put(list[i].substring(0, 1), i);
            }
            
            Set<String> keys = alphabetIndexer.keySet();
            
            sections = new String[keys.size()];
            keys.toArray(sections);
        }

        @Override
        public int getPositionForSection(int section) {
            String letter = sections[section];
            return alphabetIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

		@Override
		public Object[] getSections() {
            return sections;
		}
    }

}
