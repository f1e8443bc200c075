package app.vpn.dns;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

/**
 * One TCP or UDP flow: the socket channel to the real destination and the reply template, a copy
 * of the flow's first packet with its endpoints swapped. mySeq and myAck are the TCP sequence and
 * acknowledgement numbers of the replies.
 */
public class CacheEntry {
    final String key;
    final SelectableChannel channel;
    final Packet reply;
    final int ops;
    long mySeq;
    long myAck;
    boolean finSent;

    CacheEntry(String key, SelectableChannel channel, Packet reply, int ops) {
        this.key = key;
        this.channel = channel;
        this.reply = reply;
        this.ops = ops;
    }

    /** Closes the flow's channel, which also cancels its selection key. */
    public static void release(CacheEntry entry) {
        try {
            entry.channel.close();
        } catch (IOException ignored) {
        }
    }
}
