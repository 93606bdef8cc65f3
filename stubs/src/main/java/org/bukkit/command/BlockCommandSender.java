// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.command;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.Block;

/** A command block running a command; it holds every permission. */
public class BlockCommandSender extends CommandSender {

    private final Block block;

    /** The command block at {@code block}, named {@code @X,Y,Z}. */
    public BlockCommandSender(Server server, Block block) {
        super(server, name(block.getLocation()));
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    private static String name(Location at) {
        return "@" + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ();
    }
}
