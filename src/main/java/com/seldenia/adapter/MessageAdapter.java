/*
 * Drives the chat message list. getView maps each IMMessage's msgType to a row holder class, or
 * reuses the holder kept in a recycled view's tag, and binds the message. It then wires taps, the
 * selection highlight, the bubble tint, and avatar and name visibility. Every action goes to the
 * Context, which is cast to MessageActionListener or ItemClickListener and so must implement both.
 * Selected positions live in selectedItems; toggleSelection and clearSelection redraw the list
 * after each change. Avatar placement depends on ServerConfig.TYPE_AUTO: mode 0 compares each
 * message with the next one, mode 1 with the previous one.
 */
package com.seldenia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.ThemeConfig;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.view.message.AudioReceivedRow;
import com.seldenia.view.message.AudioSentRow;
import com.seldenia.view.message.CallReceiveRow;
import com.seldenia.view.message.CallSendRow;
import com.seldenia.view.message.CallSentRow;
import com.seldenia.view.message.DateHeaderHolder;
import com.seldenia.view.message.FileSendRow;
import com.seldenia.view.message.FileToHolder;
import com.seldenia.view.message.LocationSendHolder;
import com.seldenia.view.message.LocationToHolder;
import com.seldenia.view.message.MessageRow;
import com.seldenia.view.message.MessageSendHolder;
import com.seldenia.view.message.NotifyHolder;
import com.seldenia.view.message.PhotoMessageHolder;
import com.seldenia.view.message.ReadUnreadHolder;
import com.seldenia.view.message.ReceiveTextGroupHolder;
import com.seldenia.view.message.ReceiveTextHolder;
import com.seldenia.view.message.SendPhotoHolder;
import com.seldenia.view.message.SendTextHolder;
import com.seldenia.view.message.StickerReceiveHolder;
import com.seldenia.view.message.StickerSendHolder;

import java.util.List;

/**
 * Adapter for the main message list
 */
@SuppressLint("UseValueOf")
public final class MessageAdapter extends BaseAdapter {
    /**
     * Swapped as a whole by setMessages. getView also reads the neighbours at position - 1 and
     * position + 1, so one row's look depends on the rows beside it.
     */
    private List<IMMessage> messages;
    /**
     * Keyed by list position and holding only true entries, because toggleSelection deletes a key
     * instead of storing false. Keys are not shifted when the message list changes.
     */
    public SparseBooleanArray selectedItems;
    private LayoutInflater inflater;
    private Context context;

    public MessageAdapter(Context context, List<IMMessage> messages) {
        this.context = context;
        this.messages = messages;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedItems = new SparseBooleanArray();
    }

    public void setMessages(List<IMMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Only delegates to the base class; setMessages, toggleSelection and clearSelection all redraw
     * through it.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an out-of-range position instead of throwing, unlike getItemViewType
        // and getView, which index the list directly.
        return (messages.size() > position && position >= 0) ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every value from getItemViewType to lie in 0 to 23. Recycled views are
        // handed back by type, which is what lets getView cast a tag to the holder class for that
        // type.
        return 24;
    }

    @Override
    public int getItemViewType(int position) {
        // msgType is used as the view type directly, so every message's msgType must stay within 0
        // to 23.
        return messages.get(position).msgType;
    }

