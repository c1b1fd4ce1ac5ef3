// Stand-in for the Paper API: Stray.
package org.bukkit.entity;

import org.bukkit.Location;

public class Stray extends Monster {
    public Stray(Location at) { super(at); }
}
