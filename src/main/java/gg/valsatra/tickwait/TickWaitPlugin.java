/*
 * Builds the measurement pipeline when the server enables the plugin, and takes it down on
 * disable. Enabling refuses to run on Folia. It records the main thread's kernel tid and schedules
 * a per-tick counter on the main thread. It then detects the cgroup, subscribes to Paper's tick
 * events, and combines all of these into one SystemSource. A single daemon thread calls the
 * sampler every second; each call takes a reading from the source and adds it to the MinuteStore.
 * Command handlers reach the shared objects through the package-private accessors.
 */
package gg.valsatra.tickwait;

import gg.valsatra.tickwait.measure.CgroupCpu;
import gg.valsatra.tickwait.measure.KernelParsers;
import gg.valsatra.tickwait.measure.PaperTicks;
import gg.valsatra.tickwait.measure.ProcFs;
import gg.valsatra.tickwait.measure.Sampler;
import gg.valsatra.tickwait.measure.SystemSource;
import gg.valsatra.tickwait.measure.TickCounter;
import gg.valsatra.tickwait.report.Environment;
import gg.valsatra.tickwait.share.SharedLog;
import gg.valsatra.tickwait.sums.MinuteStore;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class TickWaitPlugin extends JavaPlugin {

  private ProcFs fs;
  private CgroupCpu cgroup;
  private SystemSource source;
  private PaperTicks paper;
  private MinuteStore store;
  private SharedLog shared;
  private ScheduledExecutorService executor;

  @Override
  public void onEnable() {
    // Checked before any state is built, so on Folia every field stays null and the null checks in
    // onDisable skip all cleanup.
    if (isFolia()) {
      getLogger()
          .warning("TickWait doesn't support Folia yet "
              + "(it has no single main thread). Disabling.");
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    // Writes the bundled config only when none exists, so keep-days and the labels below read
    // either user values or the defaults.
    saveDefaultConfig();
    fs = ProcFs.system();
    // The main thread's tid is only known when enabling runs on it.
    boolean mainThreadOk = Bukkit.isPrimaryThread();
    // -1 marks the tid as unknown for both schedstatPathFor and SystemSource.
    long mainTid = mainThreadOk ? SystemSource.currentThreadTid(fs) : -1;
    // Counts server ticks on the main thread, once per tick.
    TickCounter ticks = new TickCounter(() -> Bukkit.getOnlinePlayers().size());
    // Delay and period are both one tick, so the counter runs on the main thread every tick,
    // starting with the next one.
    getServer().getScheduler().runTaskTimer(this, ticks, 1L, 1L);

    cgroup = CgroupCpu.detect(fs);
    paper = new PaperTicks();
    // The boolean that register returns is ignored here; whether the event path is live is read
    // later through paper.active().
    paper.register(this, getLogger(), SystemSource.schedstatPathFor(fs, mainTid));
    source = new SystemSource(fs, cgroup, mainTid, ticks, paper);

    // Minutes older than keep-days, default 7, are the store's to drop.
    store = new MinuteStore(getDataFolder().toPath().resolve("minutes.csv"),
        getConfig().getInt("keep-days", 7));
    shared = new SharedLog(getDataFolder().toPath().resolve("shared.tsv"));
    try {
      // The current minute index is epoch milliseconds divided by 60 000, floored; for example,
      // 125 000 ms is minute 2.
      int loaded = store.load(Math.floorDiv(System.currentTimeMillis(), 60_000L));
      if (loaded > 0) {
        getLogger().info("Loaded " + loaded + " measured minutes.");
      }
    } catch (IOException e) {
      // An unreadable store is logged and measuring continues with whatever load left in memory.
      getLogger().log(Level.WARNING, "Couldn't read stored minutes; starting fresh", e);
    }

    // The sink wraps the checked IOException from store.add in a RuntimeException, because the
    // consumer lambda cannot throw a checked exception.
    Sampler sampler = new Sampler(source::take, s -> {
      try {
        store.add(s);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }, getLogger());
    executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "TickWait sampler");
      // A daemon thread does not keep the JVM alive if shutdown skips onDisable.
      t.setDaemon(true);
      return t;
    });
    // The first step runs at once, then once a second. On one thread, an overrunning step delays
    // the next step instead of overlapping it.
    executor.scheduleAtFixedRate(sampler::step, 0, 1, TimeUnit.SECONDS);

    PluginCommand command = getCommand("tickwait");
    // getCommand gives null when the command is not declared in plugin.yml; the plugin then
    // measures without a command.
    if (command != null) {
      TickWaitCommand handler = new TickWaitCommand(this);
      command.setExecutor(handler);
      command.setTabCompleter(handler);
    }

    // A NaN limit, meaning no quota or no cgroup, is printed as unknown.
    double limit = source.limitCores();
    getLogger().info(String.format(Locale.ROOT,
        "Measuring. main-thread wait: %s · cgroup: %s · CPU limit: %s"
            + " · per-tick split: %s",
        source.hasSchedstat() ? "yes" : "not exposed by this kernel",
        cgroup.version().name().toLowerCase(Locale.ROOT),
        Double.isNaN(limit) ? "unknown" : String.format(Locale.ROOT, "%.2f cores", limit),
        paper.active() ? "yes (Paper tick events)" : "no (needs Paper's tick events)"));
  }

  @Override
  public void onDisable() {
    // Each field is null when enabling stopped early, as on Folia, so each cleanup step is
    // guarded.
    if (paper != null) {
      paper.close();
    }
    if (executor != null) {
      // shutdownNow interrupts a running step; the wait is capped at two seconds.
      executor.shutdownNow();
      try { // a stuck disk write must not hang shutdown
        executor.awaitTermination(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that awaitTermination cleared, so the server's shutdown
        // still sees it.
        Thread.currentThread().interrupt();
      }
    }
    if (store != null) {
      try {
        // Runs even if the sampler did not stop in time, so the minute in progress is still
        // written.
        store.flush();
      } catch (IOException e) {
        getLogger().log(Level.WARNING, "Couldn't save the last minute", e);
      }
    }
  }

  // Folia ticks per region with no single main thread, which this plugin measures.
  private static boolean isFolia() {
    try {
      // The mere presence of this class on the classpath is taken as the Folia marker.
      Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  MinuteStore store() {
    return store;
  }

  SharedLog shared() {
    return shared;
  }

  SystemSource source() {
    return source;
  }

  boolean paperTicks() {
    // False until enabling has created and registered PaperTicks.
    return paper != null && paper.active();
  }

  /** A snapshot of the environment the measurements are taken in. */
  Environment environment() {
    // The file is absent off Linux, which gives a null kernel; trim removes the trailing newline.
    String kernel = fs.readOrNull("/proc/sys/kernel/osrelease");
    return new Environment(
        System.getProperty("os.name") + " " + System.getProperty("os.arch"),
        kernel == null ? null : kernel.trim(),
        System.getProperty("java.version") + " ("
            + System.getProperty("java.vendor") + ")",
        Bukkit.getName(),
        Bukkit.getVersion(),
        Bukkit.getBukkitVersion(),
        KernelParsers.cpuModel(fs.readOrNull("/proc/cpuinfo")),
        cgroup.version() == CgroupCpu.Version.NONE
            ? "none" : cgroup.version().name().toLowerCase(Locale.ROOT),
        source.allowedCpus(),
        cgroup.limitCores(),
        source.hasSchedstat(),
        source.hasSteal(),
        paperTicks(),
        source.procStatVirtual());
  }

  /** The configured label, cleaned. */
  String label(String key) {
    // A missing key becomes an empty string before cleaning.
    return Labels.clean(getConfig().getString(key, ""));
  }

  void setLabel(String key, String value) {
    // The cleaned value is stored and written to disk at once, so it survives a restart.
    getConfig().set(key, Labels.clean(value));
    saveConfig();
  }

  String uploadUrl() {
    // A built-in address is used when upload-url is unset.
    return getConfig().getString("upload-url",
        "https://api.stats-host.example/v1/public/tickwait/reports");
  }
}
