/*
 * Turns the server's sticker-pack list into StickerSet objects and broadcasts them in a single
 * call. Each JSON entry's fields are copied. The pack id is then re-derived from the file name in
 * the entry's url, and that derived id sets the downloaded flag. A JSON error on any entry aborts
 * the whole list, so nothing is broadcast for that packet.
 */
package com.seldenia.chat.sync;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.database.model.StickerSet;
import com.seldenia.packet.Packet;
import com.seldenia.util.SeldeNiaUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ListStickerPacketHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            JSONArray packetArray = (JSONArray) packet.getValue("packets");
            List<StickerSet> stickerSets = new ArrayList<>();
            // A missing or empty array still reaches the broadcast below, which then receives an
            // empty list.
            if (packetArray != null && packetArray.length() > 0) {
                for (int i = 0; i < packetArray.length(); i++) {
                    final JSONObject packets = packetArray.getJSONObject(i);
                    StickerSet ss = new StickerSet();
                    ss.id = packets.getInt("id");
                    ss.name = packets.getString("name");
                    ss.miniCover = packets.getString("mini_cover");
                    ss.fullCover = packets.getString("full_cover");
                    ss.url = packets.getString("url");
                    // packetId stays 0 unless the url yields a number. At 0 the JSON id is kept,
                    // but hasSticker is still asked about 0 rather than about that id.
                    int packetId = 0;
                    try {
                        //The pack id is the file name at the end of the url
                        final String[] split = ss.url.split("/");
                        if (split.length > 1) {
                            // Example: a url ending in "/12.png" gives the last segment "12.png",
                            // then "12", so packetId is 12. A url with no slash keeps 0, and a
                            // non-numeric file name throws, is printed, and also keeps 0.
                            packetId = Integer.valueOf(split[split.length - 1].split("\\.")[0]);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    //Use the id from the url when there is one
                    if (packetId > 0) {
                        ss.id = packetId;
                    }
                    //Pack 1 is always owned
                    if (packetId == 1) {
                        ss.downloaded = true;
                    } else if (SeldeNiaUtils.hasSticker(packetId)) {
                        ss.downloaded = true;
                    } else {
                        ss.downloaded = false;
                    }
                    stickerSets.add(ss);
                }
            }
            BroadcastSender.broadcastStickerList(stickerSets);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
