/*
 * Builds and posts the app's status-bar notifications for incoming chat messages and missed calls,
 * and pushes the unread total to launcher badges. Each incoming message takes one of two paths.
 * When the SDK holds a pending intent, the message is folded into one inbox-style summary posted
 * under summaryNotificationId. Otherwise each conversation gets its own notification keyed by its
 * target id. The notifying methods are static and synchronized on the class, so they share the
 * lastAlertTime throttle and the ticker text kept in BroadcastSender.emptyString without
 * interleaving. Missed calls use their own notification id, and refreshBadge sums unread counters
 * held in AppState.
 */
package com.seldenia.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.ThemeConfig;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.ShareRequest;
import com.seldenia.database.storage.MessageDatabase;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.PrefsHelper;

public final class NotificationHelper {
    /**
     * Fixed id for the single summary notification. It is also the request code of the summary's
     * content and delete pending intents, so each repost replaces the earlier notification instead
     * of adding another one.
     */
    public static int summaryNotificationId = 1357908642;
    /**
     * Fixed id for the missed-call notification, one above the summary id so the two never replace
     * each other. It is also the request code of the missed-call action and delete pending
     * intents.
     */
    public static int missedCallNotificationId = 1357908643;
    /**
     * Epoch milliseconds of the last vibration or sound. Every alerting path shares it, so
     * messages arriving close together from any path alert once. The starting value of 0 lets the
     * first message alert.
     */
    public static long lastAlertTime = 0;
    /**
     * Throttle window for alerts; the gap since the last alert must be strictly greater than this
     * to alert again.
     */
    public static long alertIntervalMs = 1000;

