// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /** Runs {@code command} for {@code sender}; {@code false} when it was misused. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
