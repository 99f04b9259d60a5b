/*
 * Broadcasts that a nearby friend has left, using the packet's userId field. A JSON error while
 * reading that field is printed and nothing is sent.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class FriendRemoveHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {

    packet.parseBody();

    try {
      BroadcastSender.sendWifiFriendLeave(packet.getInteger("userId"));
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }
}
