// Stand-in for Google Play services' GCM client, which no registry here serves:
// only the members the app calls. register() makes a new registration id itself.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
	}

	/**
	 * Builds the id locally; Play services registers over the network and can throw IOException.
	 */
	public String register(String... senderIds) {
		return String.join(",", senderIds) + ":" + UUID.randomUUID();
	}
}
