// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /** Makes {@code running} the server that the static calls reach. */
    public static void setServer(Server running) {
        server = running;
    }

    /** The running server's scheduler. */
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** The players online now. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** The online player with that id, or {@code null}. */
    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }
}
