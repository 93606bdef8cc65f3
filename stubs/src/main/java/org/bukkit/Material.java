// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit;

/** Block types. */
public enum Material {
    /**
     * Bukkit's Material has every block and item; this has five.
     */
    AIR, STONE, COMMAND_BLOCK, CHAIN_COMMAND_BLOCK, REPEATING_COMMAND_BLOCK
}
