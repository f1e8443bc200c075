/*
 * Parses an IPv4 or IPv6 packet carrying a TCP or UDP header from a ByteBuffer and rewrites it as
 * a reply. The constructor reads the IP header and then the transport header, leaving the buffer's
 * position after them; DnsFilter.filterPacket parses from that position. swapEndpoints exchanges
 * addresses and ports in the header objects. buildUdpReply and buildTcpReply write the headers at
 * offset 0 of a given buffer, adopt it as backingBuffer, patch lengths and recompute the transport
 * checksum, then call updateLength, which sets the IPv4 total length and header checksum or the
 * IPv6 payload length. Header values live both in the header objects and at fixed offsets in
 * backingBuffer, and the build methods update both.
 */
package app.vpn.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class Packet {
    public static final int IP4_HEADER_SIZE = 20;

    public static final int IP6_HEADER_SIZE = 40;

    public static final int TCP_HEADER_SIZE = 20;

    public static final int UDP_HEADER_SIZE = 8;

    public IPHeader ipHeader;

    public TCPHeader tcpHeader;

    public UDPHeader udpHeader;

    /**
     * Starts as the buffer the packet was parsed from; the build methods replace it with the
     * buffer they write into, and every absolute offset used below counts from its index 0.
     */
    public ByteBuffer backingBuffer;

    public boolean isTcp;

    public boolean isUdp;

    public String sourceEndpoint;
    public String destinationEndpoint;

    /**
     * Fixed at 20 for IPv4 and 40 for IPv6, and used as the offset of the transport header in
     * backingBuffer.
     */
    public int ipHeaderLength;
    /**
     * The IP header length plus the fixed transport header size, for example 20 + 8 = 28 for UDP
     * over IPv4; it stays 0 for other protocols.
     */
    public int transportHeaderLength;

    public Packet(ByteBuffer buffer) throws UnknownHostException {
        byte versionAndIHL = buffer.get();
        // The arithmetic shift keeps the upper nibble: 0x45 gives version 4 and IHL 5, so
        // headerLength = 5 << 2 = 20 bytes.
        byte version = (byte) (versionAndIHL >> 4);
        IPHeader ipHeader;
        if (version == 4) {
            this.ipHeaderLength = IP4_HEADER_SIZE;

            byte IHL = (byte) (versionAndIHL & 0x0F);
            int headerLength = IHL << 2;
            ipHeader = new IP4Header(buffer, version, IHL, headerLength, null);
        } else if (version == 6) {
            this.ipHeaderLength = IP6_HEADER_SIZE;

            ipHeader = new IP6Header(buffer, version, null);
        } else {
            // An unknown version leaves ipHeader null and both protocol flags false.
            isTcp = false;
            isUdp = false;
            this.backingBuffer = buffer;
            return;
        }

        this.ipHeader = ipHeader;

        // Protocol numbers 6 (TCP) and 17 (UDP); any other protocol leaves both flags false, with
        // the position just past the IP header.
        if (ipHeader.protocol == 6) {
            this.tcpHeader = new TCPHeader(buffer, null);
            this.isTcp = true;
            this.transportHeaderLength = this.ipHeaderLength + TCP_HEADER_SIZE;
        } else if (ipHeader.protocol == 17) {
            this.udpHeader = new UDPHeader(buffer, null);
            this.isUdp = true;
            this.transportHeaderLength = this.ipHeaderLength + UDP_HEADER_SIZE;
        }


        this.backingBuffer = buffer;
    }

    /**
     * Only the header objects change; backingBuffer keeps the old values until writeHeaders copies
     * them out, so a swap takes effect only if it is done before buildUdpReply or buildTcpReply.
     */
    public void swapEndpoints() {

        InetAddress destinationAddress = ipHeader.destinationAddress;
        ipHeader.destinationAddress = ipHeader.sourceAddress;
        ipHeader.sourceAddress = destinationAddress;
        if (this.isUdp) {
            int destinationPort = udpHeader.destinationPort;
            udpHeader.destinationPort = udpHeader.sourcePort;
            udpHeader.sourcePort = destinationPort;
        } else if (this.isTcp) {
            int destinationPort = tcpHeader.destinationPort;
            tcpHeader.destinationPort = tcpHeader.sourcePort;
            tcpHeader.sourcePort = destinationPort;
        }
    }

    /**
     * Computes the one's-complement Internet checksum of the transport segment in backingBuffer.
     * The segment starts at ipHeaderLength and is payloadLength plus 20 (TCP) or 8 (UDP) bytes
     * long. The result is stored in the header object and at checksum offset 16 (TCP) or 6 (UDP);
     * any packet that is not TCP is treated as UDP.
     */
    public final void updateChecksums(int payloadLength) {
        int length;
        int checksumOffset;

        if (this.isTcp) {
            length = payloadLength + TCP_HEADER_SIZE;
            checksumOffset = 16;
        } else {
            length = payloadLength + UDP_HEADER_SIZE;
            checksumOffset = 6;
        }

        int ipHeaderChecksum = 0;
        if (this.ipHeader.version == 4) {
            // UDP over IPv4 is sent without a checksum
            if (this.isUdp) {
                // Writing 0 both at the UDP checksum offset and in udpHeader keeps the two in
                // step, and the return skips both the pseudo-header sum and the segment sum.
                backingBuffer.putShort(this.ipHeaderLength + 6, (short) 0);
                udpHeader.checksum = 0;
                return;
            }
            ByteBuffer addressBuffer = ByteBuffer.wrap(this.ipHeader.sourceAddress.getAddress());
            int sourceHigh = addressBuffer.getShort() & 0xffff;
            int sourceLow = addressBuffer.getShort() & 0xffff;
            addressBuffer = ByteBuffer.wrap(this.ipHeader.destinationAddress.getAddress());
            int destinationHigh = addressBuffer.getShort() & 0xffff;
            int destinationLow = addressBuffer.getShort() & 0xffff;
            ipHeaderChecksum = sourceHigh + sourceLow + destinationHigh + destinationLow + this.ipHeader.protocol + length;
        } else if (this.ipHeader.version == 6) {
            // sum the IPv6 pseudo-header
            ByteBuffer buffer = BufferPool.acquire();

            buffer.put(this.ipHeader.sourceAddress.getAddress());
            buffer.put(this.ipHeader.destinationAddress.getAddress());
            buffer.put((byte) 0);
            buffer.put(this.ipHeader.protocol);
            buffer.putInt(length);
            buffer.rewind();

            // 38 bytes were written (16 + 16 + 1 + 1 + 4) and are read back as 19 big-endian
            // shorts; the zero byte placed before the protocol makes the protocol the low byte of
            // its word.
            for (int index = 0; index < 19; ++index) {
                ipHeaderChecksum += buffer.getShort() & 0xffff;
            }

            // release clears the pooled buffer, so the next acquire writes from index 0.
            BufferPool.release(buffer);
        }

        // The duplicate shares content but has its own position, so summing leaves backingBuffer's
        // position unchanged.
        ByteBuffer duplicate = this.backingBuffer.duplicate();

        // The checksum field has to be zero while summing, because the summed bytes include it.
        duplicate.putShort(this.ipHeaderLength + checksumOffset, (short) 0);

        duplicate.position(this.ipHeaderLength);
        // Sums the segment as 16-bit words starting at the transport header; for example, a UDP
        // reply with 31 payload bytes has length 39, which gives 19 words and one odd byte.
        while (length > 1) {
            ipHeaderChecksum += duplicate.getShort() & 0xffff;
            length -= 2;
        }

        if (length > 0) {
            // An odd final byte counts as the high byte of a word padded with zero.
            ipHeaderChecksum += (short) (duplicate.get() & 0xff) << 8;
        }

        // Folds carries back into 16 bits; for example, 0x2A3F1 becomes 0xA3F1 + 0x2 = 0xA3F3.
        while (ipHeaderChecksum >> 16 > 0) {
            ipHeaderChecksum = (ipHeaderChecksum & 0xFFFF) + (ipHeaderChecksum >> 16);
        }

        // After the complement the int has its high bits set; the header object keeps that int,
        // and only the low 16 bits reach the buffer through the short cast.
        ipHeaderChecksum = ~ipHeaderChecksum;
        if (this.isUdp) {
            udpHeader.checksum = ipHeaderChecksum;
        } else {
            tcpHeader.checksum = ipHeaderChecksum;
        }

        this.backingBuffer.putShort(this.ipHeaderLength + checksumOffset, (short) ipHeaderChecksum);
    }

    /**
     * Writes the IP header and then the 8-byte UDP header or the 20-byte TCP header from the
     * header objects at the buffer's current position, advancing it; TCP options are not written.
     */
    public final void writeHeaders(ByteBuffer buffer) {
        this.ipHeader.writeTo(buffer);
        if (this.isUdp) {
            buffer.putShort((short) this.udpHeader.sourcePort);
            buffer.putShort((short) this.udpHeader.destinationPort);
            buffer.putShort((short) this.udpHeader.length);
            buffer.putShort((short) this.udpHeader.checksum);
        } else if (this.isTcp) {
            buffer.putShort((short) this.tcpHeader.sourcePort);
            buffer.putShort((short) this.tcpHeader.destinationPort);
            buffer.putInt((int) this.tcpHeader.sequenceNumber);
            buffer.putInt((int) this.tcpHeader.acknowledgementNumber);
            buffer.put(this.tcpHeader.dataOffset);
            buffer.put(this.tcpHeader.flags);
            buffer.putShort((short) this.tcpHeader.window);
            buffer.putShort((short) this.tcpHeader.checksum);
            buffer.putShort((short) this.tcpHeader.urgentPointer);
        }
    }

    /**
     * Writes the headers at 0, adopts buffer as backingBuffer and then sets flags, sequence and
     * acknowledgment numbers and a data offset of 80 (0x50: five 32-bit words, no options), both
     * in tcpHeader and in the buffer. payloadLength payload bytes must already sit after the
     * headers, because the checksum reads them. updateLength runs last so that the IPv4 header
     * checksum covers the final total length.
     */
    public void buildTcpReply(ByteBuffer buffer, byte flags, long sequenceNumber, long acknowledgmentNumber, int payloadLength) {

        buffer.position(0);

        this.writeHeaders(buffer);


        this.backingBuffer = buffer;

        // Offsets within the TCP header used below: 4 sequence number, 8 acknowledgment number, 12
        // data offset, 13 flags.
        this.tcpHeader.flags = flags;
        this.backingBuffer.put(this.ipHeaderLength + 13, flags);

        this.tcpHeader.sequenceNumber = sequenceNumber;
        this.backingBuffer.putInt(this.ipHeaderLength + 4, (int) sequenceNumber);

        this.tcpHeader.acknowledgementNumber = acknowledgmentNumber;
        this.backingBuffer.putInt(this.ipHeaderLength + 8, (int) acknowledgmentNumber);

        this.tcpHeader.dataOffset = 80;
        this.backingBuffer.put(this.ipHeaderLength + 12, (byte) 80);


        this.updateChecksums(payloadLength);

        // For IPv4 this makes the total length 20 + 20 + payloadLength, for example 40 with an
        // empty payload.
        this.ipHeader.updateLength(this, payloadLength + TCP_HEADER_SIZE);
    }

    /**
     * Same sequence as buildTcpReply for UDP: the length field at offset 4 of the UDP header
     * becomes payloadLength + 8, so 100 payload bytes give 108 and, over IPv4, a total length of
     * 128.
     */
    public void buildUdpReply(ByteBuffer buffer, int payloadLength) {

        buffer.position(0);
        this.writeHeaders(buffer);
        this.backingBuffer = buffer;
        int udpLength = payloadLength + UDP_HEADER_SIZE;
        this.backingBuffer.putShort(this.ipHeaderLength + 4, (short) udpLength);
        this.udpHeader.length = udpLength;
        this.updateChecksums(payloadLength);
        this.ipHeader.updateLength(this, udpLength);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Packet{");
        builder.append("IpHeader=").append(this.ipHeader);
        if (this.isTcp) {
            builder.append(", tcpHeader=").append(this.tcpHeader);
        } else if (this.isUdp) {
            builder.append(", udpHeader=").append(this.udpHeader);
        }

        // Counts the bytes between the buffer's position and its limit, which is the transport
        // payload right after parsing.
        builder.append(", payloadSize=").append(this.backingBuffer.limit() - this.backingBuffer.position());
        builder.append('}');
        return builder.toString();
    }

    private static class BitUtils {
        /**
         * Masking with 0xFFFFFFFF keeps the 32 bits as an unsigned value, so -1 becomes
         * 4294967295.
         */
        public static long toUnsignedLong(int value) {
            return value & 4294967295L;
        }
    }

    public static class TCPHeader {
        public int sourcePort;
        public int destinationPort;

        public long sequenceNumber;
        public long acknowledgementNumber;

        public byte dataOffset;
        public byte flags;
        public int window;

        public int checksum;
        public int urgentPointer;

        public int headerLength;
        public byte[] options;

        public TCPHeader(ByteBuffer buffer, SyntheticMarker marker) {
            this.sourcePort = buffer.getShort() & 0xffff;
            this.destinationPort = buffer.getShort() & 0xffff;
            this.sequenceNumber = BitUtils.toUnsignedLong(buffer.getInt());
            this.acknowledgementNumber = BitUtils.toUnsignedLong(buffer.getInt());
            this.dataOffset = buffer.get();
            // The data offset is the high nibble counted in 32-bit words, and (x & 0xF0) >> 2
            // equals that nibble times 4: 0x50 gives 20 bytes and 0x80 gives 32.
            this.headerLength = (this.dataOffset & 240) >> 2;
            this.flags = buffer.get();
            this.window = buffer.getShort() & 0xffff;
            this.checksum = buffer.getShort() & 0xffff;
            this.urgentPointer = buffer.getShort() & 0xffff;

            // Option bytes beyond the fixed 20 are consumed so that the position ends at the
            // payload; a header length of 32 reads 12 option bytes.
            int optionsLength = this.headerLength - TCP_HEADER_SIZE;
            if (optionsLength > 0) {
                this.options = new byte[optionsLength];
                buffer.get(this.options, 0, optionsLength);
            }
        }

        /**
         * Flag bits used here and in toString: 1 FIN, 2 SYN, 4 RST, 8 PSH, 16 ACK, 32 URG.
         */
        public boolean isSyn() {
            return (this.flags & 2) == 2;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("TCPHeader{");
            builder.append("sourcePort=").append(this.sourcePort);
            builder.append(", destinationPort=").append(this.destinationPort);
            builder.append(", sequenceNumber=").append(this.sequenceNumber);
            builder.append(", acknowledgementNumber=").append(this.acknowledgementNumber);
            builder.append(", headerLength=").append(this.headerLength);
            builder.append(", window=").append(this.window);
            builder.append(", checksum=").append(this.checksum);
            builder.append(", flags=");
            if ((this.flags & 1) == 1) {
                builder.append(" FIN");
            }

            if (this.isSyn()) {
                builder.append(" SYN");
            }

            if ((this.flags & 4) == 4) {
                builder.append(" RST");
            }

            if ((this.flags & 8) == 8) {
                builder.append(" PSH");
            }

            if ((this.flags & 16) == 16) {
                builder.append(" ACK");
            }

            if ((this.flags & 32) == 32) {
                builder.append(" URG");
            }

            builder.append('}');
            return builder.toString();
        }
    }

    public static class UDPHeader {
        public int sourcePort;
        public int destinationPort;

        public int length;
        public int checksum;

        /**
         * Reads the four 16-bit fields as unsigned values, advancing the buffer by 8.
         */
        public UDPHeader(ByteBuffer buffer, SyntheticMarker marker) {
            this.sourcePort = buffer.getShort() & 0xffff;
            this.destinationPort = buffer.getShort() & 0xffff;
            this.length = buffer.getShort() & 0xffff;
            this.checksum = buffer.getShort() & 0xffff;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("UDPHeader{");
            builder.append("sourcePort=").append(this.sourcePort);
            builder.append(", destinationPort=").append(this.destinationPort);
            builder.append(", length=").append(this.length);
            builder.append(", checksum=").append(this.checksum);
            builder.append('}');
            return builder.toString();
        }
    }

    /**
     * Fields shared by both IP versions; only the subclass overrides of updateLength and writeTo
     * do work, and the base bodies throw a NullPointerException through throw null.
     */
    public static class IPHeader {
        public byte version;
        public byte protocol;
        public int totalLength;

        public InetAddress sourceAddress;
        public InetAddress destinationAddress;

        public void updateLength(Packet packet, int length) {
            throw null;
        }

        public void writeTo(ByteBuffer buffer) {
            throw null;
        }
    }

    public static class IP6Header extends IPHeader {
        public byte hopLimit;
        public long trafficClassFlowLabel;
        /**
         * Static scratch array shared by every IP6Header for reading the 16-byte addresses.
         */
        public static byte[] addressBytes = new byte[16];

        public IP6Header(ByteBuffer buffer, byte version, SyntheticMarker marker) throws UnknownHostException {
            this.version = version;
            // Rewinds to 0 because Packet's constructor already consumed the first byte, which is
            // part of the 32-bit word read here.
            buffer.position(0);
            this.trafficClassFlowLabel = BitUtils.toUnsignedLong(buffer.getInt());
            this.totalLength = buffer.getShort() & 0xffff;
            this.protocol = buffer.get();
            this.hopLimit = buffer.get();

            buffer.get(addressBytes);
            this.sourceAddress = InetAddress.getByAddress(addressBytes);

            buffer.get(addressBytes);
            this.destinationAddress = InetAddress.getByAddress(addressBytes);
        }

        @Override
        public void updateLength(Packet packet, int length) {
            // The IPv6 payload length at offset 4 excludes the 40-byte header, so length is
            // written unchanged; IPv6 has no header checksum to update.
            packet.backingBuffer.putShort(4, (short) length);
            this.totalLength = length;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            // trafficClassFlowLabel still carries the version in its top nibble, so writing the
            // int restores the first byte as well.
            buffer.putInt((int) this.trafficClassFlowLabel);
            buffer.putShort((short) this.totalLength);
            buffer.put(this.protocol);
            buffer.put(this.hopLimit);
            buffer.put(this.sourceAddress.getAddress());
            buffer.put(this.destinationAddress.getAddress());
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("IP6Header{");
            builder.append("version=").append(this.version);
            builder.append(", ").append("trafficClassFlowLable=").append(this.trafficClassFlowLabel);
            builder.append(", ").append("payload=").append(this.totalLength);
            builder.append(", ").append("protocol=").append(this.protocol);
            builder.append(", ").append("hotLimit=").append(this.hopLimit);
            builder.append(", ").append("sourceAddress=").append(this.sourceAddress.getHostAddress());
            builder.append(", ").append("destinationAddress=").append(this.destinationAddress.getHostAddress());
            builder.append('}');
            return builder.toString();
        }
    }

    public static class IP4Header extends IPHeader {
        public byte headerLengthWords;
        public int headerLength;
        public short typeOfService;
        public int identification;
        public short ttl;
        public int headerChecksum;
        public static byte[] addressBytes = new byte[4];

        public IP4Header(ByteBuffer buffer, byte version, byte headerLengthWords, int headerLength, SyntheticMarker marker) throws UnknownHostException {
            this.version = version;
            this.headerLengthWords = headerLengthWords;
            this.headerLength = headerLength;
            // Reading resumes at byte 1, after the version and IHL byte that Packet's constructor
            // consumed.
            this.typeOfService = (short) (buffer.get() & 0xff);
            this.totalLength = buffer.getShort() & 0xffff;
            // The int read here spans identification, flags and fragment offset together.
            this.identification = buffer.getInt();
            this.ttl = (short) (buffer.get() & 0xff);
            this.protocol = buffer.get();
            this.headerChecksum = buffer.getShort() & 0xffff;

            buffer.get(addressBytes);
            this.sourceAddress = InetAddress.getByAddress(addressBytes);
            buffer.get(addressBytes);
            this.destinationAddress = InetAddress.getByAddress(addressBytes);
        }

        @Override
        public void updateLength(Packet packet, int length) {
            // The total length is the 20-byte IPv4 header plus the transport length passed in, and
            // it is written at offset 2.
            this.totalLength = packet.ipHeaderLength + length;

            packet.backingBuffer.putShort(2, (short) this.totalLength);

            ByteBuffer duplicate = packet.backingBuffer.duplicate();

            duplicate.position(0);


            // The checksum at offset 10 is zeroed, then headerLength bytes from offset 0 are
            // summed as words (10 words for 20 bytes); the folded complement is stored back at
            // offset 10.
            duplicate.putShort(10, (short) 0);

            int sum = 0;

            for (int remaining = this.headerLength; remaining > 0; remaining -= 2) {
                sum += duplicate.getShort() & 0xffff;
            }

            for (; sum >> 16 > 0; sum = (sum & 0xffff) + (sum >> 16)) {
            }

            sum = ~sum;
            this.headerChecksum = sum;

            packet.backingBuffer.putShort(10, (short) sum);
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            // Recombines version and IHL into one byte, for example 4 << 4 | 5 = 0x45.
            buffer.put((byte) (this.version << 4 | this.headerLengthWords));
            buffer.put((byte) this.typeOfService);
            buffer.putShort((short) this.totalLength);
            buffer.putInt(this.identification);
            buffer.put((byte) this.ttl);
            buffer.put(this.protocol);
            buffer.putShort((short) this.headerChecksum);
            buffer.put(this.sourceAddress.getAddress());
            buffer.put(this.destinationAddress.getAddress());
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("IP4Header{");
            sb.append("version=").append(this.version);
            sb.append(", IHL=").append(this.headerLengthWords);
            sb.append(", typeOfService=").append(this.typeOfService);
            sb.append(", totalLength=").append(this.totalLength);
            sb.append(", identificationAndFlagsAndFragmentOffset=").append(this.identification);
            sb.append(", TTL=").append(this.ttl);
            sb.append(", protocol=").append(this.protocol);
            sb.append(", headerChecksum=").append(this.headerChecksum);
            sb.append(", sourceAddress=").append(this.sourceAddress.getHostAddress());
            sb.append(", destinationAddress=").append(this.destinationAddress.getHostAddress());
            sb.append('}');
            return sb.toString();
        }
    }
}
