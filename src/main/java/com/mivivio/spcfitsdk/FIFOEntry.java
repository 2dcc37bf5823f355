package com.mivivio.spcfitsdk;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps entries so that entries of equal priority keep their insertion order in a
 * PriorityBlockingQueue.
 */
public class FIFOEntry<Action extends Comparable<? super Action>> implements Comparable<FIFOEntry<Action>>
{
    static final AtomicLong seq = new AtomicLong();
    final long seqNum;
    final Action entry;

    public FIFOEntry(Action pEntry) {
        seqNum = seq.getAndIncrement();
        entry = pEntry;
    }

    public Action getEntry() { return entry; }

    public int compareTo(FIFOEntry<Action> other) {
        int res = entry.compareTo(other.entry);

        // Equal priorities fall back to the sequence number, so the earlier entry comes out first.
        if (res == 0 && other.entry != entry)
            res = (seqNum < other.seqNum ? -1 : 1);

        return res;
    }
}
