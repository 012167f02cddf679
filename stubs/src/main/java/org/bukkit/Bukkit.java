/*
 * Stand-in for the server API (Bukkit): the static face of the running server, holding only
 * what the plug-in calls. The stand-in server sets itself here before it loads the plug-in.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

  private static Server server;

  private Bukkit() {}

  public static void setServer(Server s) {
    server = s;
  }

  public static boolean isPrimaryThread() {
    return server.isPrimaryThread();
  }

  public static Collection<?> getOnlinePlayers() {
    return server.getOnlinePlayers();
  }

  public static String getName() {
    return server.getName();
  }

  public static String getVersion() {
    return server.getVersion();
  }

  public static String getBukkitVersion() {
    return server.getBukkitVersion();
  }

  public static PluginManager getPluginManager() {
    return server.getPluginManager();
  }

  public static BukkitScheduler getScheduler() {
    return server.getScheduler();
  }
}
