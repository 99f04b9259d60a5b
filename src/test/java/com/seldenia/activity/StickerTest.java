package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import stubserver.Json;

/**
 * Stickers in the one-to-one chat: a built-in sticker goes out, two packs are listed
 * (StickerListActivity); one withdrawn from the server fails to download, the other is downloaded
 * from the server's HTTP (StickerDetailActivity) and one of its stickers goes out; the peer's
 * sticker is stored, and the pack is deleted from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
        for (String name : new String[] {"icon.png", "001.png", "002.png"}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            images.put(name, png.toByteArray());
        }
        AppHarness.server().addStickerPack(5, "Cats", images);
        AppHarness.server().addStickerPack(6, "Dogs", images);
    }

    /** Taps the first sticker of the pager's page. */
    private static void tapSticker(final ChatActivity chat, final int page) {
        final ViewPager pager = (ViewPager) chat.findViewById(R.id.emoticons_pager);
        AppHarness.idleUntil("sticker page " + page, 10000, new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() > page;
            }
        });
        View view = (View) pager.getAdapter().instantiateItem(pager, page);
        GridView grid = (GridView) view.findViewById(R.id.emotions_grid);
        grid.getAdapter().getView(0, null, grid).performClick();
    }

    @Test
    public void builtInDownloadedReceivedDeleted() throws Exception {
        // the phone's shared storage, where the app keeps its sticker folder
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        final ChatActivity chat = ChatHarness.openChat("5550003301", "15550003302", "Bob");
        Peer bob = ChatHarness.peer;
        tapSticker(chat, 0);
        Map<String, Object> got = bob.awaitJson(bob.chat, 0x68, 10000);
        assertEquals(1, Json.i(got, "catId", 0));
        assertEquals("001.png", got.get("imgName"));

        // the pack list, the pack's screen and its download
        chat.findViewById(R.id.btn_download).performClick();
        ChatHarness.controller.pause();
        final StickerListActivity list = AppHarness.next(StickerListActivity.class, 5000);
        final ListView rows = (ListView) list.findViewById(R.id.lv_stickers);
        AppHarness.idleUntil("pack list", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 2;
            }
        });
        assertTrue(ChatHarness.texts(rows.getAdapter().getView(0, null, rows)).contains("Cats"));
        assertTrue(ChatHarness.texts(rows.getAdapter().getView(1, null, rows)).contains("Dogs"));

        // a pack withdrawn from the server meanwhile: the download fails and can be tried again
        AppHarness.server().store.stickers.remove(6);
        rows.getAdapter().getView(1, null, rows).performClick();
        final StickerDetailActivity withdrawn = AppHarness.next(StickerDetailActivity.class, 5000);
        final Button retry = (Button) withdrawn.findViewById(R.id.btn_download);
        retry.performClick();
        AppHarness.idleUntil("download refused", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return org.robolectric.shadows.ShadowToast.showedToast(withdrawn.getString(R.string.seldenia_download_sticker_unsuccess));
            }
        });
        assertEquals(withdrawn.getString(R.string.seldenia_download), retry.getText().toString());

        rows.getAdapter().getView(0, null, rows).performClick();
        final StickerDetailActivity detail = AppHarness.next(StickerDetailActivity.class, 5000);
        final Button download = (Button) detail.findViewById(R.id.btn_download);
        download.performClick();
        AppHarness.idleUntil("pack downloaded", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return download.getText().toString().equals(detail.getString(R.string.seldenia_delete));
            }
        });
        File pack = new File(SeldeNiaUtils.getCacheSubDir(chat, ".sticker"), "5");
        assertTrue(new File(pack, "002.png").exists());
        // the pack now counts as downloaded: the list shows it so, and the button offers deletion
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_download).getVisibility());
        download.performClick();
        assertEquals(detail.getString(R.string.seldenia_delete), download.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // back in the chat the pack has its page
        ChatHarness.controller.resume();
        tapSticker(chat, 1);
        got = bob.awaitJson(bob.chat, 0x68, 10000);
        assertEquals(5, Json.i(got, "catId", 0));

        // the peer's sticker
        bob.chat.send(0x68, Json.of("to", AppState.myUserId, "id", 801, "catId", 1, "imgName", "003.png", "width", 0, "height", 0, "url", ""));
        AppHarness.idleUntil("sticker stored", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (IMMessage m : AppState.dbHelper.loadChatMessages(ChatHarness.peer.userId, 1))
                    if (m.msgType == 10 && "003.png".equals(m.tag) && m.fromId == ChatHarness.peer.userId) return true;
                return false;
            }
        });
        // a built-in sticker under its short name ("7" for 007.png), as the chat's history sync stores it, shows as a row
        bob.chat.send(0x68, Json.of("to", AppState.myUserId, "id", 802, "catId", 1, "imgName", "7", "width", 0, "height", 0, "url", ""));
        while (ByteBuffer.wrap(bob.await(bob.chat, 0x04, 10000)).getInt() != 802) {
            // acks of earlier messages; 802's comes once the server has stored it
        }
        AppState.idByName.remove("1_" + bob.userId);
        chat.refreshChat();
        AppHarness.idleUntil("short sticker synced", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (IMMessage m : AppState.dbHelper.loadChatMessages(ChatHarness.peer.userId, 1))
                    if (m.msgType == 10 && "7".equals(m.tag)) return true;
                return false;
            }
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ChatHarness.rows(chat);

        // the list deletes the downloaded pack
        StickerListActivity again = AppHarness.start(StickerListActivity.class, new android.content.Intent(chat, StickerListActivity.class));
        final ListView rows2 = (ListView) again.findViewById(R.id.lv_stickers);
        AppHarness.idleUntil("pack list", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return rows2.getAdapter() != null && rows2.getAdapter().getCount() == 1;
            }
        });
        rows2.getAdapter().getView(0, null, rows2).findViewById(R.id.btn_download).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File gone = pack;
        AppHarness.idleUntil("pack deleted", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !gone.exists();
            }
        });
    }
}
