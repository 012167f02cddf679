/*
 * Formats numbers as chat text and turns one bucket into colored chat sentences through Derived.
 * Each segment starts with a § color code, so the next segment keeps its own color. Every figure
 * that Derived leaves as NaN prints as "n/a" rather than "NaN". When scheduler stats are missing,
 * describe returns early with a notice and the TPS line only.
 */
package gg.valsatra.tickwait.report;

import gg.valsatra.tickwait.sums.Bucket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ChatText {

    static final String GRAY = "§7", WHITE = "§f", GREEN = "§a", YELLOW = "§e", DARK_GRAY = "§8", DOT = "§7 · ";

    private ChatText() {}

    public static String ms(double v) {
        if (Double.isNaN(v)) return "n/a";
        // Values of 100 or more lose their decimals: 123.46 gives "123 ms" and 12.34 gives "12.3
        // ms". Locale.ROOT keeps the decimal point a dot whatever the server locale.
        return v >= 100 ? String.format(Locale.ROOT, "%.0f ms", v) : String.format(Locale.ROOT, "%.1f ms", v);
    }

    /** Share as 0..1 rendered as a whole percentage, never rounding a real trace down to 0%. */
    public static String pct(double share) {
        if (Double.isNaN(share)) return "n/a";
        double p = share * 100;
        // For example, 0.004 gives p = 0.4 and so "<1%", 0.256 gives "26%", and exactly 0 still
        // prints "0%".
        return p > 0 && p < 1 ? "<1%" : String.format(Locale.ROOT, "%.0f%%", p);
    }

    static String num(double v, int decimals) {
        // The decimal count goes into the pattern, so num(19.96, 1) gives "20.0".
        return Double.isNaN(v) ? "n/a" : String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    /** One reading as plain sentences. */
    public static List<String> describe(Bucket b, boolean hasSchedstat) {
        Derived d = new Derived(b);
        List<String> out = new ArrayList<>();
        if (!hasSchedstat) {
            out.add(YELLOW + "This host's kernel doesn't expose per-thread scheduler stats,");
            out.add(YELLOW + "so time spent waiting for a CPU can't be measured here.");
            // The tick part is dropped when tickMs is NaN, which happens when no ticks were timed.
            out.add(GRAY + "TPS " + WHITE + num(d.tps, 1)
                    + (Double.isNaN(d.tickMs) ? "" : GRAY + " · tick " + WHITE + ms(d.tickMs)));
            return out;
        }
        // The tick breakdown appears only when some ticks were split; a NaN tickMs here still
        // renders as "n/a".
        if (!Double.isNaN(d.tickWorkMs))
            out.add(GRAY + "Average tick " + WHITE + ms(d.tickMs) + GRAY + ": work " + WHITE + ms(d.tickWorkMs)
                    + GRAY + " · waiting for a CPU " + GREEN + ms(d.tickWaitMs) + GRAY + " · other " + WHITE
                    + ms(d.tickOtherMs));
        out.add(GRAY + "Each second the main thread worked " + WHITE + ms(d.busyPerSecondMs) + GRAY
                + ", waited for a CPU " + GREEN + ms(d.waitPerSecondMs) + GRAY + ", was idle or blocked " + WHITE
                + ms(d.idlePerSecondMs));
        out.add(GRAY + "It waited " + GREEN + pct(d.waitShare) + GRAY + " of the time it wanted a core" + GRAY
                + " · worst second " + WHITE + ms(d.maxWaitInSecondMs));
        // The attribution line is shown only when wait was recorded. The unattributable part is
        // added only when it is positive, and a NaN share fails that test, so it is hidden.
        if (b.waitUs() > 0)
            out.add(GRAY + "  at your plan's CPU limit " + WHITE + pct(d.capShare) + GRAY + " · behind your server's other threads "
                    + WHITE + pct(d.selfShare) + GRAY + " · other work on your cores "
                    + WHITE + pct(d.outsideShare)
                    + (d.unattrShare > 0 ? GRAY + " · not attributable here " + WHITE + pct(d.unattrShare) : ""));
        out.add(GRAY + "TPS " + WHITE + num(d.tps, 1) + GRAY + " · your other threads " + WHITE
                + num(d.otherThreadsCores, 2) + GRAY + " cores" + GRAY + " · other work on your cores " + WHITE
                + num(d.foreignCores, 2) + GRAY + " cores" + GRAY + " · VM steal " + WHITE
                + (Double.isNaN(d.stealPct) ? "n/a" : num(d.stealPct, 1) + "%") + GRAY + " · players "
                + WHITE + num(d.avgPlayers, 1) + GRAY + " avg");
        return out;
    }

    public static String footer() {
        return DARK_GRAY + "TickWait by Northwind Labs · how to read this: northwind.example/tickwait";
    }

    /** Calendar duration: 3 min / 4 h 12 min / 12 d 7 h. */
    public static String duration(long minutes) {
        // For example, 59 gives "59 min" and 252 gives h = 4, so "4 h 12 min". At 2880, h = 48 and
        // the result is "2 d 0 h", because minutes are dropped from 48 hours on.
        if (minutes < 60) return minutes + " min";
        long h = minutes / 60;
        if (h < 48) return h + " h " + (minutes % 60) + " min";
        return (h / 24) + " d " + (h % 24) + " h";
    }
}
