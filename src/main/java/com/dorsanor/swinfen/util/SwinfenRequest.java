package com.dorsanor.swinfen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends multipart/form-data requests to Global.BASE_URL and keeps the login session cookie in the
 * "session" preferences under "sess_data".
 */
public class SwinfenRequest {
	// Holds the context (providing application object)
	private Context context;
	
	/**
	 * Class constructor.
	 * 
	 * @param context Context of the application.
	 */
	public SwinfenRequest(Context context) {
		this.context = context;
	}
	
	/**
	 * Make a request to the server, sending the stored session cookie.
	 * 
	 * @param url Address of the server resourse.
	 * @param params Parameters in multipart form data.
	 * @param httpMethod HTTP method.
	 * @return Response from the server.
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String request(String url, Bundle params, String httpMethod)
		throws FileNotFoundException, MalformedURLException,
				IOException {
		// get necessary data
		String boundary = "====================";
		String endLine = "\r\n";
		// url is appended as-is, so it must be a relative path such as "m_login.php".
		String requestUrl = Global.BASE_URL + url;
		
		URL u = new URL(requestUrl);
		HttpURLConnection con = (HttpURLConnection) u.openConnection();
		
		// set user agent and request method
		con.setRequestProperty("User-Agent",
				System.getProperties().getProperty("http.agent") +
				" SwinfenNative");
		con.setRequestMethod(httpMethod);
		
		// multipart form data boundry definition
		con.setRequestProperty("Content-Type",
				"multipart/form-data;boundary=" + boundary);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestProperty("Connection", "Keep-Alive");
		
		// set session id 
		if (!url.equalsIgnoreCase("m_login.php")) {
			SharedPreferences s = context.getSharedPreferences(
					"session", Context.MODE_PRIVATE);
			con.setRequestProperty("Cookie", s.getString("sess_data", ""));
		}
		
		// write parameters
		if (params != null) {
			BufferedOutputStream os = new BufferedOutputStream(
					con.getOutputStream());
			
			os.write( encodePostBody(params, boundary).getBytes());
			
			// write file
			if (params.containsKey("upfile")) {
				File file = new File(params.getString("upfile"));
				os.write(("--" + boundary + endLine).getBytes());
				os.write(("Content-Disposition: form-data; name=\"upfile\"; filename=\""
							+ file.getName() + "\"" + endLine).getBytes());
				os.write(("Content-Type: content/unknown" + endLine + endLine).getBytes());
				
				// make file reader with buffers
				FileInputStream is = new FileInputStream(file);
				// The file is copied in 4 KB chunks, so it is never held in memory as a whole.
				byte[] buff = new byte[4096];
				
				// continue reading file until read and write all bytes
				try {
					int bytes_read = is.read(buff);
					while (bytes_read != -1) {
						os.write(buff, 0, bytes_read);
						bytes_read = is.read(buff);
					}
				} finally {
					is.close();
				}
				
				os.write(endLine.getBytes());
			}

			// close delimiter
			os.write(("--" + boundary + "--" + endLine).getBytes());
			os.flush();
			os.close();
		}
		
		// store the session cookie returned by the login request
		if (url.equalsIgnoreCase("m_login.php")) {
			// Index 0 is the status line, which has no key, so the scan starts at 1; a null key
			// means no headers are left. Only the first Set-Cookie header is stored.
			int i = 1;
			while (true) {
				String key = con.getHeaderFieldKey(i);
				
				if (key == null) break;
				
				if (key.equalsIgnoreCase("Set-Cookie")) {
					SharedPreferences.Editor s = context.getSharedPreferences(
							"session", Context.MODE_PRIVATE).edit();
					s.putString("sess_data", con.getHeaderField(i));
					s.commit();
					break;
				}
				
				i++;
			}
		}
		
		// The body comes back without line breaks (see read).
		String result;
		try {
			result = read(con.getInputStream());
		} finally {
			con.disconnect();
		}
		Log.d("swinfen-response", result);
		
		return result;
	}
	
	/**
	 * Reads a InputStream and return the object as String.
	 * 
	 * @param in Stream to read.
	 * @return Content of the stream, without line breaks.
	 * @throws IOException
	 */
	private String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r =  new BufferedReader(new InputStreamReader(in), 1000);
		
		// readLine strips line terminators, so a body of "a\nb" is returned as "ab".
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		
		in.close();
		
		return sb.toString();
	}
	
	/**
	 * Generates parameters in the multipart form data.
	 * 
	 * @param parameters Parameters to encode; "upfile" is skipped.
	 * @param boundary Multipart boundary.
	 * @return Encoded parameters, or an empty string if there are none.
	 */
	private String encodePostBody(Bundle parameters, String boundary) {
		if (parameters == null) return "";
		StringBuilder sb = new StringBuilder();
		
		// Each field becomes a boundary line, a Content-Disposition header, a blank line and the
		// value.
		for (String key : parameters.keySet()) {
			if (key.equalsIgnoreCase("upfile")) {
				continue;
			}
			
			// Values are read with getString, so each must be stored in the Bundle as a String.
			sb.append("--" + boundary + "\r\n");
			sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" +
						parameters.getString(key));
			sb.append("\r\n");
		}
		
		return sb.toString();
	}
}
