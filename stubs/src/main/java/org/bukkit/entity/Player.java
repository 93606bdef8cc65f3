// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A player online, whose client listens on the plugin channels it was given. It keeps the
 * plugin messages delivered to it, in order.
 */
public class Player extends CommandSender {

    private final UUID id;
    private final Set<String> channels;
    private final Set<String> permissions = new HashSet<>();
    private final List<byte[]> pluginMessages = new ArrayList<>();
    private Location location;

    /** {@code name} at {@code location}, with a client that listens on {@code channels}. */
    public Player(Server server, String name, Location location, Set<String> channels) {
        super(server, name);
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location.clone();
        this.channels = Set.copyOf(channels);
    }

    /** The player's id, derived from the name as an offline-mode server does. */
    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void teleport(Location to) {
        location = to.clone();
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    /** Grants {@code permission}; a player starts with none. */
    public void grant(String permission) {
        permissions.add(permission);
    }

    public Set<String> getListeningPluginChannels() {
        return channels;
    }

    /**
     * Delivers {@code message} on {@code channel}, which {@code plugin} must have registered as
     * outgoing; a client that doesn't listen on it gets nothing.
     */
    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        if (!getServer().getMessenger().isOutgoingChannelRegistered(plugin, channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered as outgoing");
        }
        if (!channels.contains(channel)) {
            return;
        }
        pluginMessages.add(message.clone());
        String body = HexFormat.of().formatHex(message, 1, message.length);
        getServer().output(getName() + " <- " + message[0] + (body.isEmpty() ? "" : " " + body));
    }

    /** The plugin messages delivered to this player's client, in order. */
    public List<byte[]> getPluginMessages() {
        return pluginMessages;
    }
}
