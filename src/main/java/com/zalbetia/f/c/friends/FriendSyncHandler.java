/*
 * Synchronises the friend list from the friends array into the shared contact cache and the local
 * database, without broadcasting. For each entry it reads the server fields and lets a local
 * contact matched by phone number override the names. It then merges everything into the cached
 * Contact, creating one if absent, and writes to the database. New users are inserted, and
 * existing rows are rewritten only when the modified value or the alias differs. A JSON error
 * skips only that entry.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.util.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSyncHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {

    packet.parseBody();

    JSONArray contacts = (JSONArray) packet.getValue("friends");
    for (int i = 0; i < contacts.length(); i++) {
      try {
        JSONObject contact = contacts.getJSONObject(i);
        int userId = contact.getInt("userId");

        // optString returns an empty string for a missing key, so trim never sees null here.
        // phoneNumber uses a null default instead, so a missing number skips the phone lookup.
        String aliasName = contact.optString("aliasName").trim();
        String aliasNameAscii = contact.optString("aliasNameAscii").trim();

        String name = contact.optString("fullname").trim();
        String phoneNumber = contact.optString("phoneNumber", null);
        String nameAscii = contact.optString("fullnameAscii").trim();

        int sex = contact.getInt("sex");

        String avatar = contact.optString("avatarSmall");
        if (avatar != null && avatar.length() > 0) {
          avatar = avatar + ".150.jpg";
        } else {
          avatar = "";
        }

        int status = contact.getInt("status");

        int relationType = contact.getInt("relType");
        // Unlike the save handler, missing privacy fields default to 0 here instead of failing the
        // entry.
        int privacyComment = contact.optInt("privacyComment");
        int privacyReceiveMessage = contact.optInt("privacyReceiveMessage");
        int privacyPostProfile = contact.optInt("privacyPostProfile");
        int privacyViewProfile = contact.optInt("privacyViewProfile");

        int priority = contact.getInt("modified");
        String statusMessage = contact.optString("statusMessage");
        int macOs = contact.getInt("type");
        int lastOnline = contact.optInt("lastVisitDate");

        // A phone-number match replaces both name pairs with the local contact's name and alias,
        // so the locally saved name wins over the server's.
        if (phoneNumber != null) {
          Contact localContact = AppState.dbHelper.getContactByPhone(phoneNumber);
          if (localContact != null) {
            name = localContact.getName();
            nameAscii = localContact.getAlias();
            aliasName = localContact.getName();
            aliasNameAscii = localContact.getAlias();
          }
        }

        Contact contactInfo = ContactCache.getInstance().getContactOrFetch(userId, false);
        if (contactInfo == null) {
          contactInfo = new Contact(userId);
          ContactCache.getInstance().putContact(contactInfo);
        }
        contactInfo.setAvatarPath(avatar);
        contactInfo.setAvatarSmall(contact.optString("avatarSmall"));
        contactInfo.setName(name);
        contactInfo.setAlias(nameAscii);
        contactInfo.setPriority(priority);
        contactInfo.setRank(privacyComment);
        contactInfo.setScore(privacyPostProfile);
        contactInfo.setLevel(privacyReceiveMessage);
        contactInfo.setCount(privacyViewProfile);
        contactInfo.setRole(relationType);
        contactInfo.setGender(sex);
        contactInfo.setAge(status);
        contactInfo.setTitle(statusMessage);
        contactInfo.setType(macOs);
        long lastOnlineDate = lastOnline;
        contactInfo.setUpdateTime(lastOnlineDate * 1000L);
        contactInfo.setUsername(phoneNumber);
        // When userId equals AppState.myUserId, the alias is set to the full name instead of
        // the server alias.
        if (userId != AppState.myUserId) {
          contactInfo.setNickname(aliasName);
          contactInfo.setRemark(aliasNameAscii);
        } else {
          contactInfo.setNickname(name);
          contactInfo.setRemark(nameAscii);
        }

        // This runs after the platform type above, so each synced contact is stored with type 0.
        contactInfo.setType(0);

        Contact contactDb = AppState.dbHelper.getContact(userId);

        if (contactDb == null) {
          AppState.dbHelper.insertContact(contactInfo);
        } else {
          int priorityDb = contactDb.getPriority();
          String nameDb = contactDb.getNickname();
          // For example, a stored priority of 5 with an incoming 5 and an unchanged alias skips
          // the write, while an incoming modified value of 6 or a different alias triggers an
          // update.
          if (priorityDb != priority || (aliasName != null && !aliasName.equals(nameDb))) {
            AppState.dbHelper.updateContact(contactInfo);
          }
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }
}
