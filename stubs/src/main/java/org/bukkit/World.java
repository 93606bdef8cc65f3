// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;

/** A world: its blocks (AIR where none was set) and which chunks are unloaded. */
public class World {

    private final UUID uid;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Set<List<Integer>> unloadedChunks = new HashSet<>();

    /** A world named {@code name}. */
    public World(String name) {
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The world's id, derived from its name so that it stays the same across restarts. */
    public UUID getUID() {
        return uid;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return !unloadedChunks.contains(List.of(chunkX, chunkZ));
    }

    /** Unloads the chunk at those chunk coordinates. */
    public boolean unloadChunk(int chunkX, int chunkZ) {
        return unloadedChunks.add(List.of(chunkX, chunkZ));
    }

    /** Loads the chunk at those chunk coordinates. */
    public void loadChunk(int chunkX, int chunkZ) {
        unloadedChunks.remove(List.of(chunkX, chunkZ));
    }
}
