/*
 * Stand-in for the server API (Bukkit): the order listeners run in, first to last; only the two
 * priorities that the plug-in uses.
 */
package org.bukkit.event;

public enum EventPriority {
  LOWEST,
  MONITOR
}
