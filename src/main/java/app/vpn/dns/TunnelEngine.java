/*
 * Relays the device's traffic between the VPN tunnel and real sockets. run, on the tunnel-reader
 * thread, turns each buffer read from the tunnel into a Packet. handle gives UDP port-53 queries
 * to DnsFilter, opens a protected channel for each new allowed flow, stores it in flows and queues
 * it on pending. pump, on the tunnel-selector thread, registers queued channels, finishes connects
 * and turns what destinations send into TCP or UDP reply packets written to out. Each CacheEntry
 * is locked while its sequence numbers change, flows is locked around every map access, and out is
 * locked for each write so packets from the two threads never interleave.
 */
package app.vpn.dns;

import android.net.VpnService;

import com.github.xfalcon.vhosts.vservice.VhostsService;
import com.renronix.interstellar.log.LLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Carries the tunnel's packets. One thread reads the tunnel: DNS queries go through DnsFilter, a
 * new flow asks DnsFilter.shouldBlockIpPort, and allowed flows go out through protected sockets.
 * A selector thread reads those sockets and writes the replies back into the tunnel.
 */
public class TunnelEngine implements Runnable {
    /**
     * TCP flag bits as they sit in the header's flags byte; callers OR them together, so RST | ACK
     * is 20.
     */
    static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    /**
     * Caps the payload read for one TCP reply: receive limits the buffer to the header room plus
     * these 1400 bytes.
     */
    static final int TCP_SEGMENT = 1400;

    final VpnService vpn;
    final ReadableByteChannel in;
    final WritableByteChannel out;
    /**
     * Holds at most 512 flows by key; the cache is given a CacheEntryReleaser for the entries it
     * lets go.
     */
    final LruCache<String, CacheEntry> flows = new LruCache<>(512, new CacheEntryReleaser());
    /**
     * Channels opened on the reader thread wait here, because only pump registers them;
     * Selector.register can block while another thread sits in select().
     */
    final ConcurrentLinkedQueue<CacheEntry> pending = new ConcurrentLinkedQueue<>();
    final Selector selector;
    /**
     * Volatile so that both threads see the false written by stop.
     */
    volatile boolean running = true;
    private Thread reader;

    public TunnelEngine(VpnService vpn, ReadableByteChannel in, WritableByteChannel out) throws IOException {
        this.vpn = vpn;
        this.in = in;
        this.out = out;
        this.selector = Selector.open();
    }

