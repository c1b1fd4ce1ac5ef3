// Stand-in for the Paper API: ShapedRecipe, a shape of ingredient letters (mirrored too, anywhere in the grid).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe extends CraftingRecipe {
    private String[] forma = {};
    private final Map<Character, RecipeChoice> ingredienti = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) { super(key, result); }

    /**
     * The rows are not checked here; Paper throws unless there are one to three rows of equal
     * length, one to three characters each.
     */
    public ShapedRecipe shape(String... rows) { forma = rows.clone(); return this; }
    public ShapedRecipe setIngredient(char c, Material m) { return setIngredient(c, new RecipeChoice.MaterialChoice(m)); }
    /**
     * Any letter is accepted here; Paper throws when the letter is not in the shape.
     */
    public ShapedRecipe setIngredient(char c, RecipeChoice choice) { ingredienti.put(c, choice); return this; }

    @Override
    public boolean matches(ItemStack[] grid) {
        int n = (int) Math.round(Math.sqrt(grid.length));
        // the shape without its empty border rows and columns
        int r0 = forma.length, r1 = -1, c0 = Integer.MAX_VALUE, c1 = -1;
        for (int r = 0; r < forma.length; r++)
            for (int c = 0; c < forma[r].length(); c++)
                if (forma[r].charAt(c) != ' ') { r0 = Math.min(r0, r); r1 = Math.max(r1, r); c0 = Math.min(c0, c); c1 = Math.max(c1, c); }
        if (r1 < 0) return false;
        int h = r1 - r0 + 1, w = c1 - c0 + 1;
        for (int dy = 0; dy + h <= n; dy++)
            for (int dx = 0; dx + w <= n; dx++)
                for (boolean specchio : new boolean[] {false, true})
                    if (combacia(grid, n, r0, c0, h, w, dy, dx, specchio)) return true;
        return false;
    }

    private boolean combacia(ItemStack[] grid, int n, int r0, int c0, int h, int w, int dy, int dx, boolean specchio) {
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                ItemStack it = grid[y * n + x];
                int r = y - dy, c = specchio ? w - 1 - (x - dx) : x - dx;
                char ch = r < 0 || r >= h || x - dx < 0 || x - dx >= w || c0 + c >= forma[r0 + r].length() ? ' ' : forma[r0 + r].charAt(c0 + c);
                RecipeChoice scelta = ingredienti.get(ch);
                if (ch == ' ' || scelta == null ? it != null && !it.isEmpty() : !scelta.test(it)) return false;
            }
        }
        return true;
    }
}
