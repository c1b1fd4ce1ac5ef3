// Stand-in for the Paper API: RayTraceResult, where a ray trace hit a block.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {
    private final Vector position;
    private final Block block;
    private final BlockFace face;

    public RayTraceResult(Vector position, Block block, BlockFace face) {
        this.position = position.clone();
        this.block = block;
        this.face = face;
    }

    public Vector getHitPosition() { return position.clone(); }
    public Block getHitBlock() { return block; }
    public BlockFace getHitBlockFace() { return face; }
}
