// Stand-in for the Paper API: ThrownExpBottle, a bottle that breaks once it stops flying.
package org.bukkit.entity;

import org.bukkit.Location;

public class ThrownExpBottle extends Entity implements Projectile {
    private LivingEntity shooter;

    public ThrownExpBottle(Location at) { super(at); }

    @Override public LivingEntity getShooter() { return shooter; }
    @Override public void setShooter(LivingEntity s) { shooter = s; }

    @Override
    public void tick() {
        super.tick();
        if (getTicksLived() > 1 && getVelocity().lengthSquared() < 1.0e-4) remove();
    }
}
