// Stand-in for the Paper API: AbstractArrow, an arrow that flies with its velocity until it stops.
package org.bukkit.entity;

import org.bukkit.Location;

public class AbstractArrow extends Entity implements Projectile {
    private LivingEntity shooter;

    public AbstractArrow(Location at) { super(at); }

    @Override public LivingEntity getShooter() { return shooter; }
    @Override public void setShooter(LivingEntity s) { shooter = s; }
}
