// Stand-in for the cloud server (tests only): HTTPS + websocket on localhost:443 keeping accounts, user files, templates and firmware.
package stubs.cloud;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.mcp.McpUpdateStatusResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class CloudServer {
    public static final class User {
        public String password;
        public long features;
        public int accepted;
        public String acceptedDate = "";
        public final JsonObject data = new JsonObject();
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        public final Map<String, Date> times = new ConcurrentHashMap<>();

        /** A new account, as registering makes it. */
        public User(String email, String password) {
            this.password = password;
            data.addProperty("email", email);
            for (String k : FIELDS) data.addProperty(k, "");
        }
    }
    public static final class Fw {
        int image;
        String version, note, md5 = "";
        byte[] data;
    }
    /** Accounts by e-mail. */
    public static final Map<String, User> users = new ConcurrentHashMap<>();
    /** Last mail sent to an address: the new password of a reset. */
    public static final Map<String, String> mail = new ConcurrentHashMap<>();
    /** Devices online through the cloud by websocket query ("sn=X", "panid=N"): (short address, FSCI frame) -> reply frame or null. */
    public static final Map<String, BiFunction<Integer, byte[], byte[]>> online = new ConcurrentHashMap<>();
    public static int policyVersion = 1;
    /** While set, every request gets 502, as from a gateway whose server is down. */
    public static volatile boolean down;
    /** Logged-in sessions: auth cookie -> e-mail (cleared, the cloud has forgotten them). */
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Releases, in the order added (cleared by tests that add their own). */
    public static final List<Fw> firmware = new CopyOnWriteArrayList<>();
    static final String[] FIELDS = {"first", "last", "address1", "address2", "city", "state", "country", "postal_code"};
    static final String PW = "changeit", JSON = "Content-Type: application/json";
    static final Gson GSON = new Gson();
    private static String location;

    /** Adds a firmware release for an image id (M.ImageId.getValue()); its md5 is taken now, so a later change to data is a corrupted file. */
    public static void addFirmware(int image, String version, byte[] data, String note) throws Exception {
        Fw f = new Fw();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) f.md5 += String.format("%02x", b);
        f.image = image;
        f.version = version;
        f.data = data;
        f.note = note;
        firmware.add(f);
    }

    /** Starts the server once, makes the JVM trust it and returns the host for Http.setCloudLocation. */
    public static synchronized String start() throws Exception {
        if (location != null) return location;
        File f = File.createTempFile("cloud", ".p12");
        f.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", f.getPath(),
                "-storetype", "PKCS12", "-storepass", PW, "-keypass", PW, "-alias", "cloud", "-keyalg", "EC",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "3650")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) { ks.load(in, PW.toCharArray()); }
        f.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PW.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext sc = SSLContext.getInstance("TLS", "SunJSSE");
        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext.setDefault(sc);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        // A server left by another Robolectric sandbox's copy of this class is closed first.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof Closeable && t.getName().equals("stubs.cloud")) ((Closeable) t).close();
        ServerSocket ss = sc.getServerSocketFactory().createServerSocket();
        ss.setReuseAddress(true);
        try {
            ss.bind(new InetSocketAddress("127.0.0.1", 443));
        } catch (IOException e) {
            ss.bind(new InetSocketAddress("127.0.0.1", 0));
        }
        new Acceptor(ss).start();
        return location = ss.getLocalPort() == 443 ? "localhost" : "localhost:" + ss.getLocalPort();
    }

    static final class Acceptor extends Thread implements Closeable {
        final ServerSocket ss;

        Acceptor(ServerSocket ss) {
            super("stubs.cloud");
            this.ss = ss;
            setDaemon(true);
        }

        public void run() {
            while (!ss.isClosed()) try {
                Socket s = ss.accept();
                Thread w = new Thread(() -> serve(s));
                w.setDaemon(true);
                w.start();
            } catch (IOException ignored) {
            }
        }

        public void close() throws IOException {
            ss.close();
        }
    }

    static void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            String method = line.substring(0, line.indexOf(' ')), target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            Map<String, String> h = new HashMap<>(), q = new HashMap<>();
            for (String l; !(l = readLine(in)).isEmpty(); ) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
            // Only a Content-Length body is read here. A chunked request body, which HTTP/1.1
            // allows, is left unread.
            byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
            String path = target.split("\\?")[0], query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            for (String p : query.split("&")) if (p.contains("=")) q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            JsonObject j;
            try { j = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject(); } catch (Exception e) { j = new JsonObject(); }
            String token = null, host = h.getOrDefault("host", location);
            for (String c : h.getOrDefault("cookie", "").split(";")) if (c.trim().startsWith("auth=")) token = c.trim().substring(5).replace("\"", "");
            String email = token == null ? null : sessions.get(token);
            User u = email == null ? null : users.get(email);
            String user = str(j, "user").trim().toLowerCase(), pass = str(j, "password");
            User named = users.get(user);
            boolean post = method.equals("POST");
            if (down) send(out, 502, new byte[0]);
            else if (path.equals("/api/login") && post) {
                if (named == null) send(out, 200, code(10, "No account for this e-mail address"));
                else if (!named.password.equals(pass)) send(out, 200, code(8, "Wrong password"));
                else {
                    String t = UUID.randomUUID().toString();
                    sessions.put(t, user);
                    // The cookie's comment is the client's User-Agent: the app's websocket only forwards cookies tagged so.
                    send(out, 200, code(0, ""), "Set-Cookie: auth=" + t + "; Path=/; Expires=" + date(new Date(new Date().getTime() + 30 * 86400000L))
                            + "; Comment=" + h.getOrDefault("user-agent", ""));
                }
            } else if (path.equals("/api/logout")) {
                if (token != null) sessions.remove(token);
                send(out, 200, code(0, ""), "Set-Cookie: auth=; Path=/; Expires=" + date(new Date(0)));
            } else if (path.equals("/api/register") && post) {
                if (!user.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) send(out, 200, code(10, "Invalid e-mail address"));
                else if (named != null) send(out, 200, code(10, "An account with this e-mail address exists"));
                else if (!pass.equals(str(j, "verify"))) send(out, 200, code(41, "Passwords do not match"));
                else if (pass.length() < 7) send(out, 200, code(42, "Password too short"));
                else {
                    users.put(user, new User(user, pass));
                    send(out, 200, code(0, ""));
                }
            } else if (path.equals("/api/passwordreset") && post) {
                if (named == null) send(out, 200, code(10, "No account for this e-mail address"));
                else {
                    mail.put(user, named.password = UUID.randomUUID().toString().substring(0, 10));
                    send(out, 200, code(0, ""));
                }
            } else if (path.equals("/templates/default_schedules_v2.json")) {
                send(out, 200, templates().getBytes(UTF_8), JSON);
            } else if (path.equals("/firmware/mobius/check")) {
                // Single: the newest release above the given version (only the interval when none); list: every other release.
                JsonObject r = obj("interval", 1440);
                JsonArray all = new JsonArray();
                Fw best = null;
                for (Fw e : firmware) {
                    if (!String.valueOf(e.image).equals(q.get("image")) || e.version.equals(q.get("version"))) continue;
                    all.add(release(e, host));
                    if (cmp(e.version, q.getOrDefault("version", "0")) > 0 && (best == null || cmp(e.version, best.version) > 0)) best = e;
                }
                if ("true".equals(q.get("list"))) r.add("fw", all);
                else if (best != null) for (Map.Entry<String, JsonElement> e : release(best, host).entrySet()) r.add(e.getKey(), e.getValue());
                send(out, 200, r.toString().getBytes(UTF_8), JSON);
            } else if (path.matches("/firmware/(files|changelog)/\\d+")) {
                int i = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                Fw e = i < firmware.size() ? firmware.get(i) : null;
                if (e == null) send(out, 404, new byte[0]);
                else if (path.contains("files")) send(out, 200, e.data, "Content-Type: application/octet-stream");
                else {
                    JsonArray list = new JsonArray();
                    for (Fw o : firmware)
                        if (o.image == e.image && cmp(o.version, e.version) <= 0)
                            list.add(obj("version", o.version, "changes", arr(obj("text", o.note)), "alerts", new JsonArray()));
                    send(out, 200, obj("format_version", 1, "current_version", e.version, "change_list", list, "alerts", new JsonArray()).toString().getBytes(UTF_8), JSON);
                }
            } else if (u == null) {
                send(out, 401, new byte[0]);
            } else if (path.equals("/api/websocket/shell")) {
                socket(in, out, h.get("sec-websocket-key"), online.get(query));
            } else if (path.equals("/api/userdata")) {
                if (post) {
                    for (String k : FIELDS) if (j.has(k)) u.data.addProperty(k, str(j, k));
                    send(out, 200, code(0, ""));
                } else {
                    JsonObject r = u.data.deepCopy();
                    r.addProperty("features", u.features);
                    r.addProperty("privacy_policy_version", policyVersion);
                    r.addProperty("privacy_policy_accepted_version", u.accepted);
                    r.addProperty("privacy_policy_accepted_date", u.acceptedDate);
                    send(out, 200, obj("response_code", 0, "response", r).toString().getBytes(UTF_8), JSON);
                }
            } else if (path.equals("/api/policyaccept")) {
                u.accepted = policyVersion;
                u.acceptedDate = new Date().toInstant().toString();
                send(out, 200, code(0, ""));
            } else if (path.equals("/api/deleteaccount") && post) {
                if (!user.equals(email)) send(out, 200, code(7, "Not this session's account"));
                else if (!u.password.equals(pass)) send(out, 200, code(8, "Wrong password"));
                else {
                    users.remove(email);
                    sessions.values().removeIf(email::equals);
                    send(out, 200, code(0, ""));
                }
            } else if (path.startsWith("/mobius/fs/")) {
                String name = path.substring(11);
                if (post) {
                    u.files.put(name, body);
                    u.times.put(name, new Date());
                    send(out, 200, code(0, ""));
                } else if (!u.files.containsKey(name)) {
                    send(out, 404, new byte[0]);
                } else if (method.equals("DELETE")) {
                    u.files.remove(name);
                    u.times.remove(name);
                    send(out, 200, code(0, ""));
                } else {
                    send(out, 200, u.files.get(name), "Last-Modified: " + date(u.times.get(name)), "Content-Type: application/octet-stream");
                }
            } else {
                send(out, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Websocket (RFC 6455) carrying MCP: 0x8003 connected, then 0x0003 device requests relayed to the device and answered as 0x0004. */
    static void socket(InputStream in, OutputStream out, String key, BiFunction<Integer, byte[], byte[]> device) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(ISO_8859_1));
        byte[] magic = {0x5A, (byte) 0xA5, (byte) 0xA5, 0x5A};
        frame(out, 2, ByteBuffer.allocate(7).put(magic).put((byte) 3).put((byte) 0x80).put((byte) (device != null ? 1 : 0)).array());
        DataInputStream d = new DataInputStream(in);
        while (true) {
            int b0 = d.read(), b1 = d.read();
            if (b0 < 0 || b1 < 0) return;
            long n = b1 & 127;
            if (n == 126) n = d.readUnsignedShort();
            else if (n == 127) n = d.readLong();
            // A client frame without the mask bit is accepted as it is here, while RFC 6455 has a
            // server fail the connection on one.
            byte[] mask = (b1 & 128) != 0 ? d.readNBytes(4) : new byte[4], p = d.readNBytes((int) n);
            for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
            // Each frame is handled on its own: a fragmented message (FIN clear, continuation
            // opcode 0) is not joined, unlike RFC 6455, which delivers it as one message.
            int op = b0 & 15;
            if (op == 8) { frame(out, 8, p); return; }
            if (op == 9) frame(out, 10, p);
            if (op == 2 && device != null && p.length >= 10 && p[5] == (byte) 0x80 && (p[4] == 8 || p[4] == 9))
                frame(out, 2, install(p, device));
            if (op == 2 && device != null && p.length > 10 && p[4] == 3 && p[5] == 0) {
                byte[] reply = device.apply(ByteBuffer.wrap(p, 8, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff, Arrays.copyOfRange(p, 10, p.length));
                if (reply != null)
                    frame(out, 2, ByteBuffer.allocate(10 + reply.length).put(magic).put((byte) 4).put((byte) 0).put(p, 6, 4).put(reply).array());
            }
        }
    }

    /** Wi-Fi installs that the cloud has commanded: serial -> release id. */
    static final Map<String, Integer> installs = new ConcurrentHashMap<>();

    /**
     * Wi-Fi install over MCP. 0x8008 starts it: the cloud has each device (address 0, the gateway) install the release
     * and answers each Pending. 0x8009 asks the status: Completed with its QCA firmware for a device it installed, else
     * no firmware.
     */
    static byte[] install(byte[] p, BiFunction<Integer, byte[], byte[]> device) {
        boolean start = p[4] == 8;
        ByteBuffer in = ByteBuffer.wrap(p, 10, p.length - 10).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(p, 0, 10);
        for (int n = ByteBuffer.wrap(p, 8, 2).order(ByteOrder.LITTLE_ENDIAN).getShort(); n > 0; n--) {
            int id = start ? in.getInt() : 0;
            byte[] serial = new byte[in.get()];
            in.get(serial);
            String sn = new String(serial, ISO_8859_1);
            if (start) {
                String[] parts = firmware.get(id).version.split("\\.");
                byte[] v = {(byte) part(parts, 0), (byte) part(parts, 1), (byte) part(parts, 2)};
                SetC2AttrFsciRequest set = new SetC2AttrFsciRequest(new TDevice(sn, M.Model.Unknown), r -> { });
                set.addAttribute(M.C2Attribute.FirmwareVersion.getValue(), (short) M.FirmwareType.QCA4020Firmware.ordinal(), new byte[][]{v});
                if (device.apply(0, set.getData(true)) != null) installs.put(sn, id);
                o.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array());
            }
            o.write(serial.length);
            o.writeBytes(serial);
            Integer started = start ? null : installs.remove(sn);
            if (start) o.write(McpUpdateStatusResponse.InstallStatus.Pending.ordinal());
            else if (started == null) o.write(0);
            else {
                o.write(1);
                o.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(started).array());
                o.write(M.FirmwareType.QCA4020Firmware.getValue());
                o.write(McpUpdateStatusResponse.InstallStatus.Completed.ordinal());
            }
        }
        return o.toByteArray();
    }

    static void frame(OutputStream out, int op, byte[] p) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x80 | op);
        if (p.length < 126) f.write(p.length);
        else if (p.length < 65536) { f.write(126); f.write(p.length >> 8); f.write(p.length); }
        else { f.write(127); f.write(ByteBuffer.allocate(8).putLong(p.length).array()); }
        f.write(p);
        out.write(f.toByteArray());
        out.flush();
    }

    static JsonObject release(Fw e, String host) throws Exception {
        int i = firmware.indexOf(e);
        return obj("url", "https://" + host + "/firmware/files/" + i, "version", e.version, "md5", e.md5,
                "changelog", "https://" + host + "/firmware/changelog/" + i, "install", true, "reset", false, "id", i);
    }

    /** Dotted versions compared part by part; parts are bytes printed signed. */
    static int cmp(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    static int part(String[] v, int i) {
        try { int n = Integer.parseInt(v[i].trim()); return n < 0 ? n + 256 : n; } catch (Exception e) { return 0; }
    }

    /** The default light templates: rows of {minute, royal blue, blue, cool white, moonlight} in 0..1000. */
    static String templates() {
        Object[][] defs = {
                {"Reef Blue", "Blue-heavy light for corals", new int[][]{{480, 0, 0, 0, 0}, {600, 1000, 800, 250, 0}, {1080, 1000, 800, 250, 0}, {1200, 0, 0, 0, 150}}},
                {"Reef Daylight", "Balanced white and blue", new int[][]{{420, 0, 0, 0, 0}, {540, 800, 600, 700, 0}, {1140, 800, 600, 700, 0}, {1260, 0, 0, 0, 100}}},
                {"Fish Only", "Bright white for viewing", new int[][]{{480, 0, 0, 0, 0}, {540, 300, 300, 1000, 0}, {1200, 300, 300, 1000, 0}, {1260, 0, 0, 0, 0}}}};
        M.VisualID[] ch = {M.VisualID.Brightness, M.VisualID.RoyalBlue, M.VisualID.Blue, M.VisualID.CoolWhite, M.VisualID.Moonlight};
        JsonArray list = new JsonArray();
        for (int t = 0; t < defs.length; t++) {
            JsonArray points = new JsonArray();
            for (int[] row : (int[][]) defs[t][2]) {
                ByteBuffer b = ByteBuffer.allocate(3 * ch.length).order(ByteOrder.LITTLE_ENDIAN);
                for (int c = 0; c < ch.length; c++) b.put(ch[c].getValue()).putShort((short) (c == 0 ? 1000 : row[c]));
                points.add(obj("time", row[0], "flags", 1, "data", Base64.getEncoder().encodeToString(b.array())));
            }
            list.add(obj("id", t + 1, "version", 1, "name", defs[t][0], "group", "Lighting", "brand", "ETM", "description1", defs[t][1],
                    "description2", "", "imageUrl", "", "videoUrl", "", "tags", new JsonArray(),
                    "schedules", arr(obj("primitiveType", M.PrimitiveType.VisualV1.getValue(), "lastIndexUsed", 0, "points", points))));
        }
        return obj("version", 2, "templates", list).toString();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    static byte[] code(int code, String desc) {
        return (desc.isEmpty() ? obj("response_code", code) : obj("response_code", code, "response_desc", desc)).toString().getBytes(UTF_8);
    }

    static String str(JsonObject j, String k) {
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : "";
    }

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    static void send(OutputStream out, int code, byte[] body, String... headers) throws IOException {
        StringBuilder b = new StringBuilder("HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n");
        for (String h : headers) b.append(h).append("\r\n");
        out.write(b.append("\r\n").toString().getBytes(ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }
}
