/*
 * Stand-in for the server API (Paper): fired on the main thread at the start of each tick.
 */
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;

public class ServerTickStartEvent extends Event {
}
