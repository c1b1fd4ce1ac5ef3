// Stand-in for the Paper API: Block, one position of a world; reads and writes go to the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Gate;
import org.bukkit.inventory.ItemStack;

/**
 * Reads and writes go straight to the World at these coordinates, so every Block for one position
 * sees the same contents.
 */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.getType(x, y, z); }
    public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public void setType(Material m) { setType(m, true); }
    /**
     * The flag is dropped here too, so setType(m) and setType(m, false) act alike.
     */
    public void setType(Material m, boolean applyPhysics) { world.setBlockData(x, y, z, m.createBlockData()); }
    public void setBlockData(BlockData d) { setBlockData(d, true); }
    /** Physics (neighbours updated, falling, flowing) is not simulated by the stand-in. */
    public void setBlockData(BlockData d, boolean applyPhysics) { world.setBlockData(x, y, z, d); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace f) { return getRelative(f, 1); }
    public Block getRelative(BlockFace f, int n) { return getRelative(f.getModX() * n, f.getModY() * n, f.getModZ() * n); }

    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA || getType() == Material.BUBBLE_COLUMN; }

    /** No collision box: not solid, or an open fence gate. */
    public boolean isPassable() {
        BlockData d = getBlockData();
        return !d.getMaterial().isSolid() || d instanceof Gate g && g.isOpen();
    }

    public byte getLightFromSky() { return (byte) world.skyLight(x, y, z); }
    public byte getLightLevel() { return (byte) Math.max(world.skyLight(x, y, z), world.blockLight(x, y, z)); }
    public SoundGroup getBlockSoundGroup() { return getType().getSoundGroup(); }
    public BlockState getState() { return StandInBlockStates.of(this, true); }
    public BlockState getState(boolean useSnapshot) { return StandInBlockStates.of(this, useSnapshot); }

    /** Breaks it as a player's bare hand would: its item drops (stone gives cobblestone...), air is left. */
    public boolean breakNaturally() {
        Material m = getType();
        if (m.isAir() || m.getHardness() < 0 || isLiquid()) return false;
        Material d = switch (m) {
            case STONE -> Material.COBBLESTONE;
            case DEEPSLATE -> Material.COBBLED_DEEPSLATE;
            case GRASS_BLOCK -> Material.DIRT;
            // Drops follow this mapping, not loot tables: glass, which drops nothing bare-handed
            // in the game, drops itself here.
            default -> getBlockData().getPlacementMaterial();
        };
        setType(Material.AIR);
        if (d.isItem() && !d.isAir()) {
            world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(d));
        }
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
