/*
 * Stand-in for the server API (Bukkit): runs tasks on the main thread by tick, or off it.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

  /** Runs on the main thread after {@code delay} ticks, then every {@code period} ticks. */
  BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

  /** Runs on the main thread at the next tick. */
  BukkitTask runTask(Plugin plugin, Runnable task);

  /** Runs off the main thread. */
  BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
