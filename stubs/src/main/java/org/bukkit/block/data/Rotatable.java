// Stand-in for the Paper API: Rotatable, a block turned to one of 16 directions (signs, skulls).
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Rotatable extends BlockData {
    void setRotation(BlockFace rotation);
}
