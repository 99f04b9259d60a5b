/*
 * Drives the connection used to find a chat server. It cycles through the ServerConfig addresses
 * until one answers. On a GET_NONCE reply, it stores the chat server's ip and port in
 * ChatSocketManager and verifies the socket, and once a port is stored, disconnects here no longer
 * trigger retries.
 */
package com.seldenia.net;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.exception.AzException;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.ServerConfig;

import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public final class MasterHandler extends SocketHandler {
  /**
   * Static, so the count of addresses tried is shared by every instance; it starts at 1 to count
   * the first address.
   */
  private static int attempt = 1;
  private boolean enabled = true;
  private CountDownLatch readyLatch = null;

  private boolean retryForever = true;
  private int retryDelay = 2000;
  private int maxRetryDelay = 45000;

  /**
   * Handles a packet from the master server.
   */
  @Override
  protected final void onPacket(Packet packet, SocketConnection socket) {
    SeldeNiaUtils.getInitials("From master server: " + packet);

    if (packet.service == ServiceType.GET_NONCE.code) {
      packet.parseJson();
      try {
        int port = packet.getInteger("port");
        ChatSocketManager.serverHost = packet.getString("ip");
        ChatSocketManager.serverPort = port;

        SeldeNiaSdk.getInstance().verifySocket();
        BroadcastSender.broadcastConnected();
      } catch (JSONException e) {
        SeldeNiaSdk.getInstance().getServiceHandler()
            .onItemAddedWith(SeldeNiaSdk.getInstance(), new AzException());
      }

      if (readyLatch != null) {
        readyLatch.countDown();
      }
    }
  }

  /** Connected to the master server **/
  @Override
  protected final void onConnected() {
    // After a successful connection, the next full retry round waits only 200 ms and grows from
    // there: 200, 300, 450 ms and so on, up to 45000.
    retryDelay = 200;

    SeldeNiaSdk.getInstance().setLoggedIn(true);
    if (!SeldeNiaSdk.getInstance().isReady()) {
      SeldeNiaSdk.getInstance().requestNonce();
    }
  }

  /**
   * Try to reconnect
   */
  @Override
  protected final void onLoop() {
    if (ChatSocketManager.serverPort != 0) {
      return;
    }

    // Tries each address once before backing off: with three addresses, attempts 1 to 3 move the
    // index round-robin, wrapping to 0 past the end, and the next loss starts the delayed round.
    if (attempt < ServerConfig.serverAddresses.size()) {
      attempt++;

      ChatSocketManager.serverIndex++;
      if (ChatSocketManager.serverIndex >= ServerConfig.serverAddresses.size()) {
        ChatSocketManager.serverIndex = 0;
      }

      ChatSocketManager.connectDirect(ServerConfig.serverAddresses
          .get(ChatSocketManager.serverIndex), this);
    } else {
      if (readyLatch != null) {
        readyLatch.countDown();
      }

      if (retryForever) {
        try {
          Thread.sleep(retryDelay);
        } catch (InterruptedException ex) {

        }
        retryDelay = (int) (retryDelay * 1.5);
        if (retryDelay > maxRetryDelay) {
          retryDelay = maxRetryDelay;
        }

        attempt = 1;
        // The address list is rebuilt and a random start index is picked, so each round may begin
        // at a different server.
        ServerConfig.buildDefaultAddresses();
        ChatSocketManager.serverIndex = new Random().nextInt(ServerConfig.serverAddresses.size());
        ChatSocketManager.connectDirect(ServerConfig.serverAddresses
            .get(ChatSocketManager.serverIndex), this);
      }
    }
  }
}
