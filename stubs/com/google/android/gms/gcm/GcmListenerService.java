// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GcmListenerService), which is
// not served: the plain base Service. A started intent carrying a push message (its extras, with
// the sender in "from") is handed to onMessageReceived on a worker thread, as the real one does.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// Any intent counts as a message; the real service checks its action and message type,
		// calling onDeletedMessages for deletions.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
					String from = data.getString("from");
					data.remove("from");
					onMessageReceived(from, data);
				} finally {
					stopSelf(startId);
				}
			}
		}, "GcmListenerService").start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
