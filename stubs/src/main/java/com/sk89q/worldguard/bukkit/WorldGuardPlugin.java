// Stand-in for WorldGuard: the Bukkit plug-in "WorldGuard". Each load starts an empty WorldGuard;
// once enabled, no more flags can be registered.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    @Override
    public void onLoad() {
        WorldGuard.nuovo();
    }

    @Override
    public void onEnable() {
        WorldGuard.getInstance().getFlagRegistry().chiudi();
    }
}
