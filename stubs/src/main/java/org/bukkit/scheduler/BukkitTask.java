/*
 * Stand-in for the server API (Bukkit): a scheduled task; the plug-in keeps none, so it has no
 * members here.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
}
