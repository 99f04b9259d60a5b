/*
 * Routes each launch by saved flags. A logged-in user goes to HomeActivity; otherwise a pending
 * name update or password reset resumes its own screen. Only when none of these apply is the
 * splash layout shown for 1000 ms before IntroduceActivity opens.
 */
package com.zalbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.imchat.R;

public class SplashActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		
		// The login flag takes priority; the other two flags are checked only when it is false.
		if (prefs.getBoolean("com.bchat.login", false)) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		} else if (prefs.getBoolean("com.bchat.is_update_name", false)) {
			startActivity(new Intent(this, SetNameActivity.class));
			finish();
		} else if (prefs.getBoolean("com.bchat.is_reset_password", false)) {
			startActivity(new Intent(this, ResetPasswordActivity.class));
			finish();
		} else {
			setContentView(R.layout.activity_splash);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					prefs.getBoolean("com.bchat.first_start", true);
					SharedPreferences.Editor editor = prefs.edit();
					// Records that the first start has passed before moving to the introduction.
					editor.putBoolean("com.bchat.first_start", false);
					editor.commit();
					startActivity(new Intent(SplashActivity.this, IntroduceActivity.class));
					finish();
				}
			}, 1000);
		}
	}
}
