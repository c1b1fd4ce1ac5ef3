// Stand-in for the Paper API: the crafting grid matches a recipe, before the result shows.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;
    private final InventoryView view;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        this.inventory = what;
        this.view = view;
    }

    /** The recipe the grid matches, or null. */
    public Recipe getRecipe() { return inventory.getRecipe(); }

    public CraftingInventory getInventory() { return inventory; }

    public InventoryView getView() { return view; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
