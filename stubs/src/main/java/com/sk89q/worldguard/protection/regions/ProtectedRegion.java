// Stand-in for WorldGuard: a region with its id, its box and its flags.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.HashMap;
import java.util.Map;

public abstract class ProtectedRegion {
    private final String id;
    private final BlockVector3 min, max;
    private final Map<Flag<?>, Object> flag = new HashMap<>();

    /**
     * WorldGuard rejects an invalid region id with IllegalArgumentException; this stub takes any
     * id as given.
     */
    protected ProtectedRegion(String id, BlockVector3 min, BlockVector3 max) {
        this.id = id;
        this.min = BlockVector3.at(Math.min(min.x(), max.x()), Math.min(min.y(), max.y()), Math.min(min.z(), max.z()));
        this.max = BlockVector3.at(Math.max(min.x(), max.x()), Math.max(min.y(), max.y()), Math.max(min.z(), max.z()));
    }
    public String getId() { return id; }
    public boolean contains(BlockVector3 p) {
        return p.x() >= min.x() && p.x() <= max.x() && p.y() >= min.y() && p.y() <= max.y() && p.z() >= min.z() && p.z() <= max.z();
    }
    /** Vero se le due scatole hanno almeno un blocco in comune. */
    public boolean intersects(ProtectedRegion o) {
        return min.x() <= o.max.x() && o.min.x() <= max.x() && min.y() <= o.max.y() && o.min.y() <= max.y()
                && min.z() <= o.max.z() && o.min.z() <= max.z();
    }
    public <V> void setFlag(Flag<V> f, V valore) {
        if (valore == null) flag.remove(f); else flag.put(f, valore);
    }
    @SuppressWarnings("unchecked")
    public <V> V getFlag(Flag<V> f) { return (V) flag.get(f); }
}
