/*
 * Holds the process-wide socket state for chat in static fields, so all callers share one
 * connection of each kind. connectDirect opens chatSocket to a ServerConfig address with a
 * MasterHandler, which learns a host and port and stores them here. reconnect then opens
 * masterSocket to that host with a MainSocketHandler, and once it connects, login sends an
 * RSA-encrypted credential token with device details over it.
 */
package com.seldenia.net;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.AppState;
import com.seldenia.util.PrefsHelper;
import com.facebook.device.yearclass.YearClass;

import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public final class ChatSocketManager {
    public static SocketConnection masterSocket;
    public static String serverHost;
    /**
     * Stays zero until MasterHandler receives a host and port; reconnect does nothing while it is
     * not positive, and MasterHandler stops cycling addresses once it is non-zero.
     */
    public static int serverPort = 0;

    public static SocketConnection chatSocket;
    public static int typeReconnect = 2;
    public static int typeDirect = 1;

    /**
     * PacketSenderThread reads this to choose between sending and parking packets;
     * MainSocketHandler sets it false on each disconnect.
     */
    public static boolean connected = false;
    public static int serverIndex = 0;

    public static void reconnect() {
        if (serverPort > 0) {
            // Reuses the old connection's handler so its running flag and backoff delay carry over
            // to the new socket; the first call creates a fresh handler.
            MainSocketHandler handler = masterSocket != null ? (MainSocketHandler) masterSocket.listener
                    : new MainSocketHandler();

            masterSocket = new SocketConnection(handler, serverHost, serverPort);
            try {
                masterSocket.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void login() {
        JSONObject data = new JSONObject();
        try {
            data.put("seldeNiaUserID", SeldeNiaSdk.getSeldeNiaUserId());
            data.put("userCredentials", SeldeNiaSdk.getCredentials());
            data.put("sdkVersion", "2.2.3");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // encrypt
        final String clearToken = data.toString();
        String encryptedToken;
        try {
            // The app key is a Base64 X.509 RSA public key, and PKCS#1 padding limits the token to
            // the key size minus 11 bytes, e.g. 245 bytes for a 2048-bit key; a longer token makes
            // doFinal throw, and login returns without sending.
            byte[] bKey = Base64.decodeBase64(SeldeNiaSdk.getAppKey()
                            .getBytes("UTF-8")), bContent = clearToken.getBytes();

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(x509KeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            encryptedToken = android.util.Base64.encodeToString(cipher.doFinal(bContent),
                    android.util.Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Public key incorrect! Please check public key!");
            return;
        }

        Packet packet = new Packet(ServiceType.AUTHENTICATION_2_STEP);
        packet.putValue("fullname", SeldeNiaSdk.getFullName());
        packet.putValue("token", encryptedToken);
        packet.putValue("appId", SeldeNiaSdk.getAppId());
        packet.putValue("platform", 1);
        packet.putValue("platformVersion", Build.VERSION.RELEASE);

        String sessionToken = PrefsHelper.getString("com.seldenia.session_token", null);
        int sessionId = PrefsHelper.getInt("com.seldenia.session_id", 0);
        // A saved session is sent only when both the token and a positive id are stored.
        if (sessionToken != null && sessionId > 0) {
            packet.putValue("sessionToken", sessionToken);
            packet.putValue("sessionId", sessionId);
        }

        packet.putValue("sdkVersion", "2.2.3");
        packet.putValue("deviceName", android.os.Build.MODEL);

        WindowManager wm = (WindowManager) AppState.appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        String screenSize = display.getWidth() + "*" + display.getHeight();
        packet.putValue("screenSize", screenSize);

        int density = AppState.appContext.getResources().getDisplayMetrics().densityDpi;
        int deviceClass = YearClass.get(AppState.appContext);

        // Lower-end devices get only pcmu; e.g. a 240 dpi screen, or a device of year class 2012,
        // takes the first branch, while a 2014-class device at 480 dpi gets all three codecs.
        if (density < DisplayMetrics.DENSITY_XHIGH || deviceClass < YearClass.CLASS_2013) {
            packet.putValue("audioCodecs", "pcmu");
        } else {
            packet.putValue("audioCodecs", "opus;ilbc;pcmu");
        }

        try {
            ((MainSocketHandler) masterSocket.listener).running = true;
            masterSocket.sendPacket(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void connectDirect(InetSocketAddress address, MasterHandler listener) {
        // Each call replaces chatSocket with a new connection to the address, driven by the given
        // handler.
        chatSocket = new SocketConnection(listener, address);
        try {
            chatSocket.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
