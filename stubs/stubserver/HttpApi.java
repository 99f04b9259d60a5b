// Part of the stand-in server (stubs/stubserver): stands in for the app's HTTP servers: phone
// registration and code check, password reset (SMS and e-mail), avatar upload, message file
// upload and download, sticker images and packs. Routes by the end of the path, so every base URL
// the app builds (".../api/public_html/...", ".../sdk/public_html/...") reaches the same answer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class HttpApi implements HttpHandler {
    static final int MAX_FILE = 25 * 1024 * 1024;
    private final StubServer srv;
    private final Store st;
    private HttpServer server;
    /** Uploaded, not yet moved avatar photos by id. */
    private final Map<String, byte[]> tmpPhotos = new HashMap<>();

    HttpApi(StubServer srv) {
        this.srv = srv;
        this.st = srv.store;
    }

    void start(InetAddress host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", this);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> f = new HashMap<>();
            form(x.getRequestURI().getRawQuery(), p);
            byte[] body = x.getRequestBody().readAllBytes();
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) multipart(body, ct, p, f);
            else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), p);
            Object r;
            synchronized (st) {
                r = route(path, p, f);
            }
            if (r == null) send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else if (r instanceof byte[]) send(x, 200, path.endsWith(".zip") ? "application/zip" : "application/octet-stream", (byte[]) r);
            else send(x, 200, "application/json", Json.write(r).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) if (p.get(k) != null && p.get(k).length() > 0) return p.get(k);
        return "";
    }

    private Object route(String path, Map<String, String> p, Map<String, byte[]> f) {
        String phone = Store.digits(first(p, "countryCode", "country_code") + first(p, "phoneNumber", "phone", "phone_no"));
        if (path.endsWith("/registerviaphone") || path.endsWith("/forgotpassviaphone")) {
            // type 0: register, 1: forgot password; the code goes out "by SMS" (kept, see StubServer.getSmsCode)
            int type = path.endsWith("/forgotpassviaphone") ? 1 : Integer.parseInt(first(p, "type").isEmpty() ? "0" : first(p, "type"));
            if (phone.length() < 6) return Json.of("r", 4);
            Store.User u = st.byPhone(phone);
            if (type == 0 && u != null && !u.password.isEmpty()) return Json.of("r", 6);
            if (type == 1 && u == null) return Json.of("r", 9);
            st.newCode(phone);
            return Json.of("r", 0, "phoneNumber", phone);
        }
        if (path.endsWith("/registerviaphone/active")) {
            String code = first(p, "code", "activeCode", "smsCode");
            if (code.isEmpty() || !code.equals(st.smsCodes.get(phone))) return Json.of("r", 1);
            st.smsCodes.remove(phone);
            Store.User u = st.byPhone(phone);
            boolean isNew = u == null;
            if (isNew) u = st.createUser(phone, "", "");
            u.phoneToken = st.newToken();
            return Json.of("r", 0, "userId", u.id, "phoneNumber", u.phone, "phoneToken", u.phoneToken, "isNew", isNew ? 1 : 0,
                    "hasPassword", u.password.isEmpty() ? 0 : 1, "fullname", u.fullname);
        }
        if (path.endsWith("/forgotpassviaphone/changepass")) {
            Store.User u = st.byPhone(first(p, "phoneNumber"));
            if (u == null) return Json.of("r", 2);
            String cur = first(p, "currentPass");
            if (cur.isEmpty() || !(cur.equals(u.phoneToken) || cur.equals(st.smsCodes.get(u.phone)) || cur.equals(u.password))) return Json.of("r", 3);
            st.smsCodes.remove(u.phone);
            u.password = first(p, "newPass");
            return Json.of("r", 0);
        }
        if (path.endsWith("/user/forgotpassword")) {
            String mail = first(p, "email");
            for (Store.User u : st.users.values())
                if (!mail.isEmpty() && (mail.equalsIgnoreCase(u.email) || Store.digits(mail).equals(u.phone))) {
                    // a reset "mail" (or SMS) is sent: the code is kept like an SMS code
                    st.newCode(u.phone);
                    return u.email.isEmpty() ? Json.of("r", 1, "type", 1, "phoneNumber", u.phone) : Json.of("r", 1, "type", 2, "email", u.email);
                }
            return Json.of("r", -1);
        }
        if (path.endsWith("/uploadphototmp/") || path.endsWith("/uploadphototmp")) {
            byte[] img = f.get("avatar");
            if (img == null) return Json.of("r", -1);
            String id = Integer.toString(srv.nextMsgId());
            long time = Store.now();
            tmpPhotos.put(id, crop(img, p));
            return Json.of("r", 1, "ids", id, "hash", md5(id + "_" + time), "time", time);
        }
        if (path.endsWith("/uploadphototmp/moveavatar")) {
            String id = first(p, "ids");
            Store.User u = st.user(Integer.parseInt("0" + Store.digits(first(p, "userId"))));
            if (u == null || !tmpPhotos.containsKey(id) || !md5(id + "_" + first(p, "time")).equals(first(p, "hash"))) return Json.of("r", -1);
            String file = st.putFile("avatar" + u.id + ".jpg", tmpPhotos.remove(id));
            u.avatar = srv.baseUrl() + "files/" + file;
            u.modified = Store.now();
            srv.account.presence(u);
            return Json.of("r", 1, "photos", java.util.List.of(Json.of("url", u.avatar)));
        }
        if (path.endsWith("/api/uploadmessagefile")) {
            byte[] data = f.get("fileToUpload");
            if (data == null) return Json.of("status", -1, "data", "");
            if (data.length > MAX_FILE) return Json.of("status", -1003, "data", "");
            String uid = first(p, "uid"), msgId = first(p, "msgId");
            String name = f.containsKey("fileToUpload.name") ? new String(f.get("fileToUpload.name"), StandardCharsets.UTF_8) : "file";
            return Json.of("status", 1, "data", srv.baseUrl() + "files/" + st.putFile(uid + "_" + msgId + "_" + name, data));
        }
        int k = path.indexOf("/files/");
        if (k >= 0) {
            String file = path.substring(k + 7);
            if (file.endsWith(".150.jpg") && !st.files.containsKey(file)) file = file.substring(0, file.length() - 8);
            return st.files.get(file);
        }
        k = path.indexOf("/sticker/");
        if (k >= 0) {
            String[] s = path.substring(k + 9).split("/", 2);
            Store.StickerPack pk = s.length == 2 ? st.stickers.get(Integer.parseInt("0" + Store.digits(s[0]))) : null;
            return pk == null ? null : pk.images.get(s[1]);
        }
        k = path.indexOf("/stickerpack/");
        if (k >= 0 && path.endsWith(".zip")) {
            Store.StickerPack pk = st.stickers.get(Integer.parseInt("0" + Store.digits(path.substring(k + 13))));
            try {
                // the app unzips into its sticker folder and reads the pack from <id>/
                Map<String, byte[]> files = new java.util.LinkedHashMap<>();
                if (pk != null) files.put(pk.id + "/", new byte[0]);
                if (pk != null) for (Map.Entry<String, byte[]> e : pk.images.entrySet()) files.put(pk.id + "/" + e.getKey(), e.getValue());
                return pk == null ? null : StubServer.zip(files);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** Crops an uploaded avatar to the x, y, width, height the app sends; a picture Java can't read stays whole. */
    private static byte[] crop(byte[] img, Map<String, String> p) {
        try {
            java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(new ByteArrayInputStream(img));
            int w = Integer.parseInt(first(p, "width")), h = Integer.parseInt(first(p, "height"));
            int x = Integer.parseInt(first(p, "x")), y = Integer.parseInt(first(p, "y"));
            if (b == null || w <= 0 || h <= 0 || x < 0 || y < 0 || x + w > b.getWidth() || y + h > b.getHeight()) return img;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(b.getSubimage(x, y, w, h), "png", o);
            return o.toByteArray();
        } catch (Exception e) {
            return img;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", d));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void form(String q, Map<String, String> p) {
        if (q == null) return;
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts into p, file parts into f (and "name.name" = the file name). */
    private static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> f) {
        String bnd = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] sep = ("--" + bnd).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0 || hdrEnd > next) break;
            String hdr = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the boundary
            byte[] data = java.util.Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, dataEnd));
            String name = hdr.replaceAll("(?is).*[^e]name=\"([^\"]*)\".*", "$1");
            if (hdr.contains("filename=")) {
                f.put(name, data);
                f.put(name + ".name", hdr.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1").getBytes(StandardCharsets.UTF_8));
            } else {
                p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
