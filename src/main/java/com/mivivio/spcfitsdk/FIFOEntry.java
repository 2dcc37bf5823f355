/*
 * Wraps a comparable value for a priority queue, breaking ties between equal values by creation
 * order so equal entries leave first-in, first-out.
 */
package com.mivivio.spcfitsdk;

import java.util.concurrent.atomic.AtomicLong;

public class FIFOEntry<E extends Comparable<? super E>> implements Comparable<FIFOEntry<E>>
{
    static final AtomicLong seq = new AtomicLong();
    final long seqNum;
    final E entry;

    public FIFOEntry(E pEntry) {
        seqNum = seq.getAndIncrement();
        entry = pEntry;
    }

    public E getEntry() { return entry; }

    public int compareTo(FIFOEntry<E> other) {
        int res = entry.compareTo(other.entry);

        // Only the same wrapped instance gives 0.
        if (res == 0 && other.entry != entry)
            res = (seqNum < other.seqNum ? -1 : 1);

        return res;
    }
}
