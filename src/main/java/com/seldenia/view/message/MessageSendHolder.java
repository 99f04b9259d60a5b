/*
 * Chooses one of two row layouts from ServerConfig.TYPE_AUTO and caps the bubble width once at
 * construction. On each bind it shows the text, the time and a status icon picked from duration.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;

/**
 * Row for a short text message sent by the current user (msgType 1); long texts use
 * SendTextHolder. duration holds the delivery state, as in the other sent rows.
 */
public final class MessageSendHolder extends MessageRow {
    private Context context;
    private TextView messageText;
    private TextView timeText;
    private ImageView statusImage;
    private View resendButton;

    @SuppressLint("InflateParams")
    public MessageSendHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        // Both layouts are searched for the same ids, so each must contain tv_message, tv_time,
        // im_status_sent and btn_resend; a missing tv_message fails at the setMaxWidth call below.
        if (ServerConfig.TYPE_AUTO == 1) {
            rowView = inflater.inflate(R.layout.emma_row_message_send, null);
        } else {
            rowView = inflater.inflate(R.layout.seldenia_row_message_send, null);
        }
        messageText = (TextView) rowView.findViewById(R.id.tv_message);
        // AppState.maxBubbleWidth is read only here, so a later change affects only rows created
        // after it.
        messageText.setMaxWidth(AppState.maxBubbleWidth);
        timeText = (TextView) rowView.findViewById(R.id.tv_time);
        statusImage = (ImageView) rowView.findViewById(R.id.im_status_sent);
        resendButton = rowView.findViewById(R.id.btn_resend);
        rowView.setTag(this);
    }

    @Override
    public void bind(IMMessage message) {
        messageText.setText(message.content);
        timeText.setText(message.title);
        // Resetting both views first keeps a reused row from showing the status icon visibility or
        // resend button of a previous message.
        statusImage.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
        // -2 hides the icon entirely, and -3 is the only state that reveals the resend button.
        switch (message.duration) {
            case 3:
                statusImage.setImageResource(R.drawable.seldenia_message_delivered);
                break;
            case 2:
                statusImage.setImageResource(R.drawable.seldenia_message_sent);
                break;
            case 1:
                statusImage.setImageResource(R.drawable.seldenia_message_sending);
                break;
            case -3:
                statusImage.setImageResource(R.drawable.seldenia_message_error);
                resendButton.setVisibility(View.VISIBLE);
                break;
            case -2:
                statusImage.setVisibility(View.GONE);
                break;
            // 5 shows the alarm icon, a state that the sent location row has no case for.
            case 5:
                statusImage.setImageResource(R.drawable.seldenia_msg_alarm);
                break;
            case -1:
                statusImage.setImageResource(R.drawable.seldenia_message_block);
                break;
        }
    }
}
