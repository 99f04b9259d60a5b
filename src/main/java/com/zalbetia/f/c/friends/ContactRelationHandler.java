/*
 * Handles the reply to a friend request: reads the result code r and the user id to, broadcasts
 * success or failure, and on success writes the contact's new role into the cache and the local
 * database.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.UserInfoRequests;

import org.json.JSONException;

public class ContactRelationHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {

    packet.parseBody();

    try {
      int resultStatus = packet.getInteger("r");
      int to = packet.getInteger("to");

      // Codes 1 and 2 count as success, and the code itself becomes the contact's role, so a reply
      // with r=2 sets role 2.
      if (resultStatus == 1 || resultStatus == 2) {
        BroadcastSender.sendMakeFriendDone(resultStatus, to);

        Contact contactCache = ContactCache.getInstance().getContactOrFetch(to, false);
        // An uncached user gets a user-info request carrying this packet, and nothing is stored
        // now.
        if (contactCache == null) {
          UserInfoRequests.requestUserInfo(to, packet);
        } else {
          Contact contactDb = AppState.dbHelper.getContact(to);
          contactCache.setRole(resultStatus);
          // Whether the database already holds a row for this user decides between insert and
          // update.
          if (contactDb == null) {
            AppState.dbHelper.insertContact(contactCache);
          } else {
            AppState.dbHelper.updateContact(contactCache);
          }
        }

      } else {
        BroadcastSender.sendMakeFriendFail(resultStatus, to);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }

  }
}
