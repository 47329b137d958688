package com.zalvotia.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Native-multiplayer hub (the np1 protocol). Serves JSON messages over WebSockets: a host opens
 * the one room, clients join it (or wait in a FIFO queue while it is full), and the hub relays
 * messages between them.
 *
 * Listens on ONE TCP port that serves both plain HTTP (GET /rooms returns the room list as
 * JSON) and WebSocket upgrades. A LAN room is also announced every second over UDP to
 * 255.255.255.255 and each interface's directed broadcast, plus an optional extra address.
 */
public final class Hub {

    public static final String VERSION = "np1";
    public static final int    BEACON_PORT = 7778;
    static final int MAX_PLAYERS = 120;     // ceiling for the host-set max and entry
    static final int QUEUE_MAX = 50;        // admission-queue cap
    private static final int MAX_FRAME = 1024 * 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Log sink. Called from hub threads - implementations must be thread-safe. */
    public interface Log { void log(String text); }

    /** Where log() output goes (may be null). */
    private final Log log;
    /** The host's TCP listen port (the LAN beacon advertises it as the join target). */
    private final int port;
    private final Object lock = new Object();       // guards the room, its clients and its queue
    /**
     * Single adds and removes are synchronized. Iteration must hold the list's monitor, as stop()
     * does.
     */
    private final List<Conn> conns = Collections.synchronizedList(new ArrayList<Conn>());
    private ServerSocket server;
    private volatile boolean running;
    private Room room;                              // the one open room (or null)
    /** Extra UDP beacon destination (best-effort); null when none. */
    private String beaconTo;

    public Hub(int port, Log log) {
        this.port = port;
        this.log = log;
    }

    /** Runs the hub as a program until the process is ended: java -jar hub.jar PORT [BEACON_ADDRESS]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: java -jar hub.jar PORT [BEACON_ADDRESS]"); System.exit(2); }
        final Hub hub = new Hub(Integer.parseInt(args[0]), new Log() { public void log(String text) { System.out.println(text); } });
        if (args.length > 1) hub.setBeaconTo(args[1]);
        hub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run() { hub.stop(); } }));
        Thread.currentThread().join();     // the hub's threads are daemons
    }

    /** An extra UDP beacon destination (best-effort). */
    public void setBeaconTo(String s) { this.beaconTo = s; }

    public boolean isRunning() { return running; }

    public int getPort() { return port; }

    /** Bind the port and start the accept loop + the LAN beacon thread. Throws if the bind fails. */
    public void start() throws IOException {
        server = new ServerSocket();
        // Must be set before bind() to take effect.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));        // 0.0.0.0 - the LAN, not just loopback
        // Set before the threads start, so their loops do not exit immediately.
        running = true;
        thread("mdz-hub-accept", new Runnable() { public void run() { acceptLoop(); } });
        thread("mdz-hub-beacon", new Runnable() { public void run() { beaconLoop(); } });
        log("MDZ hub " + VERSION + " on port " + port);
    }

    /** Stop accepting, close every connection, and drop the room. */
    public void stop() {
        running = false;
        // Closing the server makes accept() throw. Since running is already false, that exception
        // is not logged.
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        Conn[] snap;
        // A snapshot, because each close() removes itself from conns during the loop.
        synchronized (conns) { snap = conns.toArray(new Conn[0]); }
        for (Conn c : snap) c.close();
        synchronized (lock) { room = null; }
        log("hub stopped");
    }

    // ---- the one open room --------------------------------------------------------------

    static final class Room {
        String id = "r1";                           // a single-host engine has ONE room
        String name;
        int max;
        boolean pvp, lan;
        boolean dedicated;
        String password;
        Conn host;
        int seq;
        final LinkedHashMap<String, Conn> clients = new LinkedHashMap<String, Conn>();
        final ArrayList<Conn> queue = new ArrayList<Conn>();
        /** Live metadata pushed by the host: {lvl,rows,time} numbers + region/host strings. */
        Map<String, Object> meta = new LinkedHashMap<String, Object>();
        long createdAt = System.currentTimeMillis();
        /** Host-set entry value, clamped to 0..MAX_PLAYERS. */
        int entry;
    }

