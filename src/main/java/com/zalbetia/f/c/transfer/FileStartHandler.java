/*
 * Opens an incoming file transfer. It names a cache file after the current time and places it in
 * the picture or audio cache folder according to type. It records a TransferInfo with the
 * announced length, type, sender and id, and opens a buffered output stream on the file. Finally
 * it stores the transfer in the shared pendingTransfers map and acknowledges to the sender with
 * r=1.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.net.PacketSender;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;
import com.zalbetia.util.TransferInfo;
import com.seldenia.util.SeldeNiaUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileStartHandler extends PacketHandler {

  // keyed by sender id and transfer id ("from_id")
  public static Map<String, TransferInfo> pendingTransfers = new HashMap<String, TransferInfo>();

  @Override
  public void handle(Packet packet) {
    packet.parseBody();
    try {

      int from = packet.getInteger("from");
      String type = packet.getString("type");

      String fileName = "";
      String path = "";

      // A type other than photo or audio leaves the path empty, so opening the stream fails and
      // the transfer is registered without a stream.
      if (type.equals("photo")) {
        fileName = System.currentTimeMillis() + ".jpg";
        path = new File(SeldeNiaUtils.getCacheSubDir(AppState.appContext, "picture"), fileName).getPath();
      } else if (type.equals("audio")) {
        fileName = System.currentTimeMillis() + ".m4a";
        path = new File(SeldeNiaUtils.getCacheSubDir(AppState.appContext, "audio"), fileName).getPath();
      }

      int id = packet.getInteger("id");
      int length = packet.getInteger("length");
      // time is optional, defaults to 0, and is kept on the transfer through setBytesDone.
      long currentTimeMillis = packet.getOptInteger("time", Integer.valueOf(0)).intValue();
      TransferInfo transferInfo = new TransferInfo(fileName, length, type, from, id);
      transferInfo.setRemotePath(path);
      transferInfo.setBytesDone(currentTimeMillis);

      try {
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(path));
        transferInfo.setOutputStream(os);
      } catch (FileNotFoundException e) {
        Logger.getLogger(FileStartHandler.class.getName()).log(Level.SEVERE, null, e);
      }
      // The transfer is registered even when the stream failed to open, and the chunk handler then
      // skips the write for it.
      pendingTransfers.put(from + "_" + id, transferInfo);

      // send response
      Packet response = new Packet(PacketType.SEND_FILE_INFO_RESPONSE);
      response.putValue("r", 1);
      response.putValue("id", id);
      response.putValue("to", from);
      // The acknowledgement is queued, not sent inline, and always reports r=1 once the fields
      // parse.
      PacketSender.getInstance().enqueue(response);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
