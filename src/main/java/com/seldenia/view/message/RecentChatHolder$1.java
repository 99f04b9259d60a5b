package com.seldenia.view.message;

import android.view.View;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.database.model.CallLog;
import com.seldenia.util.DebouncedClickListener;

/**
 * The call log is captured when the listener is created. Type 20 calls the logged phone number
 * out again, and any other type starts a free call.
 */
public final class RecentChatHolder$1 extends DebouncedClickListener {
	 final RecentChatHolder holder;
	 final CallLog callLog;

	public RecentChatHolder$1(RecentChatHolder recentchatholder, CallLog callLog) {
		super();
		holder = recentchatholder;
		this.callLog = callLog;
	}

	@Override
	public void onDebouncedClick(View arg0) {
		if(callLog.type==20){
			SeldeNiaSdk.getInstance().startCallOut(holder.context, callLog.username, callLog.name, callLog.avatar, callLog.phoneNumber);
		} else {
			SeldeNiaSdk.getInstance().startFreeCall(holder.context, callLog.username, callLog.name, callLog.avatar);
		}
	}
}