    // ---- json helpers -------------------------------------------------------------------

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> roomInfo(Room r) {
        // players counts the host plus clients. locked relies on password being non-null, which
        // onHello always sets.
        Map<String, Object> m = obj("id", r.id, "name", r.name, "max", r.max, "pvp", r.pvp,
                "locked", r.password.length() > 0, "players", r.clients.size() + 1, "since", r.createdAt,
                // The host's self-reported name from the meta push, else the hello name.
                "host", r.meta.containsKey("host") ? r.meta.get("host") : (r.host != null ? r.host.name : ""),
                "entry", r.entry, "queue", r.queue.size(), "ded", r.dedicated);
        String[] mk = {"lvl", "rows", "time", "region"};
        for (String k : mk) if (r.meta.containsKey(k)) m.put(k, r.meta.get(k));
        return m;
    }

    private static List<Object> playersOf(Room r) {
        List<Object> list = new ArrayList<Object>();
        // The host is listed first, so r.host must be set before this is called.
        list.add(obj("id", r.host.id, "name", r.host.name));
        for (Conn c : r.clients.values()) list.add(obj("id", c.id, "name", c.name));
        return list;
    }

    private static String str(Object o, String def) { return o == null ? def : String.valueOf(o); }

    private static int num(Object o, int def) {
        // Numbers are rounded (2.5 becomes 3). Non-numbers, including numeric strings, give def.
        return (o instanceof Number) ? (int)Math.round(((Number)o).doubleValue()) : def;
    }

    private static boolean bool(Object o) {
        // Only JSON true or a non-zero number counts as true. The string "true" is false.
        return Boolean.TRUE.equals(o) || (o instanceof Number && ((Number)o).doubleValue() != 0);
    }

    private static String cut(String s, int max) {
        // Cuts by UTF-16 char count, not bytes.
        return s.length() > max ? s.substring(0, max) : s;
    }

    // ---- the flood guard ----------------------------------------------------------------
    // A client that sends too many messages or too many characters within one window is
    // refused and moves no more frames.
    private static final int FLOOD_WINDOW_MS = 3000;
    private static final int FLOOD_MSG_LIMIT = 900;                 // per 3 s, any t (messages)
    private static final long FLOOD_BYTE_LIMIT = 6L * 1024 * 1024;  // per 3 s, message text length

    // ---- one WebSocket connection -------------------------------------------------------

    final class Conn implements Runnable {
        final Socket sock;
        InputStream in; OutputStream out;
        volatile boolean open = true;
        boolean upgraded;                           // a completed WS handshake (CLOSE is only legal then)
        String id, name, role, uid = "", ip = "";   // role: 'host' | 'client'
        Room room;
        /**
         * Set while waiting. room stays null until admit(), so a conn is never both queued and
         * admitted.
         */
        Room queued;                                // the room this conn is waiting FIFO in (or null)
        String wantName = "";
        // the flood guard's per-window counters (reset by onText's 3 s window check)
        long floodWindowStart; int floodMessages; long floodBytes; boolean flooded;

        Conn(Socket s) {
            sock = s;
            try {
                InetAddress addr = s.getInetAddress();
                if (addr != null) ip = addr.getHostAddress();
            }
            catch (RuntimeException ignored) { /* closed before handshake */ }
        }

        @Override public void run() {
            try {
                in = sock.getInputStream();
                out = sock.getOutputStream();
                if (!handshake()) { close(); return; }
                readFrames();
            } catch (IOException ignore) {
            } finally {
                close();
            }
        }

