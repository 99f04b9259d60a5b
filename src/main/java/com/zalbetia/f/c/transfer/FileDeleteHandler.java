/*
 * Cancels an incoming file: looks up the transfer by from and id, closes its stream, drops it from
 * the pending map and deletes the partly written file.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.util.TransferInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class FileDeleteHandler extends PacketHandler {

  @Override
  public void handle(Packet packet) {
    packet.parseBody();
    try {
      int id = packet.getInteger("id");
      int from = packet.getInteger("from");

      // An unknown key leaves transferInfo null. The exception that follows is caught below, and
      // nothing is removed or deleted.
      TransferInfo transferInfo = FileStartHandler.pendingTransfers.get(from + "_" + id);
      String localPath = transferInfo.getRemotePath();

      OutputStream os = transferInfo.getOutputStream();
      if (os != null) {
        try {
          // The stream is closed before deletion, so the file is no longer held open when it is
          // removed.
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      FileStartHandler.pendingTransfers.remove(from + "_" + id);
      File dataFile = new File(localPath);
      dataFile.delete();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
