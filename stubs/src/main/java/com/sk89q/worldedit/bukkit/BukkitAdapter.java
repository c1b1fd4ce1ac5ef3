// Stand-in for WorldEdit: conversion of Bukkit worlds and locations.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
    private BukkitAdapter() {}
    public static World adapt(org.bukkit.World w) { return new World(w.getName()); }
    public static Location adapt(org.bukkit.Location l) { return new Location(adapt(l.getWorld()), l.getX(), l.getY(), l.getZ()); }
}
