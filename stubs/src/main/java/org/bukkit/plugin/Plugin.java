/*
 * Stand-in for the server API (Bukkit): a loaded plug-in, as the server drives it.
 */
package org.bukkit.plugin;

public interface Plugin {

  PluginDescriptionFile getDescription();

  void onEnable();

  void onDisable();
}
