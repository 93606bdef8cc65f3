// Stand-in for PaperLib, a helper that plug-ins shade in, which no registry here serves.
package shadow.io.papermc.paperlib;

import org.bukkit.plugin.java.JavaPlugin;

/** Helpers for plug-ins that run best on Paper. */
public final class PaperLib {

    private PaperLib() {}

    /** Logs a suggestion to run Paper when the server lacks Paper's API. */
    public static void suggestPaper(JavaPlugin plugin) {
        try {
            Class.forName("io.papermc.paper.plugin.configuration.PluginMeta");
        } catch (ClassNotFoundException e) {
            plugin.getLogger().warning("This plug-in works better on Paper: https://papermc.io/");
        }
    }
}
