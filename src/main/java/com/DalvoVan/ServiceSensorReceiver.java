package com.DalvoVan;

import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class ServiceSensorReceiver extends WakefulBroadcastReceiver {
	/**
	 * The received intent is not passed on; every broadcast starts the service alike.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// hand off to the service while holding a wake lock
		Intent sIntent = new Intent(context, DalvoVanService.class);
		// The service must call completeWakefulIntent with this intent to release the lock.
		startWakefulService(context, sIntent);
	}
}
