/*
 * Builds the row view once and tags it with the holder. bind resets the status views, maps
 * duration to an icon, and sets a click listener that sends the stored coordinates and address to
 * ShowLocationActivity.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.activity.ShowLocationActivity;
import com.seldenia.database.model.IMMessage;

/**
 * Row for a location sent by the current user: address, time and the delivery state kept in
 * duration (-3 shows the resend button). A tap shows the place on the map.
 */
public final class LocationSendHolder extends MessageRow {
    private Context context;
    private TextView addressText;
    private TextView timeText;
    private ImageView statusImage;
    private View resendButton;

    @SuppressLint("InflateParams")
    public LocationSendHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        rowView = inflater.inflate(R.layout.seldenia_row_location_send, null);
        addressText = (TextView) rowView.findViewById(R.id.tv_address);
        timeText = (TextView) rowView.findViewById(R.id.tv_time);
        statusImage = (ImageView) rowView.findViewById(R.id.im_status_sent);
        resendButton = rowView.findViewById(R.id.btn_resend);
        rowView.setTag(this);
    }

    @Override
    public void bind(final IMMessage message) {
        addressText.setText(message.mimeType);
        timeText.setText(message.title);
        // Both views are reset first because the row is reused; without this, a resend button left
        // over from an earlier failed message would stay visible.
        statusImage.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
        // 3 is delivered, 2 sent, 1 sending, -3 error with resend, -2 no status icon and -1
        // blocked; these are the same codes as MessageSendHolder, except that 5 has no case here.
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
            case -1:
                statusImage.setImageResource(R.drawable.seldenia_message_block);
                break;
        }
        // Replaced on each bind so a tap opens the location of the message now shown, not of one
        // bound earlier.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShowLocationActivity.class);
                // The coordinates travel in localFile and remoteUrl under the extra names the map
                // screen reads; LocationToHolder sends the same three extras.
                intent.putExtra("latitude", message.localFile);
                intent.putExtra("longitude", message.remoteUrl);
                intent.putExtra("address", message.mimeType);
                context.startActivity(intent);
            }
        });
    }
}
