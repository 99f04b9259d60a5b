/*
 * Stores an incoming media message once per message id and sender. handle optionally resolves a
 * separate msgSenderId contact to get a display name. It then requires a contact for the from id
 * before saving, and otherwise requests that user's info. The media type decides the stored
 * message type, preview text and name; Utils.saveOutgoingMessage does the saving, and a report
 * packet is then sent to the server.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.util.AppState;
import com.zalbetia.util.UserInfoRequests;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import java.util.Date;

import org.json.JSONException;

public class MediaMessageHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        packet.parseBody();
        try {
            int messageId=packet.getInteger("id");
            int senderId=packet.getInteger("from");
            if(!AppState.dbHelper.isMessageStored(String.valueOf(messageId), String.valueOf(senderId))){
                int sender=0;
                String fullname="";
                // msgSenderId is optional: any failure here leaves sender at 0 and fullname empty,
                // and an unknown sender only triggers an info request without stopping the save.
                try{
                    sender=packet.getInteger("msgSenderId");
                    Contact contact=ContactCache.getInstance().getContactOrFetch(sender, false);
                    if(contact==null){
                        contact=AppState.dbHelper.getContact(sender);
                    }
                    if(contact==null){
                        UserInfoRequests.requestUserInfo(sender, packet);
                    }else{
                        fullname=contact.getNickname();
                        if(fullname==null){
                            fullname=contact.getName();
                        }else if(fullname.length()==0){
                            fullname=contact.getName();
                        }
                        
                    }
                }catch(Exception ex){
                }                
                Contact contact=ContactCache.getInstance().getContactOrFetch(senderId, false);
                if (contact==null) {
                    contact=AppState.dbHelper.getContact(senderId);
                }
                if (contact != null) {
                    int type=packet.getInteger("type");
                    String thumbnail=packet.getString("url");                     
                    String name="";
                    int length=0;
                    // fileName and fileLength are optional too; if fileLength alone fails, the
                    // name already read is kept and the length stays 0.
                    try{                        
                        name=packet.getString("fileName");                        
                        length=packet.getInteger("fileLength");
                    }catch(Exception ex){
                    }                    
                    double duration=packet.getOptDouble("duration", 0.0);
                    long time = packet.getOptInteger("time", 0);
                	Date date = time > 0 ? new Date(time * 1000L) : new Date();
                	int msgType=-1;
                	String text="";
                	// Type 1 is stored as 11, type 2 as 12 and type 8 as 15; any other type is
                	// stored as -1 with an empty name.
                	if(type==1){
    					msgType = 11;
    					text=AppState.appContext.getString(R.string.photo_message);
    					name=AppState.appContext.getString(R.string.photo_message);
    				}else if(type==2){
    					msgType = 12;
    					// The cast applies to duration before the multiplication, so 65.7 seconds
    					// becomes 65 and then 65000 milliseconds for the minutes:seconds text.
    					text=SeldeNiaUtils.formatMinutesSeconds((long)duration*1000);
    					name=AppState.appContext.getString(R.string.voice_msg);
    				}else if(type==8){
    					msgType = 15;
    					// For type 8, the preview text is the file name itself.
    					text=name;
    				}else{
    					name="";
    				}    				
                	Utils.saveOutgoingMessage(thumbnail, senderId,text, msgType, name, duration, date, messageId, length, sender, fullname);     
                	TextMessageHandler.sendMessageReport(messageId, senderId);
                }else{
                    UserInfoRequests.requestUserInfo(senderId, packet);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
