/*
 * Builds the list of sticker sets from the packet's "packets" array and broadcasts it. For each
 * entry, the handler copies its fields into a StickerSet and takes a numeric id from the file name
 * at the end of the entry's url. It uses that id as the sort order and to decide whether the set
 * counts as installed. A missing or empty array broadcasts an empty list. An error in any entry
 * aborts the whole handler, so nothing is broadcast.
 */
package com.zalbetia.handler;

import com.zalbetia.database.model.StickerSet;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.seldenia.util.SeldeNiaUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerPacketHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {

			JSONArray list = (JSONArray) req.getValue("packets");
			List<StickerSet> stickerList = new ArrayList<StickerSet>();
			
			if (list != null && list.length() > 0) {
				JSONObject obj = null;
				
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					StickerSet sticker = new StickerSet();
					sticker.setSortOrder(obj.getInt("id"));
					sticker.setTitle(obj.getString("name"));
					sticker.setAuthor(obj.getString("mini_cover"));
					sticker.setThumbnail(obj.getString("full_cover"));
					sticker.setUri(obj.getString("url"));
									
					int stickerid = 0;
					
					try {
						// For example, "a/b/12.png" splits into a last segment of "12.png", which
						// gives "12" and then 12. A url with no "/" leaves the id at 0.
						String[] sarr = sticker.getUri().split("/");
						if(sarr.length > 1){
							String str = sarr[ sarr.length - 1];
							sarr = str.split("\\.");
							
							stickerid = Integer.valueOf(sarr[0]);
						}
					} catch (Exception e) {
						// A name that is not numeric, such as "cover.png", throws
						// NumberFormatException here. It is caught and the id stays 0.
						e.printStackTrace();
					}
					
					// With an id of 0, the sort order stays the entry's "id" field.
					if (stickerid > 0) {
						sticker.setSortOrder(stickerid);
					}
					
					// Set 1 always counts as installed; any other set counts only when
					// SeldeNiaUtils.hasSticker reports its file.
					if(stickerid == 1){
						sticker.setInstalled(true);
					} else {
						if (SeldeNiaUtils.hasSticker(stickerid)) {
							sticker.setInstalled(true);
						} else {
							sticker.setInstalled(false);
						}
					}
					stickerList.add(sticker);
				}
			}
			
			// Every set, installed or not, is included in the broadcast list in the same order as
			// the array.
			BroadcastSender.sendStickerList(stickerList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
