// Stand-in for the Paper API: CraftingInventory, a crafting grid (4 or 9 slots, row by row) and its result.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.Iterator;
import org.bukkit.Bukkit;

public class CraftingInventory extends Inventory {
    private ItemStack risultato;

    public CraftingInventory(int matrixSize) { super(matrixSize); }

    public ItemStack[] getMatrix() { return getContents(); }
    public void setMatrix(ItemStack[] items) { setContents(items); }
    public ItemStack getResult() { return risultato; }
    public void setResult(ItemStack it) { risultato = it == null ? null : it.clone(); }

    /** The first recipe of the server that the grid matches, or null. */
    public Recipe getRecipe() {
        for (Iterator<Recipe> it = Bukkit.getServer().recipeIterator(); it.hasNext(); ) {
            Recipe r = it.next();
            if (r.matches(getMatrix())) return r;
        }
        return null;
    }

    @Override
    public void clear() {
        super.clear();
        risultato = null;
    }

    @Override public String toString() { return "CraftingInventory" + Arrays.toString(getMatrix()) + " -> " + risultato; }
}
