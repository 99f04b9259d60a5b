/*
 * Works like the sent location row but without delivery state: bind shows the address and time and
 * points a click listener at ShowLocationActivity.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.activity.ShowLocationActivity;
import com.seldenia.database.model.IMMessage;

/**
 * Row for a received location. latitude, longitude and address are stored in localFile,
 * remoteUrl and mimeType; a tap shows the place on the map.
 */
public final class LocationToHolder extends MessageRow {
    /**
     * Kept to build the intent and start the map screen from the click listener.
     */
    private Context context;
    private TextView addressText;
    private TextView timeText;

    @SuppressLint("InflateParams")
    public LocationToHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        rowView = inflater.inflate(R.layout.seldenia_row_location_to, null);
        addressText = (TextView) rowView.findViewById(R.id.tv_address);
        timeText = (TextView) rowView.findViewById(R.id.tv_time);
        // The tag lets code that holds the row view get this holder back through getTag.
        rowView.setTag(this);
    }

    @Override
    public void bind(final IMMessage message) {
        addressText.setText(message.mimeType);
        timeText.setText(message.title);
        // A fresh listener on each bind captures the current message, so a reused row never opens
        // an earlier location.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShowLocationActivity.class);
                intent.putExtra("latitude", message.localFile);
                intent.putExtra("longitude", message.remoteUrl);
                intent.putExtra("address", message.mimeType);
                context.startActivity(intent);
            }
        });
    }
}
