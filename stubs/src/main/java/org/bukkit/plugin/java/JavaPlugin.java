/*
 * Stand-in for the server API (Bukkit): the base class of a plug-in. The stand-in server creates
 * the plug-in's main class, hands it its server, description, data folder and class loader
 * through init, then enables it.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Keeps what init hands over, the declared commands by lower-cased name, and a config built on
 * first getConfig from the bundled config.yml, then loaded from the data folder's copy when one
 * exists.
 */
public abstract class JavaPlugin implements Plugin {

  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;
  private ClassLoader loader;
  private Logger logger;
  private FileConfiguration config;
  private final Map<String, PluginCommand> commands = new HashMap<>();

  public final void init(Server server, PluginDescriptionFile description, File dataFolder,
      ClassLoader loader) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
    this.loader = loader;
    this.logger = Logger.getLogger(description.getName());
    for (String name : description.getCommands()) {
      commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name));
    }
  }

  @Override
  public void onEnable() {
  }

  @Override
  public void onDisable() {
  }

  @Override
  public final PluginDescriptionFile getDescription() {
    return description;
  }

  public final Logger getLogger() {
    return logger;
  }

  public final Server getServer() {
    return server;
  }

  public final File getDataFolder() {
    return dataFolder;
  }

  /** The command declared under this name in plugin.yml, or null. */
  public PluginCommand getCommand(String name) {
    return commands.get(name.toLowerCase(Locale.ROOT));
  }

  private File configFile() {
    return new File(dataFolder, "config.yml");
  }

  /** Copies the bundled config.yml into the data folder unless one is there. */
  public void saveDefaultConfig() {
    File file = configFile();
    if (file.exists()) {
      return;
    }
    // A jar without config.yml copies nothing and throws nothing here, while Bukkit's
    // saveDefaultConfig throws IllegalArgumentException in that case.
    try (InputStream in = loader.getResourceAsStream("config.yml")) {
      if (in != null) {
        dataFolder.mkdirs();
        Files.copy(in, file.toPath());
      }
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save config.yml", e);
    }
  }

  public FileConfiguration getConfig() {
    if (config == null) {
      try (InputStream in = loader.getResourceAsStream("config.yml")) {
        config = new FileConfiguration(FileConfiguration.read(in));
      } catch (IOException e) {
        config = new FileConfiguration(new HashMap<String, Object>());
      }
      try {
        if (configFile().exists()) {
          config.load(configFile());
        }
      } catch (IOException | RuntimeException e) {
        logger.log(Level.SEVERE, "Could not load config.yml", e);
      }
    }
    return config;
  }

  public void saveConfig() {
    try {
      getConfig().save(configFile());
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save config.yml", e);
    }
  }
}
