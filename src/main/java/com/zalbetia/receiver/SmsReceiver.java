/*
 * Handles incoming SMS broadcasts by joining the bodies of every PDU in the intent. When the
 * sender is one of three fixed addresses, it strips all non-digits and rebroadcasts the result as
 * the "code" extra, delivered only within this app's package.
 */
package com.zalbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

//for @otp
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		handleSmsReceived(context, intent);

	}

	private void handleSmsReceived(Context context, Intent intent) {
		String str = "";
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			StringBuffer body = new StringBuffer();
			for (Object obj : pdus) {
				SmsMessage message = SmsMessage
						.createFromPdu((byte[]) obj);
				// Only the last PDU's sender is kept, while the bodies accumulate in order.
				str = message.getDisplayOriginatingAddress();
				body.append(message.getDisplayMessageBody());

			}

			if (str.equals("+908") || str.equals("908") || str.equals("IMService")) {
				// For example, "Code: 12-34" becomes "1234".
				String code = body.toString().replaceAll("[^0-9]", "");
				Intent startActIntent = new Intent();
				startActIntent.setAction("com.anni3cplus.receiver.sms.code");
				startActIntent.setPackage(context.getPackageName());
				startActIntent.putExtra("code", code);
				context.sendBroadcast(startActIntent);
			}
		}
	}
}
