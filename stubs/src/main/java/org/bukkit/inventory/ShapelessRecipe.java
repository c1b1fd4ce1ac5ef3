// Stand-in for the Paper API: ShapelessRecipe, ingredients in any slots of the grid.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe extends CraftingRecipe {
    private final List<RecipeChoice> ingredienti = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) { super(key, result); }

    public ShapelessRecipe addIngredient(Material m) { return addIngredient(new RecipeChoice.MaterialChoice(m)); }
    /**
     * There is no limit here; Paper throws past nine ingredients.
     */
    public ShapelessRecipe addIngredient(RecipeChoice choice) { ingredienti.add(choice); return this; }

    @Override
    public boolean matches(ItemStack[] grid) {
        List<ItemStack> pieni = new ArrayList<>();
        for (ItemStack it : grid) if (it != null && !it.isEmpty()) pieni.add(it);
        return pieni.size() == ingredienti.size() && assegna(pieni, 0, new boolean[pieni.size()]);
    }

    /** Each ingredient takes a different stack (backtracking, the grid is small). */
    private boolean assegna(List<ItemStack> pieni, int i, boolean[] preso) {
        if (i == ingredienti.size()) return true;
        for (int j = 0; j < pieni.size(); j++) {
            if (preso[j] || !ingredienti.get(i).test(pieni.get(j))) continue;
            preso[j] = true;
            if (assegna(pieni, i + 1, preso)) return true;
            preso[j] = false;
        }
        return false;
    }
}
