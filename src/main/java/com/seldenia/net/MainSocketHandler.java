/*
 * Handles the chat-server connection. Incoming packets go to the PacketHandler registered for
 * their service code, and a new connection logs in. On a disconnect, the running flag decides
 * between retrying login after a growing delay and marking the SDK logged out.
 */
package com.seldenia.net;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

public final class MainSocketHandler extends SocketHandler {
    public boolean running = true;
    private boolean paused = true;

    private int baseDelay = 500;
    private int maxDelay = 30000;
    private int currentDelay = baseDelay;

    @Override
    protected final void onPacket(Packet packet, SocketConnection socket) {
        // Stamps the socket with the time of the latest received packet.
        socket.startTime = System.currentTimeMillis();

        packet.toString();

        PacketHandler handler = PacketHandler.handlers.get(packet.service);
        // Packets with no registered handler are dropped, and a handler's exception is printed so
        // it does not reach the caller.
        if (handler != null) {
            try {
                handler.handle(packet);
            } catch (Exception e) {
                e.printStackTrace();
                handler.toString();
            }
        } else {
            packet.toString();
        }
    }

    // login
    @Override
    protected final void onConnected() {
        currentDelay = baseDelay;
        if (paused) {
            ChatSocketManager.login();
        }
    }

    // reconnect
    @Override
    protected final void onLoop() {
        BroadcastSender.broadcastDisconnected();
        ChatSocketManager.connected = false;

        if (running) {
            try {
                Thread.sleep(currentDelay);
                // The delay grows by half each time up to 30 s, e.g. 500, 750, 1125, 1687 ms;
                // onConnected resets it to 500.
                currentDelay = (int) (currentDelay * 1.5);
                if (currentDelay > maxDelay) {
                    currentDelay = maxDelay;
                }
            } catch (InterruptedException ignore) {
            }
            SeldeNiaSdk.getInstance().login(SeldeNiaSdk.getSeldeNiaUserId(),
                    SeldeNiaSdk.getCredentials(), SeldeNiaSdk.getFullName());
        } else {
            SeldeNiaSdk.getInstance().setLoggedIn(false);
            SeldeNiaSdk.getInstance().setReady(false);
            SeldeNiaSdk.getInstance().getServiceHandler().onItemRemoved(SeldeNiaSdk.getInstance());
        }
    }
}
