// Stand-in for WorldGuard: the entry point, with the flag registry and the platform's regions.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static WorldGuard istanza = new WorldGuard();
    private final FlagRegistry flag = new FlagRegistry();
    private final Piattaforma piattaforma = new Piattaforma();

    public static WorldGuard getInstance() { return istanza; }
    /** Un WorldGuard nuovo e vuoto (il plugin lo crea a ogni avvio del server). */
    public static void nuovo() { istanza = new WorldGuard(); }
    public FlagRegistry getFlagRegistry() { return flag; }
    public Piattaforma getPlatform() { return piattaforma; }

    /** La piattaforma (Bukkit): tiene le regioni dei mondi. */
    public static final class Piattaforma {
        private final RegionContainer regioni = new RegionContainer();
        public RegionContainer getRegionContainer() { return regioni; }
    }
}
