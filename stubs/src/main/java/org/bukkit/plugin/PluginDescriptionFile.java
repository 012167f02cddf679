/*
 * Stand-in for the server API (Bukkit): what a plug-in's plugin.yml declares: its name, version,
 * main class and commands.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public final class PluginDescriptionFile {

  private final String name;
  private final String version;
  private final String main;
  private final Set<String> commands;

  public PluginDescriptionFile(InputStream pluginYml) {
    Map<String, Object> yml = FileConfiguration.read(pluginYml);
    // A missing key gives the string "null" in this stub, whereas Bukkit's own class throws
    // InvalidDescriptionException.
    name = String.valueOf(yml.get("name"));
    version = String.valueOf(yml.get("version"));
    main = String.valueOf(yml.get("main"));
    Object declared = yml.get("commands");
    commands = declared instanceof Map
        ? FileConfiguration.strings((Map<?, ?>) declared).keySet()
        : Collections.<String>emptySet();
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getMain() {
    return main;
  }

  public Set<String> getCommands() {
    return commands;
  }
}
