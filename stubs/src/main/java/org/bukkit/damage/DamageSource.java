// Stand-in for the Paper API: DamageSource, the type of a hit, who caused it and where.
package org.bukkit.damage;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Bukkit's DamageSource is an interface; this stub is a plain class without its getSourceLocation,
 * isIndirect and scalesWithDifficulty queries.
 */
public class DamageSource {
    private final DamageType type;
    private final Entity causing, direct;
    private final Location location;

    private DamageSource(DamageType type, Entity causing, Entity direct, Location location) {
        this.type = type;
        this.causing = causing;
        this.direct = direct;
        this.location = location;
    }

    public DamageType getDamageType() { return type; }
    public Entity getCausingEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }
    public Location getDamageLocation() { return location == null ? null : location.clone(); }

    public static Builder builder(DamageType type) { return new Builder(type); }

    public static class Builder {
        private final DamageType type;
        private Entity causing, direct;
        private Location location;

        Builder(DamageType type) { this.type = type; }
        public Builder withCausingEntity(Entity e) { causing = e; return this; }
        public Builder withDirectEntity(Entity e) { direct = e; return this; }
        public Builder withDamageLocation(Location l) { location = l; return this; }
        public DamageSource build() { return new DamageSource(type, causing, direct, location); }
    }
}
