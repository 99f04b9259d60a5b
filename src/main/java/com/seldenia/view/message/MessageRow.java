/*
 * Base for chat list rows: subclasses inflate rowView and override bind, while the final accessors
 * look up common views by id on each call, returning null when the layout lacks that id.
 */
package com.seldenia.view.message;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

public class MessageRow {
	protected View rowView;
	private IMMessage message;

	public View getRowView(){
		return rowView;
	}

	public void bind(IMMessage message){
		// Only this base version stores the message; the shown subclasses override bind without
		// calling it.
		this.message = message;
	}

	public final View getContentView(){
		return rowView.findViewById(R.id.v_content);
	}

	public final ImageView getAvatarView(){
		return (ImageView)rowView.findViewById(R.id.imv_avatar);
	}

	public final TextView getNameView(){
		return (TextView)rowView.findViewById(R.id.tv_name);
	}

	public final View getResendView(){
		return rowView.findViewById(R.id.btn_resend);
	}

	public final CheckBox getSelectView(){
		return (CheckBox) rowView.findViewById(R.id.cb_select);
	}
}
