/*
 * Turns the friends array of a packet into a list of new Contact objects and broadcasts it as
 * suggested friends. Each JSON entry is read field by field into a fresh Contact that is put in
 * neither the cache nor the database, so the list exists only for the broadcast. An entry that
 * fails to parse is printed and skipped, so the list can be shorter than the array.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendBatchHandler extends PacketHandler {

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
        // A non-empty avatarSmall gets the .150.jpg suffix, so "abc" becomes "abc.150.jpg", and an
        // empty value stays empty. setAvatarSmall below still receives the raw value.
        if (avatar != null && avatar.length() > 0) {
          avatar = avatar + ".150.jpg";
        } else {
          avatar = "";
        }

        String name = contact.optString("fullname");
        String nameAscii = contact.optString("fullnameAscii");
        int status = contact.getInt("status");

        int relationType = contact.getInt("relType");
        int userId = contact.getInt("userId");
        int privacyComment = contact.getInt("privacyComment");
        int privacyReceiveMessage = contact.getInt("privacyReceiveMessage");
        int privacyPostProfile = contact.getInt("privacyPostProfile");
        int privacyViewProfile = contact.getInt("privacyViewProfile");
        int priority = contact.getInt("modified");
        String statusMessage = contact.optString("statusMessage");

        Contact contactInfo = new Contact();
        contactInfo.setUserId(userId);
        contactInfo.setAvatarPath(avatar);
        contactInfo.setAvatarSmall(contact.optString("avatarSmall"));
        contactInfo.setName(name);
        contactInfo.setAlias(nameAscii);
        contactInfo.setPriority(priority);
        // The privacy fields go into rank, score, level and count, relType into role, sex into
        // gender, status into age and statusMessage into title. The save, sync and update handlers
        // use the same field mapping.
        contactInfo.setRank(privacyComment);
        contactInfo.setScore(privacyPostProfile);
        contactInfo.setLevel(privacyReceiveMessage);
        contactInfo.setCount(privacyViewProfile);
        contactInfo.setRole(relationType);
        contactInfo.setGender(sex);
        contactInfo.setAge(status);
        contactInfo.setTitle(statusMessage);
        contactList.add(contactInfo);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    BroadcastSender.sendSuggestedFriends(contactList);
  }
}
