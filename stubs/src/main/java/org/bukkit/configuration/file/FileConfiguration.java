// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** A configuration kept in a file. */
public abstract class FileConfiguration extends ConfigurationSection {

    /**
     * Bukkit's save(File) is concrete; here it is abstract.
     */
    protected FileConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** Writes this configuration to {@code file}. */
    public abstract void save(File file) throws IOException;
}
