/*
 * Enables the server side by writing the default config, starting the berlioz:main messaging and
 * broadcast setup, and binding the /berlioz command executor; disabling only logs.
 */
package vai.berlioz;

import java.util.Objects;

import org.bukkit.plugin.java.JavaPlugin;

import shadow.io.papermc.paperlib.PaperLib;

import vai.berlioz.command.BerliozCommand;
import vai.berlioz.network.BerliozNetwork;

/**
 * Main plugin class for Berlioz (Server-side).
 */
public class BerliozServer extends JavaPlugin {

    @Override
    public void onEnable() {
        PaperLib.suggestPaper(this);
        // This must run before BerliozNetwork.init, which reads ambient-grace-seconds from this
        // config.
        saveDefaultConfig();

        // Set up the plugin-messaging plumbing (channel registration + packet dispatch).
        BerliozNetwork.init(this);

        // getCommand returns null if plugin.yml lacks the entry, so enabling fails here with that
        // message.
        Objects.requireNonNull(getCommand("berlioz"), "command 'berlioz' missing from plugin.yml")
                .setExecutor(new BerliozCommand());

        getLogger().info("BerliozServer enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("BerliozServer disabled.");
    }
}
