/*
 * SwitchCompat with shorter-named wrappers for checked and enabled state, and one click listener
 * that runs after each click.
 */
package com.zalbetia.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * On/off switch of the settings and profile screens. A tap flips it first and then tells the
 * OnClickSwitchListener, which may flip it back with toggle().
 */
public class CustomSwitch extends SwitchCompat {
	private OnClickSwitchListener onClickSwitchListener;

	public interface OnClickSwitchListener {
		void onClickSwitch();
	}

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickSwitch(OnClickSwitchListener listener) {
		this.onClickSwitchListener = listener;
	}

	public void setCheck(boolean check) {
		setChecked(check);
	}

	public boolean getIsCheck() {
		return isChecked();
	}

	public void setEnable(boolean enable) {
		setEnabled(enable);
	}

	@Override
	public boolean performClick() {
		// CompoundButton's performClick toggles the checked state first, so the listener reads the
		// new state through getIsCheck; the returned value is the super call's, whatever the
		// listener does.
		boolean handled = super.performClick();
		if (onClickSwitchListener != null) {
			onClickSwitchListener.onClickSwitch();
		}
		return handled;
	}
}