        /** Read the HTTP request. An "Upgrade: websocket" request with a Sec-WebSocket-Key is
         *  upgraded; anything else gets a plain HTTP answer: GET /rooms is the room list as
         *  JSON, any other path a short text banner. Returns whether to keep the socket
         *  (true = WS upgrade done). */
        private boolean handshake() throws IOException {
            StringBuilder req = new StringBuilder();
            int last;
            // If the stream ends before the blank line, whatever was read is still parsed.
            while ((last = in.read()) >= 0) {
                req.append((char)last);
                // The request head is capped at 8192 chars, and the socket is dropped past that.
                if (req.length() > 8192) return false;
                int n = req.length();
                // The head ends at the first empty line (CRLF CRLF).
                if (n >= 4 && req.charAt(n-1) == '\n' && req.charAt(n-2) == '\r' && req.charAt(n-3) == '\n' && req.charAt(n-4) == '\r') break;
            }
            String head = req.toString();
            String[] lines = head.split("\r\n");
            String key = null; boolean ws = false;
            for (String line : lines) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                String k = line.substring(0, c).trim().toLowerCase();
                String v = line.substring(c + 1).trim();
                if (k.equals("sec-websocket-key")) key = v;
                if (k.equals("upgrade") && v.equalsIgnoreCase("websocket")) ws = true;
            }
            if (!ws || key == null) {
                String body; String ctype;
                // A prefix match, so "GET /rooms?x" is also answered with the list.
                if (head.startsWith("GET /rooms")) { body = roomsJson(); ctype = "application/json"; }
                else { body = "MDZ Native MP hub " + VERSION + "\n"; ctype = "text/plain"; }
                byte[] bb = body.getBytes(UTF8);
                // Content-Length is the UTF-8 byte count of the body, not its char count.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + ctype + "\r\n"
                    + "Access-Control-Allow-Origin: *\r\nCache-Control: no-store\r\n"
                    + "Content-Length: " + bb.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
                out.write(bb);
                out.flush();
                return false;
            }
            String accept;
            try {
                // The accept value is base64(SHA-1(key + the fixed GUID the WebSocket protocol
                // defines)). The 20-byte digest always encodes to 28 characters ending in one '='.
                byte[] sha = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF8));
                accept = base64(sha);
            } catch (Exception e) { return false; }
            String reply = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n";
            // Written under this conn's monitor, like frame(), so no frame can interleave with it.
            synchronized (this) {
                out.write(reply.getBytes(UTF8));
                out.flush();
                upgraded = true;    // only now may close() send the CLOSE frame
                return true;
            }
        }

        private int read1() throws IOException {
            int c = in.read();
            if (c < 0) throw new IOException("closed");
            return c;
        }
        private void readFully(byte[] b) throws IOException {
            int fill = 0;
            while (fill < b.length) {
                int n = in.read(b, fill, b.length - fill);
                if (n < 0) throw new IOException("closed");
                fill += n;
            }
        }

        /** Parse WebSocket frames until the peer closes (text and binary payloads are both read as JSON text). */
        private void readFrames() throws IOException {
            ByteArrayOutputStream msg = null;   // a by-hand reassembly buffer when a message arrives in fragments
            while (open) {
                int b0 = read1(), b1 = read1();
                boolean fin = (b0 & 0x80) != 0, masked = (b1 & 0x80) != 0;
                int opc = b0 & 0x0F;
                long len = b1 & 0x7F;
                // 126 means a 16-bit big-endian length follows, and 127 means a 64-bit one. The
                // 7-bit value 125 is used as is.
                if (len == 126) len = (read1() << 8) | read1();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | read1(); }
                // Checked before the payload buffer is allocated, so no single frame makes the hub
                // allocate more than 1 MiB.
                if (len > MAX_FRAME) throw new IOException("frame too big");
                byte[] mask = new byte[4];
                if (masked) readFully(mask);
                byte[] payload = new byte[(int)len];
                readFully(payload);
                // The 4-byte mask repeats across the payload, with i & 3 cycling 0,1,2,3.
                if (masked) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
                // Opcode 8 is CLOSE, and the loop ends so run() closes the socket. A PING (9) is
                // answered by a PONG (10) carrying the same payload. Unsolicited PONGs are
                // ignored.
                if (opc == 8) break;
                if (opc == 9) { frame(10, payload); continue; }
                if (opc == 10) continue;
                // A new text or binary frame always starts a fresh buffer, discarding any
                // unfinished fragmented message. A continuation (0) with nothing to continue is
                // dropped. Control frames never touch msg, so they may arrive between fragments.
                if (opc == 1 || opc == 2) { msg = new ByteArrayOutputStream(); msg.write(payload); }
                else if (opc == 0 && msg != null) msg.write(payload); else continue;
                // The reassembled message has the same 1 MiB cap as a single frame.
                if (msg.size() > MAX_FRAME) throw new IOException("message too big");
                if (fin) {
                    String text = new String(msg.toByteArray(), UTF8);
                    msg = null;
                    onText(this, text);
                }
            }
        }

        // ---- sending --------------------------------------------------------------------

        /** Write one FIN WebSocket frame with the given opcode (serialized on this conn). */
        synchronized void frame(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write(0x80 | opcode);
            // Header length rules: under 126 fits in the second byte; up to 65535 is 126 plus a
            // 2-byte big-endian length; larger is 127 plus 8 bytes. For example, a 300-byte text
            // frame starts 0x81 0x7E 0x01 0x2C. write(int) keeps only the low 8 bits, so the
            // shifts need no masking. Server frames are never masked.
            if (payload.length < 126) head.write(payload.length);
            else if (payload.length < 65536) { head.write(126); head.write(payload.length >> 8); head.write(payload.length); }
            else { head.write(127); for (int i = 7; i >= 0; i--) head.write((int)((long)payload.length >> (i * 8))); }
            out.write(head.toByteArray());
            out.write(payload);
            out.flush();
        }

        void send(String text) {
            if (!open || text == null) return;
            // Written inline; a failed write closes the connection.
            try { frame(1, text.getBytes(UTF8)); } catch (IOException e) { close(); }
        }

        void close() {
            // A second call returns here, so the socket close, the conns removal and onClose
            // normally happen once per connection.
            if (!open) return;
            open = false;
            // A WebSocket CLOSE frame before the socket closes, but only after a completed upgrade.
            try {
                synchronized (this) {
                    // 0x88 0x00 is FIN plus opcode 8 (CLOSE) with an empty payload.
                    if (out != null && upgraded) { out.write(new byte[]{(byte)0x88, 0x00}); out.flush(); }
                }
            } catch (IOException ignored) {}
            try { sock.close(); } catch (IOException ignored) {}
            conns.remove(this);
            onClose(this);
        }
    }

    // ---- traffic relay ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private void onText(Conn c, String raw) {
        Map<String,Object> m;
        // Input that does not parse, or is not a JSON object, is dropped without a reply.
        try { Object v = MiniJson.parse(raw); if (!(v instanceof Map)) return; m = (Map<String,Object>)v; }
        catch (RuntimeException e) { return; }
        String t = str(m.get("t"), "");
        List<Conn> out = new ArrayList<Conn>();
        String packet = null;
        // A pong leaves the block by "break locked" and goes out with the relays below, so its
        // write never runs under the hub lock, where a peer that stops reading would stall it.
        locked:
        synchronized (lock) {
            // Queued conns are handled before the flood guard, so their pings are never counted.
            if (c.queued != null) {
                // Waiting in the FIFO: a ping keeps the line open, anything else is ignored.
                if ("ping".equals(t)) { packet = MiniJson.write(obj("t", "pong", "ts", m.get("ts"))); out.add(c); break locked; }
                return;
            }
            // Until a hello succeeds, the only acceptable message is hello. Anything else is
            // refused as bad_hello.
            if (c.room == null) {
                if ("hello".equals(t)) onHello(c, m);
                else refuse(c, "bad_hello");
                return;
            }
            Room r = c.room;
            // Flood guard: count every client message (any t) and its text length over a 3 s
            // window; a client that crosses either limit is refused and moves no more frames.
            if ("client".equals(c.role) && !c.flooded) {
                long nowMs = System.currentTimeMillis();
                // The window starts at the first counted message and restarts once more than 3 s
                // have passed. Within one window, 900 messages pass and the 901st is refused. The
                // byte limit counts String length (chars), not encoded bytes.
                if (c.floodWindowStart == 0 || nowMs - c.floodWindowStart > FLOOD_WINDOW_MS) {
                    c.floodWindowStart = nowMs; c.floodMessages = 0; c.floodBytes = 0;
                }
                c.floodMessages++;
                c.floodBytes += raw.length();
                if (c.floodMessages > FLOOD_MSG_LIMIT || c.floodBytes > FLOOD_BYTE_LIMIT) {
                    c.flooded = true;
                    log("flood " + r.id + " " + c.id);
                    refuse(c, "flood");
                    return;
                }
            }
            // Also covers the gap between refuse() and its delayed close, and it applies to the
            // host as well once flagged.
            if (c.flooded) return;   // a flooding peer moves NO more frames
            if ("ping".equals(t)) {
                packet = MiniJson.write(obj("t", "pong", "ts", m.get("ts"))); out.add(c);
                break locked;
            }
            if ("kick".equals(t) && "host".equals(c.role)) {
                final Conn kicked = r.clients.get(str(m.get("id"), ""));
                if (kicked != null) {
                    // The reason sent is only ever "banned" or "kicked". The free text is cut to
                    // 120 chars.
                    kicked.send(MiniJson.write(obj("t", "refused", "reason", "banned".equals(str(m.get("reason"), "")) ? "banned" : "kicked", "text", cut(str(m.get("text"), ""), 120))));
                    log("kick " + r.id + " " + kicked.id);
                    // Close shortly after, so the refused frame goes out first.
                    thread("mdz-hub-kick", new Runnable() { public void run() {
                        try { Thread.sleep(80); } catch (InterruptedException ignored) {}
                        kicked.close();
                    }});
                }
                return;
            }
            if ("meta".equals(t) && "host".equals(c.role)) {
                // The whole meta map is replaced, not merged. Only numeric lvl/rows/time survive.
                // region and host are always present afterwards, even as "", so roomInfo then
                // reports meta's host rather than the hello name.
                Map<String,Object> d = m.get("data") instanceof Map ? (Map<String,Object>)m.get("data") : new LinkedHashMap<String,Object>();
                Map<String,Object> mm = new LinkedHashMap<String,Object>();
                String[] nk = {"lvl", "rows", "time"};
                for (String k : nk) if (d.get(k) instanceof Number) mm.put(k, d.get(k));
                mm.put("region", cut(str(d.get("region"), ""), 40));
                mm.put("host", cut(str(d.get("host"), ""), 24));
                r.meta = mm;
                return;
            }
            if (!"msg".equals(t)) return;
            packet = MiniJson.write(obj("t", "msg", "from", c.id, "tag", str(m.get("tag"), ""), "data", m.get("data")));
            // Default destination: a host's message goes to "all", and a client's goes to the
            // host. "h" is an alias for the host. Any other value is a client id, and an unknown
            // id delivers to nobody.
            String to = str(m.get("to"), "host".equals(c.role) ? "all" : "host");
            if ("all".equals(to)) {
                // "all" never echoes back to the sender.
                if (r.host != c) out.add(r.host);
                for (Conn x : r.clients.values()) if (x != c) out.add(x);
            } else if ("host".equals(to) || "h".equals(to)) {
                out.add(r.host);
            } else {
                Conn x = r.clients.get(to);
                if (x != null) out.add(x);
            }
        }
        // Deliver outside the hub lock: send() may close the peer, whose close() runs onClose().
        for (Conn x : out) x.send(packet);
    }

    @SuppressWarnings("unchecked")
    private void onHello(Conn c, Map<String,Object> m) {
        if (!VERSION.equals(m.get("ver"))) { refuse(c, "version"); return; }
        String name = cut(str(m.get("name"), "Player"), 24);
        String role = str(m.get("role"), "");
        if ("host".equals(role)) {
            // One room per hub. A second host is refused until the first host's connection closes.
            if (room != null) { refuse(c, "host_exists"); return; }
            Map<String,Object> info = m.get("info") instanceof Map ? (Map<String,Object>)m.get("info") : new LinkedHashMap<String,Object>();
            Room r = new Room();
            r.name = cut(str(info.get("name"), "MiniDayZ server"), 40);
            r.password = str(m.get("pw"), "");
            // max is clamped to 2..120 and defaults to 10. Non-numeric values fall back to the
            // default, for example "12" as a string gives 10.
            r.max = Math.max(2, Math.min(MAX_PLAYERS, num(info.get("max"), 10)));
            r.entry = Math.max(0, Math.min(MAX_PLAYERS, num(info.get("entry"), 0)));
            r.dedicated = bool(info.get("ded"));
            r.meta.put("region", cut(str(info.get("region"), ""), 40));
            r.pvp = bool(info.get("pvp"));
            r.lan = bool(info.get("lan"));
            r.host = c; c.id = "h"; c.name = name; c.role = "host"; c.room = r;
            room = r;
            c.send(MiniJson.write(obj("t", "welcome", "id", c.id, "host", true, "room", roomInfo(r), "players", playersOf(r))));
            log("room " + r.id + " \"" + r.name + "\" hosted by " + name + " max " + r.max + (r.pvp ? " PvP" : " PvE") + (r.password.length() > 0 ? " locked" : " open"));
        } else if ("client".equals(role)) {
            Room r = room;
            if (r == null) { refuse(c, "no_host"); return; }
            // The room password gates every client.
            if (r.password.length() > 0 && !r.password.equals(str(m.get("pw"), ""))) { refuse(c, "password"); return; }
            c.wantName = name;
            // hello.uid is only ever echoed onward to the room's host in `joined.uid`.
            c.uid = cut(str(m.get("uid"), ""), 64);
            // Admission: the host takes one of the max slots; when the rest are taken, the
            // client waits in the FIFO (up to QUEUE_MAX), else it is refused.
            if (r.clients.size() + 1 >= r.max) {
                if (r.queue.size() >= QUEUE_MAX) { refuse(c, "full"); return; }
                c.queued = r; r.queue.add(c);
                queueTell(r);
                log("queue " + r.id + " \"" + name + "\" #" + r.queue.size());
            } else {
                admit(c, r);
            }
        } else refuse(c, "bad_hello");
    }

    private void queueTell(Room r) {
        for (int i = 0; i < r.queue.size(); i++)
            r.queue.get(i).send(MiniJson.write(obj("t", "queue", "pos", i + 1, "of", r.queue.size())));
    }

    private void admitQueued(Room r) {
        // Closed conns are still taken off the queue but are skipped, so the next waiting conn can
        // take the slot.
        while (!r.queue.isEmpty() && r.clients.size() + 1 < r.max) {
            Conn n = r.queue.remove(0);
            n.queued = null;
            if (n.open) admit(n, r);
        }
        queueTell(r);
    }

    private void admit(Conn c, Room r) {
        String name = c.wantName;
        // Ids run p1, p2, ... and are never reused within a room, even after a client leaves.
        c.id = "p" + (++r.seq); c.name = name; c.role = "client"; c.room = r;
        r.clients.put(c.id, c);
        c.send(MiniJson.write(obj("t", "welcome", "id", c.id, "host", false, "room", roomInfo(r), "players", playersOf(r))));
        String peerMsg = MiniJson.write(obj("t", "joined", "id", c.id, "name", name));
        // The host's copy carries the uid and IP; the other peers must NOT see IPs.
        String hostMsg = MiniJson.write(obj("t", "joined", "id", c.id, "name", name, "uid", c.uid, "ip", c.ip));
        r.host.send(hostMsg);
        for (Conn x : r.clients.values()) if (x != c) x.send(peerMsg);
        log("join " + r.id + " " + c.id + " \"" + name + "\" " + (r.clients.size() + 1) + "/" + r.max);
    }

    private void refuse(final Conn c, String reason) {
        c.send(MiniJson.write(obj("t", "refused", "reason", reason)));
        log("refused " + reason);
        // The close happens on its own thread after a short pause, so the refused frame is written
        // first and the caller does not run onClose itself.
        thread("mdz-hub-refuse", new Runnable() { public void run() {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {} c.close();
        }});
    }

    private void onClose(Conn c) {
        List<Conn> out = new ArrayList<Conn>();
        String packet = null;
        boolean closeAll = false;
        synchronized (lock) {
            // A conn that was only queued leaves the queue, and the remaining waiters get their
            // new positions.
            if (c.queued != null) {
                Room r = c.queued; r.queue.remove(c); c.queued = null; queueTell(r);
                return;
            }
            Room r = c.room;
            if (r == null) return;
            c.room = null;
            // When the host leaves, every client and every queued conn gets host_left and is then
            // closed. The room slot is freed so a new host can open one.
            if ("host".equals(c.role)) {
                out.addAll(r.clients.values());
                for (Conn x : r.queue) { x.queued = null; out.add(x); }
                r.queue.clear();
                packet = MiniJson.write(obj("t", "host_left"));
                closeAll = true;
                if (room == r) room = null;
                log("room closed " + r.id);
            } else if (r.clients.remove(c.id) != null) {
                if (r.host != null) out.add(r.host);
                out.addAll(r.clients.values());
                packet = MiniJson.write(obj("t", "left", "id", c.id));
                log("left " + r.id + " " + c.id);
                // The freed slot is offered to the queue in FIFO order.
                admitQueued(r);
            }
        }
        // Delivered outside the lock, as in onText. When the host is gone, each remaining
        // connection is closed right after its notice is sent.
        for (Conn x : out) { x.send(packet); if (closeAll) x.close(); }
    }

    // ---- discovery (LAN) ----------------------------------------------------------------

    /** The open room as a JSON array (for the web page / a manual join). */
    public String roomsJson() {
        synchronized (lock) {
            List<Object> list = new ArrayList<Object>();
            if (room != null) list.add(roomInfo(room));
            return MiniJson.write(list);
        }
    }

    /** The broadcast targets: the limited broadcast plus each interface's directed broadcast. */
    public static Set<InetAddress> broadcastAddresses() {
        Set<InetAddress> out = new LinkedHashSet<InetAddress>();
        try { out.add(InetAddress.getByName("255.255.255.255")); } catch (IOException ignored) {}
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                // Down and loopback interfaces are skipped. Only addresses with a broadcast (IPv4)
                // are added.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) if (ia.getBroadcast() != null) out.add(ia.getBroadcast());
            }
        } catch (IOException ignored) {}
        return out;
    }

    private void beaconLoop() {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();        // ephemeral source port; listeners match the payload
            sock.setBroadcast(true);
            while (running) {
                String pkt = null;
                synchronized (lock) {
                    if (room != null && room.lan) {
                        Map<String,Object> info = roomInfo(room);
                        // The beacon omits id and region, and adds mdz, ver and the TCP port to
                        // join.
                        info.remove("id");
                        info.remove("region");
                        info.put("mdz", 1); info.put("ver", VERSION); info.put("port", port);
                        pkt = MiniJson.write(info);
                    }
                }
                if (pkt != null) {
                    byte[] bytes = pkt.getBytes(UTF8);
                    for (InetAddress to : broadcastAddresses()) {
                        try { sock.send(new DatagramPacket(bytes, bytes.length, to, BEACON_PORT)); }
                        catch (IOException ignored) {}
                    }
                    if (beaconTo != null) {
                        try { sock.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(beaconTo), BEACON_PORT)); }
                        catch (IOException ignored) {}
                    }
                }
                // One beacon per second. An interrupt ends the loop.
                try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
            }
        } catch (IOException e) {
            log("beacon: " + e.getMessage());
        } finally {
            if (sock != null) sock.close();
        }
    }

    // ---- plumbing -----------------------------------------------------------------------

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void log(String text) {
        if (log != null) log.log(text);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                // accept() may still hand over a connection that came in while stop() ran.
                if (!running) { s.close(); break; }
                // Relay messages are small, so Nagle's delay is turned off.
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                // Registered before its thread starts, so stop() can reach a conn that is still
                // handshaking.
                conns.add(c);
                thread("mdz-hub-conn", c);
            } catch (IOException e) {
                if (running) log("accept: " + e.getMessage());
            }
        }
    }

    /** RFC 4648 base64 (the WebSocket accept hash needs it). */
    static String base64(byte[] data) {
        // Each 3 input bytes become 4 chars, and a short final group is padded with '='. For
        // example, 20 bytes become 28 chars with one '='.
        final String ch = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int v = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) v |= (data[i+1] & 0xFF) << 8;
            if (i + 2 < data.length) v |= (data[i+2] & 0xFF);
            sb.append(ch.charAt((v >> 18) & 63)).append(ch.charAt((v >> 12) & 63))
              .append(i + 1 < data.length ? ch.charAt((v >> 6) & 63) : '=')
              .append(i + 2 < data.length ? ch.charAt(v & 63) : '=');
        }
        return sb.toString();
    }
}
