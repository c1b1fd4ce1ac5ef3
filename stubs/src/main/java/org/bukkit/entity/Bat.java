// Stand-in for the Paper API: Bat.
package org.bukkit.entity;

import org.bukkit.Location;

public class Bat extends Mob {
    private boolean sveglio;

    public Bat(Location at) { super(at); }

    public void setAwake(boolean v) { sveglio = v; }
}
