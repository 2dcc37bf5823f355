package com.mivivio.spcfitsdk;

/**
 * One queued tracker command: its command code, its priority (0 high, 1 low) and its parameters,
 * which may be absent.
 */
public class Action implements Comparable<Action>
{
    private final byte cmd;
    private final int priority;
    private final Object[] params;

    public Action(byte cmd, int priority)
    {
        this(cmd, priority, null);
    }

    public Action(byte cmd, int priority, Object[] params)
    {
        this.cmd = cmd;
        this.priority = priority;
        this.params = params;
    }

    public byte getCMD() { return cmd; }

    public Object[] getParams() { return params; }

    /**
     * Orders by priority alone, lower first; actions of equal priority compare as equal, so their
     * order rests on the queue holding them.
     */
    public int compareTo(Action other) {
        return Integer.compare(priority, other.priority);
    }
}
