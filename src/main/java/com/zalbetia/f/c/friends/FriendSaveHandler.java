/*
 * Stores newly added friends from the friends array. Each entry is merged into the shared contact
 * cache and inserted into the local database when no row exists for its userId. Afterwards a
 * new-friend flag is set in shared preferences, and the array length is stored in
 * AppState.retryCount and broadcast. Entries that fail JSON parsing are printed and skipped, but
 * they still count toward that total.
 */
package com.zalbetia.f.c.friends;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSaveHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {

    packet.parseBody();

    JSONArray contacts = (JSONArray) packet.getValue("friends");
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

        String aliasName = contact.optString("aliasName");
        String aliasNameAscii = contact.optString("aliasNameAscii");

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
        int platform = contact.getInt("type");
        // optInt gives 0 when lastVisitDate is absent, so the update time becomes 0.
        int lastOnline = contact.optInt("lastVisitDate");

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
        contactInfo.setType(platform);
        long lastOnlineDate = lastOnline;
        // The seconds value is widened to long first, so multiplying by 1000 cannot overflow int.
        contactInfo.setUpdateTime(lastOnlineDate * 1000L);
        // phoneNumber falls back to null, not an empty string, when the key is missing.
        contactInfo.setUsername(contact.optString("phoneNumber", null));
        // The alias name pair goes into nickname and remark, separate from the fullname pair in
        // name and alias.
        contactInfo.setNickname(aliasName);
        contactInfo.setRemark(aliasNameAscii);
        // This overrides the platform type set above, so each contact saved here ends with type 1.
        contactInfo.setType(1);

        // Existing rows are left as they are, and only the cached copy is refreshed for them.
        boolean isExisted = (AppState.dbHelper.getContact(userId) != null);

        if (!isExisted) {
          AppState.dbHelper.insertContact(contactInfo);
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    SharedPreferences settings = AppState.appContext.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putBoolean("com.bchat.is_new_friend", true);
    // commit writes the preference synchronously, before the broadcast goes out.
    editor.commit();
    AppState.retryCount = contacts.length();
    BroadcastSender.sendNewFriend(AppState.retryCount);
  }
}
