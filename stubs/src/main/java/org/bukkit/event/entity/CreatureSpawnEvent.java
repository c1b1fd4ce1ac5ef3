// Stand-in for the Paper API: a creature is about to appear in a world.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private final SpawnReason reason;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.reason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public Location getLocation() { return entity.getLocation(); }

    public SpawnReason getSpawnReason() { return reason; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * Fewer reasons than Paper's enum, which also has BREEDING among others; code naming a
     * constant missing here won't compile against this stub.
     */
    public enum SpawnReason {
        NATURAL, JOCKEY, SPAWNER, TRIAL_SPAWNER, SPAWNER_EGG, DISPENSE_EGG, BUCKET, BUILD_SNOWMAN, BUILD_IRONGOLEM,
        BUILD_COPPERGOLEM, VILLAGE_INVASION, PATROL, REINFORCEMENTS, NETHER_PORTAL, ENDER_PEARL, SILVERFISH_BLOCK,
        SLIME_SPLIT, MOUNT, TRAP, SPELL, COMMAND, CUSTOM, DEFAULT
    }
}
