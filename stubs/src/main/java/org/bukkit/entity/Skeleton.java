// Stand-in for the Paper API: Skeleton.
package org.bukkit.entity;

import org.bukkit.Location;

public class Skeleton extends Monster {
    public Skeleton(Location at) { super(at); }
}
