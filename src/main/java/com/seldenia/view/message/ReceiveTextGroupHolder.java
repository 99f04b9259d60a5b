/*
 * Builds and fills the incoming text row for group chats. The constructor picks one of two layouts
 * from ServerConfig.TYPE_AUTO, looks up the child views once and tags the row with this holder.
 * bind must run after construction and branches on the same value. It writes the text and time,
 * then sets the sender name from ContactCache2. In layout 1 it also folds the time into the bubble
 * as a smaller grey suffix and hides the separate time view.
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

/**
 * Incoming text row for groups. It has its own SeldeNia layout but shares the Emma layout with
 * ReceiveTextHolder.
 */
public final class ReceiveTextGroupHolder extends MessageRow {
    private TextView messageText;
    private TextView timeText, nameText;
    private Context context;
    private ImageView avatarImage;

    public ReceiveTextGroupHolder(Context context, LayoutInflater mInflater) {
        this.context = context;
        // 0 selects the SeldeNia layouts, 1 the Emma ones
        if (ServerConfig.TYPE_AUTO == 0) {
            // Inflating with a null parent means the root's layout params are not resolved against
            // a parent until the row is attached.
            rowView = mInflater.inflate(R.layout.seldenia_row_message_to_2, null);
            messageText = (TextView) rowView.findViewById(R.id.tv_message);
        } else if (ServerConfig.TYPE_AUTO == 1) {
            rowView = mInflater.inflate(R.layout.emma_row_message_to, null);
            messageText = (TextView) rowView.findViewById(R.id.tv_message);
        }
        // Runs after either branch, since both of them assign messageText.
        messageText.setMaxWidth(AppState.maxBubbleWidth);
        timeText = (TextView) rowView.findViewById(R.id.tv_time);
        nameText = (TextView) rowView.findViewById(R.id.tv_name);
        avatarImage = (ImageView) rowView.findViewById(R.id.imv_avatar);
        // The tag lets code that holds only the row view get back to this holder.
        rowView.setTag(this);
    }

    @Override
    public final void bind(IMMessage message) {
        // Both layouts start from the plain text and time. Layout 1 later replaces messageText
        // with a spanned version.
        messageText.setText(message.content);
        timeText.setText(message.title);

        if (ServerConfig.TYPE_AUTO == 0) {
            // The sender id comes from width only for msgStatus 3 or 2. For other statuses this
            // layout clears the name.
            nameText.setText("");
            if (message.msgStatus == 3 || message.msgStatus == 2) {
                int userId = message.width;
                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                // If the contact is not cached, the name stays as cleared above.
                if (contact != null) {
                    nameText.setText(contact.getName());
                }
            }
        } else if (ServerConfig.TYPE_AUTO == 1) {
            // Layout 1 starts from fromId and uses width only for statuses 3 or 2.
            int userId = message.fromId;
            if (message.msgStatus == 3 || message.msgStatus == 2) {
                userId = message.width;
            }
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
            // With no cached contact, this branch leaves nameText as it was.
            if (contact != null) {
                nameText.setText(contact.getName());
                // The name colour comes from ColorPalette, keyed by the same user id used for the
                // lookup.
                nameText.setTextColor(ColorPalette.instance.getColor(userId));
            }

            // For content "Hi" and title "10:30" this gives "Hi  10:30  ", which is 11 characters
            // long. The spans run from index 3 to 11, covering the second space, the time and the
            // two trailing spaces, so the message itself keeps its normal style.
            String time = message.content + "  " + message.title + "  ";
            SpannableString ss = new SpannableString(time);
            ss.setSpan(new ForegroundColorSpan(Color.rgb(164, 165, 164)), message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.7f), message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageText.setText(ss);
            // The time now sits inside the bubble, so the separate time view is hidden.
            timeText.setVisibility(View.GONE);
        }
    }


    @Override
    public final View getRowView() {
        // Returns the view inflated in the constructor.
        return rowView;
    }
}
