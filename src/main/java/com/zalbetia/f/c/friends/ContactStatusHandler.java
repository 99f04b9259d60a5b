/*
 * Handles an incoming friend-request response for userId: broadcasts r, userId and type, then
 * gives the cached contact role 2 and saves it to the local database, or requests user info when
 * the contact isn't cached.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.UserInfoRequests;

public class ContactStatusHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    packet.parseBody();
    try {
      int resultStatus = packet.getInteger("r");
      int userId = packet.getInteger("userId");
      int type = packet.getInteger("type");

      BroadcastSender.sendMakeFriendResponse(resultStatus, userId, type);

      Contact contactCache = ContactCache.getInstance().getContactOrFetch(userId, false);

      if (contactCache == null) {
        UserInfoRequests.requestUserInfo(userId, packet);
      } else {
        Contact contactDb = AppState.dbHelper.getContact(userId);
        // Role is fixed at 2 here, while the relation reply uses the result code as the role.
        contactCache.setRole(2);
        if (contactDb == null) {
          AppState.dbHelper.insertContact(contactCache);
        } else {
          AppState.dbHelper.updateContact(contactCache);
        }
      }
    } catch (Exception e) {
      // Any exception, not only a JSON error, is printed and ends handling.
      e.printStackTrace();
    }
  }
}
