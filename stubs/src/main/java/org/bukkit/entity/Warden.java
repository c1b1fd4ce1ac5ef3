// Stand-in for the Paper API: Warden.
package org.bukkit.entity;

import org.bukkit.Location;

public class Warden extends Monster {
    public Warden(Location at) { super(at); }
}
