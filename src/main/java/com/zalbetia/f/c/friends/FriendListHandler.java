/*
 * Builds the list of nearby friends from the friends array and broadcasts it. Each entry other
 * than the current user is merged into the shared contact cache, and a new Contact is created and
 * cached when none exists, so cached contacts are updated in place before the broadcast. The try
 * covers both the loop and the broadcast, so any parse error ends the loop and skips the
 * broadcast.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    packet.parseBody();
    List<Contact> contactList = new ArrayList<Contact>();
    try {
      JSONArray friends = (JSONArray) packet.getValue("friends");
      // A null or empty array still broadcasts an empty list.
      if (friends != null && friends.length() > 0) {
        int friendCount = friends.length();
        for (int i = 0; i < friendCount; i++) {
          JSONObject jfriend = friends.getJSONObject(i);
          String name = jfriend.getString("fullname");
          int userId = jfriend.getInt("userId");

          String avatar = jfriend.optString("avatarSmall");
          if (avatar != null && avatar.length() > 0) {
            avatar = avatar + ".150.jpg";
          } else {
            avatar = "";
          }

          int sex = jfriend.getInt("sex");
          String statusMessage = jfriend.optString("statusMessage");
          int status = jfriend.getInt("status");
          // ignore myself
          if (userId != AppState.myUserId) {
            Contact cacheContact = ContactCache.getInstance().getContactOrFetch(userId, false);
            if (cacheContact == null) {
              cacheContact = new Contact(userId);
              ContactCache.getInstance().putContact(cacheContact);
            } else if (cacheContact != null && cacheContact.getNickname() != null && cacheContact.getNickname().length() > 0) {
              name = cacheContact.getNickname();
            }

            cacheContact.setAvatarSmall(jfriend.optString("avatarSmall"));
            cacheContact.setAvatarPath(avatar);
            cacheContact.setName(name);
            cacheContact.setGender(sex);
            cacheContact.setUserId(userId);
            cacheContact.setTitle(statusMessage);
            cacheContact.setAge(status);

            contactList.add(cacheContact);
          }
        }
      }
      BroadcastSender.sendWifiFriends(contactList);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
