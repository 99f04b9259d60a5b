/*
 * Builds the friend-suggestion list from the friends array and broadcasts it. Each entry is merged
 * into the shared contact cache, creating and caching a Contact when absent. The cached object
 * itself goes into the list, so listeners receive the same instances the cache holds. Nothing is
 * written to the database, and an entry that fails to parse is printed and skipped.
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

public class FriendUpdateHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    packet.parseBody();

    JSONArray contacts = (JSONArray) packet.getValue("friends");
    List<Contact> contactList = new ArrayList<Contact>();
    for (int i = 0; i < contacts.length(); i++) {
      try {
        JSONObject contact = contacts.getJSONObject(i);
        int sex = contact.getInt("sex");

        String avatar = contact.optString("avatarSmall");
        if (avatar != null && avatar.length() > 0) {
          avatar = avatar + ".150.jpg";
        } else {
          avatar = "";
        }

        String name = contact.optString("fullname");
        String nameAscii = contact.optString("fullnameAscii");

        int userId = contact.getInt("userId");
        int privacyComment = contact.getInt("privacyComment");
        int privacyReceiveMessage = contact.getInt("privacyReceiveMessage");
        int privacyPostProfile = contact.getInt("privacyPostProfile");
        int privacyViewProfile = contact.getInt("privacyViewProfile");

        String statusMessage = contact.optString("statusMessage");
        // id is required, so getString throws when it is absent and the entry is dropped. It is
        // stored below as the suggestion id.
        String id = contact.getString("id");

        int status = contact.optInt("status");
        int lastOnline = contact.optInt("lastVisitDate");

        Contact contactInfo = ContactCache.getInstance().getContactOrFetch(userId, false);
        if (contactInfo == null) {
          contactInfo = new Contact(userId);
          ContactCache.getInstance().putContact(contactInfo);
        }

        // A non-empty cached nickname takes precedence over the server fullname.
        if (contactInfo.getNickname() != null && contactInfo.getNickname().length() > 0) {
          name = contactInfo.getNickname();
        }

        contactInfo.setAge(status);
        // lastOnline is in seconds. Multiplying by 1000L promotes it to long, so 3,000,000 s
        // becomes 3,000,000,000 ms rather than wrapping.
        contactInfo.setUpdateTime((lastOnline * 1000L));

        contactInfo.setSuggestionId(id);
        contactInfo.setUserId(userId);
        contactInfo.setAvatarPath(avatar);
        contactInfo.setAvatarSmall(contact.optString("avatarSmall"));
        contactInfo.setName(name);
        contactInfo.setAlias(nameAscii);
        contactInfo.setRank(privacyComment);
        contactInfo.setScore(privacyPostProfile);
        contactInfo.setLevel(privacyReceiveMessage);
        contactInfo.setCount(privacyViewProfile);
        contactInfo.setGender(sex);
        contactInfo.setTitle(statusMessage);
        contactList.add(contactInfo);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    BroadcastSender.sendFriendSuggestion(contactList);
  }
}
