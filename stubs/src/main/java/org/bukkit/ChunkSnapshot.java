// Stand-in for the Paper API: ChunkSnapshot, the block types of a chunk at one moment.
package org.bukkit;

import java.util.Map;

public class ChunkSnapshot {
    private final World world;
    private final int x, z;
    private final Map<Integer, Material> tipi;

    ChunkSnapshot(World world, int x, int z, Map<Integer, Material> tipi) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.tipi = tipi;
    }

    public int getX() { return x; }
    public int getZ() { return z; }

    /** x and z inside the chunk (0..15). */
    public Material getBlockType(int lx, int y, int lz) {
        Material m = tipi.get(Chunk.indice(lx, y, lz));
        return m != null ? m : world.generato(y);
    }
}
