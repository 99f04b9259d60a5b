/*
 * Background service that fetches a push token from InstanceID, using the token in the SDK config
 * as the authorized entity with scope "GCM", and passes it with the app's package name to
 * PushRegistrar.register. Any exception from the fetch or the registration is caught and logged,
 * so a failed attempt ends the intent without rethrowing.
 */
package com.seldenia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seldenia.push.PushRegistrar;
import com.seldenia.util.AppState;
import com.google.android.gms.iid.InstanceID;

/**
 * Service to register gcm
 *
 */
public class RegistrationIntentService extends IntentService {
        public RegistrationIntentService() {
                super("RegIntentService");

        }

        @Override
        protected void onHandleIntent(Intent intent) {
                try {
                        // Locking on the static TAG string stops two handlings in this process
                        // from fetching and registering at the same time.
                        synchronized (TAG) {
                                InstanceID instanceID = InstanceID.getInstance(this);

                                String token = instanceID.getToken(
                                        SeldeNiaSdk.getInstance().getConfig().getToken(),
                                        "GCM", null);
                                String packageName = getPackageName();
                                Context appContext = AppState.appContext;

                                PushRegistrar.register(token, packageName);
                        }
                } catch (Exception e) {
                        // Registration failures are logged
                        Log.e(TAG, "Push registration failed", e);
                }
        }

        private static final String TAG = "RegIntentService";
}
