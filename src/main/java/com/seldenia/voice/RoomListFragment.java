/*
 * Shows the user's chat rooms in a list and opens the chat screen for a tapped room. onCreate
 * registers two local broadcast receivers: one replaces the whole list when a LOAD_ROOM broadcast
 * delivers rooms, and the other changes one room's member type in place. onCreateView builds the
 * list, shows a loading dialog and asks the call manager for the rooms, whose reply arrives
 * through the first receiver. Tapping a room either opens it directly or first asks before leaving
 * the room held in ChatState, and both receivers are unregistered in onDestroy.
 */
package com.seldenia.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seldenia.R;
import com.seldenia.activity.ChatRoomActivity;
import com.seldenia.adapter.RoomAdapter;
import com.seldenia.cache.ChatState;
import com.seldenia.database.model.AzRoom;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;
import com.seldenia.view.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class RoomListFragment extends BaseFragment {

    ListView listView;

    /**
     * Starts empty and is replaced as a whole by the LOAD_ROOM receiver; the click handler indexes
     * into it, so it must stay the same list the adapter was built from.
     */
    List<AzRoom> rooms = new ArrayList<>();
    RoomAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        IntentFilter filter = new IntentFilter(NotifyAction.LOAD_ROOM.getKey());
        // Closes the loading dialog opened in onCreateView and rebuilds the adapter from the
        // "list_room" extra; it relies on listView having been set in onCreateView.
        loadRoomReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissDialog();
                // Reassigning the field rather than filling the old list means later taps read the
                // new list through rooms.get(position).
                rooms = intent.getParcelableArrayListExtra("list_room");
                adapter = new RoomAdapter(getActivity(), rooms);
                listView.setAdapter(adapter);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadRoomReceiver, filter);

        IntentFilter updateMemberFilter = new IntentFilter(NotifyAction.UPDATE_MEMBER_ROOM.getKey());
        updateMemberReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Success is r == 0, and a broadcast without an "r" extra also defaults to 0, so
                // it counts as success.
                final int RESULT_OK = 0;
                int r = intent.getIntExtra("r", 0);
                int author = intent.getIntExtra("type", 0);
                int roomId = intent.getIntExtra("roomId", 0);
                if (r == RESULT_OK) {
                    RoomAdapter roomAdapter = adapter;
                    // If no room list has arrived yet, adapter is still null and the resulting
                    // exception is caught and printed here instead of stopping the receiver.
                    try {
                        // Every room with a matching id is updated, not only the first, and the
                        // list is redrawn once after the loop.
                        for (AzRoom room : roomAdapter.rooms) {
                            if (room.id == roomId) {
                                room.memberType = author;
                            }
                        }
                        roomAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateMemberReceiver, updateMemberFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.seldenia_fragment_list_room, null);
        listView = (ListView)v.findViewById(R.id.lv_list_room);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position maps straight onto rooms because the adapter shows that same list.
                final AzRoom room = rooms.get(position);

                // Three cases: no current room starts the tapped one and opens it; the same room
                // as the current one reopens the chat without restarting it; any other room needs
                // confirmation before switching.
                if (ChatState.ChatStateHolder.getInstance().room != null){
                    if (ChatState.ChatStateHolder.getInstance().room.id == room.id) {
                        Intent intent = new Intent(getActivity(),
                                ChatRoomActivity.class);
                        intent.putExtra("room", room.id);
                        intent.putExtra("room_name", room.name);
                        startActivity(intent);
                    } else {
                        ConfirmDialog confirmDialog = new ConfirmDialog(
                                getActivity());
                        confirmDialog
                                .setMessage(getString(R.string.seldenia_content_leave_room_and_join_new_room,
                                        ChatState.ChatStateHolder.getInstance().room.name, room.name));
                        // Cancel does nothing, so the current room in ChatState stays active.
                        confirmDialog.setNegativeButton(getString(R.string.seldenia_cancel),
                                new ConfirmDialog.ButtonCallback() {
                                    @Override
                                    public void onClick() {
                                    }
                                });
                        confirmDialog.setPositiveButton(getString(R.string.seldenia_ok),
                                new ConfirmDialog.ButtonCallback() {
                                    @Override
                                    public void onClick() {
                                        Intent intent = new Intent(getActivity(),
                                                ChatRoomActivity.class);
                                        intent.putExtra("room", room.id);
                                        intent.putExtra("room_name", room.name);
                                        // The old room is cleared from the shared ChatState before
                                        // the tapped room is started, and only then does the chat
                                        // screen open.
                                        ChatState.ChatStateHolder.getInstance().clearRoom();
                                        ChatState.ChatStateHolder.getInstance().startRoom(
                                                room);
                                        startActivity(intent);
                                    }
                                });
                        // The dialog can only be closed through one of its two buttons.
                        confirmDialog.setCanceledOnTouchOutside(false);
                        confirmDialog.show();
                    }
                }else{
                    Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
                    intent.putExtra("room", room.id);
                    intent.putExtra("room_name", room.name);
                    ChatState.ChatStateHolder.getInstance().startRoom(room);
                    startActivity(intent);
                }
            }
        });
        // This dialog stays up until the LOAD_ROOM receiver dismisses it.
        this.showDialog(getString(R.string.seldenia_loading));
        // the room list comes back through the LOAD_ROOM broadcast
        AppState.callManager.listRooms();
        return v;
    }

    /**
     * Kept as fields so that onDestroy can unregister the same instances that onCreate registered.
     */
    BroadcastReceiver loadRoomReceiver;
    BroadcastReceiver updateMemberReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadRoomReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateMemberReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
