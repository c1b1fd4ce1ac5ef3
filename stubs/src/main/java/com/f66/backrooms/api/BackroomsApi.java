// Stand-in for the Backrooms plug-in's service interface, as MMS looks it up by name.
package com.f66.backrooms.api;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface BackroomsApi {
    /** 0 nessuno, 1 nascosto, 2 visto. */
    int hidingState(Player p, Entity cercatore);

    void ejectFromHiding(Player p);

    Location lastSeen(Player p);

    void notice(Player p, Component... righe);
}
