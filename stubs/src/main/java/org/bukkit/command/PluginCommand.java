/*
 * Stand-in for the server API (Bukkit): a command that a plug-in declares in its plugin.yml,
 * handed to the executor and tab completer that the plug-in sets.
 */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public final class PluginCommand extends Command {

  private CommandExecutor executor;
  private TabCompleter completer;

  public PluginCommand(String name) {
    super(name);
  }

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  public void setTabCompleter(TabCompleter completer) {
    this.completer = completer;
  }

  /** False when no executor is set or it refuses the line. */
  public boolean execute(CommandSender sender, String label, String[] args) {
    return executor != null && executor.onCommand(sender, this, label, args);
  }

  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    List<String> offers = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    return offers == null ? Collections.<String>emptyList() : offers;
  }
}
