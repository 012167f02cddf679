/*
 * Stand-in for the server API (Bukkit): delivers one event to one listener.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {

  void execute(Listener listener, Event event);
}
