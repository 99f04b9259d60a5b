/*
 * Collects a room's member list, which can arrive over several packets ending with one marked done
 * = 1. The static receivingMembers flag records whether a list is in progress, so ChatState's
 * contacts are cleared only at the start of a new list. Each member is taken from ContactCache2 or
 * newly created, then filled from the packet and added to ChatState. On the done packet a
 * JOIN_ROOM intent carries the members parsed from that packet only; the full set gathered across
 * packets lives in ChatState.
 */
package com.seldenia.chat.handler;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.cache.ChatState;
import com.seldenia.cache.ContactCache2;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoomMembersHandler extends PacketHandler {

    /**
     * Shared across all handler instances; it starts false, so the first member packet seen clears
     * the list.
     */
    private static boolean receivingMembers;

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        List<AzContact> listContact = new ArrayList<>();
        new HashMap<>();
        try {
            int doneFlag = packet.getInteger("done");
            JSONArray membersArray = (JSONArray) packet.getValue("members");
            if (membersArray != null) {
                // Room contacts are cleared when the first members packet of a list arrives, then
                // refilled across the packets up to the done packet.
                if (!receivingMembers) {
                    ChatState.ChatStateHolder.getInstance().contacts.clear();
                }
                for (int i = 0; i < membersArray.length(); i++) {
                    JSONObject memberObj = membersArray.getJSONObject(i);
                    int memberId = memberObj.getInt("userId");
                    AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(
                            memberId);
                    if (contact == null) {
                        // An uncached member gets a fresh AzContact built from the packet fields,
                        // rather than parking the packet as the other handlers do.
                        contact = new AzContact();
                    }
                    memberObj.getInt("joinTime");
                    String fullName = memberObj.getString("fullname");
                    String username = memberObj.getString("username");
                    // The user id is stored through setState; MemberLeaveHandler later matches
                    // members on this value.
                    contact.setState(memberId);
                    contact.setName(fullName);
                    contact.setName(fullName);
                    // The username is kept as the contact's remark, and the fullname as its name.
                    contact.setRemark(username);
                    listContact.add(contact);
                    ChatState.ChatStateHolder.getInstance().addContact(contact);
                }
            }

            // For done values 0, 0, 1, the first packet clears the contacts, the second appends,
            // and the third resets the flag so the next list clears again.
            receivingMembers = doneFlag != 1;

            if (doneFlag == 1) {
                Intent intent = new Intent(NotifyAction.JOIN_ROOM.getKey());
                intent.putParcelableArrayListExtra("room_contact", (ArrayList<? extends Parcelable>) listContact);
                LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
            }

        } catch (Exception e) {
            // An exception before the flag update leaves receivingMembers unchanged, so a failed
            // packet does not end or start a list.
            e.printStackTrace();
        }
    }
}
