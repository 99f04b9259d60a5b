/*
 * Handles presence packets in two forms. If "sex" cannot be read, the packet is taken as a
 * status-only update: the cached contact gets the new status and a presence broadcast is sent.
 * Otherwise the packet is a full profile update. It rewrites the cached contact's name, avatar,
 * gender, priority and title. It may notify the user about a new status message, writes to the
 * database only when the priority changed, and then broadcasts an info update. Contacts that are
 * not in the cache are ignored in both forms.
 */
package com.zalbetia.handler;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.service.NotificationHelper;
import com.zalbetia.util.AppState;
import com.imchat.R;

public class PresenceHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			int fromUserId = req.getInteger("userId");
			// When "status" is absent it defaults to 0, the same value as offline.
			int status = req.getOptInteger("status", 0); // off or on
			int sex = 0;
			
			try {
				sex = req.getInteger("sex");
			} catch (Exception e) {
				// Update status
				Contact contact = ContactCache.getInstance().getContactOrFetch(fromUserId, false);
				if (contact != null) {
					final long now = System.currentTimeMillis();
					// Only a status of 0 records the current time as the update time, so the time
					// of going offline is kept.
					if (status == 0) {
						contact.setUpdateTime(now);
					}
					
					// The status itself is stored through setAge on the contact.
					contact.setAge(status);
					BroadcastSender.sendPresence(fromUserId, status);
				}
				// The status-only form stops here and never writes to the database.
				return;
			}
			
			String avatarSmall = req.getOptString("avatarSmall", "");
			String avatar = "";
			if (avatarSmall != null && avatarSmall.length() > 0) {
				avatar = avatarSmall + ".150.jpg";
			}
			
			String f1 = req.getOptString("fullname", "");
			String f2 = req.getOptString("fullnameAscii", "");
			// "modified" is required. If it is missing, the exception is caught before any contact
			// field changes, so the whole update is dropped.
			int modifiedPriority = req.getInteger("modified");
			String title = req.getOptString("statusMessage", "");
			
			Contact contact = ContactCache.getInstance().getContactOrFetch(fromUserId, false);
			
			if (contact != null) {
				boolean isnotify = false;
				String nickname = contact.getNickname();
				// A rename is flagged only when the contact has no nickname and both the old and
				// new names are non-null and different. A nickname therefore suppresses the flag.
				if (nickname == null || nickname.length() == 0) {
					String name1 = contact.getName();
					if (f1 != null && name1 != null && !f1.equals(name1) ) {
						isnotify = true;
					}
				}
				
				contact.setAge(status);
				contact.setAvatarPath(avatar);
				contact.setAvatarSmall(avatarSmall);
				contact.setName(f1);
				contact.setAlias(f2);
				// The comparison uses the old title, which is why it runs before setTitle below.
				// An empty new title never triggers a notification.
				if (!title.equals(contact.getTitle()) && title.length() > 0) {
					NotificationHelper.notifyContact(AppState.appContext, contact, AppState.appContext.getString(R.string.mind) + " \"" + title +"\"");
				}
				contact.setPriority(modifiedPriority);
				contact.setGender(sex);
				contact.setTitle(title);
				
				Contact c = AppState.dbHelper.getContact(fromUserId);
				// The database row is written only if it exists and its priority differs from
				// "modified". A name-only change with the same priority therefore stays in the
				// cache.
				if (c!= null && c.getPriority() != modifiedPriority) {
					AppState.dbHelper.updateContact(contact);
				}
				BroadcastSender.sendUpdateInfo(fromUserId, isnotify);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
