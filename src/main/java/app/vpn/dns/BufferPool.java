/*
 * Recycles 16384-byte direct ByteBuffers through one static lock-free queue: acquire reuses a
 * queued buffer or allocates one, and release clears the buffer and queues it again.
 */
package app.vpn.dns;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferPool {
    public static ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(16384);
        }
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        buffer.clear();
        pool.offer(buffer);
    }
}
