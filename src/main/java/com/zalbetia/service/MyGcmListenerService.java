package com.zalbetia.service;

import android.os.Bundle;

import com.seldenia.SeldeNiaSdk;
import com.zalbetia.util.Utils;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		// Every push payload is logged, then passed whole to SeldeNiaSdk.
		String message = data.toString();
		Utils.logInfo("Push data= " + message);
		SeldeNiaSdk.getInstance().handlePush(this, data);
	}
}
