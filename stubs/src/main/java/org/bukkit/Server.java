/*
 * Stand-in for the server API (Bukkit): the server, as far as the plug-in reaches it.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

  boolean isPrimaryThread();

  Collection<?> getOnlinePlayers();

  String getName();

  String getVersion();

  String getBukkitVersion();

  PluginManager getPluginManager();

  BukkitScheduler getScheduler();
}
