// Stand-in for the Paper API: Entity, the concrete base of every entity of the stand-in server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Bukkit's Entity is an interface; this stub makes it the concrete class that every stub entity
 * extends.
 */
public class Entity {
    private static final AtomicInteger ID = new AtomicInteger();
    private final int id = ID.incrementAndGet();
    private final UUID uuid;
    protected Location loc;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed, gravity = true, invulnerable, persistent = true, nameVisible, visibleByDefault = true;
    private Component customName;
    private int fireTicks, freezeTicks, ticksLived;
    private CreatureSpawnEvent.SpawnReason spawnReason = CreatureSpawnEvent.SpawnReason.DEFAULT;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final PersistentDataContainer dati = new PersistentDataContainer();

    public Entity(Location at) { this(at, UUID.randomUUID()); }

    protected Entity(Location at, UUID id) {
        loc = at.clone();
        uuid = id;
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return EntityType.of(getClass()); }
    public World getWorld() { return loc.getWorld(); }
    public Location getLocation() { return loc.clone(); }
    public double getX() { return loc.getX(); }
    public double getY() { return loc.getY(); }
    public double getZ() { return loc.getZ(); }

    public void setRotation(float yaw, float pitch) {
        loc.setYaw(yaw);
        loc.setPitch(pitch);
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public double getHeight() { return getType().altezza(); }
    public double getWidth() { return getType().larghezza(); }

    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(loc.getX() - w, loc.getY(), loc.getZ() - w, loc.getX() + w, loc.getY() + getHeight(), loc.getZ() + w);
    }

    public boolean teleport(Entity e) { return teleport(e.getLocation()); }
    public boolean teleport(Location to) {
        if (removed) return false;
        World prima = loc.getWorld();
        loc = to.clone();
        if (to.getWorld() != null && prima != to.getWorld()) {
            prima.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        getWorld().removeEntity(this);
    }

    public boolean isDead() { return removed; }
    public boolean isValid() { return !removed && !isDead(); }
    /**
     * Only the block at the feet counts, and only when it is plain water; the game also counts
     * waterlogged blocks and water anywhere in the bounding box.
     */
    public boolean isInWater() { return loc.getBlock().getType() == Material.WATER; }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        l.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        l.add(value);
    }

    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }
    public PersistentDataContainer getPersistentDataContainer() { return dati; }

    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    /**
     * Only stored: nothing in this stub reads the flag, so the name shows the same either way.
     */
    public void setCustomNameVisible(boolean v) { nameVisible = v; }
    /**
     * The flag is kept but tick never reads it, so entities here move the same with or without
     * gravity.
     */
    public void setGravity(boolean v) { gravity = v; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public void setPersistent(boolean v) { persistent = v; }
    public void setVisibleByDefault(boolean v) { visibleByDefault = v; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }
    /**
     * Out-of-range values are clamped to 0..140 here; Bukkit throws IllegalArgumentException for
     * negative ticks.
     */
    public void setFreezeTicks(int t) { freezeTicks = Math.max(0, Math.min(getMaxFreezeTicks(), t)); }
    public int getMaxFreezeTicks() { return 140; }
    public int getTicksLived() { return ticksLived; }
    /**
     * Entities in this stub never ride anything, so this is always null and getPassengers is
     * always empty.
     */
    public Entity getVehicle() { return null; }
    public List<Entity> getPassengers() { return new ArrayList<>(); }
    public CreatureSpawnEvent.SpawnReason getEntitySpawnReason() { return spawnReason; }

    /** Stand-in: set by World.spawn before the entity enters the world. */
    public void setEntitySpawnReason(CreatureSpawnEvent.SpawnReason r) { spawnReason = r; }

    /**
     * Stand-in: one server tick, called by World.tick(). Velocity moves the entity in a straight
     * line (no gravity), is damped and stops at a solid block.
     */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
        if (velocity.lengthSquared() < 1.0e-4) return;
        Location dopo = loc.clone().add(velocity);
        if (dopo.getBlock().getType().isSolid()) {
            velocity = new Vector(0, 0, 0);
            return;
        }
        loc = dopo;
        velocity.multiply(0.8);
    }

    @Override public String toString() { return getClass().getSimpleName() + "#" + id; }
}
