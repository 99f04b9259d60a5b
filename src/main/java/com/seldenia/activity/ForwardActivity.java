/*
 * Lets the user forward one stored message to a contact or a conversation, then opens the chat it
 * was sent to. onCreate loads the message named by the intent and sets up two tabs, contacts and
 * conversations, each with a list and a search box. The contact list is built from local contacts:
 * entries already in ContactCache2 are shown at once, and usernames missing from it are requested
 * with a packet whose reply comes back through a local broadcast. Tapping an entry shows a confirm
 * dialog, then either an audio path (sendAudioToUser or sendAudioToGroup) or a file path
 * (sendFileToUser or sendFileToGroup). Each path ends in a CallbackTask whose onWork switches on
 * the action string in element 0 to write conversation, attachment and message rows, and whose
 * onFinish2 opens the chat screen. The contacts list is the one piece of state that several
 * callbacks touch; those callbacks lock on the list object itself.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.adapter.ContactSelectAdapter;
import com.seldenia.adapter.ConversationAdapter;
import com.seldenia.cache.ChatState;
import com.seldenia.cache.ContactCache;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.storage.MessageDatabase;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.DateUtils;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.TaskCallback;
import com.seldenia.view.dialog.ConfirmDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements TaskCallback so that every CallbackTask started here calls back into onWork and
 * onFinish2. Both switch on the action string in element 0, and onFinish2 reads its values from
 * the same indices that each caller used to build the array.
 */
