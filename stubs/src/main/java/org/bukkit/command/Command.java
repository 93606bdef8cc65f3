// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.command;

/** A command that the server runs. */
public class Command {
}
