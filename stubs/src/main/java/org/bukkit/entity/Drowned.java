// Stand-in for the Paper API: Drowned.
package org.bukkit.entity;

import org.bukkit.Location;

public class Drowned extends Zombie {
    public Drowned(Location at) { super(at); }
}
