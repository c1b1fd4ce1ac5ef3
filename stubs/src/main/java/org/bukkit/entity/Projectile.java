// Stand-in for the Paper API: Projectile, the trait of thrown and shot entities.
package org.bukkit.entity;

public interface Projectile {
    LivingEntity getShooter();
    void setShooter(LivingEntity shooter);
}
