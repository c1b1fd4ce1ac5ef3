// Stand-in for the Paper API: Mob, a living entity with a target, a pathfinder and an attack.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;

public class Mob extends LivingEntity {
    private final Pathfinder pathfinder = new Pathfinder(this);
    private LivingEntity target;
    private int attesaColpo;
    boolean adulto = true;

    public Mob(Location at) { super(at); }

    public Pathfinder getPathfinder() { return pathfinder; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity t) { target = t; }

    /** A melee hit worth the attack damage attribute. */
    public void attack(Entity e) {
        if (e instanceof LivingEntity l) l.damage(getAttribute(Attribute.ATTACK_DAMAGE).getValue(),
                DamageSource.builder(DamageType.MOB_ATTACK).withCausingEntity(this).withDirectEntity(this).build());
    }

    public void lookAt(Entity e) { lookAt(e instanceof LivingEntity l ? l.getEyeLocation() : e.getLocation()); }

    public void lookAt(Location l) {
        Location q = getEyeLocation();
        q.setDirection(l.toVector().subtract(q.toVector()));
        loc.setYaw(q.getYaw());
        loc.setPitch(q.getPitch());
    }

    /** Walks toward its destination (or target) and hits a target within two blocks once a second. */
    @Override
    public void tick() {
        super.tick();
        if (!isValid() || !hasAI()) return;
        if (target != null && (!target.isValid() || target.getWorld() != getWorld())) target = null;
        pathfinder.tick();
        if (attesaColpo > 0) attesaColpo--;
        if (target != null && attesaColpo == 0 && loc.distanceSquared(target.getLocation()) <= 4) {
            attack(target);
            attesaColpo = 20;
        }
    }
}
