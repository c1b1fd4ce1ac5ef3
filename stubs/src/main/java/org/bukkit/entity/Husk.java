// Stand-in for the Paper API: Husk.
package org.bukkit.entity;

import org.bukkit.Location;

public class Husk extends Zombie {
    public Husk(Location at) { super(at); }
}
