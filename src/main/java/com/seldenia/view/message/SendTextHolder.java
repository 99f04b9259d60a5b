/*
 * Shows an outgoing text row in one of two layouts chosen by ServerConfig.TYPE_AUTO. In layout 0,
 * bind writes the text and time into their own views and picks a status image from the duration
 * field. In layout 1 it shows the current user's name and builds a single spanned string holding
 * the text, a small grey time and an inline status icon, then hides the separate time and status
 * views. The constructor must run first, since bind uses the views it finds.
 */
package com.seldenia.view.message;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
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

public final class SendTextHolder extends MessageRow {
    private Context context;
    private TextView timeText, nameText;
    private TextView messageText;
    private ImageView statusImage;
    private ImageView avatarImage;
    private View resendButton;

    public SendTextHolder(Context context, LayoutInflater mInflater) {
        this.context = context;
        // 0 selects the SeldeNia layouts, 1 the Emma ones
        if (ServerConfig.TYPE_AUTO == 0) {
            // Inflating with a null parent leaves the root's layout params unresolved until the
            // row is attached.
            rowView = mInflater.inflate(R.layout.seldenia_row_message_send_2, null);
            messageText = (TextView) rowView.findViewById(R.id.tv_message);
        }
        if (ServerConfig.TYPE_AUTO == 1) {
            rowView = mInflater.inflate(R.layout.emma_row_message_send, null);
            messageText = (TextView) rowView.findViewById(R.id.tv_message);
        }
        // Both layouts cap the bubble width at AppState.maxBubbleWidth pixels.
        messageText.setMaxWidth(AppState.maxBubbleWidth);
        timeText = (TextView) rowView.findViewById(R.id.tv_time);
        nameText = (TextView) rowView.findViewById(R.id.tv_name);
        statusImage = (ImageView) rowView.findViewById(R.id.im_status_sent);
        resendButton = rowView.findViewById(R.id.btn_resend);
        avatarImage = (ImageView) rowView.findViewById(R.id.imv_avatar);
        // The tag links the row view back to this holder.
        rowView.setTag(this);
    }

    @Override
    public final void bind(IMMessage ma) {
        if (ServerConfig.TYPE_AUTO == 0) {
            // Layout 0 does not touch nameText.
            messageText.setText(ma.content);
            timeText.setText(ma.title);
            int msgStatus = ma.duration;
            // Resets the icon and resend button because the row may be reused. A duration not
            // listed below keeps the icon from the previous bind.
            statusImage.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.GONE);
            switch (msgStatus) {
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
                    // Only the error state, -3, offers the resend button.
                    resendButton.setVisibility(View.VISIBLE);
                    break;
                case -2:
                    statusImage.setVisibility(View.GONE);
                    break;
                case 5:
                    statusImage.setImageResource(R.drawable.seldenia_msg_alarm);
                    break;
                case -1:
                    statusImage.setImageResource(R.drawable.seldenia_message_block);
                    break;
            }

        } else if (ServerConfig.TYPE_AUTO == 1) {
            // The sender of an outgoing row is the current user, so the name and colour use
            // AppState.myUserId.
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
            if (contact != null) {
                nameText.setText(contact.getName());
            }
            nameText.setTextColor(ColorPalette.instance.getColor(AppState.myUserId));

            // For content "Hi" and title "10:30" this gives "Hi  10:30  " of length 11. The grey
            // small spans cover indexes 3 to 11, and the icon replaces the character at index 10.
            String time = ma.content + "  " + ma.title + "  ";
            int iconRes;

            Context c = this.context;

            int msgStatus = ma.duration;
            statusImage.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.GONE);
            // The default gives every duration an icon. Only -2 also hides statusImage, which is
            // hidden again at the end anyway.
            switch (msgStatus) {
                case 3:
                    iconRes = R.drawable.emma_message_delivered;
                    break;
                case 2:
                    iconRes = R.drawable.emma_message_sent;
                    break;
                case 1:
                    iconRes = R.drawable.emma_message_sending;
                    break;
                case -3:
                    iconRes = R.drawable.emma_message_error;
                    resendButton.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    iconRes = R.drawable.seldenia_msg_alarm;
                    break;
                case -1:
                    iconRes = R.drawable.emma_message_block;
                    break;
                case -2:
                    statusImage.setVisibility(View.GONE);
                    // falls through to the default icon
                default:
                    iconRes = R.drawable.emma_message_delivered;
                    break;
            }

            // The icon is drawn from a drawable resource using the stored context.
            ImageSpan span = new ImageSpan(c, iconRes);

            SpannableString ss = new SpannableString(time);
            ss.setSpan(new ForegroundColorSpan(Color.rgb(164, 165, 164)), ma.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.7f), ma.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // && binds tighter than ||, so the icon is dropped only when duration is 2 and
            // msgStatus is 4 or 2. For example, duration 2 with msgStatus 4 gets no icon, while
            // duration 3 with msgStatus 4 does.
            if (ma.msgStatus != 4 && ma.msgStatus != 2 || ma.duration != 2) {
                // Flags 0 marks the span as neither inclusive nor exclusive. The icon covers only
                // the final trailing space.
                ss.setSpan(span, time.length() - 1, time.length(), 0);
            }
            messageText.setText(ss);
            timeText.setVisibility(View.GONE);
            // The status is shown inline, so the image view is hidden last, whatever the switch
            // set. The switch still decides the resend button's visibility.
            statusImage.setVisibility(View.GONE);
        }
    }

    @Override
    public final View getRowView() {
        // Returns the row inflated in the constructor.
        return rowView;
    }
}
