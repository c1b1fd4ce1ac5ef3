// Stand-in for WorldGuard: a box-shaped region.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedCuboidRegion extends ProtectedRegion {
    /** transitoria: una regione mai salvata; qui nessuna regione si salva, quindi non cambia nulla. */
    public ProtectedCuboidRegion(String id, boolean transitoria, BlockVector3 min, BlockVector3 max) {
        super(id, min, max);
    }
}
