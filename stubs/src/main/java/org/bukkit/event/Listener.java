/*
 * Stand-in for the server API (Bukkit): marks an object that listens to events.
 */
package org.bukkit.event;

public interface Listener {
}
