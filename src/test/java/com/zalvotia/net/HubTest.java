/*
 * Starts a fresh `Hub` for each test on a port found by binding port 0, then drives it through
 * `java.net.http` WebSocket peers and plain HTTP GETs. Test messages are JSON text built by hand,
 * and replies are read back as maps parsed by `MiniJson`, each with a 5-second timeout. Joining
 * goes `connect`, then `hello`, then `host` or `client`. The last two consume the welcome and
 * every earlier peer's "joined" notice, so each peer's queue holds only messages the test has not
 * yet read. The hub is stopped after every test.
 */
package com.zalvotia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each job of the hub through a real Hub on a free loopback port, with java.net.http peers. */
public class HubTest {

    /**
     * One HTTP/1.1 client is shared by all tests, for both GETs and WebSocket upgrades.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private Hub hub;
    private int port;

    @Before public void startHub() throws IOException {
        // The probed port is free when `freePort()` returns, because the probing socket is closed
        // again before the `Hub` binds it.
        port = freePort();
        hub = new Hub(port, null);
        hub.start();
    }

    /**
     * Stopping after each test closes every peer and the listening socket.
     */
    @After public void stopHub() { hub.stop(); }

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try { return s.getLocalPort(); } finally { s.close(); }
    }

    /** A game client: every text message it receives lands in a queue, read with a timeout. */
    static final class Peer implements WebSocket.Listener {
        /**
         * Filled by the listener's threads with each complete text message, plus "PONG " lines for
         * pongs, in arrival order. The test thread polls it.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        /**
         * Counted down on either a close or an error, so awaiting it covers both ways a connection
         * ends.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Collects the fragments of one message until the frame marked last arrives.
         */
        private StringBuilder part = new StringBuilder();
        WebSocket ws;

        @Override public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
            part.append(data);
            if (last) { got.add(part.toString()); part = new StringBuilder(); }
            // The WebSocket listener API delivers only as many messages as were requested. Without
            // this request no further message would arrive.
            w.request(1);
            return null;
        }
        @Override public CompletionStage<?> onPong(WebSocket w, ByteBuffer data) {
            byte[] b = new byte[data.remaining()];
            data.get(b);
            // The pong payload is decoded with the default charset, so a ping of "beat" is
            // recorded as "PONG beat".
            got.add("PONG " + new String(b));
            w.request(1);
            return null;
        }
        @Override public CompletionStage<?> onClose(WebSocket w, int code, String reason) { closed.countDown(); return null; }
        @Override public void onError(WebSocket w, Throwable error) { closed.countDown(); }

        void send(String json) { ws.sendText(json, true).join(); }

        String nextText() throws InterruptedException {
            // Returns null after 5 seconds with nothing received, which fails the test.
            String s = got.poll(5, TimeUnit.SECONDS);
            assertNotNull("no message came", s);
            return s;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> next() throws InterruptedException { return (Map<String, Object>) MiniJson.parse(nextText()); }

        Map<String, Object> next(String t) throws InterruptedException {
            Map<String, Object> m = next();
            // The assertion message is the whole message re-written as JSON, so a wrong "t" shows
            // everything that arrived.
            assertEquals(MiniJson.write(m), t, m.get("t"));
            return m;
        }

        void refusedAndClosed(String reason) throws InterruptedException {
            // A refusal must carry the expected reason and be followed by a close within 5
            // seconds.
            assertEquals(reason, next("refused").get("reason"));
            assertTrue("not closed", closed.await(5, TimeUnit.SECONDS));
        }

        void close() { ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join(); }
    }

    private Peer connect() {
        Peer p = new Peer();
        // `join` blocks until the upgrade handshake has completed.
        p.ws = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), p).join();
        return p;
    }

    private static String helloText(String role, String rest) {
        // helloText("host", ",\"name\":\"Hana\"") gives
        // {"t":"hello","ver":"np1","role":"host","name":"Hana"}. `rest` must be empty or start
        // with a comma.
        return "{\"t\":\"hello\",\"ver\":\"np1\",\"role\":\"" + role + "\"" + rest + "}";
    }

    private Peer hello(String role, String rest) {
        Peer p = connect();
        p.send(helloText(role, rest));
        return p;
    }

    private Peer host(String info) throws InterruptedException {
        // `info` is raw JSON text placed as the value of "info".
        Peer h = hello("host", ",\"name\":\"Hana\",\"info\":" + info);
        h.next("welcome");
        return h;
    }

    private Peer client(String name, Peer... others) throws InterruptedException {
        Peer c = hello("client", ",\"name\":\"" + name + "\"");
        c.next("welcome");
        // Every peer already in the room must receive a "joined" notice before the helper returns.
        for (Peer o : others) o.next("joined");
        return c;
    }

    private HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> onlyRoom() throws Exception {
        // The /rooms body is a JSON array, and this helper insists it holds exactly one room.
        List<Object> rooms = (List<Object>) MiniJson.parse(get("/rooms").body());
        assertEquals(1, rooms.size());
        return (Map<String, Object>) rooms.get(0);
    }

    @Test public void mainRunsTheHubAsAProgram() throws Exception {
        // Reassigning `port` makes `get()` talk to the hub started by `main`.
        port = freePort();                                   // the hub of @Before stays on its own port
        final int mainPort = port;
        Thread t = new Thread(new Runnable() { public void run() {
            try { Hub.main(new String[]{String.valueOf(mainPort)}); } catch (Exception e) { throw new RuntimeException(e); }
        }});
        t.setDaemon(true);
        t.start();
        HttpResponse<String> banner = null;
        // Up to 50 tries 100 ms apart while `main` starts. An `IOException` means nothing is
        // listening yet.
        for (int i = 0; i < 50 && banner == null; i++) {
            try { banner = get("/"); } catch (IOException notYet) { Thread.sleep(100); }
        }
        assertNotNull("the hub did not answer", banner);
        assertEquals("MDZ Native MP hub np1\n", banner.body());
        assertEquals("[]", get("/rooms").body());
    }

    @Test public void httpServesRoomsAndBanner() throws Exception {
        // The non-ASCII room name exercises UTF-8 through JSON and HTTP.
        host("{\"name\":\"Café ünïcode\"}");
        HttpResponse<String> r = get("/rooms?v=1");
        assertEquals("application/json", r.headers().firstValue("Content-Type").get());
        assertEquals("*", r.headers().firstValue("Access-Control-Allow-Origin").get());
        // Content-Length must count UTF-8 bytes, not chars. In this name é, ü and ï take two bytes
        // each.
        assertEquals(String.valueOf(r.body().getBytes("UTF-8").length), r.headers().firstValue("Content-Length").get());
        assertEquals("Café ünïcode", onlyRoom().get("name"));
        HttpResponse<String> banner = get("/anything");
        assertEquals("text/plain", banner.headers().firstValue("Content-Type").get());
        assertTrue(banner.body().contains("np1"));
    }

    @Test public void websocketFramesLengthsFragmentsPingAndSizeCap() throws Exception {
        Peer p = connect();                                  // the client checks the accept hash
        // The hello is split over two frames, and the hub must join them into one message.
        p.ws.sendText("{\"t\":\"hel", false).join();         // a fragmented hello
        p.ws.sendText("lo\",\"ver\":\"np1\",\"role\":\"host\"}", true).join();
        p.next("welcome");
        p.ws.sendPing(ByteBuffer.wrap("beat".getBytes())).join();
        assertEquals("PONG beat", p.nextText());
        // A 300-byte payload needs the 16-bit extended length and a 70000-byte one the 64-bit
        // length. The pong echoes the same `ts`, so frames of both sizes travel in each direction.
        for (int size : new int[]{300, 70000}) {             // 16- and 64-bit lengths, both ways
            String ts = "x".repeat(size);
            p.send("{\"t\":\"ping\",\"ts\":\"" + ts + "\"}");
            assertEquals(ts, p.next("pong").get("ts"));
        }
        // Not joined: the hub may drop the connection while the frame is still being sent.
        p.ws.sendText(" ".repeat(1024 * 1024 + 1), true);
        assertTrue("a message over 1 MiB must drop the peer", p.closed.await(5, TimeUnit.SECONDS));
    }

    @Test public void hostOpensTheRoomAndBadHellosAreRefused() throws Exception {
        Peer h = connect();
        h.send("not json");
        // These inputs produce no reply, and the connection stays usable, as the hello that
        // follows is welcomed.
        h.send("[1,2]");                                     // both dropped without a reply
        // The expected clamps: a 30-char name becomes 24 chars and a 50-char room name 40. `max`
        // 500 becomes 120 and `entry` -5 becomes 0. A `pw` marks the room locked, and `ded` 1
        // becomes true.
        h.send("{\"t\":\"hello\",\"ver\":\"np1\",\"role\":\"host\",\"name\":\"" + "n".repeat(30) + "\",\"pw\":\"s\","
                + "\"info\":{\"name\":\"" + "r".repeat(50) + "\",\"max\":500,\"entry\":-5,\"pvp\":true,\"ded\":1,\"region\":\"eu\"}}");
        Map<String, Object> w = h.next("welcome");
        assertEquals("h", w.get("id"));
        assertEquals(Boolean.TRUE, w.get("host"));
        assertEquals("[{\"id\":\"h\",\"name\":\"" + "n".repeat(24) + "\"}]", MiniJson.write(w.get("players")));
        Map<String, Object> room = onlyRoom();
        assertEquals("r".repeat(40), room.get("name"));
        assertEquals(120L, room.get("max"));
        assertEquals(0L, room.get("entry"));
        assertEquals(Boolean.TRUE, room.get("locked"));
        assertEquals(Boolean.TRUE, room.get("ded"));
        assertEquals("eu", room.get("region"));

        // A second host gets "host_exists" and an unknown role "bad_hello". Version np0 gets
        // "version", and a ping before any hello gets "bad_hello".
        hello("host", "").refusedAndClosed("host_exists");
        hello("spectator", "").refusedAndClosed("bad_hello");
        Peer old = connect();
        old.send("{\"t\":\"hello\",\"ver\":\"np0\",\"role\":\"host\"}");
        old.refusedAndClosed("version");
        Peer early = connect();
        early.send("{\"t\":\"ping\",\"ts\":1}");
        early.refusedAndClosed("bad_hello");
    }

    @Test public void clientJoinsAndIsRefusedWithoutRoomOrPassword() throws Exception {
        hello("client", "").refusedAndClosed("no_host");
        Peer h = hello("host", ",\"name\":\"Hana\",\"pw\":\"secret\"");
        h.next("welcome");
        hello("client", ",\"pw\":\"guess\"").refusedAndClosed("password");

        Peer a = hello("client", ",\"name\":\"Ann\",\"pw\":\"secret\",\"uid\":\"u-1\"");
        Map<String, Object> w = a.next("welcome");
        // The host is "h", and clients get "p1", "p2" in join order.
        assertEquals("p1", w.get("id"));
        assertEquals(Boolean.FALSE, w.get("host"));
        assertEquals("[{\"id\":\"h\",\"name\":\"Hana\"},{\"id\":\"p1\",\"name\":\"Ann\"}]", MiniJson.write(w.get("players")));
        assertEquals(2L, ((Map<?, ?>) w.get("room")).get("players"));
        // The host's "joined" carries `uid` and `ip`, while the copy sent to another client
        // carries only `id` and `name`.
        assertEquals("{\"t\":\"joined\",\"id\":\"p1\",\"name\":\"Ann\",\"uid\":\"u-1\",\"ip\":\"127.0.0.1\"}", h.nextText());

        Peer b = hello("client", ",\"name\":\"Bob\",\"pw\":\"secret\",\"uid\":\"u-2\"");
        assertEquals("p2", b.next("welcome").get("id"));
        assertEquals("{\"t\":\"joined\",\"id\":\"p2\",\"name\":\"Bob\"}", a.nextText());
        assertEquals("u-2", h.next("joined").get("uid"));
    }

    @Test public void fullRoomQueuesFifo() throws Exception {
        // `max` counts the host, so the room is full once Ann joins.
        Peer h = host("{\"max\":2}");
        Peer a = client("Ann", h);
        Peer b = hello("client", ",\"name\":\"Bob\"");
        // A newcomer is told its place: Bob 1 of 1. When Cy arrives, Cy gets 2 of 2 and Bob an
        // update to 1 of 2.
        assertEquals("{\"t\":\"queue\",\"pos\":1,\"of\":1}", b.nextText());
        Peer c = hello("client", ",\"name\":\"Cy\"");
        assertEquals("{\"t\":\"queue\",\"pos\":2,\"of\":2}", c.nextText());
        assertEquals("{\"t\":\"queue\",\"pos\":1,\"of\":2}", b.nextText());
        // The pong being Bob's next message shows the "msg" produced nothing.
        b.send("{\"t\":\"msg\",\"data\":1}");                 // ignored while waiting
        b.send("{\"t\":\"ping\",\"ts\":7}");
        assertEquals(7L, b.next("pong").get("ts"));

        // The freed slot goes to Bob as "p2", not the "p1" Ann had, and Cy's place becomes 1 of 1.
        a.close();                                           // Bob takes the freed slot as p2
        Map<String, Object> w = b.next("welcome");
        assertEquals("p2", w.get("id"));
        assertEquals("{\"t\":\"queue\",\"pos\":1,\"of\":1}", c.nextText());
        c.close();                                           // a waiter that leaves leaves the queue
        assertTrue(c.closed.await(5, TimeUnit.SECONDS));
        // Polls up to 50 times, 50 ms apart, because the hub handles Cy's close on its own time.
        for (int i = 0; i < 50 && ((Number) onlyRoom().get("queue")).intValue() != 0; i++) Thread.sleep(50);
        assertEquals(0L, onlyRoom().get("queue"));

        // Fills the queue to `Hub.QUEUE_MAX`, so one more waiter is refused with "full".
        for (int i = 0; i < Hub.QUEUE_MAX; i++) hello("client", "").next("queue");
        hello("client", "").refusedAndClosed("full");
    }

    @Test public void relayRoutesByTo() throws Exception {
        Peer h = host("{}");
        Peer a = client("Ann", h);
        Peer b = client("Bob", h, a);
        // The payload mixes a long integer, a fraction, escapes and nested values. It is compared
        // after parsing, so values must survive while the text may differ.
        String data = "{\"n\":1734370000000,\"f\":2.5,\"s\":\"q\\\"\\u00e9\",\"l\":[true,null,{}]}";
        a.send("{\"t\":\"msg\",\"tag\":\"hit\",\"data\":" + data + "}");  // a client's default: the host
        Map<String, Object> m = h.next("msg");
        assertEquals("p1", m.get("from"));
        assertEquals("hit", m.get("tag"));
        assertEquals(MiniJson.parse(data), m.get("data"));
        h.send("{\"t\":\"msg\",\"tag\":\"all\"}");           // the host's default: all, not itself
        assertEquals("h", a.next("msg").get("from"));
        assertEquals("all", b.next("msg").get("tag"));
        a.send("{\"t\":\"msg\",\"to\":\"p2\",\"tag\":\"direct\"}");
        assertEquals("direct", b.next("msg").get("tag"));
        // An unknown target is dropped, and "h" addresses the host directly.
        a.send("{\"t\":\"msg\",\"to\":\"p9\",\"tag\":\"nobody\"}");
        a.send("{\"t\":\"msg\",\"to\":\"h\",\"tag\":\"alias\"}");
        assertEquals("alias", h.next("msg").get("tag"));
        h.send("{\"t\":\"msg\",\"tag\":\"last\"}");
        // Ann's next message being "last" proves "nobody" never reached her. Bob already consumed
        // "direct", so "last" is his next too.
        assertEquals("last", a.next("msg").get("tag"));       // "direct" and "nobody" reached no one else
        assertEquals("last", b.next("msg").get("tag"));
    }

    /** A peer that says hello and then reads nothing, as it asks for no message. */
    private WebSocket deaf(String role, String rest) {
        // Overriding `onOpen` without calling request(1) means this client never asks for a
        // message, so the hub's writes to it pile up unread.
        WebSocket w = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/"),
                new WebSocket.Listener() { @Override public void onOpen(WebSocket ws) {} }).join();
        w.sendText(helloText(role, rest), true).join();
        return w;
    }

    private static void pingWithoutReading(final WebSocket w) {
        // Forty pings of about 500 KB each, sent from a daemon thread. Once the connection is
        // aborted, `join` throws, and that ends the loop quietly.
        final String ping = "{\"t\":\"ping\",\"ts\":\"" + "x".repeat(500000) + "\"}";
        Thread t = new Thread(new Runnable() { public void run() {
            try { for (int i = 0; i < 40; i++) w.sendText(ping, true).join(); } catch (RuntimeException aborted) {}
        }});
        t.setDaemon(true);
        t.start();
    }

    @Test public void pingIsAnsweredWithItsTs() throws Exception {
        // A joined peer (the host) and a queued one keep pinging but read no pong: they stall
        // only themselves, and Ann is still answered.
        WebSocket h = deaf("host", ",\"info\":{\"max\":2}");
        // Waits for the room to show up in /rooms, as the deaf host cannot see its welcome.
        for (int i = 0; i < 50 && "[]".equals(hub.roomsJson()); i++) Thread.sleep(50);
        // No other peers are passed, because the deaf host's "joined" is never read.
        Peer a = client("Ann");
        WebSocket queued = deaf("client", "");
        try {
            pingWithoutReading(h);
            pingWithoutReading(queued);
            // Gives both backlogs 1.5 s to build before Ann's ping must still be answered.
            Thread.sleep(1500);
            a.send("{\"t\":\"ping\",\"ts\":1734370000000}");
            assertEquals("{\"t\":\"pong\",\"ts\":1734370000000}", a.nextText());
        } finally { h.abort(); queued.abort(); }
    }

    @Test public void hostKicksOrBansAndClientsCannot() throws Exception {
        Peer h = host("{}");
        Peer a = client("Ann", h);
        Peer b = client("Bob", h, a);
        // A client's kick is ignored: Ann still receives a message afterwards.
        b.send("{\"t\":\"kick\",\"id\":\"p1\"}");
        b.send("{\"t\":\"msg\",\"to\":\"p1\",\"tag\":\"still\"}");
        assertEquals("still", a.next("msg").get("tag"));
        // The "banned" reason passes through, and the 130-char text is cut to 120. The host's
        // "spam" reason below reaches Bob as "kicked".
        h.send("{\"t\":\"kick\",\"id\":\"p1\",\"reason\":\"banned\",\"text\":\"" + "x".repeat(130) + "\"}");
        Map<String, Object> r = a.next("refused");
        assertEquals("banned", r.get("reason"));
        assertEquals("x".repeat(120), r.get("text"));
        assertTrue(a.closed.await(5, TimeUnit.SECONDS));
        assertEquals("p1", b.next("left").get("id"));
        assertEquals("p1", h.next("left").get("id"));
        h.send("{\"t\":\"kick\",\"id\":\"p2\",\"reason\":\"spam\"}");
        assertEquals("kicked", b.next("refused").get("reason"));
    }

    @Test public void metaReplacesTheRoomsLiveData() throws Exception {
        Peer h = host("{\"region\":\"eu\"}");
        // Expected effect: `lvl` and `rows` are kept and `time` is dropped. `region` is cut to 40
        // chars and `host` to 24, replacing the host's "eu".
        h.send("{\"t\":\"meta\",\"data\":{\"lvl\":4,\"rows\":2.5,\"time\":\"noon\",\"region\":\"" + "r".repeat(50) + "\",\"host\":\"" + "h".repeat(30) + "\"}}");
        h.send("{\"t\":\"ping\"}");
        h.next("pong");                                      // the meta is in place
        Map<String, Object> room = onlyRoom();
        assertEquals(4L, room.get("lvl"));
        assertEquals(2.5, room.get("rows"));
        assertFalse(room.containsKey("time"));
        assertEquals("r".repeat(40), room.get("region"));
        assertEquals("h".repeat(24), room.get("host"));
        Peer a = hello("client", "");
        // The welcome's room description carries the meta fields.
        assertEquals(4L, ((Map<?, ?>) a.next("welcome").get("room")).get("lvl"));
    }

    @Test public void leavingTellsThePeersAndHostLeavingClosesTheRoom() throws Exception {
        Peer h = host("{\"max\":3}");
        Peer a = client("Ann", h);
        Peer b = client("Bob", h, a);
        b.close();
        assertEquals("p2", h.next("left").get("id"));
        assertEquals("p2", a.next("left").get("id"));
        Peer c = client("Cy", h, a);
        Peer waiter = hello("client", "");
        waiter.next("queue");

        h.close();
        for (Peer p : new Peer[]{a, c, waiter}) {
            // Discards messages until "host_left". If it never comes, `next()` fails after 5
            // seconds.
            while (!"host_left".equals(p.next().get("t"))) { /* another client's left may come first */ }
            assertTrue(p.closed.await(5, TimeUnit.SECONDS));
        }
        // The room is gone, and a new host can open one again.
        assertEquals("[]", get("/rooms").body());
        host("{}");
    }

    @Test public void floodingClientIsRefusedAndRelaysNothingMore() throws Exception {
        Peer h = host("{\"max\":3}");
        Peer a = client("Ann", h);
        // 900 pings followed by a "msg" as the 901st message. Pongs are drained until something
        // else arrives, which must be a refusal.
        for (int i = 0; i < 900; i++) a.send("{\"t\":\"ping\"}");
        a.send("{\"t\":\"msg\",\"tag\":\"901st\"}");
        String t;
        do { t = (String) a.next().get("t"); } while ("pong".equals(t));
        assertEquals("refused", t);
        assertTrue(a.closed.await(5, TimeUnit.SECONDS));
        assertEquals("left", h.next().get("t"));             // the 901st message was not relayed

        Peer b = client("Bob", h);
        // Each message is about 900 KiB, under the 1 MiB cap. Six come to 5400 KiB, still under 6
        // MiB (6144 KiB); the seventh brings 6300 KiB.
        String chunk = "{\"t\":\"ping\",\"pad\":\"" + "x".repeat(900 * 1024) + "\"}";
        for (int i = 0; i < 7; i++) b.send(chunk);          // the 7th crosses 6 MiB
        do { t = (String) b.next().get("t"); } while ("pong".equals(t));
        assertEquals("refused", t);                          // over 6 MiB of text in 3 s
    }

    @Test public void lanRoomIsAnnouncedByBeacon() throws Exception {
        // The test listens on the beacon port on loopback, and `setBeaconTo` sends the hub's
        // beacons there.
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", Hub.BEACON_PORT));
        try {
            hub.setBeaconTo("127.0.0.1");
            Peer plain = host("{\"name\":\"Plain\"}");
            udp.setSoTimeout(1500);
            // No packet may arrive within 1.5 s for a room without `lan`.
            try { udp.receive(new DatagramPacket(new byte[4096], 4096)); fail("a room without lan was announced"); }
            catch (SocketTimeoutException expected) {}
            plain.close();
            // Waits for the first room to close; otherwise the next host would be refused with
            // "host_exists".
            for (int i = 0; i < 50 && !"[]".equals(get("/rooms").body()); i++) Thread.sleep(50);
            host("{\"name\":\"Lan party\",\"lan\":true,\"region\":\"eu\"}");
            udp.setSoTimeout(3000);
            DatagramPacket pkt = new DatagramPacket(new byte[4096], 4096);
            udp.receive(pkt);
            // The beacon is a UTF-8 JSON object with `mdz` 1, the version and the hub's port, and
            // no `id` or `region`.
            Map<?, ?> info = (Map<?, ?>) MiniJson.parse(new String(pkt.getData(), 0, pkt.getLength(), "UTF-8"));
            assertEquals("Lan party", info.get("name"));
            assertEquals(1L, info.get("mdz"));
            assertEquals("np1", info.get("ver"));
            assertEquals((long) port, info.get("port"));
            assertFalse(info.containsKey("id"));
            assertFalse(info.containsKey("region"));
        } finally { udp.close(); }
    }

    @Test public void stopClosesEverythingAndStartFailsOnABoundPort() throws Exception {
        assertTrue(hub.isRunning());
        // A second `Hub` on the same port must fail in `start()` with an `IOException`.
        try { new Hub(port, null).start(); fail("a second bind of the port must throw"); }
        catch (IOException expected) {}
        Peer h = host("{}");
        hub.stop();
        assertFalse(hub.isRunning());
        assertTrue("peers get a CLOSE", h.closed.await(5, TimeUnit.SECONDS));
        assertEquals("[]", hub.roomsJson());
        // After `stop()`, even opening an HTTP connection fails.
        try { get("/rooms"); fail("the hub still accepts"); } catch (IOException expected) {}
    }
}
