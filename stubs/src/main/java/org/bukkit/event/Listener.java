// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.event;

/** An object whose {@link EventHandler} methods the server calls. */
public interface Listener {
}
