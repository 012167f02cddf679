/*
 * Stand-in for the server API (Bukkit): whoever typed a command.
 */
package org.bukkit.command;

public interface CommandSender {

  void sendMessage(String message);
}
