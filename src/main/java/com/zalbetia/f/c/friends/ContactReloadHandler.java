/*
 * Broadcasts a friend-load event, then reads the current user's contacts from the local database
 * and looks each one up in the contact cache.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import java.util.List;

public class ContactReloadHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    // The broadcast goes out before the database is read, so listeners are told whatever the list
    // holds.
    BroadcastSender.sendLoadFriend();
    List<Contact> contactList = AppState.dbHelper.listContacts(AppState.myUserId);
    // A null or empty list skips the loop.
    if (contactList != null && contactList.size() > 0) {
      for (int i = 0; i < contactList.size(); i++) {
        Contact contactDb = contactList.get(i);
        int userId = contactDb.getUserId();
        Contact contactCached = ContactCache.getInstance().getContactOrFetch(userId, false);
        if (contactCached == null) {
        }
      }
    }
  }
}
