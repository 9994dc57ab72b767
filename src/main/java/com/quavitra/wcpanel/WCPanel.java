/*
 * Hosts the control panel page in a WebView and gives it a native bridge: the page calls the
 * picker, upload and registration methods here through the WebAppInterface registered as
 * "Android", and results go back through that same interface. Picked content is read whole into
 * memory and kept in two parallel lists whose index is the temporary id the page later passes to
 * uploadFilesAsynchronously. Network work runs in AsyncTask background threads, and every API call
 * goes through postConfig, which adds whatever websiteRoot and authenticationId hold at that
 * moment; both start empty.
 */
package com.quavitra.wcpanel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class WCPanel extends Activity {
	/**
	 * Static, so its value outlives any one activity instance; postConfig sends it as "websiteId".
	 */
	public static String websiteRoot = "";
	String authenticationId = "";
	WebView webView;
	WebAppInterface webAppInterface;
	/**
	 * Parallel to pickedFileNames: index i of both lists describes the same pick, and that index
	 * is the tempId given to the page. Nothing here removes entries, so ids stay valid and the
	 * bytes stay in memory for the life of the activity.
	 */
	ArrayList<byte[]> pickedFiles = new ArrayList<byte[]>();
	ArrayList<String> pickedFileNames = new ArrayList<String>();
	public static final String panelURL = "http://panel.acme.example/";
	public static final String apiRoot = "http://api.acme.example:12017/api/public/";
	static final String SENDER_ID = "acme-digital-works";
	/**
	 * Request codes that onActivityResult uses to choose the page callback; any code other than
	 * the image and video ones gets the file callback.
	 */
	static final int IMAGE_PICKER_ID = 1, VIDEO_PICKER_ID = 2,
			FILE_PICKER_ID = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webAppInterface = new WebAppInterface(this, this, webView);
		webView.addJavascriptInterface(webAppInterface, "Android");
		webView.loadUrl(panelURL);
	}

	/**
	 * register blocks, so it runs off the UI thread; the id is then posted to the registerDevice
	 * route. Any failure is only logged, and with no onPostExecute the result is never used.
	 */
	public void getRegid() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					JSONObject config = new JSONObject();
					config.put("registrationId", GoogleCloudMessaging
							.getInstance(getApplicationContext())
							.register(SENDER_ID));
					return postConfig("registerDevice", config);
				} catch (Exception e) {
					Log.i("WM", "Error sending Registration Id to Server " + e);
					return null;
				}
			}
		}.execute();
	}

	/**
	 * Each id is the index of an earlier pick; it is trimmed before parsing, so "1, 0" works, and
	 * the array follows the order of ids. For example, after picking cat.png (0) and a.pdf (1),
	 * ids {"1","0"} put a.pdf first. A non-numeric or out-of-range id throws and abandons the
	 * whole upload.
	 */
	public void uploadFilesAsynchronously(final String[] ids) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					JSONArray files = new JSONArray();
					for (String id : ids) {
						int tempId = Integer.parseInt(id.trim());
						files.put(new JSONObject().put("tempId", tempId)
								.put("fileName", pickedFileNames.get(tempId))
								.put("data", Base64.encodeToString(
										pickedFiles.get(tempId), Base64.NO_WRAP)));
					}
					return postConfig("uploadFiles",
							new JSONObject().put("files", files));
				} catch (Exception e) {
					Log.i("Upload", e.toString());
					// On any failure the page still gets a callback, carrying the literal "true"
					// rather than a server body.
					return "true";
				}
			}

			// Runs on the UI thread after either outcome; page controls are re-enabled before the
			// response is handed over.
			@Override
			protected void onPostExecute(String response) {
				webAppInterface.removeDisabledAttributes();
				webAppInterface.uploadFilesToServerDone(response);
			}
		}.execute();
	}

	/** Posts {"config": config} with the website root and authentication id to the API; throws on an HTTP error */
	String postConfig(String route, JSONObject config) throws Exception {
		// Changes the caller's object in place, overwriting any existing keys of these names; the
		// body sent is {"config": config}.
		config.put("websiteId", websiteRoot);
		config.put("authenticationId", authenticationId);
		// apiRoot ends in a slash, so routes are given without a leading one.
		HttpPost httpPost = new HttpPost(apiRoot + route);
		httpPost.setEntity(new StringEntity(new JSONObject().put("config",
				config).toString()));
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");
		// A new client per call, executing synchronously; callers must be off the UI thread, as
		// both AsyncTasks here are.
		HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
		// Redirects (3xx) count as failures too; the exception message carries the status line.
		if (httpResponse.getStatusLine().getStatusCode() >= 300)
			throw new IOException(httpResponse.getStatusLine().toString());
		// The body is decoded as UTF-8 whatever charset the response declares.
		return convertInputStreamToString(httpResponse.getEntity().getContent());
	}

	public void showImagePickerWindow() {
		showPickerWindow("image/*", IMAGE_PICKER_ID);
	}

	public void showVideoPickerWindow() {
		showPickerWindow("video/*", VIDEO_PICKER_ID);
	}

	public void showFilePickerWindow() {
		showPickerWindow("*/*", FILE_PICKER_ID);
	}

	private void showPickerWindow(String type, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		// Only content that can be opened as a stream is offered, matching the openInputStream in
		// onActivityResult.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called before any outcome is known, so a cancelled or failed pick also reaches it.
		webAppInterface.removeDisabledAttributes();
		try {
			// A cancel is turned into an exception so it takes the same path as other failures:
			// the no-argument callback.
			if (resultCode != RESULT_OK)
				throw new IOException("Nothing chosen");
			Uri uri = data.getData();
			// Fallback name if the provider returns no row; DISPLAY_NAME replaces it when a row
			// exists.
			String fileName = uri.getLastPathSegment();
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					fileName = cursor.getString(cursor
							.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				cursor.close();
			}
			byte[] bytes = readBytes(getContentResolver().openInputStream(uri));
			// If the resolver reports no type, string concatenation writes "data:null;base64,".
			String dataURI = "data:" + getContentResolver().getType(uri)
					+ ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
			// tempId is the size before adding, so picks get 0, 1, 2 in order; lists are only
			// appended once reading has succeeded, which keeps them aligned.
			int tempId = pickedFiles.size();
			pickedFiles.add(bytes);
			pickedFileNames.add(fileName);
			if (requestCode == IMAGE_PICKER_ID)
				webAppInterface.imageChooserDone(dataURI, fileName, tempId, bytes.length);
			else if (requestCode == VIDEO_PICKER_ID)
				webAppInterface.videoChooserDone(dataURI, fileName, tempId, bytes.length);
			else
				webAppInterface.fileChooserDone(dataURI, fileName.substring(fileName
						.lastIndexOf('.') + 1), tempId, bytes.length);
		} catch (Exception e) {
			// Any failure, including a null data Intent or an unreadable stream, ends in the
			// no-argument callback for the pick's type.
			Log.i("Chooser", e.toString());
			if (requestCode == IMAGE_PICKER_ID)
				webAppInterface.imageChooserDone();
			else if (requestCode == VIDEO_PICKER_ID)
				webAppInterface.videoChooserDone();
			else
				webAppInterface.fileChooserDone();
		}
	}

	static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to end of stream in 8 KB chunks; the stream is closed only after a successful
		// read.
		for (int n; (n = inputStream.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		inputStream.close();
		return out.toByteArray();
	}

	public static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		return new String(readBytes(inputStream), "UTF-8");
	}

}
