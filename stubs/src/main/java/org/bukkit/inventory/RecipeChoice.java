// Stand-in for the Paper API: RecipeChoice, what an ingredient slot accepts.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack it);

    /** Any stack of one of these materials. */
    class MaterialChoice implements RecipeChoice {
        private final List<Material> scelte;

        public MaterialChoice(Material... choices) { scelte = List.of(choices); }

        @Override public boolean test(ItemStack it) { return it != null && !it.isEmpty() && scelte.contains(it.getType()); }
    }
}
