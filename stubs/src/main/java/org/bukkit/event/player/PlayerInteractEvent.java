// Stand-in for the Paper API: a player clicks (a block, the air) with what he holds.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final EquipmentSlot hand;
    private Result useBlock;
    private Result useItem;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace,
            EquipmentSlot hand) {
        // The clicked face is dropped, though Paper's getBlockFace() returns it, and useBlock has
        // no getter or setter like Paper's useInteractedBlock, so only setCancelled changes it.
        super(who);
        this.action = action;
        this.item = item;
        this.clicked = clickedBlock;
        this.hand = hand;
        this.useBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
        this.useItem = item == null ? Result.DENY : Result.DEFAULT;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clicked; }

    public EquipmentSlot getHand() { return hand; }

    /** Whether the item in hand is used (drunk, placed...); DENY stops it. */
    public Result useItemInHand() { return useItem; }

    public void setUseItemInHand(Result use) { this.useItem = use; }

    @Override
    public boolean isCancelled() { return useBlock == Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        useBlock = cancel ? Result.DENY : useBlock == Result.DENY ? Result.DEFAULT : useBlock;
        useItem = cancel ? Result.DENY : useItem == Result.DENY ? Result.DEFAULT : useItem;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
