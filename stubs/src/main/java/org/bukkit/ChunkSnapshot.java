// Stand-in for the Paper API: ChunkSnapshot, the block types of a chunk at one moment.
package org.bukkit;

public class ChunkSnapshot {
    interface Tipi { Material at(int lx, int y, int lz); }

    private final int x, z;
    private final Tipi tipi;

    ChunkSnapshot(int x, int z, Tipi tipi) {
        this.x = x;
        this.z = z;
        this.tipi = tipi;
    }

    public int getX() { return x; }
    public int getZ() { return z; }

    /** x and z inside the chunk (0..15). */
    public Material getBlockType(int lx, int y, int lz) { return tipi.at(lx, y, lz); }
}
