/*
 * Reads one page of the block list, which is the friends array plus a noMore flag, and broadcasts
 * both together. For each entry it refreshes status and last-visit time on the cached contact,
 * creating one if absent. It also builds a separate new Contact with avatar, name, gender, id and
 * blockType for the broadcast list. A parse failure stops the loop, but the entries read so far
 * are still broadcast.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendPageHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    packet.parseBody();
    List<Contact> localContacts = new ArrayList<Contact>();
    // noMore stays false if the exception comes before the flag is read.
    boolean noMoreBoolean = false;
    try {
      JSONArray friends = (JSONArray) packet.getValue("friends");
      noMoreBoolean = packet.getBoolean("noMore");
      if (friends != null && friends.length() > 0) {
        int friendCount = friends.length();
        for (int i = 0; i < friendCount; i++) {
          JSONObject jfriend = friends.getJSONObject(i);
          String name = jfriend.getString("fullname");
          int userId = jfriend.getInt("userId");
          int status = jfriend.optInt("status");
          int lastVisitDate = jfriend.optInt("lastVisitDate");
          Contact cacheContact = ContactCache.getInstance().getContactOrFetch(userId, false);
          if (cacheContact == null) {
            cacheContact = new Contact(userId);
            ContactCache.getInstance().putContact(cacheContact);
          }
          cacheContact.setAge(status);
          // lastVisitDate comes in seconds. Multiplying by 1000L makes the product a long, so
          // 2,000,000 becomes 2,000,000,000 ms without int overflow.
          cacheContact.setUpdateTime((lastVisitDate * 1000L));

          // A cached nickname replaces the fullname in the broadcast contact.
          if (cacheContact.getNickname() != null && cacheContact.getNickname().length() > 0) {
            name = cacheContact.getNickname();
          }

          String avatar = jfriend.getString("avatarSmall");
          int sex = jfriend.getInt("sex");
          int blockType = jfriend.getInt("blockType");
          // The broadcast gets this fresh object, not the cached one, so blockType is never
          // written to the cache.
          Contact contact = new Contact();
          contact.setAvatarSmall(avatar);
          contact.setName(name);
          contact.setGender(sex);
          contact.setUserId(userId);
          contact.setBlockState(blockType);

          localContacts.add(contact);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    final boolean noMore = noMoreBoolean;
    final List<Contact> blockedList = localContacts;
    BroadcastSender.sendBlockedUserList(blockedList, noMore);
  }
}
