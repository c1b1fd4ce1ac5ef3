// Stand-in for the Paper API: a projectile hits a block or an entity.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private final Block hitBlock;
    private final BlockFace hitFace;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /** The projectile is an Entity implementing Projectile; getEntity() answers it. */
    public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock, BlockFace hitFace) {
        // The hit entity is dropped here, so there is no getHitEntity(), which in Paper's event
        // returns it.
        super((Entity) projectile);
        this.hitBlock = hitBlock;
        this.hitFace = hitFace;
    }

    public Block getHitBlock() { return hitBlock; }

    public BlockFace getHitBlockFace() { return hitFace; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
