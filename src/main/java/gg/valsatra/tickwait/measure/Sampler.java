package gg.valsatra.tickwait.measure;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one-second sampling. Each step takes a snapshot and emits the sample spanning the
 * previous one to the sink. The first snapshot only serves as the baseline.
 */
public final class Sampler
{
    /** Gaps between snapshots outside this range are skipped rather than emitted. */
    static final double MIN_GAP_MS = 500.0;
    static final double MAX_GAP_MS = 5000.0;

    private final Supplier<Snapshot> source;
    private final Consumer<SecondSample> sink;
    private final Logger log;
    private Snapshot prev;
    private boolean warned;

    public Sampler(Supplier<Snapshot> source, Consumer<SecondSample> sink, Logger log)
    {
        this.source = source;
        this.sink = sink;
        this.log = log;
    }

    /** One second's worth of work, never throws. Only the first error is logged. */
    public void step()
    {
        try
        {
            Snapshot now = source.get();
            if (prev != null)
            {
                double gap = (now.wallNanos - prev.wallNanos) / 1_000_000.0;
                if (gap >= MIN_GAP_MS && gap <= MAX_GAP_MS)
                    sink.accept(SecondSample.between(prev, now));
            }
            prev = now;
        }
        catch (Throwable t)
        {
            if (!warned)
            {
                warned = true;
                log.log(Level.WARNING, "TickWait sampler error (further errors are not logged)", t);
            }
        }
    }
}
