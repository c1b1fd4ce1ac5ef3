// Stand-in for the Paper API: Item, a dropped item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack = new ItemStack(Material.STONE);
    private int pickupDelay = 10;
    private boolean mobPickup = true;

    public Item(Location at) { super(at); }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack it) { stack = it.clone(); }
    public void setPickupDelay(int t) { pickupDelay = Math.min(t, Short.MAX_VALUE); }
    public void setCanMobPickup(boolean v) { mobPickup = v; }

    /** Counts the pickup delay down; the item despawns after five minutes. */
    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay < Short.MAX_VALUE) pickupDelay--;
        if (getTicksLived() >= 6000) remove();
    }
}
