/*
 * Fills a list with call-log rows, one per CallLog entry. Each row is a RecentChatHolder showing
 * the name with the call count, a relative time, an avatar, and an icon chosen from the entry's
 * type and call status. Calling setContacts swaps in a whole new list and redraws.
 */
package com.seldenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.seldenia.R;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.CallLog;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.view.message.RecentChatHolder;

import java.util.List;

public final class ContactAdapter2 extends BaseAdapter {
    /**
     * Replaced as a whole by setContacts; getCount and getView index straight into it, so it must
     * not be null.
     */
    private List<CallLog> contacts;
    private LayoutInflater inflater;
    private Context context;

    public ContactAdapter2(Context context, List<CallLog> calllog2) {
        this.context = context;
        this.contacts = calllog2;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with an entry once setContacts changes
        // the list.
        return position;
    }

    public void setContacts(List<CallLog> calllog) {
        this.contacts = calllog;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentChatHolder holder;
        // Reuse depends on the recycled view's tag holding the RecentChatHolder of an earlier
        // call.
        if (convertView == null) {
            holder = new RecentChatHolder(context, inflater);
        } else {
            holder = (RecentChatHolder) convertView.getTag();
        }
        CallLog mData = contacts.get(position);
        // For example, name "Ann" with callCount 3 shows as "Ann (3)".
        holder.nameView.setText(mData.name + " (" + mData.callCount + ")");
        holder.dateView.setText(SeldeNiaUtils.formatTimeAgo(mData.time, holder.context));

        // A temporary AzContact is built only so loadContactAvatar can use the call's name, number
        // and avatar; the avatar value is stored through setSortName.
        AzContact contact = new AzContact();
        contact.setName(mData.name);
        contact.setPhone(mData.phoneNumber);
        contact.setSortName(mData.avatar);
        SeldeNiaUtils.loadContactAvatar(holder.context, contact, holder.avatarView);

        // Type 17 shows the sent icon and type 20 the callout icon. Type 16 shows the missed icon
        // when callStatus is 7, otherwise the "to" icon. Any other type sets no image, so the view
        // keeps whatever it showed before.
        switch (mData.type) {
            case 17:
                holder.stateView.setImageResource(R.drawable.seldenia_ic_call_sent);
                break;
            case 16:
                if (mData.callStatus == 7) {
                    holder.stateView.setImageResource(R.drawable.seldenia_ic_call_miss);
                } else {
                    holder.stateView.setImageResource(R.drawable.seldenia_ic_call_to);
                }
                break;
            case 20:
                holder.stateView.setImageResource(R.drawable.seldenia_ic_callout);
                break;
            default:
                break;
        }
        // click listener built by the row holder for this entry
        holder.callView.setOnClickListener(holder.createCallListener(mData));
        return holder.getRowView();
    }
}
