// Stand-in for the Paper API: Monster, a hostile mob.
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends Mob implements Enemy {
    public Monster(Location at) { super(at); }
}
