/*
 * Ends a transfer whose packet carries a duration, which includes audio transfers, since the chunk
 * handler never closes those. When the transfer is known and its sender is cached, the transfer
 * leaves the pending map, its stream is closed and downloadFile is called. Otherwise the sender's
 * info is requested with this packet.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.util.TransferInfo;
import com.zalbetia.util.UserInfoRequests;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class FileFinishHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    packet.parseBody();
    try {
      int id = packet.getInteger("id");
      int from = packet.getInteger("from");
      // duration must arrive as a Double. Any other type throws a ClassCastException, which the
      // catch below prints.
      double duration = (Double) packet.getValue("duration");

      TransferInfo transferInfo = FileStartHandler.pendingTransfers.get(from + "_" + id);
      // An unknown key is ignored.
      if (transferInfo != null) {

        // check from
        if (ContactCache.getInstance().getContactOrFetch(from, false) != null) {
          finishWithDuration(transferInfo, duration);
        } else {
          UserInfoRequests.requestUserInfo(from, packet);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void finishWithDuration(TransferInfo transferInfo, double duration) {
    // remove pending file
    FileStartHandler.pendingTransfers.remove(transferInfo.getChunkSize() + "_" + transferInfo.getMaxRetries());

    // close stream
    OutputStream os = transferInfo.getOutputStream();
    if (os != null) {
      try {
        os.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    long dateTaken = transferInfo.getBytesDone();
    Date dt = dateTaken > 0 ? new Date(dateTaken * 1000) : new Date();

    SeldeNiaUtils.formatMinutesSeconds((long) duration * 1000L);
    Utils.downloadFile(transferInfo.getMaxRetries(), transferInfo.getChunkSize());
  }

}
