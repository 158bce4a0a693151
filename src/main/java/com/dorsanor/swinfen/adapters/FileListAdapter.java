/*
 * Keeps an in-memory list of attachment Bundles and renders them as rows with a name, a
 * description, a thumbnail and a delete button. Files added through setFileList or addFile get a
 * PNG thumbnail built from their "path" and stored under "thumbnail"; replaceFile builds one only
 * when it is missing. getView decodes that thumbnail on each bind. Tapping a thumbnail posts its
 * row position to the caller's Handler, while tapping delete removes the row directly.
 * getFileListAsBundle and setFileListFromBundle convert the list to and from a Bundle of Bundles.
 */
package com.dorsanor.swinfen.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.util.Global;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {

	ArrayList<Bundle> fileList = new ArrayList<Bundle>();
	WeakReference<Activity> mContext;
	LayoutInflater mInflater;
	Handler previewBtnCallback;
	
	public FileListAdapter(Activity caller, Handler prvwBtnHndlr) {
		mContext = new WeakReference<Activity>(caller);
		mInflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.previewBtnCallback = prvwBtnHndlr;
	}
	
	public ArrayList<Bundle> getFileList(){
		// Returns the live list, so changes made through it are not followed by
		// notifyDataSetChanged.
		return fileList;
	}
	
	public Bundle getFileListAsBundle(){
		Bundle result = new Bundle();
		
		for(int i=0; i<this.getCount(); i++){
			// Keys are list indexes as strings: three files give "0", "1" and "2".
			String key = String.valueOf(i);
			result.putBundle(key, this.fileList.get(i));
		}
		
		return result;
	}
	
	public void setFileListFromBundle(Bundle files) {
		ArrayList<Bundle> fileList = new ArrayList<Bundle>();

		// Keys are not read back as indexes; files are added in whatever order keySet returns
		// them.
		for (String key : files.keySet()) {
			Bundle file = files.getBundle(key);

			fileList.add(file);
		}

		this.setFileList(fileList);
	}
	
	public void setFileList(ArrayList<Bundle> data){
		fileList.clear();
		for(Bundle item : data){
			// Overwrites any existing thumbnail on the caller's Bundle, so the items passed in are
			// changed in place.
			item.putByteArray("thumbnail", getByteArrayFromBitmap(Global.getThumbnail(item.getString("path"), mContext.get())));
			fileList.add(item);
		}
		this.refresh();
	}
	
	public void refresh(){
		this.notifyDataSetChanged();
	}
	
	private Bitmap getBitmapFromByteArray(byte[] data){
	    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
	    return bmp;
	}
	
	private byte[] getByteArrayFromBitmap(Bitmap bmp){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the bytes stored.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		return byteArray;		
	}
	public void addFile(Bundle data){
		data.putByteArray("thumbnail", getByteArrayFromBitmap(Global.getThumbnail(data.getString("path"), mContext.get())));
		fileList.add(data);		
		this.refresh();
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	public boolean isFileAdded(String path) {
		boolean isAdded = false;
		for (int count = 0; count < this.getCount(); count++) {
			// Matches on exact path equality and stops at the first hit; an empty list returns
			// false.
			if (fileList.get(count).getString("path").equals(path)) {
				isAdded = true;
				break;
			}
		}

		return isAdded;
	}

	public void replaceFile(Bundle file, int position) {
		// An out-of-range position is ignored, with no refresh.
		if (position >= 0 && position < this.getCount()) {
			String currentDescription = file.getString("file_description");
			Global.log(this, "index:" + position + " desc:"+ currentDescription);
			Bundle f = this.getItem(position);
			
			if (!file.containsKey("thumbnail")){
				file.putByteArray("thumbnail", getByteArrayFromBitmap(Global.getThumbnail(file.getString("path"), mContext.get())));
			}
			
			// The slot is replaced only when the description differs: a file with the same
			// description as the current entry leaves the list unchanged, though the view still
			// refreshes.
			if (!f.getString("file_description").equals(
					currentDescription)) {
				fileList.set(position, file);
			}
			
			this.refresh();
		}
	}
	
	@Override
	public Bundle getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift when a file is deleted.
		return position;
	}
	
	public void delete(int pos){
		fileList.remove(pos);
		this.refresh();
	}
	
	class OnPreviewClickListener implements View.OnClickListener{
		int position;
		public OnPreviewClickListener(int pos){
			// The position is captured when the row is bound; getView makes new listeners on every
			// bind, so recycled rows point at their current item.
			position = pos;
		}
		
		@Override
		public void onClick(View v) {
			Message msg = Message.obtain();
			msg.what = Global.ATTACHMENT_FILE_PREVIEW_ID;	    					
			msg.arg1 = position;	    					
			// The Handler receives the preview id as what and the row index as arg1.
			previewBtnCallback.sendMessage(msg);
		}
		
	}
	
	class OnDeleteClickListener implements View.OnClickListener{
		int position;
		public OnDeleteClickListener(int pos){
			position = pos;
		}
		@Override
		public void onClick(View v) {
			delete(position);
		}
		
	}

	static class ViewHolder {
		TextView lblName;
		TextView lblDesc;
		View 	delBtn;
		ImageView prvwBtn;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		Bundle data = this.getItem(position);
		String name = data.getString("file_name");
		String fileDescription = data.getString("file_description");
		
		Global.log(this, "index:" + position + " name:"+ name+" desc:"+fileDescription);
		View view = null;
		if (convertView == null) {
			
			// New rows come from Global.getAttachmentPresenter, and their children are found by
			// the Global id constants rather than by a layout resource.
			view = Global.getAttachmentPresenter(mContext.get(), true);
			
			// Creates a ViewHolder and stores references to the child views
			// we want to bind data to.
			viewHolder = new ViewHolder();
			
			viewHolder.lblName = (TextView) view.findViewById(Global.ATTACHMENT_FILE_NAME_FIELD);
			viewHolder.lblDesc = (TextView) view.findViewById(Global.ATTACHMENT_FILE_DESC_FIELD);
			viewHolder.delBtn = view.findViewById(Global.ATTACHMENT_FILE_DELETE_ID);
			viewHolder.prvwBtn = (ImageView)view.findViewById(Global.ATTACHMENT_FILE_PREVIEW_ID);
			
			view.setTag(viewHolder);
		} else {
			// We recycle a View that already exists
			
			viewHolder = (ViewHolder) convertView.getTag();
			
			view = convertView;
		}
		
		viewHolder.lblName.setText("");
		// Keep the default description hint, otherwise put it back in place of the recycled description
		if (!viewHolder.lblDesc.getText().equals("Tap on thumbnail to add a Description")){
			viewHolder.lblDesc.setText(R.string.add_description_hint);
		}
		
		viewHolder.lblName.setText(name);
		// A blank or whitespace-only description leaves the hint in place.
		if (!fileDescription.trim().isEmpty()){
			viewHolder.lblDesc.setText(fileDescription);
		}
		
		// The thumbnail bytes are decoded into a new Bitmap on every bind.
		viewHolder.prvwBtn.setImageBitmap(getBitmapFromByteArray(data.getByteArray("thumbnail")));
		viewHolder.delBtn.setOnClickListener(new OnDeleteClickListener(position));
		viewHolder.prvwBtn.setOnClickListener(new OnPreviewClickListener(position));
		
        return view;
	}
	
}
