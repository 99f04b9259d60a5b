/*
 * Receives the raw data chunks of an incoming file. Each packet starts with an 8-byte header
 * holding the transfer id and the sender id, which together find the transfer FileStartHandler
 * registered, and the rest is appended to that transfer's output stream. When a non-audio transfer
 * reports all bytes received, the stream is closed and the file completed. If the sender isn't
 * cached yet, the transfer is instead marked finished while user info is fetched.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.util.AppState;
import com.zalbetia.util.TransferInfo;
import com.zalbetia.util.UserInfoRequests;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public class FileChunkHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    try {
      int length = packet.getDataLength();
      // A packet of 8 bytes or less has no payload and is ignored.
      if (length > 8) {
        ByteBuffer bb = ByteBuffer.allocate(length);
        bb.put(packet.getData());
        bb.flip();
        // ByteBuffer reads big-endian ints, so bytes 0 to 3 are the transfer id and bytes 4 to 7
        // the sender id.
        int id = bb.getInt();
        int from = bb.getInt();

        TransferInfo transferInfo = FileStartHandler.pendingTransfers.get(from + "_" + id);
        if (transferInfo != null) {
          // A transfer already marked finished is completed on the next chunk with its key, and
          // that chunk's data is not written.
          if (transferInfo.isFinished()) {
            completeFile(transferInfo);
          } else {
            // write data file
            OutputStream os = null;
            if (transferInfo.getOutputStream() != null) {
              try {
                os = transferInfo.getOutputStream();
                // For example, a 1032-byte packet writes 1024 bytes starting at offset 8.
                os.write(bb.array(), 8, length - 8);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            // Audio transfers never close or complete here, so their stream stays open for
            // FileFinishHandler.
            if (!transferInfo.getToken().equals("audio") && transferInfo.addProgress(length - 8)) {
              // close stream
              if (os != null) {
                try {
                  os.close();
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
              if (id > -1) {
                // check from
                if (ContactCache.getInstance().getContactOrFetch(from, false) != null) {
                  completeFile(transferInfo);
                } else {
                  transferInfo.setFinished(true);
                  UserInfoRequests.requestUserInfo(from, packet);
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes the transfer stored under its chunk size and max retries joined by an underscore. It
   * then calls downloadFile with those two values and has the media scanner index the saved path.
   */
  public static void completeFile(TransferInfo transferInfo) {
    FileStartHandler.pendingTransfers.remove(transferInfo.getChunkSize() + "_" + transferInfo.getMaxRetries());
    long dateTaken = transferInfo.getBytesDone();

    Date dt = dateTaken > 0 ? new Date(dateTaken * 1000) : new Date();

    Utils.downloadFile(transferInfo.getMaxRetries(), transferInfo.getChunkSize());
    SeldeNiaUtils.scanMediaFile(transferInfo.getRemotePath(), AppState.appContext);
  }

}
