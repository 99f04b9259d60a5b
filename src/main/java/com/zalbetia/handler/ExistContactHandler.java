/*
 * Links local contacts to server accounts. Each entry in the packet's "list" holds a userId and a
 * phoneNumber. The handler looks up the local contact by that phone number, stores the userId on
 * it and writes it back. A single broadcast is sent only when the packet carries done = 1.
 */
package com.zalbetia.handler;

import com.zalbetia.database.model.Contact;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExistContactHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			JSONArray list = (JSONArray) req.getValue("list");
			JSONObject obj = null;
			for(int i=0;i<list.length();i++){
				obj = list.getJSONObject(i);
				int userId = obj.getInt("userId");
	            String phoneNumber = obj.getString("phoneNumber");
	           
	            // Entries whose phone number matches no local contact are skipped without any
	            // error.
	            Contact contact = AppState.dbHelper.getContactByPhone(phoneNumber);
	            
	            if(contact != null){
	            	contact.setUserId(userId);
	            	// The username is set to the phone number exactly as it came in the packet.
	            	contact.setUsername(phoneNumber);
	            	AppState.dbHelper.updateDeviceUserId(contact);
				}
			}
			
			// "done" is required. If it is missing, every row in the list is already updated, but
			// no broadcast is sent.
			int done = req.getInteger("done");
			if (done == 1) {
				BroadcastSender.sendContactDeviceUpdate();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
