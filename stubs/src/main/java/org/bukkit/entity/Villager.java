// Stand-in for the Paper API: Villager.
package org.bukkit.entity;

import org.bukkit.Location;

public class Villager extends Mob implements Ageable {
    public Villager(Location at) { super(at); }

    @Override public void setAdult() { adulto = true; }
}
