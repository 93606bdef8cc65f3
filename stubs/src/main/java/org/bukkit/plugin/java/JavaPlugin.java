// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** A plug-in, loaded from the {@code plugin.yml} on the class path. */
public abstract class JavaPlugin {

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /**
     * Creates the class that {@code plugin.yml}'s {@code main:} names, with its data folder
     * {@code plugins/<name>/} and the commands the file lists; logs go to {@code server}'s output.
     */
    public static JavaPlugin load(Server server) throws ReflectiveOperationException {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(resource("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"))
                .getDeclaredConstructor().newInstance();
        String name = description.getString("name");
        String version = description.getString("version");
        plugin.server = server;
        plugin.meta = () -> version;
        plugin.dataFolder = new File(server.getPluginsFolder(), name);
        plugin.logger = new Logger(name, null) {};
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.output("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        ConfigurationSection commands = description.getConfigurationSection("commands");
        if (commands != null) {
            commands.getKeys(false).forEach(command -> plugin.commands.put(command, new PluginCommand()));
        }
        return plugin;
    }

    public Server getServer() {
        return server;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The command of that name from {@code plugin.yml}, or {@code null}. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the bundled {@code config.yml} into the data folder unless it is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = resource("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's {@code config.yml}, with the bundled one's values as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            try (Reader reader = new InputStreamReader(resource("config.yml"), StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void onEnable() {}

    public void onDisable() {}

    private static InputStream resource(String name) throws IOException {
        InputStream in = JavaPlugin.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " is not on the class path");
        }
        return in;
    }
}
