/*
 * Reports a push token to the server. register saves the token in preferences, then builds a
 * REGISTER_PUSH_NOTIFICATION packet with the id, type 1 and the package name. unregister sends
 * only the id. Both hand their packet to PacketSenderThread's queue.
 */
package com.seldenia.push;

import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.util.PrefsHelper;

public final class PushRegistrar {

  public static void register(String id, String packageName) {
    PrefsHelper.putString("com.seldenia.gcm.token", id);

    Packet packet = new Packet(ServiceType.REGISTER_PUSH_NOTIFICATION);
    packet.putValue("id", id);
    packet.putValue("type", 1);
    packet.putValue("appBundleId", packageName);
    PacketSenderThread.getInstance().enqueue(packet);
  }

  public static void unregister(String id) {
    Packet p = new Packet(ServiceType.UNREGISTER_PUSH_NOTIFICATION);
    p.putValue("id", id);
    PacketSenderThread.getInstance().enqueue(p);
  }
}
