// Stand-in for the Paper API: BlockData, a material with its block states.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.Block;

public interface BlockData extends Cloneable {
    Material getMaterial();
    /** "minecraft:name[state=value,...]" (the states only where they differ from the default when false). */
    String getAsString(boolean hideUnspecified);
    /** The item that places this block (TORCH for WALL_TORCH...). */
    Material getPlacementMaterial();
    /** Whether this block can stand at that place (a torch needs a solid block under or behind it). */
    boolean isSupported(Block block);
    BlockData clone();
}
