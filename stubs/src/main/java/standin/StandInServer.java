/*
 * Stand-in for the server (Paper) that loads the plug-in: no game, no world, no players. It reads
 * plugin.yml from the plug-in jar, creates its main class, gives it the data folder
 * plugins/<name> under the working directory, and enables it on the main thread, "Server thread".
 * Then it ticks 20 times a second on that thread: tick-start event, due tasks, the console lines
 * typed since the last tick, tick-end event. A console line is a command (a leading / is
 * optional); one that ends in a tab prints what the command's tab completer offers; "stop"
 * disables the plug-in and exits.
 *
 * Usage: java -jar standin-server.jar <plug-in jar>
 */
package standin;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.event.server.ServerTickStartEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One object serves as server, plugin manager and scheduler, so getPluginManager and getScheduler
 * hand back this same instance; listeners and tasks sit in plain lists that the main thread reads
 * each tick, and only the task list is guarded, by its own lock in schedule, runDueTasks and
 * disablePlugin.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {

  private static final long TICK_NANOS = 50_000_000L;
  private static final Logger LOG = Logger.getLogger("Server");

  private final File pluginJar;
  private final LinkedBlockingQueue<String> console = new LinkedBlockingQueue<>();
  private final List<Registration> listeners = new ArrayList<>();
  private final List<Task> tasks = new ArrayList<>();
  private final ExecutorService async = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "Server async");
    t.setDaemon(true);
    return t;
  });
  private final CommandSender consoleSender =
      message -> LOG.info(message.replaceAll("§.", ""));
  private Thread mainThread;
  private volatile long tick;
  private volatile boolean running = true;
  private JavaPlugin plugin;

  private StandInServer(File pluginJar) {
    this.pluginJar = pluginJar;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: java -jar standin-server.jar <plug-in jar>");
      System.exit(2);
    }
    logToConsole();
    StandInServer server = new StandInServer(new File(args[0]));
    Bukkit.setServer(server);
    Thread reader = new Thread(server::readConsole, "Console reader");
    reader.setDaemon(true);
    reader.start();
    server.mainThread = new Thread(server::run, "Server thread");
    server.mainThread.start();
    server.mainThread.join();
    System.exit(0);
  }

  private void readConsole() {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    try {
      for (String line; (line = in.readLine()) != null; ) {
        console.add(line);
      }
    } catch (IOException e) {
      LOG.log(Level.WARNING, "Console closed", e);
    }
  }

  /** Log lines look like "[12:00:00 INFO]: [TickWait] message", on standard output. */
  private static void logToConsole() {
    DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");
    Handler handler = new StreamHandler(System.out, new Formatter() {
      @Override
      public String format(LogRecord r) {
        String name = r.getLoggerName();
        StringBuilder sb = new StringBuilder("[").append(LocalTime.now().format(time)).append(' ')
            .append(r.getLevel()).append("]: ")
            .append("Server".equals(name) || name == null ? "" : "[" + name + "] ")
            .append(formatMessage(r)).append(System.lineSeparator());
        if (r.getThrown() != null) {
          StringWriter trace = new StringWriter();
          r.getThrown().printStackTrace(new PrintWriter(trace));
          sb.append(trace);
        }
        return sb.toString();
      }
    }) {
      @Override
      public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
      }
    };
    Logger root = Logger.getLogger("");
    for (Handler h : root.getHandlers()) {
      root.removeHandler(h);
    }
    root.addHandler(handler);
  }

  private void run() {
    enablePlugin();
    LOG.info("Done. Type a command (/tickwait help), or stop.");
    long next = System.nanoTime();
    while (running) {
      tick++;
      callEvent(new ServerTickStartEvent());
      runDueTasks();
      String line;
      while (running && (line = console.poll()) != null) {
        handle(line);
      }
      callEvent(new ServerTickEndEvent());
      next += TICK_NANOS;
      long sleep = next - System.nanoTime();
      if (sleep > 0) {
        try {
          Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        } catch (InterruptedException e) {
          return;
        }
      } else {
        next = System.nanoTime();
      }
    }
  }

  private void enablePlugin() {
    try {
      URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()},
          StandInServer.class.getClassLoader());
      PluginDescriptionFile description;
      try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
        if (yml == null) {
          throw new IllegalArgumentException("no plugin.yml in " + pluginJar);
        }
        description = new PluginDescriptionFile(yml);
      }
      plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
          .getDeclaredConstructor().newInstance();
      plugin.init(this, description, new File("plugins", description.getName()), loader);
      LOG.info("Enabling " + description.getName() + " v" + description.getVersion());
      plugin.onEnable();
    } catch (Exception | LinkageError e) {
      LOG.log(Level.SEVERE, "Could not load or enable " + pluginJar, e);
      plugin = null;
    }
  }

  private void handle(String raw) {
    boolean tab = raw.endsWith("\t");
    String line = (tab ? raw.substring(0, raw.length() - 1) : raw).replaceFirst("^\\s*/?", "");
    if (!tab && "stop".equals(line.trim())) {
      LOG.info("Stopping the server");
      if (plugin != null) {
        disablePlugin(plugin);
      }
      running = false;
      return;
    }
    String[] words = tab ? line.split(" ", -1) : line.trim().split("\\s+");
    if (words[0].isEmpty()) {
      return;
    }
    PluginCommand command = plugin == null ? null : plugin.getCommand(words[0]);
    if (command == null) {
      LOG.info("Unknown command: " + words[0]);
      return;
    }
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    try {
      if (tab) {
        LOG.info("Tab: " + String.join(" ", command.tabComplete(consoleSender, words[0], args)));
      } else {
        command.execute(consoleSender, words[0], args);
      }
    } catch (RuntimeException e) {
      LOG.log(Level.SEVERE, "Unhandled exception in /" + words[0], e);
    }
  }

  private void callEvent(Event event) {
    for (Registration r : new ArrayList<>(listeners)) {
      if (r.type.isInstance(event)) {
        try {
          r.executor.execute(r.listener, event);
        } catch (RuntimeException e) {
          LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
        }
      }
    }
  }

  private void runDueTasks() {
    List<Task> due = new ArrayList<>();
    synchronized (tasks) {
      for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
        Task t = it.next();
        if (t.nextTick <= tick) {
          due.add(t);
          if (t.period > 0) {
            t.nextTick = tick + t.period;
          } else {
            it.remove();
          }
        }
      }
    }
    for (Task t : due) {
      try {
        t.body.run();
      } catch (RuntimeException e) {
        LOG.log(Level.WARNING, "A task of " + t.owner.getDescription().getName() + " threw", e);
      }
    }
  }

  private BukkitTask schedule(Plugin owner, Runnable body, long delay, long period) {
    Task t = new Task(owner, body, tick + Math.max(1, delay), period);
    synchronized (tasks) {
      tasks.add(t);
    }
    return t;
  }

  @Override
  public boolean isPrimaryThread() {
    return Thread.currentThread() == mainThread;
  }

  @Override
  public Collection<?> getOnlinePlayers() {
    // No player ever joins this server, so the collection is always empty, unlike a live Paper
    // server.
    return Collections.emptyList();
  }

  @Override
  public String getName() {
    return "StandIn";
  }

  @Override
  public String getVersion() {
    return "stand-in server 1.0";
  }

  @Override
  public String getBukkitVersion() {
    return "stand-in";
  }

  @Override
  public PluginManager getPluginManager() {
    return this;
  }

  @Override
  public BukkitScheduler getScheduler() {
    return this;
  }

  @Override
  public void registerEvent(Class<? extends Event> event, Listener listener,
      EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    // The ignoreCancelled flag is dropped, so every matching listener gets the event, whereas
    // Bukkit skips a cancelled event for a listener registered with ignoreCancelled true.
    listeners.add(new Registration(event, listener, priority, executor, plugin));
    listeners.sort(Comparator.comparing(r -> r.priority));
  }

  /** Takes the plug-in's listeners and tasks away, then calls its onDisable. */
  @Override
  public void disablePlugin(Plugin p) {
    if (p != plugin) {
      return;
    }
    // Listeners and tasks are removed before onDisable runs, which is the reverse of Bukkit, where
    // onDisable runs first and the plug-in's tasks and listeners are cancelled after it; a task
    // scheduled from onDisable here stays in the list.
    plugin = null;
    listeners.removeIf(r -> r.owner == p);
    synchronized (tasks) {
      tasks.removeIf(t -> t.owner == p);
    }
    LOG.info("Disabling " + p.getDescription().getName());
    try {
      p.onDisable();
    } catch (RuntimeException e) {
      LOG.log(Level.SEVERE, "Error while disabling " + p.getDescription().getName(), e);
    }
  }

  @Override
  public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
    return schedule(owner, task, delay, Math.max(1, period));
  }

  @Override
  public BukkitTask runTask(Plugin owner, Runnable task) {
    return schedule(owner, task, 1, 0);
  }

  @Override
  public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
    async.execute(task);
    return new BukkitTask() {};
  }

  private static final class Registration {
    final Class<? extends Event> type;
    final Listener listener;
    final EventPriority priority;
    final EventExecutor executor;
    final Plugin owner;

    Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
        EventExecutor executor, Plugin owner) {
      this.type = type;
      this.listener = listener;
      this.priority = priority;
      this.executor = executor;
      this.owner = owner;
    }
  }

  private static final class Task implements BukkitTask {
    final Plugin owner;
    final Runnable body;
    final long period;
    long nextTick;

    Task(Plugin owner, Runnable body, long nextTick, long period) {
      this.owner = owner;
      this.body = body;
      this.nextTick = nextTick;
      this.period = period;
    }
  }
}
