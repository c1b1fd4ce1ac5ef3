// Stand-in for the Paper API: Chunk, 16x16 columns of a world: the blocks changed from the flat generation,
// the light sources, the height of the highest solid block per column, and its persistent data.
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public class Chunk {
    private final World world;
    private final int x, z;
    /** The type of each block (null: as generated), made on the first change; index (y - min) * 256 + lz * 16 + lx. */
    private Material[] tipi;
    /** The data of the blocks whose states differ from their material's default. */
    private final Map<Integer, BlockData> stati = new HashMap<>();
    /** The blocks that give light. */
    final Set<Integer> luci = new HashSet<>();
    /** Per column (lz * 16 + lx), the y of the highest solid block (min height - 1 where none). */
    final int[] alto = new int[256];
    private final PersistentDataContainer dati = new PersistentDataContainer();
    boolean caricato;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        int h = world.getMaxHeight() - 1;
        while (h >= world.getMinHeight() && !world.generato(h).isSolid()) h--;
        Arrays.fill(alto, h);
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public PersistentDataContainer getPersistentDataContainer() { return dati; }

    int indice(int lx, int y, int lz) { return (y - world.getMinHeight()) << 8 | lz << 4 | lx; }

    Material tipo(int lx, int y, int lz) { return tipo(tipi, indice(lx, y, lz)); }

    private Material tipo(Material[] t, int i) {
        Material m = t == null ? null : t[i];
        return m == null ? world.generato((i >> 8) + world.getMinHeight()) : m;
    }

    BlockData dati(int lx, int y, int lz) {
        BlockData d = stati.get(indice(lx, y, lz));
        return d == null ? tipo(lx, y, lz).createBlockData() : d.clone();
    }

    void metti(int lx, int y, int lz, BlockData d) {
        int i = indice(lx, y, lz);
        Material m = d.getMaterial();
        if (tipi == null) tipi = new Material[(world.getMaxHeight() - world.getMinHeight()) << 8];
        tipi[i] = m;
        if (d.equals(m.createBlockData())) stati.remove(i);
        else stati.put(i, d.clone());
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
        if (stati.containsValue(d)) return true;
        Material m = d.getMaterial();
        if (!d.equals(m.createBlockData())) return false;
        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
            boolean generato = world.generato(y) == m;
            if (!generato && tipi == null) continue;
            for (int i = indice(0, y, 0), fine = i + 256; i < fine; i++) {
                Material t = tipi == null ? null : tipi[i];
                if ((t == null ? generato : t == m) && !stati.containsKey(i)) return true;
            }
        }
        return false;
    }

    /** A copy of the block types as they are now. */
    public ChunkSnapshot getChunkSnapshot(boolean heightMap, boolean biome, boolean biomeTemp) {
        Material[] t = tipi == null ? null : tipi.clone();
        return new ChunkSnapshot(x, z, (lx, y, lz) -> tipo(t, indice(lx, y, lz)));
    }

    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
