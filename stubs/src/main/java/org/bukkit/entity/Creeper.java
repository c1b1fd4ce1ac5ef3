// Stand-in for the Paper API: Creeper.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creeper extends Monster {
    public Creeper(Location at) { super(at); }
}
