/*
 * Relays a block or unblock result to listeners: reads r, type and targetUser and broadcasts them.
 * In the call, the target id comes before the action type.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class TargetStatusHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    packet.parseBody();
    try {

      int status = packet.getInteger("r");
      int actionType = packet.getInteger("type");
      int targetUserId = packet.getInteger("targetUser");
      BroadcastSender.sendBlockUser(status, targetUserId, actionType);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
