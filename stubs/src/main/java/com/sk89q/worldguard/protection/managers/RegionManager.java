// Stand-in for WorldGuard: the regions of one world, in memory.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RegionManager {
    private final Map<String, ProtectedRegion> regioni = new LinkedHashMap<>();

    public void addRegion(ProtectedRegion r) { regioni.put(r.getId().toLowerCase(Locale.ROOT), r); }
    /**
     * WorldGuard's removeRegion returns the set of removed regions; this stub gives the one
     * removed region, or null.
     */
    public ProtectedRegion removeRegion(String id) { return regioni.remove(id.toLowerCase(Locale.ROOT)); }
    public ApplicableRegionSet getApplicableRegions(ProtectedRegion scatola) {
        List<ProtectedRegion> l = new ArrayList<>();
        for (ProtectedRegion r : regioni.values()) if (r.intersects(scatola)) l.add(r);
        return new ApplicableRegionSet(l);
    }
    public ApplicableRegionSet getApplicableRegions(BlockVector3 punto) {
        List<ProtectedRegion> l = new ArrayList<>();
        for (ProtectedRegion r : regioni.values()) if (r.contains(punto)) l.add(r);
        return new ApplicableRegionSet(l);
    }
}
