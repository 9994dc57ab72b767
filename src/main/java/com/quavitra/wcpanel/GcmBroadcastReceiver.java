/*
 * Hands every broadcast it receives to GCMMessageHandler as a wakeful service, so a wake lock is
 * held while that service runs.
 */
package com.quavitra.wcpanel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context,
				intent.setClass(context, GCMMessageHandler.class));
	}

}
