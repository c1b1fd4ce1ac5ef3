// Stand-in for the Paper API: Pathfinder, which walks a mob in a straight line toward its destination.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.util.Vector;

public class Pathfinder {
    private final Mob mob;
    private Location meta;
    private double velocita = 1;

    public Pathfinder(Mob mob) { this.mob = mob; }

    public void stopPathfinding() { meta = null; }
    public boolean moveTo(Location to) { return moveTo(to, 1); }

    public boolean moveTo(Location to, double speed) {
        if (to.getWorld() != mob.getWorld()) return false;
        meta = to.clone();
        velocita = speed;
        return true;
    }

    /**
     * Stand-in: called by Mob.tick(). One step (movement speed attribute times the speed, in
     * blocks) toward the destination, or toward the target when there is none.
     */
    public void tick() {
        LivingEntity t = mob.getTarget();
        Location d = meta != null ? meta : t != null ? t.getLocation() : null;
        if (d == null) return;
        Location qui = mob.getLocation();
        Vector verso = d.toVector().subtract(qui.toVector());
        double passo = mob.getAttribute(Attribute.MOVEMENT_SPEED).getValue() * (meta != null ? velocita : 1);
        double dist = verso.length();
        if (meta == null && dist < 1.2) return; // already at the target
        if (dist <= passo) {
            meta = null;
            qui.setX(d.getX());
            qui.setY(d.getY());
            qui.setZ(d.getZ());
        } else {
            qui.add(verso.clone().multiply(passo / dist));
        }
        if (verso.clone().setY(0).lengthSquared() > 1.0e-6) qui.setDirection(verso.setY(0));
        mob.teleport(qui);
    }
}
