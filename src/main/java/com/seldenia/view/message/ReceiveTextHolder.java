/*
 * Builds and fills an incoming text row. The layout is chosen from ServerConfig.TYPE_AUTO, and the
 * child views are found once in the constructor. bind sets the text, the time and the sender name
 * looked up in ContactCache2. In layout 1 it shows the time as a small grey suffix inside the
 * message bubble and hides the separate time view. The row carries this holder as its tag, and
 * bind relies on the views found at construction.
 */
package com.seldenia.view.message;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.ColorPalette;

public final class ReceiveTextHolder extends MessageRow {
    private TextView messageText;
    private TextView timeText, nameText;
    private Context context;
    private ImageView avatarImage;
    /**
     * Looked up only when the layout-1 row is inflated. In layout 0 it stays null.
     */
    private ImageView broadcastImage;

    public ReceiveTextHolder(Context context, LayoutInflater mInflater) {
        this.context = context;
        // 0 selects the SeldeNia layouts, 1 the Emma ones
        if (ServerConfig.TYPE_AUTO == 0) {
            // The two ifs are exclusive on the same value, so at most one layout is inflated.
            rowView = mInflater.inflate(R.layout.seldenia_row_message_to, null);
            messageText = (TextView) rowView.findViewById(R.id.tv_message);
        }
        if (ServerConfig.TYPE_AUTO == 1) {
            rowView = mInflater.inflate(R.layout.emma_row_message_to, null);
            messageText = (TextView) rowView.findViewById(R.id.tv_message);
            broadcastImage = (ImageView) rowView.findViewById(R.id.imv_broadcast);
        }
        // Caps the bubble at AppState.maxBubbleWidth pixels for both layouts.
        messageText.setMaxWidth(AppState.maxBubbleWidth);
        timeText = (TextView) rowView.findViewById(R.id.tv_time);
        nameText = (TextView) rowView.findViewById(R.id.tv_name);
        avatarImage = (ImageView) rowView.findViewById(R.id.imv_avatar);
        // setTag lets code holding only the row view reach this holder.
        rowView.setTag(this);
    }

    @Override
    public final void bind(IMMessage message) {
        // These plain values are the whole display in layout 0. Layout 1 overwrites messageText
        // below.
        messageText.setText(message.content);
        timeText.setText(message.title);

        if (ServerConfig.TYPE_AUTO == 0) {
            // For msgStatus 3 or 2 the sender id is read from width. In this layout the name is
            // set only in that case and is otherwise cleared.
            nameText.setText("");
            if (message.msgStatus == 3 || message.msgStatus == 2) {
                int userId = message.width;
                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                if (contact != null) {
                    nameText.setText(contact.getName());
                }
            }
        } else if (ServerConfig.TYPE_AUTO == 1) {
            // The default sender is fromId, and statuses 3 and 2 switch to width.
            int userId = message.fromId;
            if (message.msgStatus == 3 || message.msgStatus == 2) {
                userId = message.width;
            }
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
            // A missing contact leaves nameText unchanged in this branch.
            if (contact != null) {
                nameText.setText(contact.getName());
                nameText.setTextColor(ColorPalette.instance.getColor(userId));
            }

            // The separator is two tabs. For content "Hi" and title "9:05", the string "Hi\t\t9:05
            // " has length 10, and the spans cover indexes 3 to 10: the second tab, the time and
            // the trailing spaces.
            String time = message.content + "\t\t" + message.title + "  ";
            SpannableString ss = new SpannableString(time);
            ss.setSpan(new ForegroundColorSpan(Color.rgb(164, 165, 164)), message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Shrinks that suffix to 70 percent of the text size.
            ss.setSpan(new RelativeSizeSpan(0.7f), message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageText.setText(ss);
            // The separate time view is hidden because the time is already inside the bubble.
            timeText.setVisibility(View.GONE);
        }
    }


    @Override
    public final View getRowView() {
        // Returns the row inflated in the constructor.
        return rowView;
    }
}
