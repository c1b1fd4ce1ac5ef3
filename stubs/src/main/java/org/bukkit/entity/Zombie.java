// Stand-in for the Paper API: Zombie.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Monster implements Ageable {
    private boolean porte;

    public Zombie(Location at) { super(at); }

    /**
     * Only stored here; unlike Paper's, this zombie never breaks doors.
     */
    public void setCanBreakDoors(boolean v) { porte = v; }
    @Override public void setAdult() { adulto = true; }
}
