// Stand-in for WorldGuard: queries by location across the worlds.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.FailedLoadRegionSet;
import com.sk89q.worldguard.protection.managers.RegionManager;

public final class RegionQuery {
    private final RegionContainer contenitore;
    RegionQuery(RegionContainer contenitore) { this.contenitore = contenitore; }

    public ApplicableRegionSet getApplicableRegions(Location punto) {
        RegionManager g = contenitore.get(punto.getExtent());
        return g == null ? FailedLoadRegionSet.getInstance() : g.getApplicableRegions(punto.toBlockPoint());
    }
}
