package app.vpn.dns;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** Crafts IPv4 packets as an app would write them into the tunnel. */
public class Packets {
    public static byte[] query(String name, int type) throws Exception {
        // The trailing dot makes the name absolute, as Name.fromString needs for a query.
        return Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN)).toWire();
    }

    /** DnsFilter's answer for a query of that name and type, as the tunnel hands it over. */
    public static boolean filter(String name, int type) throws Exception {
        return DnsFilter.filterPacket(new Packet(udp("127.0.0.9", 5353, 53, query(name, type))));
    }

    public static ByteBuffer udp(String dst, int sport, int dport, byte[] payload) throws Exception {
        ByteBuffer t = ByteBuffer.allocate(8 + payload.length);
        // The length field counts the 8 header bytes plus the payload; a zero UDP checksum over
        // IPv4 means no checksum.
        t.putShort((short) sport).putShort((short) dport).putShort((short) t.capacity()).putShort((short) 0).put(payload);
        return ip(17, dst, t.array());
    }

    public static ByteBuffer tcp(String dst, int sport, int dport, long seq, long ack, int flags, byte[] payload) throws Exception {
        ByteBuffer t = ByteBuffer.allocate(20 + payload.length);
        t.putShort((short) sport).putShort((short) dport).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(payload);
        return ip(6, dst, t.array());
    }

    static ByteBuffer ip(int protocol, String dst, byte[] transport) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(20 + transport.length);
        // 0x45 is version 4 with a 20-byte header; the int after the length zeroes identification
        // and fragment fields; TTL is 64 and the header checksum stays 0.
        b.put((byte) 0x45).put((byte) 0).putShort((short) b.capacity()).putInt(0).put((byte) 64).put((byte) protocol)
                .putShort((short) 0).put(InetAddress.getByName("10.1.10.1").getAddress())
                .put(InetAddress.getByName(dst).getAddress()).put(transport);
        // Flip so that readers see the packet from offset 0 to its end.
        b.flip();
        return b;
    }

    /** The ones'-complement sum of the buffer's shorts from..to, folded; 0xFFFF means a right checksum. */
    public static int sum(ByteBuffer b, int from, int to, int start) {
        int sum = start;
        // A lone last byte is padded as the high byte; the reads are absolute, so the buffer's
        // position doesn't matter.
        for (int i = from; i < to; i += 2) sum += i + 1 < to ? b.getShort(i) & 0xFFFF : (b.get(i) & 0xFF) << 8;
        while (sum >> 16 > 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return sum;
    }
}
