/*
 * Stand-in for the server API (Paper): fired on the main thread at the end of each tick.
 */
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;

public class ServerTickEndEvent extends Event {
}
