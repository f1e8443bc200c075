package com.renronix.interstellar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Pool of <code>byte[]</code> buffers, tracked both by last use and by size.
 */
public class ByteArrayPool {
    /**
     * The default pool for the entire application.
     */
    public static ByteArrayPool defaultPool = new ByteArrayPool(1024 * 1024);
    
    /**
     * The total size of the buffers in the pool.
     */
    private int currentSize = 0;
    
    /**
     * The max size of the pool, in bytes.
     */
    private final int sizeLimit;
    
    /**
     * The buffer pool, arranged both by last use and by buffer size
     */
    private List<byte[]> buffersByLastUse = new LinkedList<byte[]>();
    /**
     * The capacity of 64 only presizes the list and does not cap the number of buffers.
     */
    private List<byte[]> buffersBySize = new ArrayList<byte[]>(64);
    
    /**
     * Compares buffers by size
     */
    protected static final Comparator<byte[]> sizeComparator = new BytesSizeComparator();
    
    /**
     * @param sizeLimit the maximum size of the pool, in bytes.
     */
    public ByteArrayPool(int sizeLimit) {
        // Stored as given. The default pool uses 1024 * 1024 = 1,048,576 bytes.
        this.sizeLimit = sizeLimit;
    }
    
}
