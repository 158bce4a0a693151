/*
 * Sends one server request and reports its outcome to a Handler as a Message. makeRequest builds a
 * SwinfenRequest from the stored context, then passes it, the url, data and method to
 * AsyncSwinfenTask.runTask along with a listener. Each listener callback builds a Message whose
 * what is one of the four status codes. Its data Bundle holds a single "response" string: the
 * exception text for errors, or the server reply on success. Callers should switch on msg.what
 * before reading "response", because the same key carries both kinds of text.
 */
package com.dorsanor.swinfen.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class ServerRequestProcess {
	
	// request statuses
	public static final int MALFORMED_URL = 0;
	public static final int CONNECTION_ERROR = 1;
	public static final int FILE_NOT_FOUND = 2;
	public static final int GOT_RESPONSE = 3;
	
	/**
	 * Receives exactly one Message from whichever listener callback fires; it must not be null by
	 * the time a callback runs.
	 */
	private Handler requestHandler;
	
	private Context context;
	
	/**
	 * Class constructor.
	 * 
	 * @param handler Call back on request complete/error.
	 * @param context Context used to build the request.
	 */
	public ServerRequestProcess(Handler handler, Context context) {
		this.requestHandler = handler;
		this.context = context;
	}
	
	/**
	 * Sends a request to the server.
	 * 
	 * @param url Server resource to request.
	 * @param data Request parameters.
	 * @param method HTTP method.
	 */
	public void makeRequest(String url, Bundle data, String method) {
		// A new SwinfenRequest is made for every call, so no connection state is shared between
		// requests.
		SwinfenRequest sr = new SwinfenRequest(context);
		AsyncSwinfenTask asyncTask = new AsyncSwinfenTask(sr);
		
		asyncTask.runTask(url, data, method,
			new AsyncSwinfenTask.SwinfenTaskListener() {
		
			@Override
			public void onMalformedURLException(MalformedURLException e) {
				Bundle res = new Bundle();
				// toString gives the exception class name followed by its message, not just the
				// message.
				res.putString("response", e.toString());
				
				// Message.obtain takes a message from the platform pool instead of allocating a
				// new one.
				Message msg = Message.obtain();
				msg.what = MALFORMED_URL;
				msg.setData(res);
				
				// The handler runs handleMessage on its own Looper's thread, so UI code can read
				// the result there.
				requestHandler.sendMessage(msg);
			}
			
			@Override
			public void onIOException(IOException e) {
				Bundle res = new Bundle();
				res.putString("response", e.toString());
				
				Message msg = Message.obtain();
				msg.what = CONNECTION_ERROR;
				msg.setData(res);
				
				requestHandler.sendMessage(msg);
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e) {
				Bundle res = new Bundle();
				res.putString("response", e.toString());
				
				Message msg = Message.obtain();
				msg.what = FILE_NOT_FOUND;
				msg.setData(res);
				
				requestHandler.sendMessage(msg);
			}
			
			@Override
			public void onComplete(String response) {
				Bundle res = new Bundle();
				res.putString("response", response);
				
				Message msg = Message.obtain();
				msg.what = GOT_RESPONSE;
				msg.setData(res);
				
				requestHandler.sendMessage(msg);
			}
		});
	}
}