    //region Notify function
    public static synchronized void notifyMessage(Context context, IMMessage newMessage) {
        // When the SDK supplies its own pending intent, the message goes only into the summary
        // notification, and isCalculate is false so no conversation counter is changed. Otherwise
        // a per-conversation notification is built below.
        if(SeldeNiaSdk.getInstance().getPendingIntent() != null) {
            postMessageSummary(context, newMessage, false, false);
        }
        else {
            boolean isNotify = true;
            // A mute value of 1 for this sender and status suppresses the per-conversation
            // notification entirely, vibration included.
            if(SeldeNiaUtils.getNotificationMute(newMessage.fromId, newMessage.msgStatus) == 1) isNotify = false;
            if(isNotify) {
                Intent intent = new Intent();
                String fullname = "";

                // The notification id, the pending-intent request code and the unread query all
                // use fromId, so one conversation keeps a single notification that each new
                // message replaces.
                int targetId = newMessage.fromId;
                int totalGroupReceipts = 0;


                int badgeCount = 0;
                // Status 1 is titled with the cached contact name and status 3 with the group name
                // from the DAO. Any other status gets an empty title and a plain chat intent.
                if (newMessage.msgStatus == 1) {
                    AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(targetId);
                    if (contact != null) fullname = contact.getName();
                    intent = SeldeNiaUtils.chatIntent(AppState.appContext, targetId);
                } else if (newMessage.msgStatus == 3) {
                    ContactGroup contactGroup = AppState.daoHelper.getGroup(targetId);
                    if (contactGroup != null) {
                        fullname = "" + contactGroup.getName();
                        // The group's pending count is passed into the group chat intent; it stays
                        // 0 when the group is not found.
                        totalGroupReceipts = contactGroup.getPendingCount();
                    }
                    intent = SeldeNiaUtils.chatGroupIntent(AppState.appContext, targetId, totalGroupReceipts);
                } else {
                    intent = SeldeNiaUtils.chatIntent(AppState.appContext, targetId);
                    fullname = "";
                }

                // Unread count for this conversation, shown as the content info number even when
                // it is zero.
                badgeCount = AppState.dbHelper.countUnreadMessages(targetId);
                intent.putExtra("fullname", fullname);
                String content = newMessage.content;
                // Non-text types replace the body with a localized label: 4 and 11 photo, 12
                // audio, 15 file, 6 location, 10 sticker. Any other type keeps the raw content.
                if (newMessage.msgType == 4 || newMessage.msgType == 11) {
                    content = String.format(AppState.appContext.getString(R.string.seldenia_photo_message));
                } else if (newMessage.msgType == 12) {
                    content = String.format(AppState.appContext.getString(R.string.seldenia_audio_message));
                } else if (newMessage.msgType == 15) {
                    content = String.format(AppState.appContext.getString(R.string.seldenia_file));
                } else if (newMessage.msgType == 6) {
                    content = String.format(AppState.appContext.getString(R.string.seldenia_location));
                } else if (newMessage.msgType == 10) {
                    content = String.format(AppState.appContext.getString(R.string.seldenia_sticker));
                }

                if(newMessage.msgStatus == 3) {
                    // For group messages the width field carries the sender's id, which is how
                    // notifyNewMessage fills it. The sender's name is prefixed, as in "Ann:
                    // hello". If the contact is not cached or has no name, the body stays
                    // unprefixed.
                    AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(newMessage.width);
                    if(contact != null) {
                        String groupCreator = contact.getName();
                        if(groupCreator != null) {
                            content = groupCreator + ": " + content;
                        }
                    }
                }

                final SharedPreferences prefs = AppState.appContext.getSharedPreferences("com.seldenia.preference", Context.MODE_PRIVATE);
                // With previews off, the body becomes a generic new-message string. This runs
                // after the type label and sender prefix were built, so neither one reaches the
                // notification.
                if (!prefs.getBoolean("com.seldenia.new_msg_preview", true)) {
                    content = AppState.appContext.getString(R.string.seldenia_have_new_message);
                }

                NotificationCompat.Builder notification = new NotificationCompat.Builder(AppState.appContext);
                String normalContent = ": " + content;
                // Vary the ticker when it repeats the previous one
                if (BroadcastSender.emptyString.equals(normalContent)) {
                    // Example: a stored suffix ": hi" and a new ": hi" give ": hi ". The next
                    // identical message compares against ": hi " and stays ": hi", so repeated
                    // messages alternate between the two forms.
                    normalContent += " ";
                }

                notification.setTicker(fullname + normalContent);
                // Stored so the next call of either per-conversation path compares against this
                // suffix, including its added space when there is one.
                BroadcastSender.emptyString = normalContent;
                notification.setSmallIcon(ThemeConfig.getInstance(context).getNotificationIcon());
                notification.setLargeIcon(BitmapFactory.decodeResource(AppState.appContext.getResources(), ThemeConfig.getInstance(context).getNotificationIcon()));
                notification.setContentTitle(fullname);
                notification.setContentText(content);
                notification.setContentInfo(String.valueOf(badgeCount));
                notification.setAutoCancel(true);

                boolean isNew = false;
                long currentTime = System.currentTimeMillis();
                // With lastAlertTime 10000, a message at 10800 (gap 800) neither vibrates nor
                // sounds. One at 11001 (gap 1001) alerts and moves lastAlertTime to 11001. A gap
                // of exactly 1000 does not alert.
                if ((currentTime - lastAlertTime) > alertIntervalMs) {
                    lastAlertTime = currentTime;
                    isNew = true;
                }
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Vibration has its own preference and is skipped only in silent mode, so vibrate
                // mode still vibrates. The vibration runs immediately, apart from the
                // notification.
                if (prefs.getBoolean("com.seldenia.new_msg_vibrate", true)
                        && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    if (isNew) AppState.vibrator.vibrate(300L);
                }

                // The sound needs the throttle, the sound preference and the normal ringer mode.
                if (isNew && prefs.getBoolean("com.seldenia.new_msg_sound", true)
                        && (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
                    notification.setSound(Uri.parse("android.resource://" + AppState.appContext.getPackageName() + "/raw/seldenia_msg_received"));
                }

                notification.setLights(Color.RED, 300, 3000);
                // FLAG_ONE_SHOT with request code targetId makes the tap intent usable once.
                // Another conversation gets a separate pending intent because its request code
                // differs.
                PendingIntent pendingIntent = PendingIntent.getActivity(AppState.appContext, targetId, intent, PendingIntent.FLAG_ONE_SHOT);
                notification.setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting under targetId replaces any earlier notification for the same
                // conversation.
                notificationManager.notify(targetId, notification.build());
            }
        }

    }

    /**
     * Rebuilds and posts, or cancels, the single summary notification. newMessage may be null: the
     * counter update and the mute check are then skipped, and the summary is just rebuilt through
     * buildNotificationSummary. isWithoutSound drops the ticker, sound and lights.
     */
    public static synchronized void postMessageSummary(Context context, IMMessage newMessage, boolean isWithoutSound, boolean isCalculate) {
        // Type 13 messages are dropped while an SDK instance exists but reports not initialized.
        // When there is no SDK instance they pass through.
        if(newMessage != null && newMessage.msgType == 13
                && SeldeNiaSdk.getInstance() != null && !SeldeNiaSdk.getInstance().isInitialized()) {
            return;
        }

        if(newMessage != null && isCalculate) {
            // Looks up the conversation by sender id and status. The count is read, incremented
            // and written back together with the title as content and the message type. Nothing is
            // written if no conversation is found.
            Conversation mConversation = AppState.dbHelper.findConversation(newMessage.fromId, newMessage.msgStatus);
            if(mConversation != null) {
                mConversation.setMessageCount(mConversation.getMessageCount() + 1);
                mConversation.sendStatus = newMessage.msgType;
                MessageDatabase dbHelper = AppState.dbHelper;
                ContentValues values = new ContentValues();
                values.put("content", mConversation.title);
                values.put("msg_type", Integer.valueOf(mConversation.sendStatus));
                values.put("total_unread", Integer.valueOf(mConversation.getMessageCount()));
                String[] whereArgs = {String.valueOf(mConversation.sessionType)};
                dbHelper.writableDb.update("conversations_v2", values, "id = ?", whereArgs);
            }
        }

        // The summary is kept in AppState.currentUser, and its requestCode serves as the pending
        // count. A count of 0 cancels the summary; any other value is shown as the content info
        // number.
        AppState.currentUser = AppState.dbHelper.buildNotificationSummary(context, newMessage, isCalculate);
        if(AppState.currentUser.requestCode == 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(summaryNotificationId);
        }
        else {

            boolean isNotify = true;
            if(newMessage != null) {
                // Mute is checked only for the message that triggered this call, so a rebuild with
                // a null message always posts.
                if (SeldeNiaUtils.getNotificationMute(newMessage.fromId, newMessage.msgStatus) == 1) isNotify = false;
            }

            if(isNotify) {
                NotificationCompat.Builder notification = new NotificationCompat.Builder(AppState.appContext);
                notification.setSmallIcon(ThemeConfig.getInstance(context).getNotificationIcon());

                notification.setLargeIcon(BitmapFactory.decodeResource(AppState.appContext.getResources(), ThemeConfig.getInstance(context).getNotificationIcon()));
                notification.setContentTitle(AppState.currentUser.title);
                notification.setContentInfo(String.valueOf(AppState.currentUser.requestCode));

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(AppState.currentUser.title);
                inboxStyle.setSummaryText(AppState.currentUser.text);
                // Each entry of imagePaths becomes one inbox line, in list order.
                for (int i = 0; i < AppState.currentUser.imagePaths.size(); i++) {
                    inboxStyle.addLine(AppState.currentUser.imagePaths.get(i));
                }
                notification.setStyle(inboxStyle);

                notification.setAutoCancel(true);

                // Silent reposts clear the ticker and skip the throttle, so they leave
                // lastAlertTime untouched for the next real message.
                if (isWithoutSound) {
                    notification.setTicker(null);
                } else {
                    notification.setTicker(AppState.currentUser.url);

                    boolean isSound = false;
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - lastAlertTime) > alertIntervalMs) {
                        lastAlertTime = currentTime;
                        isSound = true;
                    }

                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    // Unlike the per-conversation path, the sound here ignores the sound and
                    // vibrate preferences. It depends only on the throttle and the normal ringer
                    // mode, and nothing vibrates.
                    if (isSound && (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
                        notification.setSound(Uri.parse("android.resource://" + AppState.appContext.getPackageName() + "/raw/seldenia_msg_received"));
                    }

                    notification.setLights(Color.RED, 300, 3000);
                }

                // Stored each time a summary is posted, next to the delete intent that reports
                // when the user dismisses it.
                PrefsHelper.putBoolean("com.seldenia.is_notification_cancel", true);
                AppState.currentUser.intent.putExtra("isNotificationDisplay", true);
                // FLAG_UPDATE_CURRENT with the fixed request code reuses one pending intent and
                // swaps in the latest extras. A tap therefore opens what the newest summary's
                // intent points to.
                PendingIntent pendingIntent = PendingIntent.getActivity(AppState.appContext, summaryNotificationId,
                        AppState.currentUser.intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setContentIntent(pendingIntent);

                Intent intent = new Intent(AppState.appContext, CancelNotificationReceiver.class);
                intent.setAction("seldenia_notification_cancelled");

                // FLAG_CANCEL_CURRENT replaces the earlier delete intent on each post. The request
                // code keeps it separate from the missed-call delete intent, which targets the
                // same receiver and action.
                PendingIntent pDelete = PendingIntent.getBroadcast(AppState.appContext,
                        summaryNotificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setDeleteIntent(pDelete);

                NotificationManager notificationManager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = notification.build();
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                // Posted under the fixed id, so it replaces the previous summary in place.
                notificationManager.notify(summaryNotificationId, n);
            }
        }
    }

    /**
     * Rebuilds the missed-call notification from buildRecentSummary. Flags 0 cancels it. Flags 1
     * with a contact adds call-back and message actions. Any other case uses the SDK's pending
     * intent as the tap target when one is set. requestCode is shown as the count.
     */
    public static synchronized void showMissedCall(Context context){
        ShareRequest missedCallSummary = AppState.dbHelper.buildRecentSummary();
        if(missedCallSummary.flags == 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(missedCallNotificationId);
        }
        else {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(AppState.appContext);
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notification.setSmallIcon(ThemeConfig.getInstance(context).getNotificationIcon());

            notification.setLargeIcon(BitmapFactory.decodeResource(AppState.appContext.getResources(), ThemeConfig.getInstance(context).getNotificationIcon()));
            notification.setContentText(missedCallSummary.text);
            notification.setContentTitle(AppState.appContext.getString(R.string.seldenia_miss_call));
            notification.setContentInfo(String.valueOf(missedCallSummary.requestCode));

            notification.setAutoCancel(true);

            notification.setTicker(AppState.appContext.getString(R.string.seldenia_miss_call));
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Sound plays whenever the app is neither muted nor uploading. No throttle, preference
            // or ringer-mode check applies here.
            if (!AppState.isMuted && !AppState.isUploading) {
                notification.setSound(Uri.parse("android.resource://" + AppState.appContext.getPackageName() + "/raw/seldenia_msg_received"));
            }

            notification.setLights(Color.RED, 300, 3000);
            PrefsHelper.putBoolean("com.seldenia.is_notification_cancel", true);

            if(missedCallSummary.flags == 1 && missedCallSummary.contact != null) {

                // The call-back intent is built from the contact's remark, name and sort name.
                Intent intent = SeldeNiaUtils.freeCallIntent(AppState.appContext, missedCallSummary.contact.getRemark(), missedCallSummary.contact.getName(), missedCallSummary.contact.getSortName());
                intent.putExtra("isNotificationDisplay", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(AppState.appContext, missedCallNotificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                notification.addAction(R.drawable.seldenia_ic_notification_call, AppState.appContext.getString(R.string.seldenia_call_back), pendingIntent);


                // The message intent uses the contact's state value as the chat target id.
                intent = SeldeNiaUtils.chatIntent(AppState.appContext, missedCallSummary.contact.getState());
                intent.putExtra("isNotificationDisplay", true);
                pendingIntent = PendingIntent.getActivity(AppState.appContext, missedCallNotificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                notification.addAction(R.drawable.seldenia_ic_notification_message, AppState.appContext.getString(R.string.seldenia_message), pendingIntent);


                // pendingIntent now holds the message intent, so tapping the body opens the same
                // chat as the message action.
                notification.setContentIntent(pendingIntent);
            }
            else {
                // Without an SDK pending intent, this notification gets no content intent at all.
                if (SeldeNiaSdk.getInstance().getPendingIntent() != null) {
                    Intent intent = SeldeNiaSdk.getInstance().getPendingIntent();
                    intent.putExtra("isNotificationDisplay", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(AppState.appContext, summaryNotificationId,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.setContentIntent(pendingIntent);
                }
            }

            Intent intent = new Intent(AppState.appContext, CancelNotificationReceiver.class);
            intent.setAction("seldenia_notification_cancelled");

            // Same receiver and action as the summary's delete intent, kept distinct by the
            // missed-call request code.
            PendingIntent pDelete = PendingIntent.getBroadcast(AppState.appContext,
                    missedCallNotificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setDeleteIntent(pDelete);

            NotificationManager notificationManager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = notification.build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(missedCallNotificationId, n);
        }
    }
    //endregion

    public static void refreshBadge() {
        // Only loadedPages is clamped before summing, and the total is clamped again. Pages -2,
        // rooms 3, friends 1 give 0+3+1 = 4, while 0 + (-5) + 2 = -3 is sent as 0.
        if (AppState.loadedPages < 0) AppState.loadedPages = 0;
        AppState.badgeCount = AppState.loadedPages + AppState.loadedRooms + AppState.loadedFriends;
        if (AppState.badgeCount < 0) AppState.badgeCount = 0;
        sendSonyBadge(AppState.badgeCount);
        // Both broadcasts go out on every refresh, a count of 0 included.
        sendBadgeBroadcast(AppState.badgeCount);
    }

    private static void sendBadgeBroadcast(int count){
        // Generic badge-count broadcast carrying the count, this package name and the launcher
        // activity class.
        Intent badgeIntent=new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        // pass value of unread message badge
        badgeIntent.putExtra("badge_count",count);

        // package whose badge count is updated
        badgeIntent.putExtra("badge_count_package_name", AppState.appContext.getPackageName());

        // of which specific activity badge count will be visible
        badgeIntent.putExtra("badge_count_class_name", "com.zalbetia.activity.StartSplashActivity");

        // now send the broadcast to application launcher of android to display unread badge count
        AppState.appContext.sendBroadcast(badgeIntent);
    }

    /**
     * Vendor launcher badge broadcast. Visibility follows count, while the displayed text is read
     * from AppState.badgeCount. Both callers pass that same value, so the two agree.
     */
    private static void sendSonyBadge(int count){
        // Create an intent to send a broadcast notifying Sony home screen extension that data has been updated
        Intent localIntent = new Intent();
        localIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");

        // Activity whose launcher icon carries the badge
        localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", "com.zalbetia.activity.StartSplashActivity");

        // To show badge, set SHOW_MESSAGE to true. To hide just set it to false
        if(count == 0){
            localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
        }else{ // Show badge with badge count set to some value
            localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        }
        localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", ""+AppState.badgeCount);

        // Package name of this application
        localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", AppState.appContext.getPackageName());

        // Send broadcast to show the badge
        AppState.appContext.sendBroadcast(localIntent);
    }

    /**
     * Same two paths as notifyMessage, fed from raw fields. For sessionType 3, chatTarget is the
     * group, fromId the sender, fullname the sender's name and content the group title. The
     * summary path passes isCalculate true, so the conversation's unread total is incremented.
     */
    public static synchronized void notifyNewMessage(Context context, int fromId, int chatTarget, int sessionType, int msgType, String contentOfGroupMessage, String fullname, String content) {
        if(SeldeNiaSdk.getInstance().getPendingIntent() != null) {
            // The built message has the layout notifyMessage reads. Status comes from sessionType,
            // and for sessions other than 1, fromId and chatTarget hold the group while width
            // holds the sender.
            IMMessage newMessage = new IMMessage();
            newMessage.msgStatus = sessionType;

            String message = contentOfGroupMessage;
            // Same type-to-label mapping as below. Storing the label as content lets the summary
            // show the label instead of the raw text.
            if (msgType == 4 || msgType == 11) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_photo_message));
            } else if (msgType == 12) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_audio_message));
            } else if (msgType == 15) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_file));
            } else if (msgType == 6) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_location));
            } else if (msgType == 10) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_sticker));
            }


            newMessage.msgType = msgType;
            newMessage.content = message;
            newMessage.fromId = fromId;
            if (sessionType == 1){
                newMessage.fromId = fromId;
                newMessage.chatTarget = fromId;
            }else{
                newMessage.fromId = chatTarget;
                newMessage.chatTarget = chatTarget;
                newMessage.width = fromId;
            }

            postMessageSummary(context, newMessage, false, true);

        }
        else {
            Intent intent = new Intent();

            // A non-positive chatTarget falls back to the sender. With chatTarget 0 and fromId 42,
            // id 42 is used for both the notification and its request code.
            int targetId = (chatTarget > 0) ? chatTarget : fromId;
            int totalGroupReceipts = 0;

            int badgeCount = 0;
            // The content parameter is reused as the title. For sessionType 3 with fullname "Ann",
            // content "Team" and text "hello", the title is "Team" and the body "Ann: hello".
            // Session 1 uses "Ann" as the title, and other sessions an empty title.
            if (sessionType == 1) {
                content = fullname;
                intent = SeldeNiaUtils.chatIntent(AppState.appContext, fromId);
            } else if (sessionType == 3) {
                ContactGroup contactGroup = AppState.daoHelper.getGroup(chatTarget);
                if (contactGroup != null) {
                    totalGroupReceipts = contactGroup.getPendingCount();
                }
                intent = SeldeNiaUtils.chatGroupIntent(AppState.appContext, chatTarget, totalGroupReceipts);
            } else {
                content = "";
                intent = SeldeNiaUtils.chatIntent(AppState.appContext, fromId);
            }

            // Group unread is counted by group id, anything else by sender id. That id can differ
            // from targetId when a non-group call passes a positive chatTarget.
            badgeCount = AppState.dbHelper.countUnreadMessages(sessionType == 3 ? chatTarget : fromId);
            intent.putExtra("fullname", content);
            String message = contentOfGroupMessage;
            if (msgType == 4 || msgType == 11) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_photo_message));
            } else if (msgType == 12) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_audio_message));
            } else if (msgType == 15) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_file));
            } else if (msgType == 6) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_location));
            } else if (msgType == 10) {
                message = String.format(AppState.appContext.getString(R.string.seldenia_sticker));
            }

            if (sessionType == 3) {
                // The group prefix uses fullname unconditionally, so a null name yields "null: "
                // before the body.
                message = fullname + ": " + message;
            }

            final SharedPreferences prefs = AppState.appContext.getSharedPreferences("com.seldenia.preference", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("com.seldenia.new_msg_preview", true)) {
                message = AppState.appContext.getString(R.string.seldenia_have_new_message);
            }

            NotificationCompat.Builder notification = new NotificationCompat.Builder(AppState.appContext);
            String normalContent = ": " + message;
            // Vary the ticker when it repeats the previous one
            if (BroadcastSender.emptyString.equals(normalContent)) {
                normalContent += " ";
            }
            notification.setTicker(content + normalContent);
            BroadcastSender.emptyString = normalContent;
            notification.setSmallIcon(ThemeConfig.getInstance(context).getNotificationIcon());
            notification.setLargeIcon(BitmapFactory.decodeResource(AppState.appContext.getResources(), ThemeConfig.getInstance(context).getNotificationIcon()));
            notification.setContentTitle(content);
            notification.setContentText(message);
            // Content info is set only for a positive unread count, whereas notifyMessage always
            // sets it.
            if (badgeCount > 0)
                notification.setContentInfo(String.valueOf(badgeCount));
            notification.setAutoCancel(true);

            boolean isNew = false;
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastAlertTime) > alertIntervalMs) {
                lastAlertTime = currentTime;
                isNew = true;
            }

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Shares lastAlertTime with the other paths, so this message alerts only if no alert
            // fired within the window.
            if (prefs.getBoolean("com.seldenia.new_msg_vibrate", true)
                    && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                if (isNew) AppState.vibrator.vibrate(300L);
            }

            if (isNew && prefs.getBoolean("com.seldenia.new_msg_sound", true)
                    && (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
                notification.setSound(Uri.parse("android.resource://" + AppState.appContext.getPackageName() + "/raw/seldenia_msg_received"));
            }

            notification.setLights(Color.RED, 300, 3000);
            PendingIntent pendingIntent = PendingIntent.getActivity(AppState.appContext, targetId, intent, PendingIntent.FLAG_ONE_SHOT);
            notification.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(targetId, notification.build());

            // Same badge recalculation as refreshBadge, done inline after posting and only on the
            // per-conversation path.
            if (AppState.loadedPages < 0) AppState.loadedPages = 0;
            AppState.badgeCount = AppState.loadedPages + AppState.loadedRooms + AppState.loadedFriends;
            if (AppState.badgeCount < 0) AppState.badgeCount = 0;
            sendSonyBadge(AppState.badgeCount);
            sendBadgeBroadcast(AppState.badgeCount);
        }
    }
}
