/*
 * Each test runs a TunnelEngine whose tunnel input and output are two in-memory pipes. Tests write
 * crafted packets into toEngine and read what the engine writes from the non-blocking source of
 * fromEngine. next reads one whole IPv4 packet by its length field, checks its checksums and
 * parses it into a Packet. Rules, VhostsService.blockAll and HostManager's counters are static, so
 * each test loads its own rules and compares counters with values read before it acts.
 */
package app.vpn.dns;

import static org.junit.Assert.*;

import android.net.VpnService;

import com.github.xfalcon.vhosts.vservice.VhostsService;
import com.renronix.interstellar.HostManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Type;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;

/** The engine fed through pipes in place of the tunnel, against servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TunnelEngineTest {
    Pipe toEngine, fromEngine;
    TunnelEngine engine;

    @Before
    public void setUp() throws Exception {
        // blockAll is static and outlives a test, so it is cleared both before and after each
        // test.
        VhostsService.blockAll = false;
        toEngine = Pipe.open();
        fromEngine = Pipe.open();
        // Non-blocking, so fill can poll against a deadline instead of hanging when the engine
        // writes nothing.
        fromEngine.source().configureBlocking(false);
        engine = new TunnelEngine(new VpnService() {
            // Answering true lets the engine carry on as if its datagram socket had been kept out
            // of the tunnel, with no real VPN behind it.
            @Override
            public boolean protect(DatagramSocket socket) {
                return true;
            }
        }, toEngine.source(), fromEngine.sink());
        engine.start();
    }

    @After
    public void tearDown() {
        VhostsService.blockAll = false;
        engine.stop();
    }

    void send(ByteBuffer packet) throws Exception {
        while (packet.hasRemaining()) toEngine.sink().write(packet);
    }

    boolean fill(ByteBuffer b, long end) throws Exception {
        while (b.hasRemaining() && System.currentTimeMillis() < end) {
            // A read of 0 means nothing has come yet, so it sleeps 5 ms and retries until the
            // deadline; the result is true only when the buffer filled.
            if (fromEngine.source().read(b) == 0) Thread.sleep(5);
        }
        return !b.hasRemaining();
    }

    /** The next packet out of the engine, its checksums checked, or null when none comes in time. */
    Packet next(int ms) throws Exception {
        // Bytes 2-3 of an IPv4 header hold the total length, so four bytes are enough to size the
        // rest.
        ByteBuffer head = ByteBuffer.allocate(4);
        if (!fill(head, System.currentTimeMillis() + ms)) return null;
        ByteBuffer whole = ByteBuffer.allocate(head.getShort(2) & 0xFFFF);
        whole.put(head.array());
        assertTrue(fill(whole, System.currentTimeMillis() + 2000));
        // A correct 20-byte IPv4 header, its checksum included, sums to 0xFFFF.
        assertEquals(0xFFFF, Packets.sum(whole, 0, 20, 0));
        if (whole.get(9) == 6) {
            // Pseudo-header sum for TCP: both addresses at bytes 12..20, protocol 6 and the
            // segment length. A 40-byte packet with no payload starts from 6 + 40 - 20 = 26. UDP
            // checksums are not checked.
            int pseudo = Packets.sum(whole, 12, 20, 6 + whole.limit() - 20);
            assertEquals(0xFFFF, Packets.sum(whole, 20, whole.limit(), pseudo));
        }
        whole.flip();
        return new Packet(whole);
    }

    static byte[] payload(Packet p) {
        // Takes what remains after the buffer's position and consumes it, so it works once per
        // packet.
        byte[] b = new byte[p.backingBuffer.remaining()];
        p.backingBuffer.get(b);
        return b;
    }

    @Test
    public void dnsQueriesAreDroppedOrForwardedAndAnswered() throws Exception {
        DnsFilter.loadRules(new ByteArrayInputStream("ads.example.com\n@@good.ads.example.com\n".getBytes()));
        DatagramSocket server = new DatagramSocket(53, InetAddress.getByName("127.0.0.9"));
        new Thread(() -> {
            byte[] b = new byte[512];
            try {
                while (true) {
                    DatagramPacket d = new DatagramPacket(b, b.length);
                    server.receive(d);
                    b[2] |= (byte) 0x80;
                    server.send(new DatagramPacket(b, d.getLength(), d.getSocketAddress()));
                }
            } catch (Exception end) {
            }
        }).start();
        try {
            int blocked = HostManager.blocked;
            send(Packets.udp("127.0.0.9", 40000, 53, Packets.query("x.ads.example.com", Type.A)));
            long end = System.currentTimeMillis() + 3000;
            while (HostManager.blocked == blocked && System.currentTimeMillis() < end) Thread.sleep(5);
            assertEquals(blocked + 1, HostManager.blocked);
            // A blocked query is dropped, not answered: nothing comes out within 200 ms.
            assertNull(next(200));
            int port = 40001;
            for (String name : new String[]{"www.example.org", "good.ads.example.com"}) {
                byte[] query = Packets.query(name, Type.A);
                send(Packets.udp("127.0.0.9", port, 53, query));
                Packet reply = next(3000);
                assertEquals("127.0.0.9", reply.ipHeader.sourceAddress.getHostAddress());
                assertEquals("10.1.10.1", reply.ipHeader.destinationAddress.getHostAddress());
                assertEquals(53, reply.udpHeader.sourcePort);
                assertEquals(port++, reply.udpHeader.destinationPort);
                byte[] answer = payload(reply);
                assertEquals(query.length, answer.length);
                assertEquals((byte) (query[2] | 0x80), answer[2]);
            }
            // Forwarded queries, the @@ one included, add nothing to the blocked count.
            assertEquals(blocked + 1, HostManager.blocked);
        } finally {
            server.close();
        }
    }

    @Test
    public void refusedConnectionGetsReset() throws Exception {
        DnsFilter.loadRules(new ByteArrayInputStream("*:7\n".getBytes()));
        send(Packets.tcp("127.0.0.1", 40100, 7, 500, 0, TunnelEngine.SYN, new byte[0]));
        Packet rst = next(3000);
        assertEquals(TunnelEngine.RST | TunnelEngine.ACK, rst.tcpHeader.flags);
        // The SYN uses one sequence number, so the reset acknowledges 500 + 1 = 501 and goes back
        // to the sender's port 40100.
        assertEquals(501, rst.tcpHeader.acknowledgementNumber);
        assertEquals(40100, rst.tcpHeader.destinationPort);
    }

    @Test
    public void tcpFlowIsCarriedBothWays() throws Exception {
        DnsFilter.loadRules(new ByteArrayInputStream(new byte[0]));
        // Port 0 picks a free port; the echo thread writes each chunk back until the stream ends.
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                byte[] b = new byte[100];
                for (int n; (n = in.read(b)) > 0; ) s.getOutputStream().write(b, 0, n);
            } catch (Exception end) {
            }
        }).start();
        int port = echo.getLocalPort();
        send(Packets.tcp("127.0.0.1", 40200, port, 1000, 0, TunnelEngine.SYN, new byte[0]));
        Packet synAck = next(3000);
        assertEquals(TunnelEngine.SYN | TunnelEngine.ACK, synAck.tcpHeader.flags);
        assertEquals(1001, synAck.tcpHeader.acknowledgementNumber);
        // The engine's SYN uses one of its own sequence numbers, so its first data byte carries
        // its sequence plus 1.
        long seq = synAck.tcpHeader.sequenceNumber + 1;

        send(Packets.tcp("127.0.0.1", 40200, port, 1001, seq, TunnelEngine.PSH | TunnelEngine.ACK, "hello".getBytes()));
        Packet data = next(3000);
        // The engine may acknowledge the data with an empty segment before the echo arrives, so
        // one empty packet is skipped.
        if (data.backingBuffer.remaining() == 0) data = next(3000);
        assertEquals("hello", new String(payload(data)));
        assertEquals(seq, data.tcpHeader.sequenceNumber);
        // 1001 plus the 5 bytes of "hello" gives 1006.
        assertEquals(1006, data.tcpHeader.acknowledgementNumber);

        send(Packets.tcp("127.0.0.1", 40200, port, 1006, seq + 5, TunnelEngine.FIN | TunnelEngine.ACK, new byte[0]));
        Packet fin = next(3000);
        while ((fin.tcpHeader.flags & TunnelEngine.FIN) == 0) fin = next(3000);
        assertEquals(1007, fin.tcpHeader.acknowledgementNumber);
        echo.close();
    }

    @Test
    public void blockAllDropsEverything() throws Exception {
        DnsFilter.loadRules(new ByteArrayInputStream(new byte[0]));
        VhostsService.blockAll = true;
        int neither = HostManager.neither;
        send(Packets.udp("127.0.0.9", 40300, 53, Packets.query("www.example.org", Type.A)));
        // With blockAll on, the query gets no reply within 400 ms and is not counted as unmatched
        // either.
        assertNull(next(400));
        assertEquals(neither, HostManager.neither);
    }

    @Test
    public void evictedFlowIsClosed() throws Exception {
        // With capacity 1, putting "b" evicts "a", and the releaser closes the evicted entry's
        // channel while the kept one stays open.
        LruCache<String, CacheEntry> cache = new LruCache<>(1, new CacheEntryReleaser());
        DatagramChannel first = DatagramChannel.open(), second = DatagramChannel.open();
        cache.put("a", new CacheEntry("a", first, null, 0));
        cache.put("b", new CacheEntry("b", second, null, 0));
        assertFalse(first.isOpen());
        assertTrue(second.isOpen());
    }
}
