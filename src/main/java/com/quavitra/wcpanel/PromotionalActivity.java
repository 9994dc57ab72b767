/*
 * Displays one promotion opened from a notification and lets the user register interest in it.
 * Intent extras fill the title, description and optional image both on creation and when a new
 * notification reuses the open activity. Tapping register reads the website root that
 * WebAppInterface saved in default shared preferences. It posts that root and the current promo id
 * as JSON to a fixed route on a background task, while a non-cancelable progress dialog is shown.
 * The activity closes on success and shows a toast on failure.
 */
package com.quavitra.wcpanel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavitra.websiteControlPanel.R;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PromotionalActivity extends Activity {
	TextView txtTitle, txtDescription;
	ImageView imgPromo;
	Button btnRegister;
	/**
	 * Holds the promo id from the most recent intent, so a register tap always sends the promotion
	 * currently shown.
	 */
	private String promoId = "";
	Context mContext = null;
	ProgressDialog progressDialog=null;
	public static final String apiRoute = "http://api.acme.example:12017/api/public/insertPromotionInterested";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotional);
		// View lookup must come before bindEvents and initializeUI, because both use these fields.
		initializeVariables();
		bindEvents();

		Bundle extras = getIntent().getExtras();
		initializeUI(extras);

	}

	private void initializeVariables() {
		txtTitle = findViewById(R.id.txtTitle);
		txtDescription = findViewById(R.id.txtDescription);
		imgPromo = findViewById(R.id.imgPromo);
		btnRegister = findViewById(R.id.btnRegister);
		mContext = this;
	}

	private void bindEvents() {
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If no root was ever saved, the literal default "websiteRoot" is sent as the
				// website id.
				String websiteRoot = PreferenceManager
						.getDefaultSharedPreferences(mContext).getString(
								"websiteRoot", "websiteRoot");
				Log.i("Register", websiteRoot);
				RegisterInterestTask sendTask = new RegisterInterestTask(
						websiteRoot, promoId);
				sendTask.execute();
				// The dialog is created after execute is called, but onPostExecute is posted to
				// the main thread and cannot run until this handler returns, so progressDialog is
				// already set when hideProgressDialog runs.
				showProgressDialog();

			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The old picture is cleared first, so it does not stay visible while the new image
		// downloads or when the new promotion has none.
		imgPromo.setImageDrawable(null);
		initializeUI(intent.getExtras());
	}

	private void initializeUI(Bundle data) {

		txtTitle.setText(data.getString("title"));
		txtDescription.setText(data.getString("description"));
		// An empty URL, as sent when the push had no image, skips the download and leaves the
		// image blank.
		if (data.getString("imageURL").length() > 0) {
			Log.i("Promo", data.getString("imageURL") + "");
			new DownloadImageTask(imgPromo).execute(data.getString("imageURL"));
		}
		promoId = data.getString("promoId");

	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Only the first URL is used. Any failure to open or decode returns null, which
		 * onPostExecute sets and so leaves the view empty.
		 */
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			try (InputStream in = new URL(urls[0]).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.promotional, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ignores execute arguments and sends the root and promo id captured at click time.
	 */
	private class RegisterInterestTask extends AsyncTask<String, Void, String> {

		String websiteRoot, promoId;

		public RegisterInterestTask(String websiteRoot, String promoId) {
			this.websiteRoot = websiteRoot;
			this.promoId = promoId;
		}

		@Override
		protected String doInBackground(String... data) {

			return doPost();
		}

		@Override
		protected void onPostExecute(String response) {

			hideProgressDialog();
			// Failure is detected only by matching doPost's exact error text. Any other string,
			// including any server body, counts as success and closes the activity.
			if ("Error sending Interest To Server".equals(response)) {
				Toast.makeText(mContext, response, Toast.LENGTH_LONG).show();
				return;
			}
			finish();
		}

		/**
		 * Builds a body such as {"config":{"websiteId":root,"promotionId":id}}. The response body
		 * is read only when a stream exists and the status is below 300; other statuses and any
		 * exception yield the fixed error text.
		 */
		public String doPost() {
			String result;
			InputStream inputStream = null;

			try {
				HttpClient httpClient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(apiRoute);

				JSONObject jObj = new JSONObject();

				JSONObject config = new JSONObject();
				config.put("websiteId", websiteRoot);
				config.put("promotionId", promoId);
				jObj.put("config", config);

				String json = jObj.toString();
				StringEntity se = new StringEntity(json);
				httpPost.setEntity(se);

				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				Log.i("Register", json);
				HttpResponse httpResponse = httpClient.execute(httpPost);

				inputStream = httpResponse.getEntity().getContent();

				// convert inputstream to string
				if (inputStream != null
						&& httpResponse.getStatusLine().getStatusCode() < 300) {
					result = WCPanel.convertInputStreamToString(inputStream);
					Log.i("WM", inputStream.toString());
				} else {
					Log.i("WM",
							"Error sending Registration Id to Server ");
					result = "Error sending Interest To Server";
				}

			} catch (Exception e) {
				String wm = e.getLocalizedMessage().toString();
				result = "Error sending Interest To Server";
			}
			return result;
		}

	}
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(mContext);

		progressDialog.setMessage("Registering Your Interest");

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Indeterminate mode makes the horizontal bar animate without progress values being
		// supplied.
		progressDialog.setIndeterminate(true);

		progressDialog.show();
		// Not cancelable, so only hideProgressDialog, after the request finishes, can close it.
		progressDialog.setCancelable(false);
	}

	private void hideProgressDialog() {
		progressDialog.dismiss();
	}

}
