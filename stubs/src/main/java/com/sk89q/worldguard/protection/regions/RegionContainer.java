// Stand-in for WorldGuard: a region manager for each world the server has.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;

public final class RegionContainer {
    private final Map<String, RegionManager> gestori = new HashMap<>();

    /** Il gestore del mondo; null se il server non ha quel mondo. */
    public RegionManager get(World mondo) {
        if (Bukkit.getWorld(mondo.getName()) == null) return null;
        return gestori.computeIfAbsent(mondo.getName(), n -> new RegionManager());
    }
    public Iterable<RegionManager> getLoaded() { return gestori.values(); }
    public RegionQuery createQuery() { return new RegionQuery(this); }
}
