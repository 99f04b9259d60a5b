/*
 * Handles the server's result for a group invite. Only when "r" is 0 are the users accepted in
 * "inviteResult" added to the stored group's contact-id JSON. The group's type and cached count
 * are then updated and it is saved and broadcast. A system notice message naming the invited users
 * is written into the group conversation, then a local broadcast and the SDK group listener report
 * r.
 */
package com.seldenia.chat.handle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.cache.ContactCache2;
import com.seldenia.callback.IntEventCallback;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.NotifyAction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupInviteHandler extends PacketHandler {
    /**
     * Handles the server's result for inviting users into a group.
     */
    @Override
    public final void handle(Packet input) {
        input.parseJson();
        try {
            // Only an r of 0 is acted on. Any other value produces no database change, broadcast
            // or listener call.
            int r = input.getInteger("r");

            int groupId = input.getInteger("group");
            // "inviteResult" is expected to be an array of objects with "user" and "r". Only
            // entries whose own r is 0 are added.
            JSONArray mids = (JSONArray) input.getValue("inviteResult");
            int msgId = input.optInteger("msgId", 0);
            if (r == 0) {
                ContactGroup info = AppState.daoHelper.getGroup(groupId);
                if (info != null) {
                    JSONArray selectedIdss;
                    String selectedIds = info.getContactIdsJson();
                    // The stored id list is parsed as a JSON array. A malformed string throws
                    // JSONException, which ends the handler before either broadcast.
                    selectedIdss = new JSONArray(selectedIds);
                    JSONArray arrays = new JSONArray();
                    for (int i = 0; i < mids.length(); i++) {
                        JSONObject mid = mids.getJSONObject(i);
                        int uid = mid.getInt("user");
                        if (mid.getInt("r") == 0) {
                            selectedIdss.put(uid);
                            arrays.put(uid);
                        }
                    }
                    info.setContactIdsJson(selectedIdss.toString());
                    info.setType(ContactGroup.TYPE_OFF);
                    // The cached count is the length after merging, so 3 existing ids plus 2
                    // accepted gives 5.
                    info.setCachedCount(selectedIdss.length());
                    AppState.daoHelper.updateGroup(info);
                    GroupBroadcaster.broadcastInviteGroup(groupId);
                    // The notice is written only when the group exists locally, and it names only
                    // the accepted ids collected in arrays.
                    addInviteNotice(info, arrays, msgId);
                }
                // The local broadcast and the listener fire whenever r is 0, even when the group
                // was not found locally.
                Intent intent = new Intent(NotifyAction.INVITE_CHAT_GROUP.getKey());
                intent.putExtra("r", r);
                LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
                IntEventCallback groupListener = SeldeNiaSdk.getInstance().getGroupListener();
                if (groupListener != null) {
                    groupListener.onCancelPair(groupId, r);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the notice as the current user's name, the invited text, then each known contact's
     * name. Entries are separated by commas, and unknown ids add only a comma. For ids A, B and
     * unknown C the loop gives "Me invited X A, B,", and the trailing comma is then stripped.
     */
    private static void addInviteNotice(ContactGroup info, JSONArray selectedDoubles, int msgId) {
        AzContact settings = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
        String dbName = settings == null ? AppState.appContext.getString(R.string.seldenia_you) : settings.getName();
        String notice = dbName + " " + AppState.appContext.getString(R.string.seldenia_invited_the_group);
        boolean shouldWrite = true;
        boolean isUpdate = false;
        int unReadTotal = 0;
        for (int i = 0; i < selectedDoubles.length(); i++) {
            try {
                int id = selectedDoubles.getInt(i);
                settings = ContactCache2.SingletonHolder.getInstance().getContactById(id);
                if (settings != null) {
                    if (i == 0) {
                        notice += " " + settings.getName();
                    } else {
                        notice += " " + settings.getName();
                    }
                }
                if (i < selectedDoubles.length() - 1) {
                    notice += ",";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A trailing comma remains only when the last id had no cached contact. With an empty
        // array the notice simply ends with the invited text.
        if (notice.charAt(notice.length() - 1) == ',') {
            notice = notice.substring(0, notice.length() - 1);
        }
        int myId = info.getGroupId();
        Date date = new Date();
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage item = new IMMessage(myId, AppState.myUserId, notice, timestamp, 13, 3);
        item.setSendState(1);
        item.title = DateUtils.formatTime(date);
        item.chatType = msgId;
        AppState.dbHelper.insertMessage(item);
        int ret = 0;
        Conversation session = AppState.dbHelper.findConversation(myId, 3);
        if (session != null) {
            // The existing conversation id is kept even when shouldWrite turns false, so the
            // notice is still linked to that conversation.
            ret = session.sessionType;
            // an existing conversation is only overwritten when this notice is not older than its last message
            shouldWrite = timestamp.compareTo(session.lastMessage) >= 0;
            unReadTotal = session.getMessageCount();
            isUpdate = true;
        } else {
            session = new Conversation();
        }
        // A new conversation always has shouldWrite true. An existing one is overwritten only when
        // this notice is at least as recent.
        if (shouldWrite) {
            session.chatId = myId;
            session.title = notice;
            session.lastMessage = timestamp;
            session.sendStatus = 3;
            session.position = 13;
            session.visibility = 3;
            session.setMessageCount(unReadTotal);
            session.avatarUrl = info.getName();
            session.extra = info.getDescription();
            session.draft = SeldeNiaUtils.formatMessageDate(timestamp, AppState.appContext);
            session.syncTime = 0;

            if (isUpdate) {
                AppState.dbHelper.updateConversation(session);
            } else {
                ret = AppState.dbHelper.insertConversation(session);
            }
        }

        // The notice is linked to the conversation id and re-saved, whether or not the
        // conversation itself was rewritten.
        item.chatTarget = ret;
        AppState.dbHelper.updateMessage(item);
    }
}
