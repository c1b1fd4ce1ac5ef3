// Stand-in for WorldEdit: a position in a world.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public final class Location {
    private final World mondo;
    /**
     * Unlike WorldEdit's Location, this keeps no yaw or pitch.
     */
    private final double x, y, z;
    public Location(World mondo, double x, double y, double z) { this.mondo = mondo; this.x = x; this.y = y; this.z = z; }
    public World getExtent() { return mondo; }
    public BlockVector3 toBlockPoint() { return BlockVector3.at((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
}
