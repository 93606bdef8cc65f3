// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The running server: its folder, worlds, online players, plugin channels, scheduler and the one
 * plug-in it loads. Each packet, chat message and log line goes to its output as one line.
 */
public class Server {

    private final File folder;
    private final Consumer<String> output;
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender(this, "console") {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;

    /** A server in {@code folder} whose lines go to {@code output}; the one that {@link Bukkit} reaches. */
    public Server(File folder, Consumer<String> output) {
        this.folder = folder;
        this.output = output;
        Bukkit.setServer(this);
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    /** Writes one line to the server's output. */
    public void output(String line) {
        output.accept(line);
    }

    /** The world of that name, created when first named. */
    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that name, or {@code null}. */
    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** {@code name} joins at {@code at}; {@code mod}: the client has Berlioz and listens on {@code berlioz:main}. */
    public Player join(String name, boolean mod, Location at) {
        Player player = new Player(this, name, at, mod ? Set.of("berlioz:main") : Set.of());
        players.put(name, player);
        return player;
    }

    /** {@code player} leaves, after the quit event has reached the listeners. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
    }

    /** Lets one tick pass. */
    public void tick() {
        scheduler.tick();
    }

    /**
     * Runs {@code commandLine} (a leading {@code /} optional) as {@code sender}.
     *
     * @return {@code false} when no such command is registered
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        command.execute(sender, words[0], args);
        return true;
    }

    /** Loads the plug-in that {@code plugin.yml} names, as Paper does, and enables it. */
    public JavaPlugin enablePlugin() throws ReflectiveOperationException {
        plugin = JavaPlugin.load(this);
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugin() {
        plugin.onDisable();
    }
}
