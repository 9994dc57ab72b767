/*
 * Turns incoming Google Cloud Messaging intents into a status-bar notification. As an
 * IntentService, it handles each intent on a worker thread, one at a time. Only ordinary messages
 * that carry extras produce output. Their title, description, image URL and promo id are copied
 * into an intent for PromotionalActivity, which the notification opens when tapped. The wakeful
 * intent is released after every message, whatever its type.
 */
package com.quavitra.wcpanel;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quavitra.websiteControlPanel.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMMessageHandler extends IntentService {

	public GCMMessageHandler() {
		super("GCMMessageHandler");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Intents without extras are dropped, and the send-error and deleted types are recognised
		// but produce nothing.
		if (!extras.isEmpty()) {

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				sendNotification(extras);

			}

		}
		// This runs on every path, so the wake lock held for this intent by GcmBroadcastReceiver
		// is always released, even for ignored messages.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

	private static final String TAG = "Service";

	/**
	 * Every message is posted under this one id, so a new promotion replaces the previous
	 * notification instead of stacking beside it.
	 */
	public static final int notificationId = 1;
	NotificationCompat.Builder builder;

	String mes;
	private NotificationManager mNotificationManager;

	@SuppressWarnings("deprecation")
	private void sendNotification(Bundle messageExtras) {

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A missing title falls back to the fixed offer text. A missing description or image URL
		// becomes empty, which PromotionalActivity reads as "no image". The promo id has no
		// default and may be null, which is why it is logged with + "".
		String title = messageExtras.getString("title",
				"We have an exciting Offer !");
		String description = messageExtras.getString("description", "");
		String imageURL = messageExtras.getString("imageURL", "");
		String promoId = messageExtras.getString("promoId");
		Log.i("Promo Id", promoId + "");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Acme Digital Works")
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setContentText(title).setAutoCancel(true);
		Context context = getApplicationContext();
		Intent resultIntent = new Intent(context, PromotionalActivity.class);

		resultIntent.putExtra("title", title);
		resultIntent.putExtra("description", description);
		resultIntent.putExtra("imageURL", imageURL);
		resultIntent.putExtra("promoId", promoId);

		// CLEAR_TOP with SINGLE_TOP makes an already open PromotionalActivity receive the intent
		// through onNewIntent rather than opening a second copy.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Every notification uses request code 0, and FLAG_UPDATE_CURRENT replaces the stored
		// extras, so tapping always opens the latest message's promotion.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pIntent);
		mNotificationManager.notify(notificationId, mBuilder.build());

	}

	private void showDialogue() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Click if you are interested")
				.setTitle("New offer from Acme");

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void showPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getApplicationContext());
		builder.setMessage("Content").setTitle("Title");
		AlertDialog dialog = builder.create();
		dialog.show();
		builder.show();

	}

}
