/*
 * Shows the user's conversation list from the local message database and keeps it in step with
 * local broadcasts about new messages, send and delivery status, contact changes, reads and
 * deletions. The `conversations` field is the master list. `filteredConversations` holds search
 * results, and the adapter is created on first use and then handed whichever list is active
 * through setConversations. A full load goes loadConversations, then a CallbackTask with the
 * get_conversations action, then onWork calling reloadConversations, then onFinish2 calling
 * refreshViews. Scrolling to the end pages in older rows on a plain thread, keyed by the last
 * row's lastMessage. Receivers are registered in onCreate and removed in onDestroy, and both steps
 * call getActivity().
 */
package com.seldenia.voice;

import com.seldenia.R;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.ServerConfig;
import com.seldenia.activity.ChatActivity;
import com.seldenia.activity.ChatGroupActivity;
import com.seldenia.activity.ChatRoomActivity;
import com.seldenia.activity.GroupInfoActivity;
import com.seldenia.adapter.ConversationAdapter;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.storage.MessageDatabase;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.TaskCallback;
import com.seldenia.view.dialog.ConfirmDialog;
import com.seldenia.view.dialog.ContactOptionsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TaskCallback so the fragment itself can be passed to CallbackTask. The three action
 * strings below decide which branch of onWork and onFinish2 runs.
 */
public class ConversationFragment extends BaseFragment implements TaskCallback {

    /**
     * Kept as fields so unregisterReceivers can remove the exact instances that registerReceivers
     * created.
     */
    private BroadcastReceiver conversationReceiver, messageSentReceiver, messageDeliverReceiver, userInfoReceiver,
            cancelMessageReceiver, updateReadReceiver, updateInfoReceiver, makeGroupReceiver, conversationListReceiver,
            appStatusReceiver;

    private ListView listView;
    private ConversationAdapter adapter;
    private TextView emptyView;
    private View loadingView;
    /**
     * allLoaded becomes true once a paging fetch returns no rows, and reloadConversations resets
     * it to false. loadingMore stops a second paging thread from starting while one is still
     * running.
     */
    private boolean allLoaded = false;
    private boolean loadingMore = false;

    /**
     * reloadConversations replaces this list object rather than refilling it. After each reload
     * the adapter must be handed the new reference through setConversations, which refreshViews
     * does.
     */
    private List<Conversation> conversations = new ArrayList<>();
    /**
     * Rebuilt on every non-empty search. The adapter shows this list instead of `conversations`
     * while a query is active.
     */
    private List<Conversation> filteredConversations = new ArrayList<>();
    /**
     * Null or empty means no filter. While it is non-empty, paging on scroll is skipped and
     * receivers re-run the filter instead of binding the master list.
     */
    private String searchQuery;

