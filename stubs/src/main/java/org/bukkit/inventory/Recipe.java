// Stand-in for the Paper API: Recipe.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();

    /** Stand-in: whether a crafting grid (4 or 9 stacks, row by row, null = empty) makes this recipe. */
    boolean matches(ItemStack[] grid);
}
