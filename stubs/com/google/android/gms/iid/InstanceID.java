// Stand-in for Google Play services InstanceID (com.google.android.gms.iid.InstanceID), which is not
// served. It gives a token per (authorized entity, scope): made once from a random id and kept in
// the app's shared preferences, so the same app gets the same token until its data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static final String PREFS = "com.google.android.gms.iid.InstanceID";
	private static InstanceID instance;

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null) {
			instance = new InstanceID(context);
		}
		return instance;
	}

	private String getId() {
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.length() == 0 || scope == null) {
			throw new IOException("INVALID_PARAMETERS");
		}
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			// The token is made locally with no network call, so it never fails for connectivity;
			// the real getToken blocks while asking Google's servers.
			token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
