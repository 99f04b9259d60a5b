/*
 * onCreate registers both reply receivers and then asks for the balance. The top-up button parses
 * the amount, shows progress and enqueues a packet with the stored phone number. The top-up reply
 * hides the progress and, on success, asks for the balance again, so the balance receiver
 * refreshes the shown value.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.NotifyAction;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

/**
 * Call-out settings screen, opened from MoreFragment and by the chat part when a call-out needs
 * credit. It asks for the balance (CHARGING_GET_BALANCE, answered as the GET_BALANCE broadcast)
 * and sends a top-up for the own phone number (CHARGING_TOPUP, answered as BUY_CREDIT); r 1 is
 * success, anything else leaves the balance as it was.
 */
public class CalloutSettingActivity extends BaseActivity {

	/**
	 * These tmpId values go into the packets to tell the balance request from the top-up.
	 */
	private final int balanceTmpId = 1;
	private final int topupTmpId = 2;
	private TextView balanceText;
	private EditText amountEdit;
	private BroadcastReceiver balanceReceiver, buyCreditReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callout_setting);
		setupActionBar();

		balanceText = (TextView) findViewById(R.id.tv_balance);
		amountEdit = (EditText) findViewById(R.id.et_amount);
		findViewById(R.id.btn_topup).setOnClickListener(this);

		// The receivers are registered first so the balance reply cannot arrive before anything is
		// listening for it.
		registerReceivers();
		requestBalance();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.callout_setting);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate, so neither is null here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(buyCreditReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topup:
			String amount = amountEdit.getText().toString().trim();
			// An empty field sends nothing and shows nothing.
			if (amount.length() == 0) {
				return;
			}
			int amountValue;
			try {
				// Text that is not a whole number, or one beyond int range such as 99999999999,
				// gives the fail toast without sending.
				amountValue = Integer.parseInt(amount);
			} catch (NumberFormatException e) {
				SeldeNiaUtils.showCenteredToast(this, getString(R.string.topup_fail));
				return;
			}
			showProgressById(R.string.loading);
			Packet packet = new Packet(PacketType.CHARGING_TOPUP);
			packet.putValue("amount", amountValue);
			packet.putValue("tmpId", topupTmpId);
			// The phone number comes from shared preferences, and is an empty string when none is
			// stored.
			packet.putValue("phoneNumber", getSharedPreferences("com.bchat.preference", MODE_PRIVATE)
					.getString("com.bchat.phone_number_extra", ""));
			PacketSender.getInstance().enqueue(packet);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows no progress, so the balance receiver has none to hide.
	 */
	private void requestBalance() {
		Packet packet = new Packet(PacketType.CHARGING_GET_BALANCE);
		packet.putValue("tmpId", balanceTmpId);
		PacketSender.getInstance().enqueue(packet);
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(NotifyAction.GET_BALANCE.getActionName());
		balanceReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("r", 0) == 1) {
					// A reply without a balance extra shows 0.
					balanceText.setText(getString(R.string.callout_balance, intent.getIntExtra("balance", 0)));
				} else {
					// On failure the shown balance keeps its previous text.
					SeldeNiaUtils.showCenteredToast(CalloutSettingActivity.this, getString(R.string.error_occured));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, filter);

		filter = new IntentFilter(NotifyAction.BUY_CREDIT.getActionName());
		buyCreditReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Hidden before r is checked, so the dialog closes on success and failure alike.
				hideProgress();
				if (intent.getIntExtra("r", 0) == 1) {
					SeldeNiaUtils.showCenteredToast(CalloutSettingActivity.this, getString(R.string.topup_success));
					// On success the balance is requested again, and its reply updates the label
					// through balanceReceiver.
					requestBalance();
				} else {
					SeldeNiaUtils.showCenteredToast(CalloutSettingActivity.this, getString(R.string.topup_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(buyCreditReceiver, filter);
	}
}