    /**
     * Toggling position 5 twice first stores true, then removes the key, leaving no entry for 5.
     */
    public void toggleSelection(int position) {
        // Toggle the selected item and notify data set changed
        if (!selectedItems.get(position)) {
            selectedItems.put(position, true);
        } else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Swaps in a new array rather than emptying the old one, so code still holding the old
        // public reference keeps seeing the old selection.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final IMMessage msg = messages.get(position);
        int msgType = msg.msgType;

        // Choose template row layout based on type
        MessageRow holder;
        // Each case either builds a new holder or casts the recycled view's tag. The cast holds
        // because ListView only passes back a view made for the same view type.
        switch (msgType) {

            case 0:
                if (convertView == null) {
                    holder = new DateHeaderHolder(inflater);
                } else {
                    holder = (DateHeaderHolder) convertView.getTag();
                }
                break;

            case 13:
                if (convertView == null) {
                    holder = new NotifyHolder(inflater);
                } else {
                    holder = (NotifyHolder) convertView.getTag();
                }
                break;

            case 2:
                if (convertView == null) {
                    holder = new ReceiveTextHolder(context, inflater);
                } else {
                    holder = (ReceiveTextHolder) convertView.getTag();
                }
                break;

            case 1:
                if (convertView == null) {
                    holder = new MessageSendHolder(this.context, inflater);
                } else {
                    holder = (MessageSendHolder) convertView.getTag();
                }
                // The resend view does a different job per type: 1 and 18 resend, 3 opens the
                // file, 5 deletes, 7 downloads, 14 previews, and 9 retries. Listeners are set
                // again on every call because msg and position change when a row is recycled.
                holder.getResendView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MessageActionListener) context).onResend(msg, position);
                    }
                });
                break;

            case 11:
                if (convertView == null) {
                    holder = new PhotoMessageHolder(this.context, inflater);
                } else {
                    holder = (PhotoMessageHolder) convertView.getTag();
                }
                break;

            case 3:
                if (convertView == null) {
                    holder = new SendPhotoHolder(this.context, inflater);
                } else {
                    holder = (SendPhotoHolder) convertView.getTag();
                }
                holder.getResendView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MessageActionListener) context).onOpenFile(msg, position);
                    }
                });
                break;

            case 6:
                if (convertView == null) {
                    holder = new LocationToHolder(this.context, inflater);
                } else {
                    holder = (LocationToHolder) convertView.getTag();
                }
                break;

            case 5:
                if (convertView == null) {
                    holder = new LocationSendHolder(this.context, inflater);
                } else {
                    holder = (LocationSendHolder) convertView.getTag();
                }
                holder.getResendView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MessageActionListener) context).onDelete(msg, position);
                    }
                });
                break;

            case 7:
                if (convertView == null) {
                    holder = new AudioSentRow(this.context, inflater);
                } else {
                    holder = (AudioSentRow) convertView.getTag();
                }
                holder.getResendView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MessageActionListener) context).onDownload(msg, position);
                    }
                });
                break;

            case 14:
                if (convertView == null) {
                    holder = new FileSendRow(this.context, inflater);
                } else {
                    holder = (FileSendRow) convertView.getTag();
                }
                holder.getResendView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MessageActionListener) context).onPreview(msg, position);
                    }
                });
                break;

            case 8:
            // Types 8 and 15 share the FileToHolder layout.
            case 15:
                if (convertView == null) {
                    holder = new FileToHolder(this.context, inflater);
                } else {
                    holder = (FileToHolder) convertView.getTag();
                }
                break;

            case 12:
                if (convertView == null) {
                    holder = new AudioReceivedRow(this.context, inflater);
                } else {
                    holder = (AudioReceivedRow) convertView.getTag();
                }
                break;

            case 20:
                if (convertView == null) {
                    holder = new CallSendRow(inflater);
                } else {
                    holder = (CallSendRow) convertView.getTag();
                }
                break;

            case 16:
                if (convertView == null) {
                    holder = new CallReceiveRow(inflater);
                } else {
                    holder = (CallReceiveRow) convertView.getTag();
                }
                break;

            case 17:
                if (convertView == null) {
                    holder = new CallSentRow(this.context, inflater);
                } else {
                    holder = (CallSentRow) convertView.getTag();
                }
                break;

            case 19:
                if (convertView == null) {
                    holder = new ReceiveTextGroupHolder(this.context, inflater);
                } else {
                    holder = (ReceiveTextGroupHolder) convertView.getTag();
                }
                break;

            case 18:
                if (convertView == null) {
                    holder = new SendTextHolder(this.context, inflater);
                } else {
                    holder = (SendTextHolder) convertView.getTag();
                }
                holder.getResendView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MessageActionListener) context).onResend(msg, position);
                    }
                });
                break;

            case 9:
                if (convertView == null) {
                    holder = new StickerSendHolder(inflater);
                } else {
                    holder = (StickerSendHolder) convertView.getTag();
                }
                holder.getResendView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MessageActionListener) context).onRetry(msg, position);
                    }
                });
                break;

            case 10:
                if (convertView == null) {
                    holder = new StickerReceiveHolder(inflater);
                } else {
                    holder = (StickerReceiveHolder) convertView.getTag();
                }
                break;

            case 21:
                if (convertView == null) {
                    holder = new ReadUnreadHolder(inflater);
                } else {
                    holder = (ReadUnreadHolder) convertView.getTag();
                }
                break;

            // Unknown types fall back to the outgoing text layout.
            default:
                if (convertView == null) {
                    holder = new MessageSendHolder(this.context, inflater);
                } else {
                    holder = (MessageSendHolder) convertView.getTag();
                }
                holder.bind(msg);
                break;
        }
        // Every type, whichever holder was chosen, is filled from the message here.
        holder.bind(msg);

        // The whole row's long press goes to onLongClick2 with the position and msg.duration. Date
        // headers (type 0) and type 21 are skipped but still return true, so the press is consumed
        // either way.
        holder.getRowView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (msg.msgType != 0 && msg.msgType != 21) {
                    ((MessageActionListener) context).onLongClick2(position, msg.duration);
                }
                return true;
            }
        });
        // A row tap goes to onItemClick for every type except 0 and 21.
        holder.getRowView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msg.msgType != 0 && msg.msgType != 21) {
                    ((ItemClickListener) context).onItemClick(position);
                }
            }
        });


        // Mark rows in the select mode and click on it mean selected row
        final View itemView = holder.getContentView();
        // The content view can be null for holders that have no bubble. When present, it gets its
        // own long-press listener, and its taps go to onItemClick only while at least one row is
        // selected, that is, in selection mode.
        if (itemView != null) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (msg.msgType != 0 && msg.msgType != 21) {
                        ((MessageActionListener) context).onLongClick2(position, msg.duration);
                    }
                    return true;
                }
            });
            if (selectedItems.size() > 0) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.msgType != 0 && msg.msgType != 21) {
                            ((ItemClickListener) context).onItemClick(position);
                        }
                    }
                });
            }
        }
        // Selected positions get the highlight colour; all others get 0 (transparent), which
        // clears any highlight left on a recycled row.
        holder.getRowView().setBackgroundColor(selectedItems.get(position) ? context.getResources().getColor(R.color.seldenia_item_selected) : 0);

        // tint the bubble background depending on the sender
        if (itemView != null && msgType != 13 && msgType != 21) {
            if (msg.fromId == AppState.myUserId) {
                // bubble bg color
                if (itemView.getBackground() != null) {
                    itemView.getBackground().setColorFilter(ThemeConfig.getInstance(context).getBubbleSentColor(), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                // bubble bg color
                if (itemView.getBackground() != null) {
                    itemView.getBackground().setColorFilter(ThemeConfig.getInstance(context).getBubbleToColor(), PorterDuff.Mode.MULTIPLY);
                }
            }

            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (msg.msgType != 0 && msg.msgType != 21) {
                        ((MessageActionListener) context).onLongClick2(position, msg.duration);
                    }
                    return true;
                }
            });

        }

        // Display avatar
        final ImageView avatarView = holder.getAvatarView();
        // The avatar starts INVISIBLE. Any TYPE_AUTO value other than 0 or 1 leaves it that way.
        if (avatarView != null) {
            avatarView.setVisibility(View.INVISIBLE);
            switch (ServerConfig.TYPE_AUTO) {
                case 0:
                    // Mode 0: own messages hide the avatar completely (GONE), and only other
                    // senders' messages go on to the run check below.
                    boolean isClickable = true;

                    if (msg.fromId == AppState.myUserId) {
                        avatarView.setVisibility(View.GONE);
                        isClickable = false;
                    } else {
                        avatarView.setVisibility(View.VISIBLE);
                        isClickable = true;
                    }
                    if (isClickable) {
                        //default: next msg fromID diff current msg fromId => show avatar
                        //if next msg fromID = current msg fromId => not show
                        if (position < messages.size() - 1) {
                            IMMessage nextMsg = messages.get(position + 1);
                            if (nextMsg != null) {
                                if (nextMsg.fromId != msg.fromId) {
                                    // Status 1 looks up the contact by fromId. Statuses 2, 3 and 4
                                    // use msg.width instead, except for own messages, which use
                                    // fromId. Any other status leaves the avatar visible without
                                    // loading an image here.
                                    if (msg.msgStatus == 1) {
                                        int cId = msg.fromId;
                                        AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                        SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                        avatarView.setVisibility(View.VISIBLE);
                                    } else if (msg.msgStatus == 3 || msg.msgStatus == 2 || msg.msgStatus == 4) {
                                        int cId = msg.width;
                                        if (msg.fromId == AppState.myUserId) {
                                            cId = msg.fromId;
                                        }
                                        AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                        SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                        avatarView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // When fromId matches the next message, a change in width
                                    // still starts a new avatar.
                                    if (nextMsg.width != msg.width) {
                                        int cId = msg.width;
                                        if (msg.fromId == AppState.myUserId) {
                                            cId = msg.fromId;
                                        }
                                        AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                        SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                        avatarView.setVisibility(View.VISIBLE);
                                    } else {
                                        avatarView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                        // the last msg always shows the avatar
                        else {
                            if (position == messages.size() - 1) {
                                if (msg.msgStatus == 1) {
                                    int cId = msg.fromId;
                                    AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                    SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                    avatarView.setVisibility(View.VISIBLE);
                                } else if (msg.msgStatus == 3 || msg.msgStatus == 2 || msg.msgStatus == 4) {
                                    int cId = msg.width;
                                    if (msg.fromId == AppState.myUserId) {
                                        cId = msg.fromId;
                                    }
                                    AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                    SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                    avatarView.setVisibility(View.VISIBLE);
                                }
                            }

                        }

                    }
                    break;
                case 1:
                    // text rows (types 1, 2, 18, 19) show the avatar only when the sender changes
                    if (msg.msgType == 2 || msg.msgType == 19 ||
                            msg.msgType == 1 || msg.msgType == 18) {
                        // Mode 1 puts the avatar on the first message of a run. Position 0 is
                        // handled by the else branch further down.
                        if (position > 0) {
                            IMMessage preMsg = messages.get(position - 1);
                            // For example, with the previous message at fromId 4 and width 9: the
                            // same fromId and width 9 hides the avatar (GONE), while width 12
                            // loads contact 12, or fromId for own messages. A null or notification
                            // (13) previous message counts as the start of a run.
                            if (preMsg != null && preMsg.msgType != 13) {
                                //compare to show or not show avatar
                                if (preMsg.fromId != msg.fromId) {
                                    if (msg.msgStatus == 1) {
                                        int cId = msg.fromId;
                                        AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                        SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                        avatarView.setVisibility(View.VISIBLE);
                                    } else if (msg.msgStatus == 3 || msg.msgStatus == 2 || msg.msgStatus == 4) {
                                        int cId = msg.width;
                                        if (msg.fromId == AppState.myUserId) {
                                            cId = msg.fromId;
                                        }
                                        AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                        SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                        avatarView.setVisibility(View.VISIBLE);
                                        Log.e("avatar 3", c.getName() + "-" + c.getSortName());
                                    }
                                } else {
                                    if (preMsg.width != msg.width) {
                                        int cId = msg.width;
                                        if (msg.fromId == AppState.myUserId) {
                                            cId = msg.fromId;
                                        }
                                        AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                        SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                        avatarView.setVisibility(View.VISIBLE);
                                    } else {
                                        avatarView.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // previous row is missing or a notification
                                if (msg.msgStatus == 1) {

                                    AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(msg.fromId);
                                    SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                    avatarView.setVisibility(View.VISIBLE);
                                } else if (msg.msgStatus == 3 || msg.msgStatus == 2 || msg.msgStatus == 4) {
                                    int cId = msg.width;
                                    if (msg.fromId == AppState.myUserId) {
                                        cId = msg.fromId;
                                    }
                                    AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                    // A cached contact with no sort name is looked up again
                                    // through daoHelper by the same id before its avatar is
                                    // loaded.
                                    if (c.getSortName() == null || c.getSortName().length() == 0) {
                                        c = AppState.daoHelper.getContactByUserId(cId);
                                    }
                                    SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                    avatarView.setVisibility(View.VISIBLE);
                                    Log.e("avatar 4", c.getName() + "-" + c.getSortName());
                                }
                            }
                        }
                        // first row
                        else {
                            // On the first row only status 4 loads a contact. Every other status
                            // just makes the avatar visible without loading an image.
                            if (msg.msgStatus == 4) {
                                int cId = msg.width;
                                if (msg.fromId == AppState.myUserId) {
                                    cId = msg.fromId;
                                }
                                AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                                SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                                avatarView.setVisibility(View.VISIBLE);
                            } else {
                                //default always display avatar
                                avatarView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Non-text rows in mode 1 always show the avatar and load the contact with
                        // the same status rule: statuses 2 to 4 use width, or fromId for own
                        // messages, and status 1 uses fromId.
                        avatarView.setVisibility(View.VISIBLE);
                        //load and display avatar for current message or group message
                        if (msg.msgStatus == 1) {
                            int cId = msg.fromId;
                            AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                            SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                        } else if (msg.msgStatus == 3 || msg.msgStatus == 2 || msg.msgStatus == 4) {
                            int cId = msg.width;
                            if (msg.fromId == AppState.myUserId) {
                                cId = msg.fromId;
                            }
                            AzContact c = ContactCache2.SingletonHolder.getInstance().getContactById(cId);
                            if (c.getSortName() == null || c.getSortName().length() == 0) {
                                c = AppState.daoHelper.getContactByUserId(cId);
                            }
                            SeldeNiaUtils.loadContactAvatar(context, c, avatarView);
                            Log.e("avatar 5", c.getName() + "-" + c.getSortName());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Show the name only while the avatar is visible
        final TextView nameView = holder.getNameView();
        // The name follows the avatar's visibility. Tapping either one calls onAvatarClick with
        // width for statuses 2 to 4 and fromId otherwise. Here own messages are not switched to
        // fromId, unlike the avatar loading above.
        if (avatarView != null && nameView != null) {
            if (avatarView.getVisibility() == View.VISIBLE) {
                nameView.setVisibility(View.VISIBLE);
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.msgStatus == 3 || msg.msgStatus == 2 || msg.msgStatus == 4) {
                            ((MessageActionListener) context).onAvatarClick(msg.width);
                        } else {
                            ((MessageActionListener) context).onAvatarClick(msg.fromId);
                        }
                    }
                });
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.msgStatus == 3 || msg.msgStatus == 2 || msg.msgStatus == 4) {
                            ((MessageActionListener) context).onAvatarClick(msg.width);
                        } else {
                            ((MessageActionListener) context).onAvatarClick(msg.fromId);
                        }
                    }
                });
            } else {
                nameView.setVisibility(View.GONE);
            }
        }

        // Hide select view on message list
        CheckBox selectView = holder.getSelectView();
        // The checkbox is always hidden in this list; selection shows through the row background
        // instead.
        if (selectView != null) {
            selectView.setVisibility(View.GONE);
        }

        return holder.getRowView();
    }

    /**
     * Interface of action message manage
     */
    public interface MessageActionListener {
        /**
         * Every call in this adapter passes msg.duration as the second argument.
         */
        void onLongClick2(int position, int selected);

        void onResend(IMMessage msg, int position);

        void onOpenFile(IMMessage msg, int position);

        void onDownload(IMMessage msg, int position);

        void onPreview(IMMessage msg, int postion);

        void onDelete(IMMessage imMessage, int position);

        void onRetry(IMMessage imMessage, int position);

        void onAvatarClick(int userId);
    }

    /**
     * The Context must implement this for row taps, or the cast in getView throws
     * ClassCastException.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }


}
