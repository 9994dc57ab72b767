/*
 * Connects page script in the WebView to the native WCPanel host. Methods marked
 * JavascriptInterface can be called from the page; they store website data, start uploads and open
 * pickers through WCPanel. The unmarked methods go the other way: native code calls them to run
 * global window functions in the page through javascript: URLs, reporting picker and upload
 * results.
 */
package com.quavitra.wcpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

public class WebAppInterface {
	Context mContext;
	WCPanel wcPanel;
	WebView webView;
	private int PHOTO_PICKER_ID = 1;

	/** Instantiate the interface and set the context */
	WebAppInterface(Context c, WCPanel wcPanelNew, WebView webViewNew) {
		mContext = c;
		wcPanel = wcPanelNew;
		webView = webViewNew;
	}

	/** Show a toast from the web page */
	@android.webkit.JavascriptInterface
	public void showToast(String toast, int timeOut) {
		// 1 selects a short toast; any other value gives a long one.
		if (timeOut == 1)
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();

	}

	/** Store the current website root and authentication id from the web page */
	@android.webkit.JavascriptInterface
	public void setCurrentWebsiteData(String websiteRoot,
			String authenticationId) {
		// The root goes into a static WCPanel field, while the authentication id stays on this
		// instance. The root is also committed to default preferences under "websiteRoot", where
		// PromotionalActivity reads it later.
		WCPanel.websiteRoot = websiteRoot;
		wcPanel.authenticationId = authenticationId;
		wcPanel.getRegid();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		Editor e = sp.edit();
		e.putString("websiteRoot", websiteRoot);
		e.commit();
	}

	@android.webkit.JavascriptInterface
	public void uploadFilesToServer(String uploads) {
		Log.i("uploadFilesToServerJSInterface", uploads);
		try {
			Log.i("Upload File Uploads", uploads);
			// Takes a comma-separated id list, e.g. "4,9" becomes ["4","9"]. Exceptions are logged
			// and swallowed, so the page gets no error back.
			String ids[] = uploads.split(",");
			wcPanel.uploadFilesAsynchronously(ids);
		} catch (Exception e) {
			Log.i("Upload", e.toString());
		}

	}

	public void uploadFilesToServerDone(String uploads) {
		// uploads is inserted as raw script, so it must already be a valid JavaScript expression.
		webView.loadUrl("javascript:window.uploadFilesToServerDone(" + uploads
				+ ");");
	}

	@android.webkit.JavascriptInterface
	public void showImageChooser() {
		Log.i("Image Chooser", "in Here Showing");
		// Errors from opening the picker are logged here rather than passed back to the calling
		// page script.
		try
	     {
			wcPanel.showImagePickerWindow();
	     }
	     catch (Exception e) {
	     Log.i("Err in showIm", e.toString());
	     }
	}
	
	@android.webkit.JavascriptInterface
	public void showFileChooser() {
		Log.i("File Chooser", "in Here Showing");
		try
	     {
			wcPanel.showFilePickerWindow();
	     }
	     catch (Exception e) {
	     Log.i("Err in showIm", e.toString());
	     }
	}
	
	@android.webkit.JavascriptInterface
	public void showVideoChooser() {
		
		Log.i("Video Chooser", "in Here Showing");
		try
	     {
			wcPanel.showVideoPickerWindow();
	     }
	     catch (Exception e) {
	     Log.i("Err in showIm", e.toString());
	     }

	}
	
	public void removeDisabledAttributes() {
		webView.loadUrl("javascript:window.removeDisabledAttributes()");
	}

	public void imageChooserDone() {
		// Calling the page handler with true and no object, unlike the overload below, which
		// passes null and a result object.
		webView.loadUrl("javascript:window.imageChooserDone(true)");
	}

	public void imageChooserDone(String dataURI, String fileName, int tempId,
			int size) {
		Log.i("Image Chooser", "Image Hiding:" + fileName);
		// dataURI is placed between double quotes as is, so it must not contain a double quote.
		// fileName goes through JSONObject.quote, which adds the quotes and escapes it.
		webView.loadUrl("javascript:window.imageChooserDone(null, { \"dataURI\" :  \""
				+ dataURI
				+ "\", \"fileName\" : "
				+ JSONObject.quote(fileName)
				+ " ,  \"size\": " + size + ", \"tempId\" : " + tempId + " });");
	}

	public void videoChooserDone() {
		webView.loadUrl("javascript:window.videoChooserDone(true)");
	}

	public void videoChooserDone(String dataURI, String fileName, int tempId,
			long size) {
		Log.i("Image Chooser", "Video Hiding:" + fileName);
		webView.loadUrl("javascript:window.videoChooserDone(null, { \"dataURI\" :  \""
				+ dataURI
				+ "\", \"fileName\" : "
				+ JSONObject.quote(fileName)
				+ " ,  \"size\": " + size + ", \"tempId\" : " + tempId + " });");
	}

	public void fileChooserDone() {
		webView.loadUrl("javascript:window.fileChooserDone(true)");
	}

	public void fileChooserDone(String dataURI, String extension, int tempId,
			long size) {
		Log.i("File Chooser", "File Hiding:" + extension);
		// The page receives only the quoted extension, size and tempId in this object.
		webView.loadUrl("javascript:window.fileChooserDone(null, { \"extension\" : "
				+ JSONObject.quote(extension)
				+ " ,  \"size\": "
				+ size
				+ ", \"tempId\" : "
				+ tempId + " });");
	}

}