    public void start() {
        // start must run before stop, which interrupts this thread.
        reader = new Thread(this, "tunnel-reader");
        reader.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                pump();
            }
        }, "tunnel-selector").start();
    }

    /** Ends both threads and releases every flow. */
    public void stop() {
        // Clearing the flag alone does not end threads blocked in read or select; the interrupt
        // and the wakeup bring them back to their loop checks.
        running = false;
        reader.interrupt();
        selector.wakeup();
        synchronized (flows) {
            for (CacheEntry e : flows.values()) CacheEntry.release(e);
            flows.clear();
        }
    }

    @Override
    public void run() {
        // Ends once stop clears running or the tunnel channel closes.
        while (running && in.isOpen()) {
            // The buffer goes back to the pool after every packet, even when handle throws;
            // reply() copies what a flow keeps, so nothing holds on to it.
            ByteBuffer buf = BufferPool.acquire();
            try {
                if (in.read(buf) > 0) {
                    buf.flip();
                    handle(new Packet(buf));
                }
            } catch (Exception e) {
                // A failure on one packet is logged and the loop goes on to the next.
                LLog.i("TunnelEngine", "packet: " + e);
            }
            BufferPool.release(buf);
        }
    }

    void handle(Packet p) throws IOException {
        // With blockAll set, every packet is dropped; packets that are neither TCP nor UDP are
        // dropped too.
        if (VhostsService.blockAll || !(p.isTcp || p.isUdp)) return;
        int sourcePort = p.isTcp ? p.tcpHeader.sourcePort : p.udpHeader.sourcePort;
        int port = p.isTcp ? p.tcpHeader.destinationPort : p.udpHeader.destinationPort;
        String ip = p.ipHeader.destinationAddress.getHostAddress();
        p.sourceEndpoint = p.ipHeader.sourceAddress.getHostAddress() + ":" + sourcePort;
        p.destinationEndpoint = ip + ":" + port;
        // When DnsFilter.filterPacket returns true the query goes no further; otherwise it is
        // forwarded like any other UDP flow.
        if (p.isUdp && port == 53 && DnsFilter.filterPacket(p)) return;
        // The key names protocol and both endpoints, in the form "udp A:5000 B:53", so each
        // direction pair of ports is its own flow.
        String key = (p.isTcp ? "tcp " : "udp ") + p.sourceEndpoint + " " + p.destinationEndpoint;
        CacheEntry e;
        synchronized (flows) {
            e = flows.get(key);
        }
        InetSocketAddress target = new InetSocketAddress(p.ipHeader.destinationAddress, port);
        if (p.isUdp) {
            if (e == null) {
                // A UDP flow is checked against the IP and port rules only on its first packet;
                // later packets reuse the entry.
                if (DnsFilter.shouldBlockIpPort(ip, port)) return;
                DatagramChannel ch = DatagramChannel.open();
                // protect keeps this socket's traffic out of the tunnel; without it, the forwarded
                // packet would route straight back into the VPN.
                vpn.protect(ch.socket());
                ch.connect(target);
                ch.configureBlocking(false);
                e = new CacheEntry(key, ch, reply(p), SelectionKey.OP_READ);
                track(e);
            }
            ((DatagramChannel) e.channel).write(p.backingBuffer);
        } else if (e == null) {
            Packet.TCPHeader h = p.tcpHeader;
            // Only a bare SYN opens a TCP flow; any other segment with no matching flow is dropped
            // silently.
            if (!h.isSyn() || (h.flags & ACK) != 0) return;
            if (DnsFilter.shouldBlockIpPort(ip, port)) {
                // An entry with no channel, used only to build the reset; acknowledging the
                // client's sequence number plus 1 answers its SYN, so an initial number of 1000
                // gives ack 1001.
                CacheEntry refused = new CacheEntry(key, null, reply(p), 0);
                refused.myAck = h.sequenceNumber + 1;
                send(refused, RST | ACK, BufferPool.acquire(), 0);
                return;
            }
            SocketChannel ch = SocketChannel.open();
            vpn.protect(ch.socket());
            ch.configureBlocking(false);
            // A non-blocking connect returns true only if it completed at once; otherwise the flow
            // waits for OP_CONNECT and pump sends the SYN-ACK after finishConnect.
            boolean connected = ch.connect(target);
            e = new CacheEntry(key, ch, reply(p), connected ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT);
            // A random initial sequence number masked to unsigned 32 bits, so -1 becomes
            // 4294967295.
            e.mySeq = new Random().nextInt() & 0xFFFFFFFFL;
            e.myAck = h.sequenceNumber + 1;
            // The entry goes into flows before the SYN-ACK, so the app's ACK that answers it finds
            // the flow.
            track(e);
            if (connected) synAck(e);
        } else {
            tcp(p, e);
        }
    }

    /** A segment of an open TCP flow from the app. */
    private void tcp(Packet p, CacheEntry e) throws IOException {
        int flags = p.tcpHeader.flags;
        // What remains in the packet's buffer is taken as the segment's payload.
        int length = p.backingBuffer.remaining();
        synchronized (e) {
            // A reset from the app closes the flow without any reply.
            if ((flags & RST) != 0) {
                close(e);
                return;
            }
            // Once the destination has closed its side (finSent), payload is no longer forwarded
            // or acknowledged.
            if (length > 0 && !e.finSent) {
                while (p.backingBuffer.hasRemaining()) ((SocketChannel) e.channel).write(p.backingBuffer);
                // Acknowledges the payload, so 1001 plus 200 bytes gives 1201.
                e.myAck += length;
                // When FIN is also set, the acknowledgement goes out with the FIN reply below
                // instead.
                if ((flags & FIN) == 0) send(e, ACK, BufferPool.acquire(), 0);
            }
            if ((flags & FIN) != 0) {
                // A FIN takes one sequence number.
                e.myAck += 1;
                // If our FIN has already gone out, a plain ACK completes the close; otherwise FIN
                // | ACK closes both directions at once.
                send(e, e.finSent ? ACK : FIN | ACK, BufferPool.acquire(), 0);
                close(e);
            }
        }
    }

    /**
     * The SYN-ACK is built with the initial number, and mySeq then moves past it because a SYN
     * takes one sequence number.
     */
    private void synAck(CacheEntry e) throws IOException {
        synchronized (e) {
            send(e, SYN | ACK, BufferPool.acquire(), 0);
            e.mySeq += 1;
        }
    }

    /** A copy of the packet, with its endpoints swapped, to build the flow's replies from. */
    private static Packet reply(Packet p) throws IOException {
        // Rewinding to 0 takes the whole packet, headers included, and not only the payload left
        // after parsing; the copy owns its bytes, so the pooled buffer can be reused.
        ByteBuffer whole = p.backingBuffer.duplicate();
        whole.position(0);
        ByteBuffer copy = ByteBuffer.allocate(whole.limit());
        copy.put(whole);
        copy.flip();
        Packet reply = new Packet(copy);
        reply.swapEndpoints();
        return reply;
    }

    /**
     * Publishes the flow to handle first, then queues it and wakes the selector so pump registers
     * it without waiting for other traffic.
     */
    private void track(CacheEntry e) {
        synchronized (flows) {
            flows.put(e.key, e);
        }
        pending.add(e);
        selector.wakeup();
    }

    /**
     * Removes the flow under the map lock, then closes its channel, which also cancels its
     * selection key.
     */
    private void close(CacheEntry e) {
        synchronized (flows) {
            flows.remove(e.key);
        }
        CacheEntry.release(e);
    }

    /** Builds a TCP reply with length bytes of payload already after its headers, and writes it. */
    private void send(CacheEntry e, int flags, ByteBuffer buf, int length) throws IOException {
        // The reply template fills in the headers ahead of the payload; the packet written is the
        // header room plus the payload, so a 40-byte head with 100 bytes writes 140.
        e.reply.buildTcpReply(buf, (byte) flags, e.mySeq, e.myAck, length);
        write(buf, e.reply.transportHeaderLength + length);
    }

    private void write(ByteBuffer buf, int size) throws IOException {
        // Writes from offset 0 up to size, looping because a channel write may be partial; the
        // buffer goes back to the pool afterwards, so callers must not touch it again.
        buf.position(0);
        buf.limit(size);
        synchronized (out) {
            while (buf.hasRemaining()) out.write(buf);
        }
        BufferPool.release(buf);
    }

    void pump() {
        while (running) {
            try {
                // Blocks until a channel is ready or track or stop calls wakeup.
                selector.select();
                CacheEntry e;
                while ((e = pending.poll()) != null) {
                    // A flow that was closed before its turn here is skipped, not registered.
                    if (e.channel.isOpen()) e.channel.register(selector, e.ops, e);
                }
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // Removing the key from the selected set keeps it from being reported again on
                    // the next pass.
                    it.remove();
                    e = (CacheEntry) key.attachment();
                    try {
                        if (key.isConnectable()) {
                            ((SocketChannel) e.channel).finishConnect();
                            // After the connect completes, the key switches to reads and the app
                            // gets the SYN-ACK it is waiting for.
                            key.interestOps(SelectionKey.OP_READ);
                            synAck(e);
                        } else if (key.isReadable()) {
                            receive(e, key);
                        }
                    } catch (IOException ex) {
                        // A refused or reset connection resets the app's side too.
                        close(e);
                        // The entry's reply template can still be used after close; UDP flows get
                        // no reply.
                        if (e.reply.isTcp) send(e, RST | ACK, BufferPool.acquire(), 0);
                    }
                }
            } catch (Exception ex) {
                // A failure outside one key is logged and the loop carries on.
                LLog.i("TunnelEngine", "selector: " + ex);
            }
        }
        try {
            // The selector is closed only here, by its own thread, after running turns false.
            selector.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads what the destination sent and writes it into the tunnel as the flow's reply. */
    private void receive(CacheEntry e, SelectionKey key) throws IOException {
        ByteBuffer buf = BufferPool.acquire();
        // The destination's data is read straight in after room for the headers, so the reply
        // needs no copy.
        int head = e.reply.transportHeaderLength;
        buf.position(head);
        // TCP reads are capped at TCP_SEGMENT; UDP reads may fill up to the buffer's limit.
        if (e.reply.isTcp) buf.limit(head + TCP_SEGMENT);
        int n = ((ByteChannel) e.channel).read(buf);
        synchronized (e) {
            if (n > 0 && e.reply.isUdp) {
                e.reply.buildUdpReply(buf, n);
                write(buf, head + n);
            } else if (n > 0) {
                // mySeq moves on by the bytes sent, so 5000 plus 1400 gives 6400.
                send(e, PSH | ACK, buf, n);
                e.mySeq += n;
            } else if (n < 0) {
                // At end of stream the key stops reads, the FIN takes one sequence number, and
                // finSent lets tcp answer the app's own FIN with a plain ACK.
                key.cancel();
                send(e, FIN | ACK, buf, 0);
                e.mySeq += 1;
                e.finSent = true;
            } else {
                // Zero bytes read means there is nothing to send, so the buffer goes straight
                // back.
                BufferPool.release(buf);
            }
        }
    }
}
