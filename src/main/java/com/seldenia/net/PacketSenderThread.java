/*
 * Sends outgoing packets one at a time on a single thread. enqueue puts packets on an unbounded
 * queue, and run sends each one over ChatSocketManager.masterSocket while connected, or parks it
 * in pendingQueue otherwise. Message, sticker and location packets also get a retry task that
 * fires after 15 seconds and resends the packet once; on the second expiry it closes the socket
 * and marks the message and its conversation as failed.
 */
package com.seldenia.net;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public final class PacketSenderThread extends Thread {
  public final LinkedBlockingQueue outgoingQueue = new LinkedBlockingQueue<>();
  private final Timer retryTimer = new Timer();

  public static final Map<Integer, TimerTask> pendingRetries = new HashMap<>();
  public final LinkedBlockingQueue pendingQueue = new LinkedBlockingQueue<>();
  public boolean running = false;

  private PacketSenderThread() {
    super("PacketSenderThread");
  }

  private static final class InstanceHolder {
    /**
     * Created on the first getInstance call; JVM class initialization makes this happen only once
     * across threads.
     */
    private static final PacketSenderThread instance = new PacketSenderThread();
  }

  public static PacketSenderThread getInstance() {
    return InstanceHolder.instance;
  }

  public final void enqueue(Packet packet) {
    SeldeNiaUtils.getInitials(packet.toString());

    try {
      outgoingQueue.put(packet);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void run() {
    if (running) {
      return;
    }

    running = true;
    while (running) {
      try {
        // Blocks until an object arrives; objects that are not Packets are taken and dropped.
        Object o = outgoingQueue.take();
        if (o instanceof Packet) {
          if (ChatSocketManager.connected) {
            final Packet packet = (Packet) o;

            if (packet.service == ServiceType.MESSAGE.code || packet.service == ServiceType.MESSAGE_STICKER.code
                || packet.service == ServiceType.SEND_LOCATION.code) {

              // For a packet whose flags start at 0, the first send raises flags to 1 and
              // schedules this task. If it fires, flags is 1, so the packet is re-enqueued; the
              // resend raises flags to 2, and the next firing takes the failure branch, giving two
              // sends 15 s apart.
              TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                  if (packet.flags >= 2) {
                    // disconnect
                    if (ChatSocketManager.masterSocket != null) {
                      ChatSocketManager.masterSocket.close();
                    }

                    System.out.println("+++++khong gui tin tin nhan qua 3 lan thu lai ++");

                    // cập nhật tin nhắn gửi thất bại
                    IMMessage messageEntry = AppState.dbHelper
                        .findMessageByMsgAndSender(packet.reserved, AppState.myUserId);
                    if (messageEntry != null) {
                      messageEntry.duration = -3;
                      AppState.dbHelper.updateMessage(messageEntry);

                      // mark the conversation too when this is its latest message
                      Conversation roomEntry = AppState.dbHelper.findConversation(packet.status,
                          messageEntry.msgStatus);
                      // The conversation is flagged only when this message's localPath sorts at or
                      // after its lastMessage, by plain string comparison.
                      if (roomEntry != null
                          && messageEntry.localPath.compareTo(roomEntry.lastMessage) >= 0) {
                        roomEntry.topFlag = -3;
                        AppState.dbHelper.updateConversation(roomEntry);
                      }

                      BroadcastSender.broadcastSendFailed(packet.reserved, packet.status);
                    }
                  } else {
                    enqueue(packet);

                    System.out.println("=============== Gui lai tin nhan");
                  }
                }
              };

              // put replaces any earlier task under the same reserved key, so the map holds only
              // the newest retry task for each message.
              pendingRetries.put(packet.reserved, timerTask);
              packet.flags++;

              retryTimer.schedule(timerTask, 15000);
            }

            ChatSocketManager.masterSocket.sendPacket(packet);
          } else {
            // Packets taken while disconnected go to pendingQueue instead of being sent; this
            // thread does not take them back from there.
            pendingQueue.put(o);
          }
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final void removeCallInvites() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // LinkedBlockingQueue iterators are weakly consistent, so removing during the loop does
          // not throw, and every element is a Packet because run parks only Packets.
          for (Object packetEntry : pendingQueue) {
            Packet packet = (Packet) packetEntry;
            if (packet.service == ServiceType.CALLOUT_INVITE.code || packet.service == ServiceType.CALL_INVITE.code || packet.service == ServiceType.WEBRTC_CALL_INVITE.code) {
              pendingQueue.remove(packet);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }
}