public class ForwardActivity extends BaseActivity implements TaskCallback {
    /**
     * Holds whichever of contactTab or conversationTab is selected. The tab click handlers compare
     * against it, so a tap on the tab that is already active changes nothing.
     */
    View currentTab;
    View contactPanel;
    View conversationPanel;
    TextView contactTab;
    TextView conversationTab;
    ListView contactList;
    ListView conversationList;
    ContactSelectAdapter contactAdapter;
    ConversationAdapter conversationAdapter;
    EditText contactSearchInput;
    EditText conversationSearchInput;
    TextView noContactResultText;
    TextView noConversationResultText;
    /**
     * Contacts backing the contact tab. The receiver, the get_contacts work and snapshotContacts
     * all lock on this list object, so the field must keep pointing at the same list and is only
     * ever filled, cleared or trimmed in place.
     */
    List<AzContact> contacts = new ArrayList<>();
    /**
     * Local contacts read in onCreate. Each one is either matched in ContactCache2 and moved into
     * contacts, or has its remark queued for the username lookup.
     */
    private List<AzContact> allContacts = new ArrayList<>();
    /**
     * Replaced as a whole list by the get_conversations work. It is the base list for both the
     * unfiltered conversation tab and every conversation search.
     */
    List<Conversation> conversations = new ArrayList<>();
    /**
     * Result of the latest non-empty contact search, with letter headers already inserted.
     */
    List<AzContact> searchedContacts = new ArrayList<>();
    /**
     * Result of the latest conversation search. It is built in onWork and shown by onFinish2.
     */
    private List<Conversation> searchedConversations = new ArrayList<>();
    /**
     * Conversations whose titles matched the last keyword. It is combined with matchedMessages
     * into searchedConversations.
     */
    private List<String> matchedNames = new ArrayList<>();
    private List<IMMessage> matchedMessages = new ArrayList<>();
    private BroadcastReceiver receiver;
    private View tabMiniLayout;
    /**
     * Id from the msgForwardId extra, or -1 if the extra is absent. It is used only to load
     * message.
     */
    private int msgForwardId;
    /**
     * The message being forwarded. Its thumbnail, jumpUrl, msgType, progress and offset supply the
     * path, name, type, duration and offset for every send this screen makes.
     */
    IMMessage message;
    /**
     * Copied from the intent. Together with forwardName, it is stamped onto each new outgoing
     * message as pageNum and linkUrl.
     */
    int forwardId;
    String forwardName;
    /**
     * Contact resolved from a tapped conversation row. It is kept in a field so that the dialog's
     * button callback, which runs later, can read it.
     */
    AzContact selectedContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_forward);
        // Read once, so the list reflects the device contacts as they were when the screen opened.
        allContacts = SeldeNiaUtils.getLocalContacts();
        msgForwardId = getIntent().getIntExtra("msgForwardId", -1);
        message = AppState.dbHelper.findMessageByMsgId(msgForwardId);
        if (message == null) {
            finish();
        }
        try {
            forwardId = getIntent().getIntExtra("forwardId", 0);
            forwardName = getIntent().getStringExtra("forwardName");
            // The same two extras are also written onto the loaded message itself, not only into
            // the fields above.
            message.pageNum = getIntent().getIntExtra("forwardId", 0);
            message.linkUrl = getIntent().getStringExtra("forwardName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.seldenia_forward_file);
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        contactTab = (TextView) findViewById(R.id.tab_mini_contact);
        conversationTab = (TextView) findViewById(R.id.tab_mini_conversation);
        tabMiniLayout = findViewById(R.id.v_tab_mini);
        noContactResultText = (TextView) findViewById(R.id.tv_no_result_contact);
        noConversationResultText = (TextView) findViewById(R.id.tv_no_result_conversation);
        contactList = (ListView) findViewById(R.id.lv_contact);
        conversationList = (ListView) findViewById(R.id.lv_conversation);
        contactSearchInput = (EditText) findViewById(R.id.et_search_contact);
        conversationSearchInput = (EditText) findViewById(R.id.et_search_conversation);
        contactPanel = findViewById(R.id.v_contact);
        conversationPanel = findViewById(R.id.v_conversation);
        // The contact tab starts selected, which matches the panel visibility set just below.
        currentTab = contactTab;
        contactPanel.setVisibility(View.VISIBLE);
        conversationPanel.setVisibility(View.GONE);
        contactTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches only when the other tab is active. This swaps the visible panel and the
                // two text colours together, so all three always agree.
                if (ForwardActivity.this.currentTab == ForwardActivity.this.conversationTab) {
                    ForwardActivity.this.currentTab = ForwardActivity.this.contactTab;
                    ForwardActivity.this.contactPanel.setVisibility(View.VISIBLE);
                    ForwardActivity.this.conversationPanel.setVisibility(View.GONE);
                    ForwardActivity.this.contactTab.setTextColor(getResources().getColor(R.color.seldenia_app_color));
                    ForwardActivity.this.conversationTab.setTextColor(getResources().getColor(R.color.seldenia_app_disable));
                }
            }
        });
        conversationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ForwardActivity.this.currentTab == ForwardActivity.this.contactTab) {
                    ForwardActivity.this.currentTab = ForwardActivity.this.conversationTab;
                    ForwardActivity.this.contactPanel.setVisibility(View.GONE);
                    ForwardActivity.this.conversationPanel.setVisibility(View.VISIBLE);
                    ForwardActivity.this.conversationTab.setTextColor(getResources().getColor(R.color.seldenia_app_color));
                    ForwardActivity.this.contactTab.setTextColor(getResources().getColor(R.color.seldenia_app_disable));
                }
            }
        });
        // Tapping a contact sends nothing straight away. Contacts whose level is 1 get no dialog
        // at all; any other contact gets a confirm dialog, and the send happens only on OK.
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    final AzContact contact = ForwardActivity.this.contactAdapter.getContact(position);
                    if (contact.getLevel() != 1) {
                        String name = contact.getName();
                        ConfirmDialog dialog = new ConfirmDialog(ForwardActivity.this);
                        dialog.setMessage(getString(R.string.seldenia_forward_file_to) + " " + name);
                        dialog.setNegativeButton(getString(R.string.seldenia_cancel), null);
                        dialog.setPositiveButton(getString(R.string.seldenia_ok), new ConfirmDialog.ButtonCallback() {
                            @Override
                            public final void onClick() {
                                // The file name is the last segment of the thumbnail path; for
                                // example, "/a/b/c.jpg" gives "c.jpg". It stays empty when
                                // thumbnail is null.
                                String fileName = "";
                                if (ForwardActivity.this.message.thumbnail != null) {
                                    String[] arr = ForwardActivity.this.message.thumbnail.split("/");
                                    if (arr != null && arr.length > 0) {
                                        fileName = arr[arr.length - 1];
                                    }
                                }
                                int type = ForwardActivity.this.message.msgType;
                                // Types 8, 12 and 7 take the audio path. progress is turned into
                                // milliseconds, so 2.5 becomes 2500.
                                if (ForwardActivity.this.message.msgType == 8 || ForwardActivity.this.message.msgType == 12 || ForwardActivity.this.message.msgType == 7) {
                                    ForwardActivity.this.sendAudioToUser(contact, ForwardActivity.this.message.thumbnail, (int) (1000.0 * ForwardActivity.this.message.progress));
                                } else {
                                    // Other types go to the file path after remapping: 4 and 11
                                    // become 3, and 15 becomes 14. The remapped value is passed as
                                    // both fileType and msgType. The file path comes from
                                    // message.jumpUrl, while the name comes from thumbnail.
                                    if (type == 4 || type == 11) {
                                        type = 3;
                                    }
                                    if (type == 15) {
                                        type = 14;
                                    }
                                    sendFileToUser(ForwardActivity.this.message.jumpUrl, fileName, type, type, contact);
                                }
                            }
                        });
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Conversation rows go one of two ways by visibility. Rows with 1 are resolved to a
        // contact, and rows with 3 are turned into a ContactGroup; rows with any other value do
        // nothing on tap.
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ContactGroup group;
                final Conversation conversation = (Conversation) ForwardActivity.this.conversationAdapter.getItem(position);
                if (conversation.visibility == 1) {
                    try {
                        ForwardActivity.this.selectedContact = ContactCache2.SingletonHolder.getInstance().getContactById(conversation.chatId);
                        if (ForwardActivity.this.selectedContact == null) {
                            ForwardActivity.this.selectedContact = ContactCache2.SingletonHolder.getInstance().getContactById(conversation.chatId);
                            // When the cache has no contact for chatId, one is built from the row
                            // itself. chatId goes into state, avatarUrl into name and extra into
                            // sortName, which are the three values that openChat later reads as
                            // userId, fullname and avatar.
                            if (ForwardActivity.this.selectedContact == null) {
                                ForwardActivity.this.selectedContact = new AzContact();
                                ForwardActivity.this.selectedContact.setState(conversation.chatId);
                                ForwardActivity.this.selectedContact.setName(conversation.avatarUrl);
                                ForwardActivity.this.selectedContact.setSortName(conversation.extra);
                                AzContact aucontact = ContactCache2.SingletonHolder.getInstance().getContactById(conversation.chatId);
                                if (aucontact != null) {
                                    ForwardActivity.this.selectedContact.setName(aucontact.getName());
                                    ForwardActivity.this.selectedContact.setState(aucontact.getState());
                                    ForwardActivity.this.selectedContact.setSortName(aucontact.getSortName());
                                }
                            }
                        }
                        // The same level-1 exclusion as in the contact tab applies to contacts
                        // resolved from a conversation.
                        if (ForwardActivity.this.selectedContact.getLevel() != 1) {
                            String name = ForwardActivity.this.selectedContact.getName();
                            ConfirmDialog dialog = new ConfirmDialog(ForwardActivity.this);
                            dialog.setMessage(getString(R.string.seldenia_forward_file_to) + " " + name);
                            dialog.setNegativeButton(getString(R.string.seldenia_cancel), null);
                            dialog.setPositiveButton(getString(R.string.seldenia_ok), new ConfirmDialog.ButtonCallback() {
                                @Override
                                public final void onClick() {
                                    String fileName = "";
                                    if (ForwardActivity.this.message.thumbnail != null) {
                                        String[] arr = ForwardActivity.this.message.thumbnail.split("/");
                                        if (arr != null && arr.length > 0) {
                                            fileName = arr[arr.length - 1];
                                        }
                                    }
                                    int type = ForwardActivity.this.message.msgType;
                                    if (ForwardActivity.this.message.msgType == 8 || ForwardActivity.this.message.msgType == 12 || ForwardActivity.this.message.msgType == 7) {
                                        ForwardActivity.this.sendAudioToUser(ForwardActivity.this.selectedContact, ForwardActivity.this.message.thumbnail, (int) (1000.0 * ForwardActivity.this.message.progress));
                                    } else {
                                        if (type == 4 || type == 11) {
                                            type = 3;
                                        }
                                        if (type == 15) {
                                            type = 14;
                                        }
                                        sendFileToUser(ForwardActivity.this.message.jumpUrl, fileName, type, type, ForwardActivity.this.selectedContact);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (conversation.visibility == 3) {
                    // The group is built from the row alone: chatId as group id, avatarUrl as name
                    // and extra as description. openGroupChat hands these back out as userId,
                    // fullname and avatar.
                    group = new ContactGroup();
                    group.setGroupId(conversation.chatId);
                    group.setName(conversation.avatarUrl);
                    group.setDescription(conversation.extra);
                    ConfirmDialog dialog = new ConfirmDialog(ForwardActivity.this);
                    dialog.setMessage(getString(R.string.seldenia_forward_file_to) + " " + group.getName());
                    dialog.setNegativeButton(getString(R.string.seldenia_cancel), null);
                    dialog.setPositiveButton(getString(R.string.seldenia_ok), new ConfirmDialog.ButtonCallback() {
                        @Override
                        public final void onClick() {
                            String fileName = "";
                            if (ForwardActivity.this.message.thumbnail != null) {
                                String[] arr = ForwardActivity.this.message.thumbnail.split("/");
                                if (arr != null && arr.length > 0) {
                                    fileName = arr[arr.length - 1];
                                }
                            }
                            int type = ForwardActivity.this.message.msgType;
                            if (ForwardActivity.this.message.msgType == 8 || ForwardActivity.this.message.msgType == 12 || ForwardActivity.this.message.msgType == 7) {
                                // For groups, the audio path also receives the group id
                                // separately, and that id becomes the message's target.
                                ForwardActivity.this.sendAudioToGroup(group, group.getGroupId(), ForwardActivity.this.message.thumbnail, (int) (1000.0 * ForwardActivity.this.message.progress));
                            } else {
                                if (type == 4 || type == 11) {
                                    type = 3;
                                }
                                if (type == 15) {
                                    type = 14;
                                }
                                // sendFileToGroup may still refuse the send; see its guard.
                                sendFileToGroup(ForwardActivity.this.message.jumpUrl, fileName, type, type, group);
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
        // The adapter is rebuilt on every edit. It is always built from a snapshot of contacts, so
        // the list shown is never the shared list that background work changes.
        contactSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String keyWord = ForwardActivity.this.contactSearchInput.getText().toString().trim();
                // An empty or all-space keyword restores the full list and hides the no-result
                // text.
                if (keyWord.length() == 0) {
                    ForwardActivity.this.contactAdapter = new ContactSelectAdapter(ForwardActivity.this, ForwardActivity.this.snapshotContacts(), 0);
                    ForwardActivity.this.contactAdapter.mode = 1;
                    ForwardActivity.this.contactList.setAdapter(ForwardActivity.this.contactAdapter);
                    ForwardActivity.this.noContactResultText.setVisibility(View.GONE);
                } else {
                    // Searches a snapshot, then inserts letter headers into the result. If nothing
                    // matches, the empty list is shown along with the no-result text.
                    ForwardActivity.this.searchedContacts = SeldeNiaUtils.searchContacts(ForwardActivity.this.snapshotContacts(), keyWord.trim());
                    SeldeNiaUtils.insertLetterHeaders(ForwardActivity.this.searchedContacts);
                    ForwardActivity.this.contactAdapter = new ContactSelectAdapter(ForwardActivity.this, ForwardActivity.this.searchedContacts, 0);
                    ForwardActivity.this.contactAdapter.mode = 1;
                    ForwardActivity.this.contactList.setAdapter(ForwardActivity.this.contactAdapter);
                    if (searchedContacts.size() != 0) {
                        ForwardActivity.this.noContactResultText.setVisibility(View.GONE);
                    } else {
                        ForwardActivity.this.noContactResultText.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }
        });
        // Clearing the box resets the list at once from conversations. Any other keyword starts
        // background work, and the list only changes when onFinish2 receives
        // get_search_conversations.
        conversationSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String keyword = ForwardActivity.this.conversationSearchInput.getText().toString().trim();
                if(keyword.length() == 0){
                    ForwardActivity.this.conversationAdapter = new ConversationAdapter(getBaseContext(),ForwardActivity.this.conversations);
                    ForwardActivity.this.conversationList.setAdapter(ForwardActivity.this.conversationAdapter);
                    ForwardActivity.this.noConversationResultText.setVisibility(View.GONE);
                } else {
                    requestSearchConversations(keyword);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });

        String key = NotifyAction.LIST_USER_ID_BY_USER_NAME.getKey();
        IntentFilter commandFilter = new IntentFilter(key);
        // Results of the username lookup arrive here. They are appended to contacts and the list
        // is rebuilt through a get_contacts task. Registered before the lookup below is sent.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Contacts are appended under the list's own lock, because get_contacts work may
                // be touching the same list at the same moment.
                ArrayList<AzContact> newContacts = intent.getParcelableArrayListExtra("contacts");
                synchronized (ForwardActivity.this.contacts) {
                    ForwardActivity.this.contacts.addAll(newContacts);
                }
                // Rerunning get_contacts removes the state-1 contact and inserts letter headers.
                // onFinish2 then passes a fresh snapshot to the adapter.
                ForwardActivity.this.requestContacts();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, commandFilter);

        // Usernames are keyed by remark. For example, with three local contacts of which two are
        // in ContactCache2, contacts gets those two, each with the cached state, and usernameArray
        // gets the third remark.
        JSONArray usernameArray = new JSONArray();
        for (AzContact c : allContacts) {
            AzContact saved = ContactCache2.SingletonHolder.getInstance().getContactByKey(c.getRemark());
            if (saved == null) { // chưa có trong cache
                // An uncached contact is added to ContactCache as well as being queued for the
                // lookup.
                ContactCache.ContactCacheHolder.getInstance().addContact(c);
                usernameArray.put(c.getRemark());
            } else {
                c.setState(saved.getState());
                contacts.add(c);
            }
        }
        // With nothing cached, every collected username is requested and the list stays empty
        // until the receiver registered above delivers results. An empty local contact list
        // still sends this request, with an empty usernameList. Otherwise the cached contacts are
        // shown now, and only the missing usernames, if any, are requested.
        if (contacts.size() == 0) { // chưa có cache danh bạ thì request lấy
            // This packet and the one below carry the same three fields. Only the condition that
            // sends them differs.
            Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
            packet.putValue("purpose", Integer.valueOf(4));
            packet.putValue("appId", SeldeNiaSdk.getAppId());
            packet.putValue("usernameList", usernameArray);
            PacketSenderThread.getInstance().enqueue(packet);
        } else {
            requestContacts();
            if (usernameArray.length() > 0) {
                Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
                packet.putValue("purpose", Integer.valueOf(4));
                packet.putValue("appId", SeldeNiaSdk.getAppId());
                packet.putValue("usernameList", usernameArray);
                PacketSenderThread.getInstance().enqueue(packet);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Both lists are reloaded each time the screen comes to the foreground, including right
        // after onCreate.
        requestContacts();
        Object[] params = {"get_conversations"};
        getBaseContext();
        new CallbackTask(this).execute(params);
    }

    @Override
    public void onBackPressed() {
        // Drops the receiver registered in onCreate before closing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        finish();
    }

    /**
     * Copies the list under its lock. The copy is what adapters and searches receive, so later
     * changes to contacts do not show up in a list that is already on screen.
     */
    private List<AzContact> snapshotContacts() {
        synchronized (contacts) {
            return new ArrayList<>(contacts);
        }
    }

    /**
     * Starts the get_contacts work. Its onFinish2 branch creates the contact adapter on first use
     * and refreshes it after that.
     */
    final void requestContacts() {
        Object[] params = {"get_contacts"};
        getBaseContext();
        new CallbackTask(this).execute(params);
    }

    /**
     * Opens the one-to-one chat with the contact's state as userId. The receiver is unregistered
     * before finish, because this path ends the screen without going through onBackPressed.
     */
    private void openChat(AzContact contact) {
        AppState.vibrateEnabled = true;
        Intent i = new Intent(getBaseContext(), ChatActivity.class);
        i.putExtra("userId", contact.getState());
        i.putExtra("fullname", contact.getName());
        i.putExtra("avatar", contact.getSortName());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        startActivity(i);
        finish();
    }

    /**
     * Opens the group chat. It unregisters the receiver before finishing, for the same reason as
     * openChat.
     */
    private void openGroupChat(ContactGroup group) {
        AppState.vibrateEnabled = true;
        Intent i = new Intent(getBaseContext(), ChatGroupActivity.class);
        i.putExtra("userId", group.getGroupId());
        i.putExtra("fullname", group.getName());
        i.putExtra("avatar", group.getDescription());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        startActivity(i);
        finish();
    }

    @Override
    public void onFinish2(Object[] output) {
        // Each branch reads its values from the indices its caller used. For example,
        // save_file_user puts the contact at index 5, save_file_group puts the group at 6, and
        // both audio actions put it at 2.
        String action = (String) output[0];
        if (action.equals("get_contacts")) {
            // The adapter gets a copy: the next get_contacts task changes contacts off the main
            // thread, which a list shown by a ListView must not see.
            if (contactAdapter == null) {
                contactAdapter = new ContactSelectAdapter(ForwardActivity.this, snapshotContacts(), 0);
                contactList.setAdapter(contactAdapter);
            } else {
                contactAdapter.setContacts(snapshotContacts());
            }
        } else if (action.equals("get_conversations")) {
            // The tab bar becomes visible only once conversations have loaded. draft is
            // overwritten for display with the formatted value of lastMessage, so the column-9
            // value loaded from the database is not what the list shows.
            tabMiniLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < conversations.size(); i++) {
                Conversation conversation = conversations.get(i);
                conversation.draft = SeldeNiaUtils.formatMessageDate(conversation.lastMessage, getBaseContext());
            }
            conversationAdapter = new ConversationAdapter(getBaseContext(), conversations);
            conversationList.setAdapter(conversationAdapter);
        } else if (action.equals("get_search_conversations")) {
            this.noContactResultText.setVisibility(View.GONE);
            this.conversationAdapter = new ConversationAdapter(getBaseContext(), this.searchedConversations);
            this.conversationList.setAdapter(this.conversationAdapter);
            // An empty search result shows the conversation no-result text over an empty list.
            if (this.searchedConversations.size() != 0) {
                this.noConversationResultText.setVisibility(View.GONE);
            } else {
                this.noConversationResultText.setVisibility(View.VISIBLE);
            }
        } else if (action.equals("save_file_user")) {
            // Once a forward has been stored and sent, the screen moves to the chat that received
            // it.
            AzContact contact = (AzContact) output[5];
            openChat(contact);
        } else if (action.equals("save_file_group")) {
            ContactGroup group = (ContactGroup) output[6];
            openGroupChat(group);
        } else if (action.equals("save_audio_group")) {
            ContactGroup group = (ContactGroup) output[2];
            openGroupChat(group);
        } else if (action.equals("save_audio_user")) {
            AzContact contact = (AzContact) output[2];
            openChat(contact);
        }
    }


    @Override
    public void onWork(Object... params) {
        String action = (String) params[0];
        // Finds the first contact whose state is 1 and removes it. If none matches, remove(null)
        // changes the list only if it holds a null element. Letter headers are then inserted into
        // contacts itself, still under the lock.
        if (action.equals("get_contacts")) {
            AzContact selfContact = null;
            synchronized (this.contacts) {
            if (contacts != null) {
                Iterator<AzContact> it = this.contacts.iterator();
                while (true) {
                    if (it.hasNext()) {
                        AzContact candidate = it.next();
                        if (candidate.getState() == 1) {
                            selfContact = candidate;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                this.contacts.remove(selfContact);
            }
            SeldeNiaUtils.insertLetterHeaders(this.contacts);
            }
        } else if (action.equals("get_conversations")) {
            MessageDatabase db = AppState.dbHelper;
            List<Conversation> list = new ArrayList<>();
            // Columns are read by position, 0 to 18, so the column order of conversations_v2 must
            // match this mapping exactly. Rows come newest first by date_time.
            Cursor cursor = db.writableDb.rawQuery("SELECT * FROM conversations_v2 ORDER BY date_time DESC", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Conversation conversation = new Conversation();
                        conversation.sessionType = cursor.getInt(0);
                        conversation.chatId = cursor.getInt(1);
                        conversation.priority = cursor.getInt(2);
                        conversation.contactType = cursor.getInt(3);
                        conversation.title = cursor.getString(4);
                        conversation.lastMessage = cursor.getString(5);
                        conversation.position = cursor.getInt(6);
                        conversation.visibility = cursor.getInt(7);
                        conversation.sendStatus = cursor.getInt(8);
                        conversation.draft = cursor.getString(9);
                        conversation.setMessageCount(cursor.getInt(10));
                        conversation.avatarUrl = cursor.getString(11);
                        conversation.extra = cursor.getString(12);
                        conversation.topFlag = cursor.getInt(13);
                        conversation.lastTime = cursor.getLong(14);
                        conversation.createTime = cursor.getLong(15);
                        conversation.version = cursor.getInt(16);
                        conversation.state = cursor.getInt(17);
                        conversation.syncTime = cursor.getLong(18);
                        list.add(conversation);
                    } while (cursor.moveToNext());
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // A conversation held in ChatState is put ahead of all database rows.
            if (ChatState.ChatStateHolder.getInstance().conversation != null) {
                list.add(0, ChatState.ChatStateHolder.getInstance().conversation);
            }
            // The field is replaced rather than filled in place, so an adapter still holding the
            // old list keeps showing it until onFinish2 builds a new one.
            conversations = list;
        } else if (action.equals("get_search_conversations")) {
            String keyword = (String) params[1];
            // The keyword is matched against titles and messages separately, and the two results
            // are merged over conversations. The old name and message lists are cleared first, and
            // all three lists are then replaced by the new ones.
            this.matchedNames.clear();
            this.matchedMessages.clear();
            // Titles and messages are searched with the same trimmed keyword, and the two results
            // are merged over the full conversation list.
            this.matchedNames = SeldeNiaUtils.searchConversationTitles(this.conversations, keyword.trim());
            this.matchedMessages = SeldeNiaUtils.searchMessages(this.conversations, keyword.trim());
            this.searchedConversations = SeldeNiaUtils.mergeConversations(this.conversations, this.matchedNames, this.matchedMessages);
        } else if (action.equals("save_file_user")) {
            IMMessage fileMessage = (IMMessage) params[1];
            String filePath = (String) params[2];
            int fileType = (Integer) params[3];
            String fileName = (String) params[4];
            AzContact contact = (AzContact) params[5];
            int sessionType = 0;
            // An existing conversation row with this contact (type 1) keeps its sessionType as the
            // message's chatTarget. Otherwise a new row is inserted, and the id it returns takes
            // that role.
            Conversation conversation = AppState.dbHelper.findConversation(contact.getState(), 1);
            boolean exists = true;
            if (conversation != null) {
                sessionType = conversation.sessionType;
            } else {
                exists = false;
                conversation = new Conversation();
            }
            conversation.chatId = fileMessage.toId;
            conversation.title = fileMessage.content;
            conversation.lastMessage = fileMessage.localPath;
            conversation.position = fileType;
            conversation.visibility = 1;
            conversation.state = fileMessage.chatType;
            conversation.sendStatus = 1;
            conversation.draft = SeldeNiaUtils.formatMessageDate(fileMessage.localPath, this);
            conversation.avatarUrl = contact.getName();
            conversation.extra = contact.getSortName();
            // topFlag is set to 1 on both update and insert, for both user and group file sends.
            conversation.topFlag = 1;
            if (exists) {
                AppState.dbHelper.updateConversation(conversation);
            } else {
                sessionType = AppState.dbHelper.insertConversation(conversation);
            }
            // Size in whole kilobytes, rounded down; for example, a 2560-byte file gives 2. A
            // missing file gives 0.
            int length = (int) (((double) new File(filePath).length()) / 1024.0d);
            MediaItem mediaItem = new MediaItem();
            mediaItem.position = length;
            mediaItem.height = 0;
            mediaItem.path = filePath;
            mediaItem.title = fileName;
            String name = "";
            if (filePath != null) {
                String[] parts = filePath.split("/");
                if (parts != null && parts.length > 0) {
                    name = parts[parts.length - 1];
                }
            }
            // The stored title is the last segment of filePath. It replaces the fileName set a few
            // lines above.
            mediaItem.title = name;
            // Attachment first, so that its id can go into the message as readState. Then the
            // message, whose new id is written back into the attachment's size and saved by
            // updateAttachmentMsg to link the two rows.
            fileMessage.readState = AppState.dbHelper.insertAttachment(mediaItem);
            fileMessage.chatTarget = sessionType;
            fileMessage.jumpUrl = this.message.jumpUrl;
            fileMessage.msgId = AppState.dbHelper.insertMessage(fileMessage);
            mediaItem.size = fileMessage.msgId;
            AppState.dbHelper.updateAttachmentMsg(mediaItem);
            fileMessage.thumbnail = filePath;
            // The last argument groups the message type: 3, 4 and 11 give 1; 7, 8 and 12 give 2;
            // 14 and 15 give 8; anything else gives 1. A forwarded type 15 was remapped to 14 at
            // the tap, so it sends 8.
            AppState.callManager.sendFileMessage(fileMessage, mediaItem.title, this.message.offset, fileMessage.jumpUrl, (fileMessage.msgType == 3 || fileMessage.msgType == 4 || fileMessage.msgType == 11) ? 1 : (fileMessage.msgType == 7 || fileMessage.msgType == 8 || fileMessage.msgType == 12) ? 2 : (fileMessage.msgType == 14 || fileMessage.msgType == 15) ? 8 : 1);
        } else if (action.equals("save_file_group")) {
            IMMessage fileMessage = (IMMessage) params[1];
            String filePath = (String) params[2];
            ((Integer) params[3]).intValue();
            // The type stored in position comes from index 5, the msgType. Callers pass the same
            // value at index 3 as fileType.
            int fileType = (Integer) params[5];
            ContactGroup group = (ContactGroup) params[6];
            int sessionType2 = 0;
            // The lookup uses type 3 here, against type 1 for contacts. The reuse-or-insert logic
            // for sessionType is otherwise the same as for users.
            Conversation conversation2 = AppState.dbHelper.findConversation(group.getGroupId(), 3);
            boolean exists = true;
            if (conversation2 != null) {
                sessionType2 = conversation2.sessionType;
            } else {
                exists = false;
                conversation2 = new Conversation();
            }
            conversation2.chatId = fileMessage.toId;
            // Group previews are prefixed with the sender's own name from ContactCache2, followed
            // by ": ".
            conversation2.title = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId).getName() + ": " + fileMessage.content;
            conversation2.lastMessage = fileMessage.localPath;
            conversation2.position = fileType;
            conversation2.visibility = 3;
            conversation2.state = fileMessage.chatType;
            conversation2.sendStatus = 1;
            conversation2.draft = SeldeNiaUtils.formatMessageDate(fileMessage.localPath, this);
            conversation2.avatarUrl = group.getName();
            conversation2.extra = group.getDescription();
            conversation2.topFlag = 1;
            if (exists) {
                AppState.dbHelper.updateConversation(conversation2);
            } else {
                sessionType2 = AppState.dbHelper.insertConversation(conversation2);
            }
            int length2 = (int) (((double) new File(filePath).length()) / 1024.0d);
            MediaItem mediaItem2 = new MediaItem();
            mediaItem2.position = length2;
            mediaItem2.height = 0;
            mediaItem2.path = filePath;
            String name = "";
            if (filePath != null) {
                String[] parts = filePath.split("/");
                if (parts != null && parts.length > 0) {
                    name = parts[parts.length - 1];
                }
            }
            mediaItem2.title = name;
            fileMessage.readState = AppState.dbHelper.insertAttachment(mediaItem2);
            fileMessage.chatTarget = sessionType2;
            fileMessage.jumpUrl = this.message.jumpUrl;
            fileMessage.msgId = AppState.dbHelper.insertMessage(fileMessage);
            mediaItem2.size = fileMessage.msgId;
            AppState.dbHelper.updateAttachmentMsg(mediaItem2);
            fileMessage.thumbnail = filePath;
            // This sends the same size argument from the message offset and the same type grouping
            // as the user path. The group name is passed in addition.
            AppState.callManager.sendGroupFile(fileMessage, mediaItem2.title, this.message.offset, fileMessage.jumpUrl, (fileMessage.msgType == 3 || fileMessage.msgType == 4 || fileMessage.msgType == 11) ? 1 : (fileMessage.msgType == 7 || fileMessage.msgType == 8 || fileMessage.msgType == 12) ? 2 : (fileMessage.msgType == 14 || fileMessage.msgType == 15) ? 8 : 1, group.getName());
        } else if (action.equals("save_audio_user")) {
            // The audio message was already inserted and sent by sendAudioToUser. This work only
            // creates or updates the conversation row, then stores the resolved chatTarget on the
            // message with updateMessageConversation.
            IMMessage audioMessage = (IMMessage) params[1];
            AzContact contact = (AzContact) params[2];
            int sessionType3 = 0;
            Conversation conversation3 = AppState.dbHelper.findConversation(contact.getState(), 1);
            boolean exists = true;
            if (conversation3 != null) {
                sessionType3 = conversation3.sessionType;
            } else {
                exists = false;
                conversation3 = new Conversation();
            }
            conversation3.chatId = audioMessage.toId;
            conversation3.title = getString(R.string.seldenia_voice_msg);
            conversation3.lastMessage = audioMessage.localPath;
            // Audio previews store 7 as the position and the message's duration in topFlag, where
            // file sends store the type and 1.
            conversation3.position = 7;
            conversation3.visibility = 1;
            conversation3.state = audioMessage.chatType;
            conversation3.sendStatus = 1;
            conversation3.draft = SeldeNiaUtils.formatMessageDate(audioMessage.localPath, this);
            conversation3.avatarUrl = contact.getName();
            conversation3.extra = contact.getSortName();
            conversation3.topFlag = audioMessage.duration;
            if (exists) {
                AppState.dbHelper.updateConversation(conversation3);
            } else {
                sessionType3 = AppState.dbHelper.insertConversation(conversation3);
            }
            audioMessage.chatTarget = sessionType3;
            AppState.dbHelper.updateMessageConversation(audioMessage);
        } else if (action.equals("save_audio_group")) {
            IMMessage audioMessage = (IMMessage) params[1];
            ContactGroup group = (ContactGroup) params[2];
            int sessionType4 = 0;
            Conversation conversation4 = AppState.dbHelper.findConversation(group.getGroupId(), 3);
            boolean exists = true;
            if (conversation4 != null) {
                sessionType4 = conversation4.sessionType;
            } else {
                exists = false;
                conversation4 = new Conversation();
            }
            conversation4.chatId = audioMessage.toId;
            // Same as the user audio branch, except that the title carries the sender's name
            // prefix and the row is looked up with type 3.
            conversation4.title = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId).getName() + ": " + getString(R.string.seldenia_voice_msg);
            conversation4.lastMessage = audioMessage.localPath;
            conversation4.position = 7;
            conversation4.visibility = 3;
            conversation4.state = audioMessage.chatType;
            conversation4.sendStatus = 1;
            conversation4.draft = SeldeNiaUtils.formatMessageDate(audioMessage.localPath, this);
            conversation4.avatarUrl = group.getName();
            conversation4.extra = group.getDescription();
            conversation4.topFlag = audioMessage.duration;
            if (exists) {
                AppState.dbHelper.updateConversation(conversation4);
            } else {
                sessionType4 = AppState.dbHelper.insertConversation(conversation4);
            }
            audioMessage.chatTarget = sessionType4;
            AppState.dbHelper.updateMessageConversation(audioMessage);
        }
    }

    /**
     * Unlike the file path, this stores the attachment, inserts the message and hands it to the
     * call manager right away, on the caller's thread. Only the conversation bookkeeping is left
     * to the save_audio_user work.
     */
    private void sendAudioToUser(AzContact contact, String filePath, int durationMs) {
        // Size in bytes, not kilobytes as in the file path. It is also the size argument passed to
        // sendFileMessage below.
        int length = (int) new File(filePath).length();

        MediaItem mediaItem = new MediaItem();
        mediaItem.position = length;
        mediaItem.height = 0;
        mediaItem.path = filePath;
        String fileName = "";

        if (filePath != null) {
            String[] split = filePath.split("/");
            if (split != null && split.length > 0) {
                fileName = split[split.length - 1];
            }
        }
        mediaItem.title = fileName;
        int attachmentId = AppState.dbHelper.insertAttachment(mediaItem);

        Date date = new Date();

        String format = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

        // The message content is the duration formatted as minutes and seconds. The timestamp
        // string is formatted as yyyyMMddHHmmss.
        IMMessage audioMessage = new IMMessage(AppState.myUserId, contact.getState(), SeldeNiaUtils.formatMinutesSeconds((long) durationMs), format, 7, 1);
        // Pre-increments the shared counter and uses the new value, so each outgoing message takes
        // the next number.
        audioMessage.chatType = ++AppState.lastSyncTime;
        audioMessage.duration = 1;
        audioMessage.setSendState(1);
        audioMessage.readState = attachmentId;
        audioMessage.thumbnail = filePath;
        audioMessage.title = DateUtils.formatTime(date);
        // Integer division drops the fraction; for example, 2500 ms gives 2.0. A forwarded clip
        // with progress 2.5 is therefore stored with progress 2.0.
        audioMessage.progress = (float) (durationMs / 1000);
        audioMessage.pageNum = forwardId;
        audioMessage.linkUrl = forwardName;
        audioMessage.jumpUrl = message.jumpUrl;
        // Insert order matters: the attachment id is already in readState, and the message id then
        // goes back into the attachment to link the two rows.
        audioMessage.msgId = AppState.dbHelper.insertMessage(audioMessage);
        mediaItem.size = audioMessage.msgId;
        AppState.dbHelper.updateAttachmentMsg(mediaItem);

        // thread put to queue send msg
        AppState.callManager.sendFileMessage(audioMessage, mediaItem.title, mediaItem.position, audioMessage.jumpUrl, 2);

        Object[] objArr = {"save_audio_user", audioMessage, contact};
        new CallbackTask(this).execute(objArr);
    }

    /**
     * Same steps as sendAudioToUser. The target is groupId, the type is 3 rather than 1, and width
     * is set to the sender's own id.
     */
    private void sendAudioToGroup(ContactGroup group, int groupId, String filePath, int durationMs) {
        int length = (int) new File(filePath).length();

        MediaItem mediaItem = new MediaItem();
        mediaItem.position = length;
        mediaItem.height = 0;
        mediaItem.path = filePath;
        String fileName = "";

        if (filePath != null) {
            String[] split = filePath.split("/");
            if (split != null && split.length > 0) {
                fileName = split[split.length - 1];
            }
        }
        mediaItem.title = fileName;
        int attachmentId = AppState.dbHelper.insertAttachment(mediaItem);

        Date date = new Date();

        String format = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

        IMMessage audioMessage = new IMMessage(AppState.myUserId, groupId, SeldeNiaUtils.formatMinutesSeconds((long) durationMs), format, 7, 3);
        audioMessage.chatType = ++AppState.lastSyncTime;
        audioMessage.duration = 1;
        audioMessage.setSendState(1);
        audioMessage.readState = attachmentId;
        audioMessage.thumbnail = filePath;
        audioMessage.width = AppState.myUserId;
        audioMessage.title = DateUtils.formatTime(date);
        audioMessage.progress = (float) (durationMs / 1000);
        audioMessage.pageNum = forwardId;
        audioMessage.linkUrl = forwardName;
        audioMessage.jumpUrl = message.jumpUrl;
        audioMessage.msgId = AppState.dbHelper.insertMessage(audioMessage);
        mediaItem.size = audioMessage.msgId;
        AppState.dbHelper.updateAttachmentMsg(mediaItem);

        // thread put to queue send msg
        AppState.callManager.sendGroupFile(audioMessage, mediaItem.title, mediaItem.position, audioMessage.jumpUrl, 2, group.getName());

        Object[] objArr = {"save_audio_group", audioMessage, group};
        new CallbackTask(this).execute(objArr);
    }

    /**
     * Passes the untrimmed keyword; onWork trims it before searching.
     */
    private void requestSearchConversations(String keyword) {
        Object[] objArr = {"get_search_conversations", keyword};
        getBaseContext();
        new CallbackTask(this).execute(objArr);
    }

    /**
     * Only builds the message here. Every database write and the actual send happen in the
     * save_file_user work. The counter is incremented first, and its new value becomes chatType.
     */
    private void sendFileToUser(String filePath, String fileName, int fileType, int msgType, AzContact contact) {
        String content;

        AppState.isDownloading = true;
        AppState.lastSyncTime++;

        Date date = new Date();
        String format = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        // Type 3 carries the seldenia_photo_message string as content; other types start empty.
        if (msgType == 3) {
            content = getString(R.string.seldenia_photo_message);
        } else {
            content = "";
        }

        IMMessage fileMessage = new IMMessage(AppState.myUserId, contact.getState(), content, format, msgType, 1);
        fileMessage.chatType = AppState.lastSyncTime;
        fileMessage.duration = 1;
        fileMessage.setSendState(1);
        fileMessage.thumbnail = filePath;
        fileMessage.title = DateUtils.formatTime(date);
        fileMessage.pageNum = forwardId;
        fileMessage.linkUrl = forwardName;
        fileMessage.offset = message.offset;
        if (msgType == 14 || msgType == 22) {
            fileMessage.content = fileName;
        }

        // Index layout: 1 message, 2 path, 3 file type, 4 file name, 5 contact. onWork and
        // onFinish2 read these exact positions.
        Object[] objArr = {"save_file_user", fileMessage, filePath, Integer.valueOf(fileType), fileName, contact};
        getBaseContext();
        new CallbackTask(this).execute(objArr);
    }

    private void sendFileToGroup(String filePath, String fileName, int fileType, int msgType, ContactGroup group) {
        String content;
        // When isPrivate() is false, the send stops with a toast and nothing is stored. Because
        // this check comes before the increment, a refused send does not use up a lastSyncTime
        // value.
        if (!group.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_not_member_of_group));
            return;
        }

        AppState.isDownloading = true;
        AppState.lastSyncTime++;

        Date date = new Date();
        String format = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        if (msgType == 3) {
            content = getString(R.string.seldenia_photo_message);
        } else {
            content = "";
        }

        IMMessage fileMessage = new IMMessage(AppState.myUserId, group.getGroupId(), content, format, msgType, 3);
        fileMessage.chatType = AppState.lastSyncTime;
        // Set to 6 here, where the user path sets 1. Otherwise the fields match sendFileToUser,
        // plus width set to the sender's own id.
        fileMessage.duration = 6;
        fileMessage.setSendState(1);
        fileMessage.thumbnail = filePath;
        fileMessage.title = DateUtils.formatTime(date);
        fileMessage.width = AppState.myUserId;
        fileMessage.pageNum = forwardId;
        fileMessage.linkUrl = forwardName;
        fileMessage.offset = message.offset;
        if (msgType == 14 || msgType == 22) {
            fileMessage.content = fileName;
        }

        // Index layout: 1 message, 2 path, 3 file type, 4 file name, 5 message type, 6 group. The
        // group work takes its stored type from index 5, and onFinish2 reads the group from index
        // 6.
        Object[] objArr = {"save_file_group", fileMessage, filePath, Integer.valueOf(fileType), fileName, Integer.valueOf(msgType), group};
        new CallbackTask(this).execute(objArr);
    }
}
