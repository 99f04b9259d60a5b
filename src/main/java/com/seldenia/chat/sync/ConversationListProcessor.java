/*
 * Turns a server packet holding a list of conversations into stored Conversation rows, then tells
 * the SDK's listeners about them. handle reads each list item, fills in the display name and
 * avatar from the contact cache or the group table, and picks a preview title from the last
 * message's type. It inserts the row, or updates it when the incoming version is newer. Items
 * whose chat contact, group or sender is not ready yet are copied into one-item retry packets and
 * skipped. The static pendingChats map tracks those items, and the sync counts as complete only
 * once it is empty and the packet carries done == 1.
 */
package com.seldenia.chat.sync;

import com.seldenia.R;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.MediaInfo;
import com.seldenia.ServerConfig;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.chat.handle.CreateGroupHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.packet.Packet;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;
import com.seldenia.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationListProcessor extends PacketHandler {
   /**
    * Chat id and type of the most recently deferred item; both are reset to 0 when a done packet
    * finds no pending chats.
    */
   public static int pendingChatId = 0;
   public static int pendingChatType = 0;
   // Keys are "chatId_chatType" of conversations that are not stored yet
   public static Map<String, Integer> pendingChats = new HashMap<>();
   public static boolean isSyncing = false;

   /**
    * A JSONException from a required field (chatId, sender, status, serviceType, created) stops
    * the whole batch, and nothing gathered before it is broadcast.
    */
   @Override
   public final void handle(Packet packet) {
      packet.parseJson();

      try {
         ArrayList<Conversation> conversations = new ArrayList<>();
         JSONArray list = (JSONArray)packet.getValue("list");
         long latestModified = 0L;
         if (list.length() > 1) {
            AppState.callDuration = AppState.callDuration + list.length();
         }

         for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.getJSONObject(index);
            SeldeNiaUtils.getInitials("+++++Test conversation: " + item.toString());
            item.optInt("muted");
            String name = item.optString("name");
            int unread = item.optInt("unread");
            // A negative unread count from the server is clamped to 0.
            int unreadCount = unread < 0 ? 0 : unread;
            String avatar = item.optString("avatar");
            int chatType = mapChatType(item.optInt("type", 0));
            int chatId = item.getInt("chatId");
            long modified = item.optLong("modified", 0L);
            int favorite = item.optInt("favorite");
            JSONObject lastMsg = item.optJSONObject("lastMsg");
            if (lastMsg != null) {
               int senderId = lastMsg.getInt("sender");
               int status = mapMessageStatus(lastMsg.getInt("status"), AppState.myUserId);
               int messageType = resolveConversationType(lastMsg.getInt("serviceType"), senderId, lastMsg.optInt("msgType", 0));
               String message = lastMsg.optString("msg");
               long created = lastMsg.getLong("created");
               int msgId = lastMsg.optInt("msgId");
               // Every item that has a lastMsg is marked pending first; the key is removed only
               // after the row is stored, so any skipped item leaves it in place.
               pendingChats.put(new StringBuilder().append(chatId).append("_").append(chatType).toString(), 0);
               // After mapChatType, type 1 gets its name and avatar from the cached contact and
               // type 3 from the stored group.
               if (chatType == 1) {
                  AzContact chatContact = ContactCache2.SingletonHolder.getInstance().getContactById(chatId);
                  if (chatContact == null) {
                     // Contact not loaded yet: queue a copy of this item for later processing
                     Packet retryPacket = new Packet(packet);
                     JSONArray retryList = new JSONArray();
                     retryList.put(item);
                     retryPacket.putValue("list", retryList);
                     retryPacket.putValue("done", Integer.valueOf(1));
                     retryPacket.putValue("getListMessage", Integer.valueOf(0));
                     pendingChatId = chatId;
                     pendingChatType = chatType;
                     PendingPacketQueues.queueConversationPacket(chatId, retryPacket);
                     // The queue is flushed only when the skipped item is the last in the list, so
                     // earlier deferred items wait until then.
                     if (index == list.length() - 1) {
                        PendingPacketQueues.flushQueuedPackets();
                     }
                     continue;
                  }

                  name = chatContact.getName();
                  avatar = chatContact.getSortName();
               } else if (chatType == 3) {
                  Packet retryPacket = new Packet(packet);
                  JSONArray retryList = new JSONArray();
                  retryList.put(item);
                  retryPacket.putValue("list", retryList);
                  retryPacket.putValue("done", Integer.valueOf(1));
                  retryPacket.putValue("getListMessage", Integer.valueOf(0));
                  // The retry copy is handed to checkGroupState, not queued here; when it returns
                  // false the item is skipped and its pending key stays.
                  if (!CreateGroupHandler.checkGroupState(chatId, retryPacket)) {
                     pendingChatId = chatId;
                     pendingChatType = chatType;
                     continue;
                  }

                  ContactGroup group = AppState.daoHelper.getGroup(chatId);
                  name = group.getName();
                  avatar = group.getDescription();
               }

               AzContact sender = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);
               // The sender must be cached even in one-to-one chats, because the group title
               // prefix and sendStatus depend on it; this retry is keyed by senderId, not chatId.
               if (sender == null) {
                  // Sender not loaded yet: queue a copy of this item for later processing
                  Packet retryPacket = new Packet(packet);
                  JSONArray retryList = new JSONArray();
                  retryList.put(item);
                  retryPacket.putValue("list", retryList);
                  retryPacket.putValue("done", Integer.valueOf(1));
                  retryPacket.putValue("getListMessage", Integer.valueOf(0));
                  pendingChatId = chatId;
                  pendingChatType = chatType;
                  PendingPacketQueues.queueConversationPacket(senderId, retryPacket);
                  if (index == list.length() - 1) {
                     PendingPacketQueues.flushQueuedPackets();
                  }
               } else {
                  Conversation conversation = new Conversation();
                  conversation.chatId = chatId;
                  conversation.visibility = chatType;
                  if (chatType == 3) {
                     // Group conversations also store their chat id in priority.
                     conversation.priority = chatId;
                     conversation.title = new StringBuilder().append(sender.getName()).append(": ").append(message).toString();
                  } else {
                     conversation.title = message;
                  }

                  conversation.avatarUrl = name;
                  conversation.extra = avatar;
                  conversation.topFlag = status;
                  conversation.position = messageType;
                  conversation.setMessageCount(unreadCount);
                  conversation.lastMessage = DateUtils.formatTimestamp(new Date(created));
                  conversation.draft = SeldeNiaUtils.formatMessageDate(conversation.lastMessage, AppState.appContext);
                  // 1 marks a last message sent by the current user, 2 one received from someone
                  // else.
                  conversation.sendStatus = senderId == AppState.myUserId ? 1 : 2;
                  // version takes the server's modified value and drives the newer-than check
                  // below.
                  conversation.version = (int) modified;
                  conversation.badge = favorite;
                  conversation.state = msgId;
                  // Media types replace the raw text with a localized label: 9/10 sticker, 7/12
                  // audio, 5/6 location, 3/11 photo, 14/15 file (the text is kept if non-empty),
                  // 13 notification. Types 1 and 2 keep the message text, and group chats prefix
                  // the sender's name, e.g. "Ann: <photo label>".
                  if (messageType == 10 || messageType == 9) {
                     if (chatType == 3) {
                        conversation.title = sender.getName() + ": " + AppState.appContext.getString(R.string.seldenia_sticker);
                     } else {
                        conversation.title = AppState.appContext.getString(R.string.seldenia_sticker);
                     }
                  } else if (messageType != 7 && messageType != 12) {
                     if (messageType == 5 || messageType == 6) {
                        if (chatType == 3) {
                           conversation.title = sender.getName() + ": " + AppState.appContext.getString(R.string.seldenia_location);
                        } else {
                           conversation.title = AppState.appContext.getString(R.string.seldenia_location);
                        }
                     } else if (messageType != 11 && messageType != 3) {
                        if (messageType == 15 || messageType == 14) {
                           if (chatType == 3) {
                              if (message != null && message.length() > 0) {
                                 conversation.title = sender.getName() + ": " + message;
                              } else {
                                 conversation.title = sender.getName() + ": " + AppState.appContext.getString(R.string.seldenia_file_message);
                              }
                           } else if (message != null && message.length() > 0) {
                              conversation.title = message;
                           } else {
                              conversation.title = AppState.appContext.getString(R.string.seldenia_file_message);
                           }
                        } else if (messageType == 13) {
                           conversation.title = AppState.appContext.getString(R.string.seldenia_notification);
                        }
                     } else if (chatType == 3) {
                        conversation.title = sender.getName() + ": " + AppState.appContext.getString(R.string.seldenia_photo_message);
                     } else {
                        conversation.title = AppState.appContext.getString(R.string.seldenia_photo_message);
                     }
                  } else if (chatType == 3) {
                     conversation.title = sender.getName() + ": " + AppState.appContext.getString(R.string.seldenia_audio_message);
                  } else {
                     conversation.title = AppState.appContext.getString(R.string.seldenia_audio_message);
                  }

                  // A row that exists and is not older is left untouched but is still added to the
                  // broadcast list. For example, stored version 100 and incoming 120 lead to an
                  // update that keeps the stored sessionType and syncTime.
                  Conversation stored = AppState.dbHelper.findConversation(chatId, chatType);
                  if (stored == null) {
                     conversation.sessionType = AppState.dbHelper.insertConversation(conversation);
                  } else if (conversation.version > stored.version) {
                     conversation.sessionType = stored.sessionType;
                     conversation.syncTime = stored.syncTime;
                     // A msgId of 0 (missing from lastMsg) would wipe the stored state, so the
                     // stored value is kept instead.
                     if (msgId == 0) {
                        conversation.state = stored.state;
                     }

                     AppState.dbHelper.updateConversation(conversation);
                  }

                  conversations.add(conversation);
                  if (modified > latestModified) {
                     latestModified = modified;
                  }

                  pendingChats.remove(chatId + "_" + chatType);
               }
            }
         }

         // Listeners hear only about conversations built in this call; deferred items are
         // announced when their retry packets are processed.
         if (conversations.size() > 0) {
            BroadcastSender.broadcastConversationList(conversations);
            if (SeldeNiaSdk.getInstance().getPresenceListener() != null) {
               List<MediaInfo> items = new ArrayList<>();

               for(Conversation conversation : conversations) {
                  items.add(SeldeNiaUtils.toSessionItem(conversation));
               }

               SeldeNiaSdk.getInstance().getPresenceListener().onDataList(items);
            }
         }

         // The saved timestamp only moves forward: stored 500 and batch maximum 700 writes 700,
         // while a batch maximum of 400 leaves 500. When nothing is saved yet (0), the batch
         // maximum is written even if it is 0.
         long lastUpdate = PrefsHelper.getLong("com.seldenia.last_update_conversation_v2");
         if (lastUpdate == 0L || latestModified > lastUpdate) {
            PrefsHelper.putLong("com.seldenia.last_update_conversation_v2", latestModified);
         }

         String pendingKeys = "";

         for(Map.Entry<String, Integer> entry : pendingChats.entrySet()) {
            pendingKeys = pendingKeys + entry.getKey();
         }

         SeldeNiaUtils.getInitials("+++++++++++++TTTTTTT=" + pendingKeys);
         // Completion needs both a done packet and an empty pendingChats map, which is shared
         // across packets, so one deferred item anywhere holds back the completion broadcast.
         int done = packet.getInteger("done");
         if (done == 1 && pendingChats.size() == 0) {
            AppState.callState = ApiUrls.maxAttempts;
            BroadcastSender.broadcastAppStatus();
            pendingChatId = 0;
            pendingChatType = 0;
            // ServerConfig.TYPE_AUTO == 1 chains straight into listing modified files; otherwise
            // the account config listener, if set, gets the completion message.
            if (ServerConfig.TYPE_AUTO == 1) {
               ChatPacketSender.listModifiedFiles();
            } else if (SeldeNiaSdk.getInstance().getAccountConfig() != null) {
               SeldeNiaSdk.getInstance().getAccountConfig().onIdName(ApiUrls.maxAttempts, "Updating list chat complete");
            }
         }

         // The total unread count is reported on every done packet, even while chats are still
         // pending.
         if (done == 1 && SeldeNiaSdk.getInstance().getUserListListener() != null) {
            SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   // Maps the server service type and message type to the local message type
   public static int resolveConversationType(int serviceType, int senderId, int msgType) {
      int type = 1;
      switch(serviceType) {
         case 0:
         case 143:
            return 13;
         case 5:
            if (senderId != AppState.myUserId) {
               type = 2;
            }

            return type;
         // 104 falls through to the 9/10 pair after the switch.
         case 104:
            break;
         case 113:
            return senderId == AppState.myUserId ? 5 : 6;
         case 121:
            if (msgType == 1) {
               return senderId == AppState.myUserId ? 3 : 11;
            }

            if (msgType == 2) {
               return senderId == AppState.myUserId ? 7 : 12;
            }

            // For 121, msgTypes other than 1, 2, 8 and 9 also fall through to 9/10.
            if (msgType != 8 && msgType != 9) {
               break;
            }

            return senderId == AppState.myUserId ? 14 : 15;
         case 146:
         // 146 and 155 map msgType 0 to 1/2, 3 to 9/10, 1 to 3/11, 4 to 5/6, 2 to 7/12, 8 or 9 to
         // 14/15, and anything else to 13.
         case 155:
            if (msgType == 0) {
               if (senderId != AppState.myUserId) {
                  type = 2;
               }

               return type;
            }

            if (msgType == 3) {
               return senderId == AppState.myUserId ? 9 : 10;
            }

            if (msgType == 1) {
               return senderId == AppState.myUserId ? 3 : 11;
            }

            if (msgType != 8 && msgType != 9) {
               if (msgType == 4) {
                  return senderId == AppState.myUserId ? 5 : 6;
               }

               if (msgType == 2) {
                  return senderId == AppState.myUserId ? 7 : 12;
               }

               return 13;
            }

            return senderId == AppState.myUserId ? 14 : 15;
         default:
            return 13;
      }

      type = senderId == AppState.myUserId ? 9 : 10;
      return type;
   }

   /**
    * For the current user's messages: status 0 gives 1, 1 gives 2, 2 and 3 give 3, 4 gives 5, 6
    * gives 7, and others (e.g. 5) give 0. For anyone else's messages, status 3 gives 1 and every
    * other status gives 0. handle stores the result in topFlag.
    */
   public static int mapMessageStatus(int status, int senderId) {
      int result = 1;
      if (senderId == AppState.myUserId) {
         switch(status) {
            case 0:
               break;
            case 1:
               result = 2;
               break;
            case 2:
               result = 3;
               break;
            case 3:
               result = 3;
               break;
            case 4:
               result = 5;
               break;
            case 6:
               result = 7;
               break;
            default:
               result = 0;
               break;
         }
      } else {
         switch(status) {
            case 3:
               break;
            default:
               result = 0;
               break;
         }
      }

      return result;
   }

   /**
    * Server types 2 and 4 both become 3 and 3 becomes 4; any other value, including 1 and 0,
    * passes through unchanged.
    */
   public static int mapChatType(int type) {
      if (type == 1) {
         type = 1;
      } else if (type == 2) {
         type = 3;
      } else if (type == 3) {
         type = 4;
      } else if (type == 4) {
         type = 3;
      }

      return type;
   }

   /**
    * Reverses mapChatType for most values (3 back to 2, 4 back to 3), but a server type 4 that
    * mapChatType turned into 3 comes back as 2, not 4.
    */
   public static int mapLegacyType(int type) {
      if (type == 3) {
         type = 2;
      } else if (type == 1) {
         type = 1;
      } else if (type == 4) {
         type = 3;
      }

      return type;
   }
}
