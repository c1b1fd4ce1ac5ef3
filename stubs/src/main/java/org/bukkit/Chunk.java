// Stand-in for the Paper API: Chunk, 16x16 columns of a world: the blocks changed from the flat generation,
// the light sources, the height of the highest solid block per column, and its persistent data.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public class Chunk {
    private final World world;
    private final int x, z;
    final Map<Integer, BlockData> cambiati = new HashMap<>();
    /** The type of each changed block (null: as generated), made on the first change. */
    private Material[] tipi;
    final Set<Integer> luci = new HashSet<>();
    /** Per column (lz * 16 + lx), the y of the highest solid block (min height - 1 where none). */
    final int[] alto = new int[256];
    private final PersistentDataContainer dati = new PersistentDataContainer();
    boolean caricato;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        int h = world.getMinHeight() - 1;
        for (int y = world.getMaxHeight() - 1; y >= world.getMinHeight(); y--) {
            if (world.generato(y).isSolid()) { h = y; break; }
        }
        java.util.Arrays.fill(alto, h);
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public PersistentDataContainer getPersistentDataContainer() { return dati; }

    static int indice(int lx, int y, int lz) { return y << 8 | lz << 4 | lx; }

    Material tipo(int lx, int y, int lz) {
        Material m = tipi == null ? null : tipi[(y - world.getMinHeight()) << 8 | lz << 4 | lx];
        return m == null ? world.generato(y) : m;
    }

    BlockData dati(int lx, int y, int lz) {
        BlockData d = cambiati.get(indice(lx, y, lz));
        return d == null ? world.generato(y).createBlockData() : d.clone();
    }

    void metti(int lx, int y, int lz, BlockData d) {
        int i = indice(lx, y, lz);
        Material m = d.getMaterial();
        if (d.equals(world.generato(y).createBlockData())) cambiati.remove(i);
        else cambiati.put(i, d.clone());
        if (tipi == null) tipi = new Material[(world.getMaxHeight() - world.getMinHeight()) << 8];
        tipi[(y - world.getMinHeight()) << 8 | lz << 4 | lx] = m;
        if (m.getLightEmission() > 0) luci.add(i);
        else luci.remove(i);
        int c = lz << 4 | lx;
        if (m.isSolid() && y > alto[c]) alto[c] = y;
        if (!m.isSolid() && y == alto[c]) {
            int h = y - 1;
            while (h >= world.getMinHeight() && !tipo(lx, h, lz).isSolid()) h--;
            alto[c] = h;
        }
    }

    /** Whether some block of the chunk has exactly this data. */
    public boolean contains(BlockData d) {
        if (cambiati.containsValue(d)) return true;
        if (!d.equals(d.getMaterial().createBlockData())) return false;
        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
            if (world.generato(y) != d.getMaterial()) continue;
            for (int i = 0; i < 256; i++) if (!cambiati.containsKey(y << 8 | i)) return true;
        }
        return false;
    }

    /** A copy of the block types as they are now. */
    public ChunkSnapshot getChunkSnapshot(boolean heightMap, boolean biome, boolean biomeTemp) {
        Map<Integer, Material> tipi = new HashMap<>();
        cambiati.forEach((i, d) -> tipi.put(i, d.getMaterial()));
        return new ChunkSnapshot(world, x, z, tipi);
    }

    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
