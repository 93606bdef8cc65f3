/*
 * Keeps ambient zones in a UUID-keyed map that is filled from zones.yml in the plugin data folder
 * when the store is built and written back in full after each change. Reads go to the map only:
 * get looks up by id, nearby returns zones whose centers lie within a radius, and zoneAt picks one
 * containing zone. Each save first copies the existing file to zones.yml.bak and then overwrites
 * zones.yml with every zone in memory, so a removed zone drops out of the file.
 */
package vai.berlioz.ambient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persists and queries {@link AmbientZone}s in the plugin's {@code zones.yml}, keeping
 * a {@code zones.yml.bak} backup of the previous snapshot on every save.
 */
public final class AmbientZoneStore {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Single source of truth after construction; the file is only read once, so edits made to
     * zones.yml while the server runs are overwritten by the next save.
     */
    private final Map<UUID, AmbientZone> zones = new HashMap<>();

    public AmbientZoneStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "zones.yml");
        load();
    }

    /**
     * A missing file or missing "zones" section leaves the map empty. A child that is not a
     * section is skipped silently, while any IllegalArgumentException raised while building an
     * entry, such as from a key or world that is not a valid UUID, skips only that entry with a
     * warning.
     */
    private void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("zones");
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) {
                continue;
            }
            try {
                UUID id = UUID.fromString(key);
                // A missing name falls back to an empty string, and missing coordinates read as 0
                // through getInt.
                UUID world = UUID.fromString(Objects.requireNonNullElse(s.getString("world"), ""));
                String name = Objects.requireNonNullElse(s.getString("name"), "");
                AmbientZone zone = new AmbientZone(
                        id, name, world,
                        s.getInt("x1"), s.getInt("y1"), s.getInt("z1"),
                        s.getInt("x2"), s.getInt("y2"), s.getInt("z2"),
                        s.getStringList("urls"));
                zones.put(id, zone);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Skipping malformed ambient zone: " + key);
            }
        }
    }

    /** Persists the current in-memory set, backing up any existing file first. */
    public void save() {
        // The YAML is rebuilt from scratch rather than edited, which is how entries for removed
        // zones disappear from the file.
        YamlConfiguration yaml = new YamlConfiguration();
        for (AmbientZone z : zones.values()) {
            String base = "zones." + z.id();
            yaml.set(base + ".name", z.name());
            yaml.set(base + ".world", z.world().toString());
            yaml.set(base + ".x1", z.x1());
            yaml.set(base + ".y1", z.y1());
            yaml.set(base + ".z1", z.z1());
            yaml.set(base + ".x2", z.x2());
            yaml.set(base + ".y2", z.y2());
            yaml.set(base + ".z2", z.z2());
            yaml.set(base + ".urls", new ArrayList<>(z.urls()));
        }
        try {
            File dir = plugin.getDataFolder();
            // A failed mkdirs only warns; the following save then fails and is reported as severe
            // by the catch below.
            if (!dir.exists() && !dir.mkdirs()) {
                plugin.getLogger().warning("Could not create plugin folder for zones.yml");
            }
            // Must run before yaml.save, since afterwards the file already holds the new snapshot
            // and the backup would equal it.
            backup();
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save zones.yml: " + e.getMessage());
        }
    }

    private void backup() {
        if (!file.exists()) {
            return;
        }
        File bak = new File(file.getParentFile(), file.getName() + ".bak");
        try {
            // REPLACE_EXISTING keeps just one backup generation. A failed copy only warns and the
            // save still goes ahead.
            Files.copy(file.toPath(), bak.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not back up zones.yml: " + e.getMessage());
        }
    }

    /**
     * Replaces any zone with the same id and writes the whole file at once.
     */
    public void put(AmbientZone zone) {
        zones.put(zone.id(), zone);
        save();
    }

    public void remove(UUID id) {
        // Skips the disk write when the id was not stored.
        if (zones.remove(id) != null) {
            save();
        }
    }

    public AmbientZone get(UUID id) {
        return zones.get(id);
    }

    /** All zones whose center lies within {@code radius} of {@code loc}, nearest first. */
    public List<AmbientZone> nearby(Location loc, double radius) {
        // Compares squared distances to avoid square roots, e.g. radius 10 gives 100, so a center
        // at squared distance 81 (9 blocks) is kept and one at 121 (11 blocks) is not.
        double r2 = radius * radius;
        List<AmbientZone> out = new ArrayList<>();
        for (AmbientZone z : zones.values()) {
            if (z.centerDistanceSq(loc) <= r2) {
                out.add(z);
            }
        }
        // Distances are recomputed during sorting rather than cached from the filter pass.
        out.sort(Comparator.comparingDouble(a -> a.centerDistanceSq(loc)));
        return out;
    }

    /**
     * Of the zones containing {@code loc}, the one whose center is nearest to it.
     * {@code null} if no zone contains {@code loc}.
     */
    public AmbientZone zoneAt(Location loc) {
        AmbientZone best = null;
        double bestSq = Double.MAX_VALUE;
        for (AmbientZone z : zones.values()) {
            if (z.contains(loc)) {
                double sq = z.centerDistanceSq(loc);
                // Strict less-than keeps the first zone seen on a tie, and HashMap iteration order
                // decides which that is.
                if (sq < bestSq) {
                    bestSq = sq;
                    best = z;
                }
            }
        }
        return best;
    }
}