    /**
     * Passed as the first argument to CallbackTask.execute and matched with equals in onWork and
     * onFinish2.
     */
    private final String getConversationsAction = "get_conversations";
    private final String updateConversationAction = "update_conversation";
    private final String deleteConversationAction = "delete_conversation";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered once per fragment instance. This pairs with the unregister call
        // in onDestroy, and it needs an attached activity because registerReceivers calls
        // getActivity().
        registerReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.seldenia_fragment_conversation, null);
        listView = (ListView) view.findViewById(R.id.lv_chat);
        loadingView = view.findViewById(R.id.v_loading);
        emptyView = (TextView) view.findViewById(R.id.tv_no_conversations);

        // The divider is replaced only when ServerConfig.TYPE_AUTO equals 1. API 21 and later use
        // the theme-aware getDrawable overload, and older releases fall back to the
        // single-argument form.
        if (ServerConfig.TYPE_AUTO == 1) {
            if (Build.VERSION.SDK_INT >= 21) {
                listView.setDivider(getResources().getDrawable(R.drawable.emma_dilivery, getActivity().getTheme()));
            } else {
                listView.setDivider(getResources().getDrawable(R.drawable.emma_dilivery));
            }
        }
        // Must run after listView is looked up, because every listener is attached to it.
        setupListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the full list from the database. It also leaves multi-select mode,
        // so a selection started before leaving the screen does not survive the return.
        loadConversations();
        try {
            if (adapter != null) {
                // A fresh SparseBooleanArray drops all ticked positions. Calling
                // notifyDataSetChanged makes the rows redraw without their selection state.
                adapter.mSelectMode = false;
                adapter.selectedItems = new SparseBooleanArray();
                adapter.notifyDataSetChanged();
            }
        } catch (NullPointerException npe) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onWork(Object... params) {
        // params[0] is the action string. params[1] is the payload: a Conversation for update, or
        // a boxed Integer chat id for delete, which the (int) cast unboxes.
        String action = (String) params[0];
        if (action.equals(getConversationsAction)) {
            reloadConversations();
        } else if (action.equals(updateConversationAction)) {
            saveConversation((Conversation) params[1]);
        } else if (action.equals(deleteConversationAction)) {
            removeConversation((int) params[1]);
        }
    }

    @Override
    public void onFinish2(Object[] response) {
        String action = (String) response[0];
        if (action.equals(getConversationsAction)) {
            refreshViews();
        } else if (action.equals(deleteConversationAction)) {
            notifyAdapter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration done in onCreate, so receivers stop touching views after the
        // fragment is gone.
        unregisterReceivers();
    }

    /**
     * Wires row tap, long press and scroll paging. All three read `adapter`, so positions refer to
     * whichever list the adapter currently holds, which is the filtered list while searching.
     */
    private void setupListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside select mode, a tap opens a screen chosen by visibility: 1 opens
                // ChatActivity, 3 opens ChatGroupActivity, and 2 opens ChatRoomActivity with no
                // extras. Any other value does nothing.
                if (!adapter.mSelectMode) {
                    Conversation conversation = (Conversation) adapter.getItem(position);
                    if (conversation.visibility == 1) {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        // The extras pass conversation.avatarUrl under "fullname" and
                        // conversation.extra under "avatar", as the receiving activities read
                        // them.
                        intent.putExtra("userId", conversation.chatId);
                        intent.putExtra("fullname", conversation.avatarUrl);
                        intent.putExtra("avatar", conversation.extra);
                        startActivity(intent);
                    } else if (conversation.visibility == 3) {
                        ContactGroup group = AppState.daoHelper.getGroup(conversation.chatId);
                        Intent intent = new Intent(getActivity(), ChatGroupActivity.class);
                        intent.putExtra("userId", conversation.chatId);
                        intent.putExtra("fullname", conversation.avatarUrl);
                        intent.putExtra("avatar", conversation.extra);
                        // The "mode" extra with value 4 is added only when the cached group exists
                        // and its pending count is exactly 1.
                        if (group != null && group.getPendingCount() == 1) {
                            intent.putExtra("mode", 4);
                        }
                        startActivity(intent);
                    } else if (conversation.visibility == 2) {
                        Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
                        startActivity(intent);
                    }
                }else{

                    // In select mode a tap toggles the position. get returns false for absent
                    // keys, and delete removes the key, so only ticked positions stay stored.
                    // Tapping position 2 twice first stores 2→true and then removes 2.
                    if (!adapter.selectedItems.get(position)) {
                        adapter.selectedItems.put(position, true);
                    } else {
                        adapter.selectedItems.delete(position);
                    }
                    adapter.notifyDataSetChanged();

                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // The long press returns true at the end, which consumes the event so the
                // item-click handler does not also run.
                final Conversation conversation = (Conversation) adapter.getItem(position);

                // The options dialog receives the conversation's avatarUrl as its label and its
                // visibility, and calls back into delete, edit or info.
                final ContactOptionsDialog dialog = new ContactOptionsDialog(getActivity(), conversation.avatarUrl,
                        new ContactOptionsDialog.ContactOptionsListener() {
                            @Override
                            public void onDelete() {
                                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                dialog.setMessage(getString(R.string.seldenia_delete_conversation));
                                dialog.setPositiveButton(getString(R.string.seldenia_ok), new ConfirmDialog.ButtonCallback() {
                                    @Override
                                    public void onClick() {
                                        // Removes the conversation from memory, the server and the
                                        // database first. It then redraws the list and broadcasts
                                        // UPDATE_NOTIFY so other screens can refresh their
                                        // counters.
                                        deleteConversationAt(position);
                                        adapter.notifyDataSetChanged();
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                                new Intent(NotifyAction.UPDATE_NOTIFY.getKey()));
                                    }
                                });
                                dialog.setNegativeButton(getString(R.string.seldenia_cancel), null);
                                dialog.show();
                            }

                            @Override
                            public void onEdit() {
                                // Turns on multi-select for every row. onResume turns it off
                                // again.
                                adapter.mSelectMode = true;
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onContactInfo() {
                                // For visibility 1, the cached contact's remark is passed to the
                                // SDK connection-state listener's onText. Every other visibility
                                // opens GroupInfoActivity with the chat id.
                                if (conversation.visibility == 1) {
                                    AzContact azContact = ContactCache2.SingletonHolder.getInstance().getContactById(conversation.chatId);
                                    SeldeNiaSdk.getInstance().getConnectionStateListener().onText(azContact.getRemark ());
                                } else {
                                    // GroupInfoActivity
                                    Intent intent = new Intent(getActivity(), GroupInfoActivity.class);
                                    intent.putExtra("userId", conversation.chatId);
                                    startActivity(intent);
                                }
                            }
                        }, conversation.visibility
                );
                dialog.show();
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Fires once the list has scrolled past its first row and the last visible row
                // reaches the end. With firstVisibleItem 10, visibleItemCount 8 and totalItemCount
                // 18, 10 + 8 >= 18 holds, so another page is requested. The `> 0` test keeps it
                // from firing when a short list fits on one screen.
                if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Paging is skipped while a search is active, because the adapter is then
                    // showing the filtered list.
                    if (searchQuery == null || searchQuery.length() <= 0) {
                        if (!allLoaded && !loadingMore) {
                            loadingMore = true;
                            loadingView.setVisibility(View.VISIBLE);
                            // The activity is captured on the UI thread before the worker starts,
                            // and the posted callback uses this reference to run on the UI thread
                            // and format dates.
                            final Activity activity = getActivity();
                            new Thread(new Runnable() {
                                @Override public void run() {
                                    // The last loaded row's lastMessage is the paging key for the
                                    // next database page. An empty list uses "", the same key
                                    // reloadConversations uses for the first page.
                                    String lastMessage = conversations.size() > 0 ? conversations.get(conversations.size() - 1).lastMessage : "";
                                    final List<Conversation> result = AppState.dbHelper.loadConversations(lastMessage);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            if (result != null && result.size() > 0) {
                                                for (int i = 0; i < result.size(); i++) {
                                                    Conversation conversation = result.get(i);
                                                    // draft holds the display date text formatted from
                                                    // lastMessage. Rows loaded by paging need it set
                                                    // before binding, just as refreshViews sets it for a
                                                    // full load.
                                                    conversation.draft = SeldeNiaUtils.formatMessageDate(conversation.lastMessage, activity);
                                                }
                                                // Rows are appended to the master list on the UI
                                                // thread, then the adapter is created or given the
                                                // list again.
                                                conversations.addAll(result);

                                                if (adapter == null) {
                                                    adapter = new ConversationAdapter(activity, conversations);
                                                    listView.setAdapter(adapter);
                                                } else {
                                                    adapter.setConversations(conversations);
                                                }

                                                // A non-empty page keeps paging open. A null or
                                                // empty page sets allLoaded, so later scrolls stop
                                                // querying until the next full reload.
                                                allLoaded = false;
                                            } else {
                                                allLoaded = true;
                                            }
                                            // The spinner is hidden and loadingMore is cleared in
                                            // both branches, so the next end-of-list scroll can
                                            // page again.
                                            loadingView.setVisibility(View.GONE);
                                            loadingMore = false;
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                }
            }
        });

    }

    /**
     * Registers ten local receivers. Each one updates rows of `conversations` in place or triggers
     * a reload, then redraws through the adapter.
     */
    private void registerReceivers() {
        IntentFilter iFilter = new IntentFilter(NotifyAction.UPDATE_CONVERSATION.getKey());
        conversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive while the fragment is detached are ignored here. Both
                // extras default to 0.
                if (getActivity() != null) {
                    final int chatId = intent.getIntExtra("chatId", 0);
                    final int chatType = intent.getIntExtra("chatType", 0);

                    // chatType 4 is ignored entirely. Every other type either deletes or merges.
                    if (chatType != 4) {
                        // With isDelete set, the row is removed only when no read messages and no
                        // unread messages remain for the chat. The SQL fetches up to 50 of the
                        // newest matching rows, and loadUnreadMessages checks the rest.
                        boolean isDeleteConver = intent.getBooleanExtra("isDelete", false);
                        if (isDeleteConver) {
                            MessageDatabase database = AppState.dbHelper;
                            List<Object> readMessages = new ArrayList<>();
                            // Argument order follows the placeholders: my id, chat id, chat id, my
                            // id, then "1" for is_read.
                            String[] whereArgs = {String.valueOf(AppState.myUserId), String.valueOf(chatId),
                                    String.valueOf(chatId), String.valueOf(AppState.myUserId), "1"};
                            Cursor cursor = database.writableDb.rawQuery("SELECT * FROM messages WHERE(from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?) AND is_read =?  ORDER BY created DESC LIMIT 50",
                                    whereArgs);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        readMessages.add(MessageDatabase.cursorToMessage(cursor));
                                    } while (cursor.moveToNext());
                                }
                                // The cursor is closed once its rows are copied into readMessages.
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                            SeldeNiaUtils.getInitials("+++++++++++++++++++++++++size message read" + readMessages.size() + "-" + chatId);
                            // the conversation goes only when neither read nor unread messages are left
                            if (readMessages.size() == 0) {
                                List<IMMessage> msgUnreads = AppState.dbHelper.loadUnreadMessages(chatId);
                                if(msgUnreads.size()==0){
                                    // The in-memory row is removed through a CallbackTask with the
                                    // delete action, whose onFinish2 redraws the list. The
                                    // database row is deleted directly on the next line.
                                    deleteConversation(chatId);
                                    AppState.dbHelper.deleteConversations(chatId);
                                }
                            }

                        } else {
                            // Without isDelete, the fresh row is read from the database and merged
                            // into the list.
                            Conversation conversation = AppState.dbHelper.findConversation(chatId, chatType);
                            if (conversation != null) {
                                boolean found = false;

                                for (Conversation c : conversations) {
                                    // The match is on sessionType and visibility. Fields are
                                    // copied onto the existing object, so the adapter keeps the
                                    // same item instances. An unmatched row is appended instead.
                                    if (conversation.sessionType == c.sessionType && conversation.visibility == c.visibility) {
                                        found = true;
                                        c.draft = SeldeNiaUtils.formatMessageDate(conversation.lastMessage, getActivity());
                                        c.sendStatus = conversation.sendStatus;
                                        c.state = conversation.state;
                                        c.lastMessage = conversation.lastMessage;
                                        c.title = conversation.title;
                                        c.avatarUrl = conversation.avatarUrl;
                                        c.lastTime = conversation.lastTime;
                                        c.extra = conversation.extra;
                                        c.setMessageCount(conversation.getMessageCount());
                                        c.topFlag = conversation.topFlag;
                                        c.position = conversation.position;
                                        break;
                                    }
                                }
                                if (!found) {
                                    conversations.add(conversation);
                                }

                                // The list is re-sorted by time after the merge. It is then either
                                // re-filtered for an active search or rebound, and the empty view
                                // is toggled.
                                SeldeNiaUtils.sortConversationsByTime(conversations);
                                if (searchQuery != null && searchQuery.length() > 0) {
                                    filterConversations(searchQuery);
                                } else {
                                    if (adapter == null) {
                                        adapter = new ConversationAdapter(getActivity(), conversations);
                                        listView.setAdapter(adapter);
                                    } else {
                                        adapter.setConversations(conversations);
                                    }
                                    if (conversations.size() > 0) {
                                        emptyView.setVisibility(View.GONE);
                                    } else {
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(conversationReceiver, iFilter);

        iFilter = new IntentFilter(NotifyAction.MESSAGE_SENT.getKey());
        messageSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The userId extra defaults to -1 when missing. Status 2 is written to topFlag for
                // sent messages, and the delivery receiver below writes 3. Only the first row with
                // that chatId is changed.
                int userId = intent.getIntExtra("userId", -1);
                setStatusByUser(userId, 2);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageSentReceiver, iFilter);

        iFilter = new IntentFilter(NotifyAction.MESSAGE_DELIVER.getKey());
        messageDeliverReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int userId = intent.getIntExtra("userId", -1);
                setStatusByUser(userId, 3);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageDeliverReceiver, iFilter);

        iFilter = new IntentFilter(NotifyAction.GET_USER_INFO.getKey());
        userInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A row matches when its chatId is positive and equals contact.getState().
                AzContact contact = intent.getParcelableExtra("contact");
                for (int i = 0; i < conversations.size(); i++) {
                    Conversation conv = conversations.get(i);
                    int userId = conv.chatId;
                    if (userId > 0 && userId == contact.getState()) {
                        String name = contact.getName();
                        String oldName = conv.avatarUrl;
                        String alias = contact.getSortName();
                        String oldAlias = conv.extra;

                        // Updates when either name or alias is null or differs from the stored
                        // avatarUrl or extra. For example, an equal name with a changed alias
                        // still writes both fields and saves the row at once through
                        // updateConversation.
                        if (name == null || oldName == null || !name.equals(oldName) || alias == null || oldAlias == null || !alias.equals(oldAlias)) {
                            conv.extra = alias;
                            conv.avatarUrl = name;

                            adapter.notifyDataSetChanged();
                            AppState.dbHelper.updateConversation(conv);
                        }

                        // Redraws for every matching row, whether or not anything changed.
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userInfoReceiver, iFilter);

        iFilter = new IntentFilter(NotifyAction.CANCEL_MESSAGE.getKey());
        cancelMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A row matches when chatId equals the userId extra and state equals message_id.
                // Only the first match gets topFlag -2 and the deleted-message text as its title.
                int messageId = intent.getIntExtra("message_id", 0);
                int userId = intent.getIntExtra("userId", 0);

                for (int i = 0; i < conversations.size(); i++) {
                    Conversation conv = conversations.get(i);
                    if (conv.chatId == userId && conv.state == messageId) {
                        conv.topFlag = -2;
                        conv.title = getString(R.string.seldenia_msg_deleted_text);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cancelMessageReceiver, iFilter);

        iFilter = new IntentFilter(NotifyAction.UPDATE_CON_READ.getKey());
        updateReadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // chatType defaults to 1 when absent. clearUnread matches it against visibility.
                int chatId = intent.getIntExtra("userId", 0);
                int chatType = intent.getIntExtra("chatType", 1);
                clearUnread(chatId, chatType);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReadReceiver, iFilter);

        iFilter = new IntentFilter(NotifyAction.UPDATE_INFO.getKey());
        updateInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Nothing happens when the contact is not in the cache. Otherwise the first row
                // with that chatId takes the contact's sort name and name, then is saved through
                // the update action.
                int userId = intent.getIntExtra("userId", 0);
                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                if (contact != null) {
                    for (int i = 0; i < conversations.size(); i++) {
                        Conversation conv = conversations.get(i);
                        if (conv.chatId == userId) {
                            String alias = contact.getSortName();
                            conv.extra = alias;
                            String name = contact.getName();
                            conv.avatarUrl = name;
                            adapter.notifyDataSetChanged();
                            syncConversation(conv);
                            break;
                        }
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateInfoReceiver, iFilter);

        iFilter = new IntentFilter(NotifyAction.MAKE_CHAT_GROUP_NOTIFICATION.getKey());
        makeGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Creating a group triggers a full reload rather than a merge.
                loadConversations();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(makeGroupReceiver, iFilter);

        iFilter = new IntentFilter(NotifyAction.GET_LIST_CONVERSATION.getKey());
        conversationListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Merges a list sent by broadcast. `found` starts true and is set false when a row
                // with the same chatId and visibility already exists, so true here means "not
                // present, add it".
                ArrayList<Conversation> list = intent.getParcelableArrayListExtra("conversations");
                for (Conversation conver : list) {
                    boolean found = true;
                    for (Conversation conList : conversations) {
                        if ((conver.chatId == conList.chatId) && (conver.visibility == conList.visibility)) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        conversations.add(conver);
                    }
                }
                // After sorting, the empty view is toggled before the list is rebound or
                // re-filtered.
                SeldeNiaUtils.sortConversationsByTime(conversations);
                if (conversations.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (searchQuery != null && searchQuery.length() > 0) {
                    filterConversations(searchQuery);
                } else {
                    if (adapter == null) {
                        adapter = new ConversationAdapter(getActivity(), conversations);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.setConversations(conversations);
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(conversationListReceiver, iFilter);

        appStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A reload happens only when AppState.callState equals ApiUrls.maxAttempts.
                if (AppState.callState == ApiUrls.maxAttempts) {
                    loadConversations();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver
                (appStatusReceiver, new IntentFilter(NotifyAction.APP_STATUS.getKey()));
    }

    /**
     * Removes each receiver created in registerReceivers. It calls getActivity(), so the fragment
     * must still be attached when onDestroy runs.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(conversationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageSentReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageDeliverReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cancelMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReadReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(makeGroupReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(conversationListReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appStatusReceiver);
    }

    /**
     * Deletes one conversation everywhere. It drops the matching entry from memory, tells the
     * server up to which expiry time to delete, broadcasts a refresh, marks the row version 0,
     * deletes the row and its messages, and cancels the chat's notification.
     */
    private void deleteConversationAt(int position) {

        // The position is read through the adapter, so it refers to the filtered list while a
        // search is active.
        final Conversation conversation = (Conversation) adapter.getItem(position);
        if (conversation != null) {
            for (int i = 0; i < conversations.size(); i++) {

                if (conversations != null && conversations.size() >= i + 1) {
                    // Entries are matched on sessionType, the same value later used as the row id
                    // in conversations_v2.
                    if (conversations.get(i).sessionType == conversation.sessionType) {
                        conversations.remove(i);
                    }
                }

            }

            int userId = conversation.chatId;

            // lastNow stays 0 when no messages exist. Because the query sorts by created DESC, the
            // first row is the newest, and its expireTime becomes lastNow.
            long lastNow = 0;
            MessageDatabase database = AppState.dbHelper;
            int myUserId = AppState.myUserId;
            String[] whereArgs = {String.valueOf(myUserId), String.valueOf(userId), String.valueOf(userId), String.valueOf(myUserId)};
            String sql = "SELECT * FROM messages WHERE(from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?)  " +
                    "ORDER BY created DESC";

            Cursor cursor = database.writableDb.rawQuery(sql, whereArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lastNow = MessageDatabase.cursorToMessage(cursor).expireTime;
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // The server deletion receives the chat id, lastNow and visibility.
            ChatPacketSender.deleteCloudConversation(userId, lastNow, conversation.visibility);

            BroadcastSender.broadcastFavoriteRefreshed(0, conversation.chatId, 2, conversation.visibility);
            // The version is reset to 0 before updateConversationModified writes the row.
            conversation.version = 0;
            AppState.dbHelper.updateConversationModified(conversation);

            SQLiteDatabase db = AppState.dbHelper.writableDb;
            String sql2 = "DELETE FROM conversations_v2 WHERE id = ?";
            // The conversations_v2 row is removed by id equal to sessionType, and then the
            // messages with this chat are deleted.
            db.execSQL(sql2, new String[]{String.valueOf(conversation.sessionType)});
            AppState.dbHelper.deleteMessagesBetween(conversation.chatId);


            // Notifications are posted with the chat id as their id, so cancelling chatId clears
            // this chat's notification.
            NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
            notificationManager.cancel(conversation.chatId);
        }

    }

    /**
     * Only the first row with the given chatId gets the new topFlag. The size is cached because
     * the loop does not change the list.
     */
    private void setStatusByUser(int userId, int status) {
        for (int i = 0, size = conversations.size(); i < size; i++) {
            Conversation conv = conversations.get(i);
            if (conv.chatId == userId) {
                conv.topFlag = status;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * The row must match both chatId and visibility. Its unread count is set to 0 and only the
     * first match is changed.
     */
    private void clearUnread(int chatId, int chatType) {
        for (int i = 0, size = conversations.size(); i < size; i++) {
            Conversation conv = conversations.get(i);
            if (conv.chatId == chatId && conv.visibility == chatType) {
                conv.setMessageCount(0);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Does nothing while detached. Otherwise the get_conversations action routes through onWork to
     * reloadConversations, and through onFinish2 to refreshViews.
     */
    private void loadConversations() {
        if (getActivity() != null) {
            new CallbackTask(this).execute(getConversationsAction);
        }
    }

    /**
     * The empty key loads the first page and replaces the list reference. allLoaded is reset so
     * scroll paging can resume from the new end.
     */
    private void reloadConversations() {
        conversations = AppState.dbHelper.loadConversations("");
        allLoaded = false;
    }

    /**
     * Binds the freshly loaded list. It fills in draft dates, toggles the empty and list views,
     * and either re-applies the current search or hands the master list to the adapter.
     */
    private void refreshViews() {

        if (getActivity() != null) {

            if (conversations.size() > 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                // Update draft of messages
                for (int i = 0; i < conversations.size(); i++) {
                    Conversation conversation = conversations.get(i);
                    conversation.draft = SeldeNiaUtils.formatMessageDate(conversation.lastMessage, getActivity());
                }

            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }

            // With an active query the filter is re-run on the new list, so a reload does not drop
            // the search results on screen.
            if (searchQuery != null && searchQuery.length() > 0) {
                filterConversations(searchQuery);
            } else {
                if (adapter == null) {
                    adapter = new ConversationAdapter(getActivity(), conversations);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setConversations(conversations);
                }
            }

        }
    }

    /**
     * Sets searchQuery first so paging and receivers see the new state. An empty query rebinds the
     * master list, and any other query rebinds SeldeNiaUtils' filtered result. query must not be
     * null because its length is read.
     */
    public void filterConversations(String query) {
        searchQuery = query;
        filteredConversations.clear();

        if (query.length() == 0) {
            if (adapter == null) {
                adapter = new ConversationAdapter(getActivity(), conversations);
                listView.setAdapter(adapter);
            } else {
                adapter.setConversations(conversations);
            }

            if (conversations.size() > 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }

        } else {
            // The returned list replaces the field, so the clear above only matters on the
            // empty-query path.
            filteredConversations = SeldeNiaUtils.filterConversations(conversations, query);

            if (adapter == null) {
                adapter = new ConversationAdapter(getActivity(), filteredConversations);
                listView.setAdapter(adapter);
            } else {
                adapter.setConversations(filteredConversations);
            }

            if (filteredConversations.size() > 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the conversation through the update action, whose onWork calls saveConversation and
     * whose onFinish2 does nothing.
     */
    private void syncConversation(Conversation conv) {
        new CallbackTask(this).execute(updateConversationAction, conv);
    }

    private void saveConversation(Conversation conv) {
        AppState.dbHelper.updateConversation(conv);
    }

    /**
     * Run from onFinish2 after a delete action, because removeConversation only changes the list
     * and does not redraw it.
     */
    private void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The chat id is boxed into the params array and unboxed by the cast in onWork.
     */
    private void deleteConversation(int userId) {
        new CallbackTask(this).execute(deleteConversationAction, userId);
    }

    /**
     * Removes only the first row whose chatId matches. Visibility is not checked, and the return
     * stops the scan.
     */
    private void removeConversation(int userId) {
        for (int i = 0; i < conversations.size(); i++) {
            Conversation conv = conversations.get(i);
            if (userId == conv.chatId) {
                conversations.remove(i);
                return;
            }
        }
    }
}
