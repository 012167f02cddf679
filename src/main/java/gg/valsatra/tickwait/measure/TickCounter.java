package gg.valsatra.tickwait.measure;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

/**
 * Counts scheduler ticks and tracks the online player count.
 */
public final class TickCounter implements Runnable
{
    private final AtomicLong ticks = new AtomicLong();
    private final IntSupplier onlinePlayers;
    private volatile int players;
    private int sincePlayers;

    public TickCounter(IntSupplier onlinePlayers) { this.onlinePlayers = onlinePlayers; }

    @Override
    public void run()
    {
        ticks.incrementAndGet();
        // Refresh the player count every 20 ticks.
        if (++sincePlayers >= 20) { sincePlayers = 0; this.players = onlinePlayers.getAsInt(); }
    }

    public long ticks() { return ticks.get(); }

    public int players() { return players; }
}
