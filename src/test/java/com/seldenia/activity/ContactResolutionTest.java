/*
 * Checks contacts crossing between the app's contact cache and the chat part's ContactCache2 and
 * database. Once Bob is in the app's ContactCache, the new-chat button opens
 * SelectContactChatGroupActivity. The test finds Bob's row by its text, clicks it and waits for
 * ChatActivity's container to become visible before checking the title and the chat-side remark.
 * Then Carol, who isn't a friend, sends a binary message. The test waits until it is stored as her
 * conversation and checks the stored name and the frame she gets back.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.Conversation;
import com.seldenia.util.AppState;

import stubserver.Conn;

/**
 * Contact resolution between the chat part and the app: the new-chat picker lists the
 * app's friends (host JsonCallback.provideJson, LIST_USERINFO_BY_USERNAME) and opens the picked
 * friend's chat once the server resolved it; a message from a user the chat part doesn't know
 * waits for LIST_USERINFO_BY_USERID and the app's answer (onNamesCount, syncContacts), then shows
 * under that user's name.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactResolutionTest {

    @BeforeClass
    public static void startServer() {
        // The server's return value isn't kept here, because the harness and Peer.login reach it
        // themselves.
        AppHarness.server();
    }

    @Test
    public void pickerAndStranger() throws Exception {
        // Ann logs in with Bob as her friend, and the harness then exposes Bob as
        // ChatHarness.peer.
        Activity home = ChatHarness.loginWithFriend("5550001801", "15550001802", "Bob");
        final Peer bob = ChatHarness.peer;
        AppHarness.idleUntil("friend known to the app", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return com.zalbetia.cache.ContactCache.getInstance().getContact(bob.userId) != null;
            }
        });
        home.findViewById(R.id.btn_new_chat).performClick();
        final SelectContactChatGroupActivity picker = AppHarness.next(SelectContactChatGroupActivity.class, 5000);
        final ListView list = (ListView) picker.findViewById(R.id.lv_contacts);
        AppHarness.idleUntil("friend listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                    if (ChatHarness.texts(list.getAdapter().getView(i, null, list)).contains("Bob")) return true;
                return false;
            }
        });
        // Looks up Bob's row again, because the wait only yields true or false. The loop ends
        // because the wait has already seen a row with Bob.
        int at = 0;
        while (!ChatHarness.texts(list.getAdapter().getView(at, null, list)).contains("Bob")) at++;
        list.performItemClick(null, at, 0);
        final ChatActivity chat = AppHarness.next(ChatActivity.class, 5000);
        AppHarness.idleUntil("peer resolved", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The container turning visible is the sign taken here that the picked friend was
                // resolved.
                return chat.findViewById(R.id.v_chat_container).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Bob", ((AppCompatActivity) chat).getSupportActionBar().getTitle());
        // The chat-side contact's remark holds Bob's user id as text.
        assertEquals(String.valueOf(bob.userId), ContactCache2.SingletonHolder.getInstance().getContactById(bob.userId).getRemark());

        // a stranger writes: the message waits until the user is resolved, then shows under her name
        final Peer carol = Peer.login(AppHarness.server(), "15550001803", "pw", "Carol");
        // The binary payload carries 77, Ann's id and the text. The 77 comes back to Carol below.
        carol.chat.send(0x04, Conn.bin(77, AppState.myUserId, "Hi, I am Carol"));
        AppHarness.idleUntil("stranger's message stored", 15000, new Callable<Boolean>() {
            public Boolean call() {
                Conversation c = AppState.dbHelper.findConversation(carol.userId, 1);
                // The conversation of type 1 with Carol counts as stored once its title equals her
                // message text.
                return c != null && "Hi, I am Carol".equals(c.title);
            }
        });
        // After resolution, the conversation's avatarUrl field holds Carol's name.
        assertEquals("Carol", AppState.dbHelper.findConversation(carol.userId, 1).avatarUrl);
        // ByteBuffer reads big-endian, so the first four bytes of the 0x1e frame must be the 77
        // she sent.
        assertEquals(77, java.nio.ByteBuffer.wrap(carol.await(carol.chat, 0x1e, 5000)).getInt());
        // Exactly one message is stored, so the wait for resolution did not save it twice.
        assertTrue(AppState.dbHelper.loadChatMessages(carol.userId, 1).size() == 1);
    }
}
