package com.seldenia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.callback.ItemCallback;
import com.seldenia.exception.AzException;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.AppState;
import com.seldenia.util.PrefsHelper;
import com.seldenia.util.ServerConfig;

/**
 * Job D1, the chat login: SeldeNiaSdk.create and login against a socket server in the test that
 * answers GET_NONCE with its own address and AUTHENTICATION_2_STEP with an AUTHENTICATION reply.
 * The SDK reaches the ready state, the host's service handler hears "connected", and a packet
 * queued before the login goes out after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatLoginTest {

    /** Frames the server received, as service code and JSON text (binary bodies as ""). */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private static void send(OutputStream out, ServiceType type, JSONObject body) throws Exception {
        byte[] data = body.toString().getBytes("UTF-8");
        ByteBuffer frame = ByteBuffer.allocate(6 + data.length);
        frame.put(Packet.MAGIC).putShort((short) data.length).putShort(type.code).put(data);
        out.write(frame.array());
        out.flush();
    }

    @Test
    public void loginReachesReadyAndSendsWhatWaited() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keys = generator.generateKeyPair();
        String appKey = android.util.Base64.encodeToString(keys.getPublic().getEncoded(), android.util.Base64.NO_WRAP);

        final ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        final CountDownLatch queuedArrived = new CountDownLatch(1);
        final String[] loginUser = new String[1];
        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    while (true) {
                        byte[] head = new byte[6];
                        in.readFully(head);
                        ByteBuffer h = ByteBuffer.wrap(head);
                        h.getShort();
                        byte[] payload = new byte[h.getShort()];
                        short service = h.getShort();
                        in.readFully(payload);
                        String text = new String(payload, "UTF-8");
                        received.add(service + " " + text);
                        if (service == ServiceType.GET_NONCE.code) {
                            JSONObject reply = new JSONObject();
                            reply.put("ip", "127.0.0.1");
                            reply.put("port", server.getLocalPort());
                            send(out, ServiceType.GET_NONCE, reply);
                        } else if (service == ServiceType.AUTHENTICATION_2_STEP.code) {
                            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                            String token = new JSONObject(text).getString("token");
                            JSONObject credentials = new JSONObject(new String(cipher.doFinal(
                                    android.util.Base64.decode(token, android.util.Base64.DEFAULT)), "UTF-8"));
                            loginUser[0] = credentials.getString("seldeNiaUserID");
                            JSONObject reply = new JSONObject();
                            reply.put("r", 1);
                            reply.put("userId", 42);
                            reply.put("sessionToken", "session-token-1");
                            reply.put("sessionId", 7);
                            send(out, ServiceType.AUTHENTICATION, reply);
                        } else if (service == ServiceType.LIST_ROOM.code) {
                            queuedArrived.countDown();
                        }
                    }
                } catch (Exception e) {
                    // the socket closes when the test ends
                }
            }
        });
        serverThread.setDaemon(true);
        serverThread.start();

        SeldeNiaSdk.create(RuntimeEnvironment.getApplication(), "test-app", appKey, null);
        final CountDownLatch connected = new CountDownLatch(1);
        SeldeNiaSdk.getInstance().setServiceHandler(new ItemCallback() {
            @Override
            public void onItemAdded(SeldeNiaSdk sdk) {
                connected.countDown();
            }

            @Override
            public void onItemAddedWith(SeldeNiaSdk sdk, AzException e) {
            }

            @Override
            public void onItemRemoved(SeldeNiaSdk sdk) {
            }
        });

        ServerConfig.serverAddresses.clear();
        ServerConfig.serverAddresses.add(new InetSocketAddress("127.0.0.1", server.getLocalPort()));

        // Queued before the login (the room list request): it waits in the sender thread until
        // the session is ready.
        AppState.callManager.listRooms();

        SeldeNiaSdk.getInstance().login("1001", "", "Alice");

        assertTrue("the host hears connected", connected.await(20, TimeUnit.SECONDS));
        assertTrue(SeldeNiaSdk.getInstance().isReady());
        assertTrue(ChatSocketManager.connected);
        assertEquals("1001", loginUser[0]);
        assertEquals(42, AppState.myUserId);
        assertEquals("session-token-1", PrefsHelper.getString("com.seldenia.session_token", null));
        assertEquals(7, PrefsHelper.getInt("com.seldenia.session_id", 0));

        assertTrue("the queued packet goes out after the login", queuedArrived.await(10, TimeUnit.SECONDS));
        List<String> order = new ArrayList<String>(received);
        int auth = -1;
        int queued = -1;
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).startsWith(ServiceType.AUTHENTICATION_2_STEP.code + " ")) auth = i;
            if (order.get(i).startsWith(ServiceType.LIST_ROOM.code + " ")) queued = i;
        }
        assertTrue(order.toString(), order.get(0).startsWith(ServiceType.GET_NONCE.code + " "));
        assertTrue(order.toString(), auth > 0 && queued > auth);

        server.close();
    }
}
