/*
 * Turns a server page of past room messages into IMMessage objects and broadcasts them with the
 * room id and page number. Each JSON entry's fields are copied onto IMMessage setters as they
 * stand, and its epoch-seconds time is split into a date text and a time text. Any parse error,
 * even in a single entry, aborts the whole page, and nothing is broadcast.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.database.model.IMMessage;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryMessagesHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        packet.parseBody();
        try {
            int roomId=packet.getInteger("r");
            int page=packet.getInteger("page");
            List<IMMessage> messages=new ArrayList<IMMessage>();
            JSONArray array = (JSONArray) packet.getValue("list");
            // A missing or empty list still broadcasts an empty message list for the page.
            if (array != null && array.length() > 0) {
                int count = array.length();
                JSONObject obj;
                IMMessage msg;
                for (int i = 0; i < count; i++) {
                    obj=array.getJSONObject(i);
                    msg=new IMMessage();
                    msg.setReadStatus(obj.getInt("msgId"));
                    msg.setContent(obj.getString("msg"));
                    msg.setToId(obj.getInt("to"));
                    msg.setLocation(obj.getString("fullname"));
                    msg.setLocalPath(obj.getString("username"));                    
                    msg.setAddress(obj.getString("avatarSmall"));
                    // The server time is in seconds; multiplying by 1000 gives the milliseconds
                    // Date expects.
                    long time = obj.getLong("time") * 1000;
                	Date now = new Date(time);
                	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                	String dateText = formatter.format(now);
                	// The pattern is fixed width, so characters 0 to 9 hold the dd/MM/yyyy part
                	// and 11 to 15 the HH:mm part, skipping the space at index 10.
                	String date=dateText.substring(0, 10);
                	String mess=dateText.substring(11, 16);
                    msg.setTagLine(date);
                    msg.setDescription(mess);
                    msg.setRead(obj.getBoolean("sent"));
                    messages.add(msg);
                }
            }
            BroadcastSender.sendScheduleMessages(roomId, page, messages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
