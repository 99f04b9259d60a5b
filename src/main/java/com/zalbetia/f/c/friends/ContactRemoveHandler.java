/*
 * Handles an unfriend result: reads r, type and targetUserId, drops the contact from the cache
 * only when r is 1 and type is 2, and broadcasts the result whenever all three fields parse.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class ContactRemoveHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    packet.parseBody();
    try {
      int resultStatus = packet.getInteger("r");
      int type = packet.getInteger("type");
      int targetUserId = packet.getInteger("targetUserId");
      if (resultStatus == 1 && type == 2) {
        ContactCache.getInstance().removeContact(targetUserId);
      }
      // The broadcast runs whether or not the cache changed, but a JSONException while reading the
      // fields skips it.
      BroadcastSender.sendUnfriend(resultStatus, type, targetUserId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
