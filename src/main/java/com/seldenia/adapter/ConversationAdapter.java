package com.seldenia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.cache.ChatState;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.AzRoom;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.util.List;

/**
 * Shows conversations as list rows. viewMode picks the layout: 1 and 2 use the conversation row
 * and 3 uses the favorite row. The constructor always sets mode 2.
 */
public final class ConversationAdapter extends BaseAdapter {
	private List<Conversation> conversations;
	private Context mContext;
	private LayoutInflater inflater;
	// 1 and 2: conversation rows (1 also highlights selected rows), 3: favorite rows
	private int viewMode;
	public boolean mSelectMode = false;
	/**
	 * Keyed by list position, not by conversation, so a selection stays on the same index if the
	 * list is replaced or reordered.
	 */
	public SparseBooleanArray selectedItems;

	public ConversationAdapter(Context context, List<Conversation> conversations) {
		mContext = context;
		this.conversations = conversations;
		selectedItems = new SparseBooleanArray();
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewMode = 2;
	}
	
	/**
	 * Keeps the given list itself rather than a copy, then redraws every row from it.
	 */
	public void setConversations(List<Conversation> conversations) {
		this.conversations = conversations;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public Object getItem(int position) {
		return conversations.get(position);
	}

	/**
	 * Ids are just positions, so they are not stable when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 21;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String time = "";
		String name = "";
		String messageContent = "";
		int lastType = 0;
		Conversation conversation = conversations.get(position);
		int conversationType = conversation.visibility;
		// Only used when a new row is inflated; a recycled row brings its own holder from the tag.
		ViewHolder holder = new ViewHolder();
		switch (viewMode) {
		case 2:
		case 1:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.seldenia_row_conversations, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.messageView = (TextView) convertView.findViewById(R.id.tv_message);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.im_avatar);
				holder.notifyView = convertView.findViewById(R.id.v_notify);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				holder.quantityView = (TextView) convertView.findViewById(R.id.tv_quantity);
				holder.stateView = (ImageView) convertView.findViewById(R.id.im_state);
				holder.chatTypeView = (ImageView) convertView.findViewById(R.id.imv_chat_type);
				holder.messageTypeView = (ImageView) convertView.findViewById(R.id.im_type_message);
				holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_select);
				holder.channelIcon = convertView.findViewById(R.id.tv_icon_channel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// SparseBooleanArray.get returns false for positions never marked, so unmarked rows
			// show unchecked.
			if (mSelectMode) {
				holder.selectBox.setVisibility(View.VISIBLE);
				holder.selectBox.setChecked(selectedItems.get(position));
			} else {
				holder.selectBox.setVisibility(View.GONE);
			}
			messageContent = conversation.title;

			int type = conversation.position;
			// Only types 3 and 4 get placeholder text when the message is null or blank; other
			// types keep what they had, including null.
			if (messageContent == null
					|| messageContent.trim().equals("")) {
				if (type == 4
						|| type == 3) {
					messageContent = mContext.getString(R.string.seldenia_photo_message);
				}
			}
			// Reset before the type switch so a recycled row does not keep the previous row's icon
			// or tint.
			holder.messageTypeView.setVisibility(View.GONE);
			holder.messageView.setTextColor(mContext.getResources().getColor(R.color.seldenia_text_status_row));
			
			// Picks the tint per last-message type. Only types 16, 17 and 20 make the type icon
			// visible; the other cases set an image but leave it hidden.
			switch (type) {
			case 1:
			case 2:
			case 18:
			case 19:
				holder.messageTypeView.setVisibility(View.GONE);
				holder.messageView.setTextColor(0xff8b8a8a);
				break;
			case 3:
			case 4:
			case 11:
				holder.messageTypeView.setVisibility(View.GONE);
				holder.messageTypeView.setImageResource(R.drawable.seldenia_conversation_image);
				holder.messageView.setTextColor(0xff3598dc);
				break;

			case 5:
			case 6:
				holder.messageTypeView.setVisibility(View.GONE);
				holder.messageTypeView.setImageResource(R.drawable.seldenia_conversation_location);
				holder.messageView.setTextColor(0xff3598dc);
				break;

			case 7:
			case 8:
			case 12:
				holder.messageTypeView.setVisibility(View.GONE);
				holder.messageTypeView.setImageResource(R.drawable.seldenia_conversation_voice);
				holder.messageView.setTextColor(0xff3598dc);
				break;

			case 9:
			case 10:
				holder.messageTypeView.setVisibility(View.GONE);
				holder.messageTypeView.setImageResource(R.drawable.seldenia_conversation_sticker);
				holder.messageView.setTextColor(0xff3598dc);
				break;
				
			case 13:
				holder.messageTypeView.setVisibility(View.GONE);
				holder.messageTypeView.setImageResource(R.drawable.seldenia_conversation_notify);
				holder.messageView.setTextColor(0xff3598dc);
				break;
			case 14:
			case 15:
				holder.messageTypeView.setVisibility(View.GONE);
				holder.messageTypeView.setImageResource(R.drawable.seldenia_conversation_file);
				holder.messageView.setTextColor(0xff3598dc);
				break;
			case 16:
				holder.messageTypeView.setVisibility(View.VISIBLE);
				// Status 7 on a type 16 message is drawn in red with the missed-call icon.
				if (conversation.topFlag == 7) {
					holder.messageTypeView.setImageResource(R.drawable.seldenia_ic_call_miss);
					holder.messageView.setTextColor(Color.RED);
				} else {
					holder.messageTypeView.setImageResource(R.drawable.seldenia_ic_call_to);
					holder.messageView.setTextColor(0xff3598dc);
				}
				break;
			case 17:
				holder.messageTypeView.setVisibility(View.VISIBLE);
				holder.messageTypeView.setImageResource(R.drawable.seldenia_ic_call_sent);
				holder.messageView.setTextColor(0xff3598dc);
				break;
			case 20:
				holder.messageTypeView.setVisibility(View.VISIBLE);
				holder.messageTypeView.setImageResource(R.drawable.seldenia_ic_callout);
				holder.messageView.setTextColor(0xff3598dc);
				break;
			default:
				holder.messageTypeView.setVisibility(View.GONE);
				break;
			}
			
			time = conversation.draft;
			
			// Reset here because a group with pending members below hides the avatar and shows the
			// channel icon instead.
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.channelIcon.setVisibility(View.GONE);
			switch (conversationType) {
			case 1: //chat single
				name = conversation.avatarUrl;
				AzContact contact;
				// The cached contact's name wins over the stored conversation name. Otherwise a
				// temporary contact carries the name, and sort name if any, so the avatar loader
				// still has something to draw from.
				contact = ContactCache2.SingletonHolder.getInstance().getContactById(conversation.chatId);
				if (contact != null) {
					SeldeNiaUtils.loadContactAvatar(mContext, contact, holder.avatarView, true);
					name = contact.getName();
				} else {
					contact = new AzContact();
					contact.setName(name);
					if(conversation.extra != null)
						contact.setSortName(conversation.extra);
					SeldeNiaUtils.loadContactAvatar(mContext, contact, holder.avatarView, true);
				}
				holder.chatTypeView.setVisibility(View.GONE);
				holder.messageView.setText(messageContent);
				break;
			case 2:
				// The name comes from the room held in ChatState, not from this conversation; with
				// no room it stays empty.
				AzRoom room = ChatState.ChatStateHolder.getInstance().room;
				if(room != null) {
					name = room.name;
				}
				// Cases 2 and 4 show the raw last text, so they do not get the photo placeholder
				// text set above.
				holder.messageView.setText(conversation.title);
				holder.chatTypeView.setVisibility(View.GONE);
				break;
			case 3:
				// When the group is not found, the row is returned without setting name, time,
				// unread badge or state.
				ContactGroup group = AppState.daoHelper.getGroup(conversation.chatId);
				if (group != null) {
					// A pending count of 0 shows the group avatar and a positive count shows the
					// channel icon. A negative count leaves the name empty and the avatar as reset
					// above.
					if (group.getPendingCount() == 0) {
						name = group.getName();
						SeldeNiaUtils.loadGroupAvatar(mContext, group, holder.avatarView, true);
					} else {
						if (group.getPendingCount() > 0) {
							name = group.getName();
							holder.avatarView.setVisibility(View.GONE);
							holder.channelIcon.setVisibility(View.VISIBLE);
						}
					}
					holder.chatTypeView.setVisibility(View.GONE);
					SpannableString ss= null;
					// highlight the sender prefix up to and including the first ':'
					int startC = messageContent.indexOf(":")+1;
					// messageContent must be non-null here, since indexOf would throw.
					ss = new SpannableString(messageContent);
					// For "Bob: hi", startC is 4 and "Bob:" is coloured; with no ':' indexOf gives
					// -1, startC is 0 and no span is set.
					if (startC > 0)
						ss.setSpan(new ForegroundColorSpan(0xff3598dc), 0, startC, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					holder.messageView.setText(ss);
				} else {
					return convertView;
				}
				break;
			case 4:
				ContactGroup groupNoName = AppState.daoHelper.getBroadcast(conversation.chatId);
				if (groupNoName != null) {
					name = groupNoName.getName();
					SeldeNiaUtils.loadGroupAvatar(mContext, groupNoName, holder.avatarView, true);
				} else {
					return convertView;
				}
				holder.messageView.setText(conversation.title);
				break;
			}
			
			holder.nameView.setText(name);
			holder.timeView.setText(time);
			
			// The badge only shows for positive counts; zero or negative hides it.
			int unreadCount = conversation.getMessageCount();
			if (unreadCount > 0) {
				holder.notifyView.setVisibility(View.VISIBLE);
				String quantity = String.valueOf(unreadCount);
				holder.quantityView.setText(quantity);
			} else holder.notifyView.setVisibility(View.GONE);
			
			// The delivery-state icon is skipped for incoming last messages (sendStatus 2) and for last-message types 13, 16,
			// 17 and 20.
			if (conversation.sendStatus != 2 && 
					type != 13 && 
					type != 16 &&
					type != 17 &&
					type != 20) {
				
				// image view status
				holder.stateView.setVisibility(View.VISIBLE);
				// Statuses -4, -2 and any unlisted value, including 7, hide the icon.
				lastType = conversation.topFlag;
				switch (lastType) {
				case -4:
					holder.stateView.setVisibility(View.GONE);
					break;
				case -3:
					holder.stateView.setImageResource(R.drawable.seldenia_message_error);
					break;
				case -2:
					holder.stateView.setVisibility(View.GONE);
					break;
				case -1:
					holder.stateView.setImageResource(R.drawable.seldenia_message_block);
					break;
				case 1:
					holder.stateView.setImageResource(R.drawable.seldenia_message_sending);
					break;
				case 2:
					holder.stateView.setImageResource(R.drawable.seldenia_message_sent);
					break;
				case 3:
					holder.stateView.setImageResource(R.drawable.seldenia_message_delivered);
					break;
				default:
					holder.stateView.setVisibility(View.GONE);
					break;
				}
				// Given the outer condition, only conversation type 4 can reach this branch; its
				// rows never show delivery state.
				if (type == 17
						|| type == 16
						|| (type == 20)
						|| (conversationType == 4)) {
					holder.stateView.setVisibility(View.GONE);
				}
			} else {
				holder.stateView.setVisibility(View.GONE);
			}
			// Only mode 1 repaints the background, so mode 2 rows keep whatever background the
			// layout or an earlier use gave them.
			if (viewMode == 1) {
				int color = selectedItems.get(position) ? mContext.getResources().getColor(R.color.seldenia_item_selected) : Color.TRANSPARENT;
				convertView.setBackgroundColor(color);				
			}
			break;
		case 3:
			// Favorite rows use their own layout; their holder only fills nameView and avatarView.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.seldenia_row_favorite_conversations, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.im_avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			switch (conversationType) {
			case 1: 
				name = conversation.avatarUrl;
				AzContact contact;
				contact = ContactCache2.SingletonHolder.getInstance().getContactById(conversation.chatId);
				if (contact != null) {
					SeldeNiaUtils.loadContactAvatar(mContext, contact, holder.avatarView, true);
					name = contact.getName();
				} else {
					contact = new AzContact();
					contact.setName(name);
					if(conversation.extra != null)
						contact.setSortName(conversation.extra);
					SeldeNiaUtils.loadContactAvatar(mContext, contact, holder.avatarView, true);
				}
				break;
			case 2:
				AzRoom room = ChatState.ChatStateHolder.getInstance().room;
				// With no current room the row is returned without a name or avatar update.
				if (room == null) {
					return convertView;
				}
				name = room.name;
				SeldeNiaUtils.loadRoomAvatar(mContext, room, holder.avatarView, true);
				holder.stateView.setVisibility(View.GONE);
				break;
			case 3:
				ContactGroup group = AppState.daoHelper.getGroup(conversation.chatId);
				if (group != null) {
					name = group.getName();
					SeldeNiaUtils.loadGroupAvatar(mContext, group, holder.avatarView, true);
				} else {
					return convertView;
				}
				break;
			case 4:
				ContactGroup groupNoName = AppState.daoHelper.getBroadcast(conversation.chatId);
				if (groupNoName != null) {
					name = groupNoName.getName();
					SeldeNiaUtils.loadGroupAvatar(mContext, groupNoName, holder.avatarView, true);
				} else {
					return convertView;
				}
				break;
			}
			holder.nameView.setText(name);
			break;
		}
		return convertView;
	}
	/**
	 * Filled once per inflated row and stored in the row's tag for reuse.
	 */
	private static final class ViewHolder {
		TextView nameView;
		TextView messageView;
		TextView timeView;
		TextView quantityView;
		ImageView avatarView;
		View notifyView;
		ImageView stateView;
		ImageView chatTypeView;
		ImageView messageTypeView;
		CheckBox selectBox;
		View channelIcon;
	}
}
