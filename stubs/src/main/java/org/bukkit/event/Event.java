/*
 * Stand-in for the server API (Bukkit): something the server fires to registered listeners.
 */
package org.bukkit.event;

public abstract class Event {
}
