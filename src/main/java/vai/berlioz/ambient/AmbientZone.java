package vai.berlioz.ambient;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

/**
 * An ambient zone: the box between two opposite corner blocks (both included) in one world,
 * whose {@code urls} play in turn to the Berlioz players standing inside it.
 *
 * @param id    the zone's identity
 * @param name  the name shown in the client's zone editor
 * @param world the UUID of the zone's world
 * @param x1    x of the first corner block
 * @param y1    y of the first corner block
 * @param z1    z of the first corner block
 * @param x2    x of the opposite corner block
 * @param y2    y of the opposite corner block
 * @param z2    z of the opposite corner block
 * @param urls  the tracks, in playing order
 */
public record AmbientZone(UUID id, String name, UUID world,
                          int x1, int y1, int z1, int x2, int y2, int z2,
                          List<String> urls) {

    /** Whether {@code loc} is in this zone's world and its block lies inside the box. */
    public boolean contains(Location loc) {
        return inWorld(loc)
                && between(loc.getBlockX(), x1, x2)
                && between(loc.getBlockY(), y1, y2)
                && between(loc.getBlockZ(), z1, z2);
    }

    /**
     * Squared distance from the block at {@code loc} to the centre of the box; infinite for a
     * location in another world.
     */
    public double centerDistanceSq(Location loc) {
        if (!inWorld(loc)) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = loc.getBlockX() - (x1 + x2) / 2.0;
        double dy = loc.getBlockY() - (y1 + y2) / 2.0;
        double dz = loc.getBlockZ() - (z1 + z2) / 2.0;
        return dx * dx + dy * dy + dz * dz;
    }

    private boolean inWorld(Location loc) {
        return loc.getWorld() != null && world.equals(loc.getWorld().getUID());
    }

    private static boolean between(int value, int a, int b) {
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }
}
