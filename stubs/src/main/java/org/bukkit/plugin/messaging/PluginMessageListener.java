// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Gets the messages that clients send on a plugin channel. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
