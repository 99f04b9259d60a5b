package com.seldenia;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listens for token refreshes and starts the registration service
 */
public class SeldeNiaInstanceIDListenerService extends InstanceIDListenerService {

  /**
   * Each token refresh reruns the full registration, so the server receives the new token.
   */
  @Override
  public void onTokenRefresh() {
    Intent intent = new Intent(this, RegistrationIntentService.class);
    startService(intent);
  }
}
