// Stand-in for the Paper API: the BlockState of each kind of block (plain, tile, container, lidded, sign) and
// the block entity data that the world keeps for a tile block.
package org.bukkit.block;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * of() picks a state class from the material name and, for block entities, takes the world's Tile,
 * copying it for a snapshot; update() then stores that Tile back through World.setTile.
 */
public final class StandInBlockStates {
    private StandInBlockStates() {}

    /** The data of a block entity, kept by the world. */
    public static final class Tile {
        final PersistentDataContainer dati = new PersistentDataContainer();
        final Component[][] righe = new Component[2][4];
        final boolean[] luminoso = new boolean[2];
        boolean cera, aperto;

        Tile copia() {
            Tile t = new Tile();
            dati.copyTo(t.dati, true);
            for (int i = 0; i < 2; i++) t.righe[i] = righe[i].clone();
            System.arraycopy(luminoso, 0, t.luminoso, 0, 2);
            t.cera = cera;
            t.aperto = aperto;
            return t;
        }
    }

    /** Whether blocks of this material carry a block entity. */
    public static boolean tile(Material m) {
        String n = m.name();
        // Block entities are known only by these name patterns; any material outside them gets a
        // plain state with no persistent data, whatever the game gives it.
        return n.matches(".*(_SIGN|SHULKER_BOX|_BANNER|_BED|_SKULL|_HEAD)|CHEST|TRAPPED_CHEST|ENDER_CHEST|BARREL|FURNACE"
                + "|BLAST_FURNACE|SMOKER|HOPPER|DISPENSER|DROPPER|BREWING_STAND|BEACON|SPAWNER|LECTERN|JUKEBOX|BELL|CAMPFIRE"
                + "|SOUL_CAMPFIRE|CONDUIT|ENCHANTING_TABLE|CHISELED_BOOKSHELF|DECORATED_POT|SCULK_SENSOR|SCULK_CATALYST"
                + "|SCULK_SHRIEKER|END_PORTAL|COMPARATOR|DAYLIGHT_DETECTOR") && !n.equals("PISTON_HEAD");
    }

    static BlockState of(Block b, boolean copia) {
        BlockData dati = b.getBlockData();
        String n = dati.getMaterial().name();
        if (!tile(dati.getMaterial())) return new Stato(b, dati);
        Tile t = b.getWorld().tile(b, true);
        if (copia) t = t.copia();
        if (n.endsWith("_SIGN")) return new Cartello(b, dati, t);
        if (n.matches("CHEST|TRAPPED_CHEST|BARREL|.*SHULKER_BOX")) return new Cassa(b, dati, t);
        if (n.equals("ENDER_CHEST")) return new CassaEnder(b, dati, t);
        if (n.matches("FURNACE|BLAST_FURNACE|SMOKER|HOPPER|DISPENSER|DROPPER|BREWING_STAND")) return new Contenitore(b, dati, t);
        return new Piastrella(b, dati, t);
    }

    private static class Stato implements BlockState {
        final Block blocco;
        final BlockData dati;

        Stato(Block blocco, BlockData dati) {
            this.blocco = blocco;
            this.dati = dati;
        }

        @Override public boolean update(boolean force, boolean applyPhysics) {
            if (blocco.getType() != dati.getMaterial()) {
                if (!force) return false;
                blocco.setBlockData(dati, applyPhysics);
            }
            scrivi();
            return true;
        }

        void scrivi() {}
    }

    private static class Piastrella extends Stato implements TileState {
        final Tile tile;

        Piastrella(Block b, BlockData d, Tile tile) {
            super(b, d);
            this.tile = tile;
        }

        @Override public PersistentDataContainer getPersistentDataContainer() { return tile.dati; }
        @Override void scrivi() { blocco.getWorld().setTile(blocco, tile); }
    }

    private static class Contenitore extends Piastrella implements Container {
        Contenitore(Block b, BlockData d, Tile tile) { super(b, d, tile); }
    }

    private static final class Cassa extends Contenitore implements Lidded {
        Cassa(Block b, BlockData d, Tile tile) { super(b, d, tile); }

        @Override public void open() { blocco.getWorld().tile(blocco, true).aperto = tile.aperto = true; }
        @Override public void close() { blocco.getWorld().tile(blocco, true).aperto = tile.aperto = false; }
    }

    private static final class CassaEnder extends Piastrella implements Lidded {
        CassaEnder(Block b, BlockData d, Tile tile) { super(b, d, tile); }

        @Override public void open() { blocco.getWorld().tile(blocco, true).aperto = tile.aperto = true; }
        @Override public void close() { blocco.getWorld().tile(blocco, true).aperto = tile.aperto = false; }
    }

    private static final class Cartello extends Piastrella implements Sign {
        Cartello(Block b, BlockData d, Tile tile) { super(b, d, tile); }

        @Override public void setWaxed(boolean waxed) { tile.cera = waxed; }

        @Override public SignSide getSide(Side side) {
            int s = side.ordinal();
            return new SignSide() {
                @Override public void line(int i, Component riga) { tile.righe[s][i] = riga; }
                @Override public void setGlowingText(boolean v) { tile.luminoso[s] = v; }
            };
        }
    }
}
