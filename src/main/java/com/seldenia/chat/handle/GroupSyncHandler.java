/*
 * Applies a group-info packet, with field "r" choosing the path: 1 releases packets waiting on the
 * group, 0 or absent builds the group from the packet, and higher values do nothing. The build
 * path upserts each member object into the contact table and ContactCache2. It then merges member
 * ids and updates or inserts the group row, typed TYPE_OFF when the current user is a member. When
 * "done" is 1, packets waiting on the group are redispatched through the master socket listener
 * and a group-info broadcast goes out.
 */
package com.seldenia.chat.handle;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.R;
import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.cache.ContactCache2;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.net.ChatSocketManager;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;
import com.seldenia.util.PendingPacketQueues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupSyncHandler extends PacketHandler
{
	@Override
	public final void handle(Packet paramPacket)
	{
		paramPacket.parseJson();
		try
		{
			int mode = paramPacket.optInteger("r",Integer.valueOf(0));
			if (mode <= 1)
			{
				if (mode == 1)
				{
					int code = paramPacket.getInteger("group");
					// The pending key is the group id with the suffix "_3", e.g. group 42 gives
					// "42_3".
					ConversationListProcessor.pendingChats.remove(code + "_3");
					Queue<Packet> queue = PendingPacketQueues.getResolveWaiters(code);
					if (queue != null)
					{
						while (!queue.isEmpty())
						{
							Packet groupPacket = queue.remove();
							// Each waiting packet gets an empty "list" value and is then sent back
							// through the listener as if it had just arrived.
							groupPacket.putValue("list", new JSONArray());
							ChatSocketManager.masterSocket.listener.dispatch(groupPacket,ChatSocketManager.masterSocket);
						}
						// The drained queue is removed, so a repeat of this packet finds nothing
						// to redispatch.
						PendingPacketQueues.removeResolveWaiters(code);
					}
				}
				else
				{
					JSONArray members = (JSONArray)paramPacket.getValue("members");
					String newGroupName = paramPacket.optString("name", "");
					final int creator = paramPacket.optInteger("admin",Integer.valueOf(0));
					final int multiSessionId = paramPacket.optInteger("group",Integer.valueOf(0));
					final int groupType = paramPacket.optInteger("type",Integer.valueOf(0));
					int isUserInGroup = ContactGroup.TYPE_ON;
					List<String> pendingUserIds = new ArrayList<String>();
					Map<Integer,Integer> aliveMemberIds = new HashMap<Integer,Integer>();
					final ContactGroup group = AppState.daoHelper.getGroup(multiSessionId);
					// Only GROUP_INFO_2 packets keep the member ids already stored. Other packets
					// build the list from the packet alone, so members missing from it drop out.
					if ((paramPacket.service == ServiceType.GROUP_INFO_2.code) && (group != null) && (group.getContactIdsJson() != null))
					{
						try
						{
							JSONArray memberIds = new JSONArray(group.getContactIdsJson());
							for (int j = 0; j < memberIds.length(); j++)
							{
								int userId = memberIds.getInt(j);
								aliveMemberIds.put(Integer.valueOf(userId),Integer.valueOf(userId));
							}
						}
						catch (Exception localException)
						{
							// If the stored ids string fails to parse, the error is printed and
							// the merge goes on with the ids read before the failure.
							localException.printStackTrace();
						}
					}
					if (members != null)
					{
						for (int memberIndex = 0; memberIndex < members.length(); memberIndex++) {
							JSONObject memberJson = members.getJSONObject(memberIndex);
							int userId = memberJson.optInt("userId");
							String username = memberJson.optString("username", "");
							String fullname = memberJson.optString("fullname", "");
							String numberId = memberJson.optString("avatar90", "");
							// lastVisitDate arrives in seconds and is stored in milliseconds, e.g.
							// 1700 becomes 1700000.
							long lastOnline = memberJson.optLong("lastVisitDate") * 1000L;
							int onlineState = memberJson.optInt("online");
							int sex = memberJson.optInt("sex");
							
							// Tao user neu ko co trong cache
							AzContact contact = AppState.daoHelper.getContactByUserId(userId);
							// A stored contact without a name counts as missing and is rebuilt
							// from the packet fields and inserted. An existing named contact only
							// has its online state, sex and last-visit time refreshed.
							if (contact == null || contact.getName() == null) {
								contact = new AzContact();
								contact.setState(userId);
								contact.setRemark(username);
								contact.setName(fullname);
								contact.setSortName(numberId);
								contact.setIndex(onlineState);
								contact.setFlag(sex);
								contact.setTimestamp(lastOnline);
								
								AppState.daoHelper.insertContact(contact);
								ContactCache2.SingletonHolder.getInstance().addContactByKey(contact);
							} else {
								contact.setIndex(onlineState);
								contact.setFlag(sex);
								contact.setTimestamp(lastOnline);
							}
							ContactCache2.SingletonHolder.getInstance().addContact(contact);
							// Keying by id removes duplicates, so an id listed twice, or both
							// stored and in the packet, appears once.
							if (!aliveMemberIds.containsKey(Integer.valueOf(userId))) {
								aliveMemberIds.put(Integer.valueOf(userId), Integer.valueOf(userId));
							}
						}
					
						if ((pendingUserIds.size() > 0) && (SeldeNiaSdk.getInstance().getConnectionStateListener() != null))
						{
							// The waiter id is the group id offset by 100000000, e.g. group 42
							// waits under 100000042.
							int queueId = 100000000 + multiSessionId;
							if (PendingPacketQueues.getPacketWaiters(queueId) == null)
							{
								PendingPacketQueues.waitForPacket(queueId, paramPacket);
								SeldeNiaSdk.getInstance().getConnectionStateListener().onNamesCount(pendingUserIds, queueId);
							}
							return;
						}
					}
					
					JSONArray results = new JSONArray();
					// HashMap order is unspecified, so the stored member order need not match the
					// packet's.
					for (Map.Entry<Integer, Integer> iterateIdObject: aliveMemberIds.entrySet()) {
						Integer userIdObject = iterateIdObject.getValue();
						results.put(userIdObject);
						if (userIdObject.intValue() == AppState.myUserId) {
							isUserInGroup = ContactGroup.TYPE_OFF;
						}
					}
					ContactGroup newGroup = new ContactGroup(
							multiSessionId, newGroupName, creator, null, results.toString(), isUserInGroup);
					newGroup.setPendingCount(groupType);
					newGroup.setStatus(ContactGroup.MODE_ON);
					// The cached count is the size of the merged id set, which includes
					// carried-over ids for GROUP_INFO_2 packets.
					newGroup.setCachedCount(aliveMemberIds.size());
					
					if (group != null) {
						// An empty name in the packet falls back to the stored group's name; if
						// that is also empty, the localized no-name string is used.
						if (newGroupName == null || newGroupName.length() == 0) {
							newGroup.setName(group.getName());
						}
						if (newGroup.getName() == null || newGroup.getName().length() == 0) {
							newGroup.setName(AppState.appContext.getString(R.string.seldenia_no_name));
						}
						AppState.daoHelper.updateGroup(newGroup);
					} else {
						if (newGroup.getName() == null || newGroup.getName().length() == 0) {
							newGroup.setName(AppState.appContext.getString(R.string.seldenia_no_name));
						}
						AppState.daoHelper.insertGroup(newGroup);
					}
					
					// Waiting packets are released only after the group row is written, so they
					// are handled against the updated group.
					if (paramPacket.optInteger("done",Integer.valueOf(0)).intValue() == 1) {
						Queue<Packet> requestQueue = PendingPacketQueues.getResolveWaiters(multiSessionId);
						Packet requestPacket;
						if (requestQueue != null)
						{
							while (!requestQueue.isEmpty())
							{
								requestPacket = requestQueue.remove();
								ChatSocketManager.masterSocket.listener.dispatch(requestPacket,ChatSocketManager.masterSocket);
							}
							
							PendingPacketQueues.removeResolveWaiters(multiSessionId);
						}
						
						GroupBroadcaster.broadcastGroupInfo(multiSessionId);
						PendingPacketQueues.updateRecords("group_" + multiSessionId, 3);
					}
				}
			}
		}
		catch (JSONException localJSONException)
		{
			localJSONException.printStackTrace();
		}
	}
}
