/*
 * Shows the detail screen for a chat group, broadcast list or channel, chosen by the integer
 * "mode" extra (3 broadcast, 4 channel, anything else group), and lets the user open its chat, add
 * or remove members, rename it and leave it. The id in the "userId" extra names the shown record
 * throughout. loadGroupInfo reads that record from AppState.daoHelper through a CallbackTask:
 * onWork loads it and onFinish2 fills the views and member list. onResume also asks
 * AppState.callManager for fresh data. Every change is sent as a request through
 * AppState.callManager behind a loading dialog, and its result comes back as a local broadcast
 * handled by one of the receivers registered in onResume, usually by reloading or finishing the
 * screen.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.ThemeConfig;
import com.seldenia.adapter.ContactMemberAdapter;
import com.seldenia.cache.ContactCache2;
import com.seldenia.callback.IntEventCallback;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.NotifyAction;
import com.seldenia.view.ExpandableHeightListView;
import com.seldenia.view.dialog.GroupNameDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoActivity extends BaseActivity {
    /**
     * Members of the shown record as last loaded. onFinish2 replaces it with the name-sorted list
     * with the owner moved first, and that list is passed to the add-member pickers and scanned by
     * the leave logic. It starts as an empty list, so size checks made before the first load see
     * zero.
     */
    List<AzContact> members = new ArrayList<AzContact>();
    /**
     * Created on the first load that has members and reused after that through setContacts. It
     * stays null until then, which means the list has no rows for the click listeners to index
     * before it is set.
     */
    ContactMemberAdapter memberAdapter;

    ImageView avatarView;
    TextView nameView;
    TextView memberCountView;
    TextView messageButton;
    TextView addMemberButton;
    TextView leaveButton;
    View editButton;
    ExpandableHeightListView memberList;
    /**
     * Group, broadcast or channel record from the local database, or null until a load finds one.
     * This is why the button handlers return early on null. The handlers treat isPrivate()
     * returning false as the user no longer belonging to it: they show the "not member" toasts,
     * and the receivers close the screen.
     */
    ContactGroup group;
    /**
     * Selects the behaviour of the screen: 3 uses the broadcast titles and actions, 4 the channel
     * ones, and any other value, including the default -1, the group ones.
     */
    int mode;
    /**
     * Holds the id of the group, broadcast or channel being shown, not a person. It is compared
     * with incoming groupId extras and passed to every DAO and callManager call. The parameter of
     * the same name in removeMember shadows it.
     */
    int userId;

    /**
     * onResume creates each of these receivers anew and onPause unregisters it, so updates are
     * handled only while the screen is in the foreground.
     */
    private BroadcastReceiver groupInfoReceiver;
    private BroadcastReceiver presenceReceiver;
    private BroadcastReceiver leaveChatReceiver;
    private BroadcastReceiver renameReceiver;
    private BroadcastReceiver renameNotifyReceiver;
    private BroadcastReceiver broadcastEditReceiver;
    private BroadcastReceiver removeMemberReceiver;
    private BroadcastReceiver inviteReceiver;
    private View infoView;
    /**
     * Tag placed first in the CallbackTask data. onWork and onFinish2 act only when data[0] equals
     * it.
     */
    private final String requestTag = "get_group_info";

    public GroupInfoActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TYPE_AUTO chooses between two themed layouts. Value 0 uses a fixed action bar colour,
        // and value 1 takes the header colour from ThemeConfig.
        if (ServerConfig.TYPE_AUTO == 0) {
            setContentView(R.layout.seldenia_activity_group_info);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(-13264676));

        } else if (ServerConfig.TYPE_AUTO == 1) {
            setContentView(R.layout.emma_activity_group_info);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeConfig.getInstance(this).getHeaderColor()));
        }

        // Both extras are read before any view setup, because mode decides the title, the leave
        // label and the branch taken in every listener below.
        userId = getIntent().getIntExtra("userId", 0);
        mode = getIntent().getIntExtra("mode", -1);
        if (mode == 3) {
            getSupportActionBar().setTitle(R.string.seldenia_broadcast_info_menu);
        } else if (mode == 4) {
            getSupportActionBar().setTitle(R.string.seldenia_channel_info);
        } else {
            getSupportActionBar().setTitle(R.string.seldenia_group_info_menu);
        }

        // infoView is made visible only in onFinish2, once a record has been loaded into it.
        infoView = findViewById(R.id.v_info);
        memberList = (ExpandableHeightListView) findViewById(R.id.lv_member);
        memberList.setExpanded(true);
        avatarView = (ImageView) findViewById(R.id.imv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        memberCountView = (TextView) findViewById(R.id.tv_num_member);
        messageButton = (TextView) findViewById(R.id.btn_message);
        editButton = findViewById(R.id.btn_edit);
        addMemberButton = (TextView) findViewById(R.id.btn_add_member);
        leaveButton = (TextView) findViewById(R.id.btn_leave_group);

        // In broadcast mode the leave button is hidden here. Channels and groups get their own
        // leave labels, so the same button serves all three kinds of record.
        if (mode == 3) {
            leaveButton.setVisibility(View.GONE);
            leaveButton.setText(getString(R.string.seldenia_btn_delete_broadcast));
        } else if (mode == 4) {
            leaveButton.setText(getString(R.string.seldenia_leave_channel));
        } else {
            leaveButton.setText(getString(R.string.seldenia_leave_group_menu));
        }

        // A long press on a member offers a one-item menu to remove that member, then a
        // confirmation dialog. Broadcasts only require that the member is not the user and that
        // the record is private. Channels and groups also require that the user is the owner.
        // Returning false when these checks fail leaves the long press unconsumed; the final true
        // marks it as handled once the menu is shown.
        memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the adapter's own contacts list, so the position refers to the row the
                // adapter displays. getState() holds the member's user id, as its comparison with
                // AppState.myUserId shows.
                final AzContact contact = memberAdapter.contacts.get(position);
                if (mode == 3) {
                    if (contact.getState() != AppState.myUserId && group.isPrivate()) {
                        final String itemLabel = getString(R.string.seldenia_remove_from_broadcast);
                        final String message = getString(R.string.seldenia_delete_member_broadcast_confirm);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                        builder.setItems(new String[]{itemLabel},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The menu has a single entry, so which is 0 whenever that
                                        // entry is tapped.
                                        if (which == 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                                            builder.setMessage(message);
                                            builder.setNegativeButton(
                                                    R.string.seldenia_cancel,
                                                    null);
                                            builder.setPositiveButton(
                                                    R.string.seldenia_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The loading dialog stays up until a reload
                                                            // receiver runs. removeMemberReceiver and
                                                            // leaveChatReceiver both call dismissLoadingDialog
                                                            // after reloading.
                                                            showLoading(R.string.seldenia_loading);
                                                            // This menu is reached only in mode 3, so the
                                                            // removal goes through editBroadcast with a
                                                            // one-element removal list.
                                                            if (mode != 3) {
                                                                AppState.callManager.leaveGroupForMember(userId, contact.getState());
                                                            } else if (mode == 3) {
                                                                List<Integer> removeMembers = new ArrayList<Integer>();
                                                                removeMembers.add(contact.getState());

                                                                // The pre-increment bumps the shared
                                                                // AppState.lastSyncTime before the call, so each
                                                                // edit request carries a value one higher than the
                                                                // previous one. The name and add-list arguments are
                                                                // passed as null, and only the removal list is
                                                                // filled.
                                                                AppState.callManager.editBroadcast(userId, null, null, removeMembers, ++AppState.lastSyncTime);
                                                            }
                                                        }
                                                    });
                                            builder.create().show();
                                        }
                                        // Closes the item menu whichever way it was answered. The
                                        // confirmation dialog, if opened, is a separate dialog and
                                        // stays up.
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    } else {
                        return false;
                    }
                } else if (mode == 4) {
                    // Only the owner of a private channel may remove its members, and the owner's
                    // own row never offers removal.
                    if (contact.getState() != AppState.myUserId && group.isPrivate() && group.getOwnerId() == AppState.myUserId) {
                        final String itemLabel = getString(R.string.seldenia_remove_from_channel);
                        final String message = getString(R.string.seldenia_delete_member_channel);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                        builder.setItems(new String[]{itemLabel},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                                            builder.setMessage(message);
                                            builder.setNegativeButton(
                                                    R.string.seldenia_cancel,
                                                    null);
                                            builder.setPositiveButton(
                                                    R.string.seldenia_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            showLoading(R.string.seldenia_loading);
                                                            // Outside mode 3 the chosen member is removed
                                                            // through leaveGroupForMember, using this screen's
                                                            // id and the member's getState() id.
                                                            if (mode != 3) {
                                                                AppState.callManager.leaveGroupForMember(userId, contact.getState());
                                                            } else if (mode == 3) {
                                                                List<Integer> removeMembers = new ArrayList<Integer>();
                                                                removeMembers.add(contact.getState());
                                                                AppState.callManager.editBroadcast(userId, null, null, removeMembers, ++AppState.lastSyncTime);
                                                            }
                                                        }
                                                    });
                                            builder.create().show();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    } else {
                        return false;
                    }
                } else {
                    // Groups follow the same rules as channels: the user must own a private group,
                    // and the target must be someone else. Only the strings differ.
                    if (contact.getState() != AppState.myUserId && group.isPrivate() && group.getOwnerId() == AppState.myUserId) {
                        final String itemLabel = getString(R.string.seldenia_remove_from_group);
                        final String message = getString(R.string.seldenia_delete_member_confirm);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                        builder.setItems(new String[]{itemLabel},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                                            builder.setMessage(message);
                                            builder.setNegativeButton(
                                                    R.string.seldenia_cancel,
                                                    null);
                                            builder.setPositiveButton(
                                                    R.string.seldenia_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            showLoading(R.string.seldenia_loading);
                                                            // As in the channel branch, mode is not 3 here, so
                                                            // the removal goes through leaveGroupForMember for
                                                            // this group's id.
                                                            if (mode != 3) {
                                                                AppState.callManager.leaveGroupForMember(userId, contact.getState());
                                                            } else if (mode == 3) {
                                                                List<Integer> removeMembers = new ArrayList<Integer>();
                                                                removeMembers.add(contact.getState());
                                                                AppState.callManager.editBroadcast(userId, null, null, removeMembers, ++AppState.lastSyncTime);
                                                            }
                                                        }
                                                    });
                                            builder.create().show();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    } else {
                        return false;
                    }
                }
                return true;
            }
        });

        // A tap hands the contact's remark to the SDK's connection state listener through onText.
        // Any exception, for example from a listener that was never set, is printed and swallowed,
        // so the tap then does nothing.
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The cast is redundant for the typed list, and indexing uses the adapter's
                    // contacts, as in the long-press handler.
                    AzContact contact = (AzContact) memberAdapter.contacts.get(i);
                    SeldeNiaSdk.getInstance().getConnectionStateListener().onText(contact.getRemark());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // In broadcast mode this button just goes back. Otherwise it opens ChatGroupActivity for
        // this id, adding mode 4 only for channels, so groups get that activity's default mode.
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 3) {
                    GroupInfoActivity.this.onBackPressed();
                } else {
                    Intent intent = new Intent(getBaseContext(), ChatGroupActivity.class);
                    intent.putExtra("userId", userId);
                    if (mode == 4) {
                        intent.putExtra("mode", 4);
                    }
                    startActivity(intent);
                }
            }
        });

        // Does nothing before the record loads, and only shows a toast when isPrivate() is false.
        // An add-member listener registered with the SDK takes over the whole flow when present.
        // Otherwise a contact picker is started for result with request code 7, given the current
        // members and the group id.
        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) return;
                if (!group.isPrivate()) {
                    SeldeNiaUtils.showCenteredToast(getBaseContext(),
                            getString(R.string.seldenia_not_member_of_group));
                } else {
                    IntEventCallback addMemberListener = SeldeNiaSdk.getInstance().getGroupListener();
                    if (addMemberListener != null) {
                        addMemberListener.onEvent(userId);
                    } else {
                        // TYPE_AUTO 0 always uses SelectContactChatGroupActivity with action 1.
                        // Other values use ContactSelectActivity with action and mode 3 for
                        // broadcasts, action and mode 4 for channels, and action 1 with no mode
                        // for groups.
                        if (ServerConfig.TYPE_AUTO == 0) {
                            Intent intent = new Intent(getBaseContext(),
                                    SelectContactChatGroupActivity.class);
                            intent.putParcelableArrayListExtra("members", (ArrayList) members);
                            intent.putExtra("groupId", group.getGroupId());
                            intent.putExtra("action", 1);
                            startActivityForResult(intent, 7);
                        } else {
                            if (mode == 3) {
                                Intent intent = new Intent(getBaseContext(),
                                        ContactSelectActivity.class);
                                intent.putParcelableArrayListExtra("members", (ArrayList) members);
                                intent.putExtra("groupId", group.getGroupId());
                                intent.putExtra("action", 3);
                                intent.putExtra("mode", 3);
                                startActivityForResult(intent, 7);
                            } else if (mode == 4) {
                                Intent intent = new Intent(getBaseContext(),
                                        ContactSelectActivity.class);
                                intent.putParcelableArrayListExtra("members", (ArrayList) members);
                                intent.putExtra("groupId", group.getGroupId());
                                intent.putExtra("mode", 4);
                                intent.putExtra("action", 4);
                                startActivityForResult(intent, 7);
                            } else {
                                Intent intent = new Intent(getBaseContext(),
                                        ContactSelectActivity.class);
                                intent.putParcelableArrayListExtra("members", (ArrayList) members);
                                intent.putExtra("groupId", group.getGroupId());
                                intent.putExtra("action", 1);
                                startActivityForResult(intent, 7);
                            }
                        }
                    }
                }
            }
        });

        // Guarded like add-member. A user who is no longer a member gets a toast specific to
        // channels or groups. Otherwise a confirmation is shown, and its OK branch decides which
        // id removeMember receives.
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) return;
                if (!group.isPrivate()) {
                    if (mode == 4) {
                        SeldeNiaUtils.showCenteredToast(getBaseContext(),
                                getString(R.string.seldenia_not_member_of_channel));
                    } else {
                        SeldeNiaUtils.showCenteredToast(getBaseContext(),
                                getString(R.string.seldenia_not_member_of_group));
                    }

                } else {
                    if (mode == 4) {
                        final String message = getString(R.string.seldenia_leave_channel_confirm);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                        builder.setMessage(message);
                        builder.setNegativeButton(
                                R.string.seldenia_cancel,
                                null);
                        builder.setPositiveButton(
                                R.string.seldenia_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An owner's request names a member: 0 when the member
                                        // list holds a single entry, otherwise the member chosen
                                        // by the loop below. A non-owner passes -1, which
                                        // removeMember never sends, because its non-owner path
                                        // calls leaveGroup with the group id only.
                                        if (group.getOwnerId() == AppState.myUserId) {
                                            if (members.size() == 1) {
                                                removeMember(0);
                                            } else {
                                                // Starts from the first member and moves to any
                                                // other member while the pick is yourself, then to
                                                // any later timestamp. The final pick's id is sent
                                                // to leaveGroupForAdmin.
                                                AzContact contact = members.get(0);
                                                for (AzContact c : members) {
                                                    if ((contact.getState() == AppState.myUserId || contact.getTimestamp() < c.getTimestamp()) && c.getState() != AppState.myUserId) {
                                                        contact = c;
                                                    }
                                                }
                                                removeMember(contact.getState());
                                            }
                                        } else {
                                            removeMember(-1);
                                        }
                                    }
                                });
                        builder.create().show();
                    } else {
                        // This path covers groups and any other mode except 4, including
                        // broadcasts. The choice of id matches the channel branch above.
                        final String message = getString(R.string.seldenia_leave_group_confirm);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                        builder.setMessage(message);
                        builder.setNegativeButton(
                                R.string.seldenia_cancel,
                                null);
                        builder.setPositiveButton(
                                R.string.seldenia_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (group.getOwnerId() == AppState.myUserId) {
                                            if (members.size() == 1) {
                                                removeMember(0);
                                            } else {
                                                // Worked example: members are [me (timestamp 5), A
                                                // (timestamp 3), B (timestamp 9)]. The pick starts
                                                // at me. Visiting me changes nothing, since c is the
                                                // user. Visiting A replaces the pick, since the pick
                                                // is the user. Visiting B replaces it again, since 3
                                                // < 9. B's id goes to removeMember, which calls
                                                // leaveGroupForAdmin(groupId, B).
                                                AzContact contact = members.get(0);
                                                for (AzContact c : members) {
                                                    if ((contact.getState() == AppState.myUserId || contact.getTimestamp() < c.getTimestamp()) && c.getState() != AppState.myUserId) {
                                                        contact = c;
                                                    }
                                                }
                                                removeMember(contact.getState());
                                            }
                                        } else {
                                            removeMember(-1);
                                        }
                                    }
                                });
                        builder.create().show();
                    }
                }
            }
        });

        // Renaming is offered to the owner of a private group or channel. In broadcast mode it is
        // offered without any ownership or isPrivate check. Each dialog records the existing name,
        // prefills the input with it and puts the cursor at its end.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) return;
                if (mode != 3) {
                    if (group.getOwnerId() == AppState.myUserId && group.isPrivate()) {
                        if (mode == 4) {
                            final GroupNameDialog dialog = new GroupNameDialog(GroupInfoActivity.this);
                            dialog.setTitle(R.string.seldenia_rename_channel);
                            dialog.setHint(R.string.seldenia_enter_name_channel);
                            String groupName = group.getName();
                            dialog.existingName = groupName;
                            dialog.nameInput.setText(groupName);
                            // setSelection uses the name's length, so group.getName() must be
                            // non-null when the dialog opens.
                            dialog.nameInput.setSelection(groupName.length());
                            dialog.setNegativeButton(getString(R.string.seldenia_cancel));
                            dialog.setPositiveButton(getString(R.string.seldenia_ok),
                                    new GroupNameDialog.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // Without a network only a toast appears and nothing
                                            // is sent. An unchanged name sends nothing and shows
                                            // no loading dialog. A changed name calls renameGroup,
                                            // because mode is 4 in this branch, and the loading
                                            // dialog waits for renameReceiver to dismiss it.
                                            if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
                                                String name = dialog.getName();
                                                if (!name.equals(group.getName())) {
                                                    if (mode == 3) {
                                                        AppState.callManager
                                                                .editBroadcast(userId, name,
                                                                        null, null,
                                                                        ++AppState.lastSyncTime);
                                                    } else {
                                                        AppState.callManager.renameGroup(userId, name);
                                                    }
                                                    showLoading(R.string.seldenia_rename_channel);
                                                }
                                            } else {
                                                SeldeNiaUtils.showCenteredToast(getBaseContext(),
                                                        getString(R.string.seldenia_no_connection));
                                            }
                                        }
                                    });
                            dialog.show();

                        } else {
                            final GroupNameDialog dialog = new GroupNameDialog(GroupInfoActivity.this);
                            dialog.setTitle(R.string.seldenia_rename_group);
                            dialog.setHint(R.string.seldenia_enter_group_name);
                            String groupName = group.getName();
                            dialog.existingName = groupName;
                            dialog.nameInput.setText(groupName);
                            dialog.nameInput.setSelection(groupName.length());
                            dialog.setNegativeButton(getString(R.string.seldenia_cancel));
                            dialog.setPositiveButton(getString(R.string.seldenia_ok),
                                    new GroupNameDialog.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // Same flow as the channel dialog: mode is not 3 here,
                                            // so a changed name goes to renameGroup, and
                                            // renameReceiver reports the result.
                                            if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
                                                String name = dialog.getName();
                                                if (!name.equals(group.getName())) {
                                                    if (mode == 3) {
                                                        AppState.callManager
                                                                .editBroadcast(userId, name,
                                                                        null, null,
                                                                        ++AppState.lastSyncTime);
                                                    } else {
                                                        AppState.callManager.renameGroup(userId, name);
                                                    }
                                                    showLoading(R.string.seldenia_rename_group);
                                                }
                                            } else {
                                                SeldeNiaUtils.showCenteredToast(getBaseContext(),
                                                        getString(R.string.seldenia_no_connection));
                                            }
                                        }
                                    });
                            dialog.show();
                        }
                    }
                } else {
                    if (mode == 3) {
                        final GroupNameDialog dialog = new GroupNameDialog(GroupInfoActivity.this);
                        dialog.setTitle(R.string.seldenia_rename_broadcast);
                        dialog.setHint(R.string.seldenia_enter_name_broadcast);
                        String groupName = group.getName();
                        dialog.existingName = groupName;
                        dialog.nameInput.setText(groupName);
                        dialog.nameInput.setSelection(groupName.length());
                        dialog.setNegativeButton(getString(R.string.seldenia_cancel));
                        dialog.setPositiveButton(getString(R.string.seldenia_ok),
                                new GroupNameDialog.ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // Here mode is 3, so a changed name is sent through
                                        // editBroadcast with both member lists null and a bumped
                                        // lastSyncTime. broadcastEditReceiver later dismisses the
                                        // loading dialog and shows the result.
                                        if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
                                            String name = dialog.getName();
                                            if (!name.equals(group.getName())) {
                                                if (mode == 3) {
                                                    AppState.callManager
                                                            .editBroadcast(userId, name,
                                                                    null, null,
                                                                    ++AppState.lastSyncTime);
                                                } else {
                                                    AppState.callManager.renameGroup(userId, name);
                                                }
                                                showLoading(R.string.seldenia_rename_broadcast);
                                            }
                                        } else {
                                            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                                                    getString(R.string.seldenia_no_connection));
                                        }
                                    }
                                });
                        dialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        // All eight receivers are registered before the loadGroupInfo and requestGroupInfo calls
        // at the end, so replies to that request find a listener in place.
        super.onResume();
        IntentFilter groupInfoFilter = new IntentFilter(NotifyAction.GROUP_INFO.getKey());
        groupInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // GROUP_INFO carries the id under "groupId". Only updates for this screen's id
                // trigger a reload from the database.
                int groupId = intent.getIntExtra("groupId", -1);
                if (groupId == userId) {
                    loadGroupInfo();
                }
            }
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(groupInfoReceiver,
                groupInfoFilter);

        IntentFilter presenceFilter = new IntentFilter(NotifyAction.PRESENCE.getKey());
        presenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Finds the member whose getState() equals the sender's id, stores the new status
                // as its index, copies the cached timestamp and refreshes the adapter. The update
                // is skipped when the contact cache has no entry for that id, and the loop stops
                // at the first matching member.
                int id = intent.getIntExtra("userId", 0);
                int status = intent.getIntExtra("status", 0);
                if (members != null) {
                    for (AzContact c : members) {
                        if (c.getState() == id) {
                            AzContact ca = ContactCache2.SingletonHolder.getInstance().getContactById(id);
                            if (ca != null) {
                                c.setIndex(status);
                                c.setTimestamp(ca.getTimestamp());
                                memberAdapter.setContacts(members);
                            }
                            break;
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver,
                presenceFilter);

        IntentFilter leaveChatFilter = new IntentFilter(NotifyAction.LEAVE_CHAT_GROUP.getKey());
        leaveChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reads the group from the database instead of using data from the intent. A
                // group that is no longer private closes the screen. Otherwise the view reloads
                // and the loading dialog left by a removal or leave request is dismissed. A
                // "finish_chat" of 1 shows a success toast through AppState.appContext and then
                // closes the screen.
                group = AppState.daoHelper.getGroup(userId);
                if (group != null) {
                    if (!group.isPrivate()) {
                        GroupInfoActivity.this.finish();
                    } else {
                        loadGroupInfo();
                        dismissLoadingDialog();
                        int finishChat = intent.getIntExtra("finish_chat", -1);
                        if (finishChat == 1) {
                            SeldeNiaUtils.showCenteredToast(AppState.appContext,
                                    AppState.appContext
                                            .getString(
                                                    R.string.seldenia_leave_group_successfully));
                            GroupInfoActivity.this.finish();
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(leaveChatReceiver,
                leaveChatFilter);

        IntentFilter renameFilter = new IntentFilter(NotifyAction.CHAT_GROUP_RENAME.getKey());
        renameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Loading is dismissed before the id check, so any rename result clears the
                // dialog. The result code "r" defaults to 1 when absent, which takes the failure
                // branch. Only 0 stores and shows the new name.
                dismissLoadingDialog();
                int groupId = intent.getIntExtra("groupId", -1);
                if (groupId == group.getGroupId()) {
                    int code = intent.getIntExtra("r", 1);
                    if (code == 0) {
                        String groupName = intent.getStringExtra("groupName");
                        group.setName(groupName);
                        nameView.setText(groupName);
                        if (mode == 4) {
                            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                                    getString(R.string.seldenia_rename_channel_successfull));
                        } else {
                            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(
                                    R.string.seldenia_rename_group_successfull));
                        }
                    } else {
                        if (mode == 4) {
                            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(
                                    R.string.seldenia_rename_channel_fail));
                        } else {
                            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(
                                    R.string.seldenia_rename_group_fail));
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(renameReceiver,
                renameFilter);

        IntentFilter renameNotifyFilter = new IntentFilter(
                NotifyAction.CHAT_GROUP_RENAME_NOTIFICATION.getKey());
        renameNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rename notification that needs no reply: it applies the new name for this group
                // without any toast or loading change.
                int groupId = intent.getIntExtra("groupId", -1);
                if (groupId == group.getGroupId()) {
                    String newName = intent.getStringExtra("groupName");
                    group.setName(newName);
                    nameView.setText(newName);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(renameNotifyReceiver,
                renameNotifyFilter);

        IntentFilter broadcastEditFilter = new IntentFilter(
                NotifyAction.EDIT_INFO_BROADCAST.getKey());
        broadcastEditReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Matches on "broadcast_id" instead of "groupId". Code 0 applies the returned
                // "name" and shows the broadcast-rename success toast; any other code, including a
                // missing one, shows the failure toast.
                dismissLoadingDialog();
                int broadcastId = intent
                        .getIntExtra("broadcast_id", -1);
                if (broadcastId == group.getGroupId()) {
                    int code = intent.getIntExtra("r", 1);
                    if (code == 0) {
                        String name = intent.getStringExtra("name");
                        group.setName(name);
                        nameView.setText(name);
                        SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(
                                R.string.seldenia_rename_broadcast_successfull));
                    } else {
                        SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(
                                R.string.seldenia_rename_broadcast_fail));
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastEditReceiver,
                broadcastEditFilter);

        IntentFilter removeMemberFilter = new IntentFilter(
                NotifyAction.REMOVE_MEMBER_BROADCAST.getKey());
        removeMemberReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles the result the same way as leaveChatReceiver, but reads the record with
                // getBroadcast and its success toast refers to leaving a broadcast.
                group = AppState.daoHelper.getBroadcast(userId);
                if (group != null) {
                    if (!group.isPrivate()) {
                        GroupInfoActivity.this.finish();
                    } else {
                        loadGroupInfo();
                        dismissLoadingDialog();
                        int finishChat = intent.getIntExtra("finish_chat", -1);
                        if (finishChat == 1) {
                            SeldeNiaUtils.showCenteredToast(AppState.appContext, AppState.appContext
                                    .getString(
                                            R.string.seldenia_leave_broadcast_successfully));
                            GroupInfoActivity.this.finish();
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(removeMemberReceiver,
                removeMemberFilter);

        IntentFilter inviteFilter = new IntentFilter(
                NotifyAction.INVITE_CHAT_GROUP_NOTIFY.getKey());
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads on every invite notification, since no group id is checked.
                loadGroupInfo();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteReceiver,
                inviteFilter);

        // Shows the locally stored data first, then asks the server. The GROUP_INFO receiver
        // reloads when the answer for this id arrives.
        loadGroupInfo();
        AppState.callManager.requestGroupInfo(userId);
        SeldeNiaUtils.hideKeyboard(this);
    }

    @Override
    public void onPause() {
        // Unregisters the eight receivers that onResume registered. Keeping each registration
        // paired with one removal means the next onResume does not add a second copy.
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveChatReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renameNotifyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastEditReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeMemberReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 8 with RESULT_OK is acted on. A "userId" of 1 or less, including the
        // -1 default, is ignored; any larger id is passed to removeMember.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8:
                    int removeId = data.getIntExtra("userId", -1);
                    if (removeId > 1) removeMember(removeId);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home button does anything, going
        // back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Fills the context menu from seldenia_menu_context_group_info after the superclass has
        // added its own items.
        getMenuInflater().inflate(R.menu.seldenia_menu_context_group_info, menu);
    }

    /**
     * Load group's information
     */
    final void loadGroupInfo() {
        // Puts requestTag into the data array so that onWork and onFinish2 recognise this load.
        // Each call starts a new CallbackTask.
        Object[] data = new Object[]{requestTag};
        CallbackTask task = new CallbackTask(GroupInfoActivity.this);
        task.execute(data);
    }

    /**
     * Sends a leave request for this screen's group and shows a loading dialog until a receiver
     * reloads. The parameter shadows the field: this.userId is the group id, and userId is the
     * member to name. An owner calls leaveGroupForAdmin with both; anyone else calls leaveGroup
     * and the parameter is not used. Example: an owner leaving with successor 42 sends
     * leaveGroupForAdmin(groupId, 42).
     */
    private void removeMember(int userId) {
        showLoading(R.string.seldenia_loading);
        if (group.getOwnerId() == AppState.myUserId) {
            AppState.callManager.leaveGroupForAdmin(this.userId, userId);
        } else {
            AppState.callManager.leaveGroup(this.userId);
        }
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onWork(Object... data) {
        String method = (String) data[0];
        if (method.equals(requestTag)) {
            if (mode == 3) {
                group = AppState.daoHelper.getBroadcast(userId);
            } else {
                group = AppState.daoHelper.getGroup(userId);
            }
        }
    }

    @Override
    public void onFinish2(Object[] data) {
        String method = (String) data[0];
        if (method.equals(requestTag)) {
            // Returns without touching the views when no record was found, so infoView and the
            // list keep their previous state.
            if (group == null) return;
            members = group.getContacts();
            if (group == null) {
                infoView.setVisibility(View.GONE);
                showLoading(R.string.seldenia_loading);
            } else {
                if (group.getName() != null) nameView.setText(group.getName());
                SeldeNiaUtils.loadGroupAvatar(getBaseContext(), group, avatarView, true);
                if (members != null) {
                    for (AzContact c : members) {
                        // Copies presence (index) and timestamp from the contact cache into each
                        // member. A member missing from the cache gets index 0 and keeps its own
                        // timestamp. These timestamps are what the leave dialog compares when it
                        // picks a successor.
                        AzContact ca = ContactCache2.SingletonHolder.getInstance().getContactById(c.getState());
                        if (ca != null) {
                            c.setIndex(ca.getIndex());
                            c.setTimestamp(ca.getTimestamp());
                        } else {
                            c.setIndex(0);
                        }
                    }
                    // The list is sorted by name first, so the other members stay alphabetical
                    // after the owner is moved to the front.
                    members = SeldeNiaUtils.sortContactsByName(members);
                    // the owner is always listed first
                    for (AzContact c : members) {
                        if (c.getState() == group.getOwnerId()) {
                            // Remove and re-insert at index 0 puts the owner first. The break
                            // right after this is needed, because continuing a for-each over a
                            // standard list that has just been changed throws
                            // ConcurrentModificationException.
                            members.remove(c);
                            members.add(0, c);
                            break;
                        }
                    }
                    // The owner id reaches the adapter only when the adapter is created. Later
                    // loads just swap its list.
                    if (memberAdapter == null) {
                        memberAdapter = new ContactMemberAdapter(
                                getBaseContext(), members, group.getOwnerId());
                        memberList.setAdapter(memberAdapter);
                    } else {
                        memberAdapter.setContacts(members);
                    }
                }
                // The plural label is used only above one. For example, 3 members give "3 " plus
                // seldenia_members, while 1 and 0 use the singular string.
                if (members.size() > 1) {
                    memberCountView.setText(
                            members.size() + " " + getString(R.string.seldenia_members));
                } else {
                    memberCountView.setText(
                            members.size() + " " + getString(R.string.seldenia_member));
                }
                // Users who are no longer members see the leave and add buttons disabled and
                // greyed. Members get them enabled, coloured green and app colour under TYPE_AUTO
                // 1 and white otherwise.
                if (!group.isPrivate()) {
                    leaveButton.setEnabled(false);

                    leaveButton.setTextColor(getResources().getColor(R.color.seldenia_app_disable));
                    addMemberButton.setEnabled(false);
                    addMemberButton.setTextColor(
                            getResources().getColor(R.color.seldenia_app_disable));
                } else {
                    leaveButton.setEnabled(true);
                    addMemberButton.setEnabled(true);
                    if (ServerConfig.TYPE_AUTO == 1) {
                        leaveButton.setTextColor(
                                getResources().getColor(R.color.seldenia_green));
                        addMemberButton.setTextColor(
                                getResources().getColor(R.color.seldenia_app_color));
                    } else {
                        leaveButton.setTextColor(getResources().getColor(R.color.seldenia_white));
                        addMemberButton.setTextColor(
                                getResources().getColor(R.color.seldenia_white));
                    }
                }
                // Dismisses any loading dialog still open from an earlier request and reveals the
                // info view, now that the data is shown.
                dismissLoadingDialog();
                infoView.setVisibility(View.VISIBLE);
            }
        }
    }
}
