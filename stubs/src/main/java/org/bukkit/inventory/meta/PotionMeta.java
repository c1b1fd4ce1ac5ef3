// Stand-in for the Paper API: PotionMeta, the base potion and colour of a potion item.
package org.bukkit.inventory.meta;

import java.util.Objects;
import org.bukkit.Color;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType base;
    private Color color;

    public void setBasePotionType(PotionType t) { base = t; }
    public void setColor(Color c) { color = c; }
    @Override public PotionMeta clone() { return (PotionMeta) super.clone(); }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((PotionMeta) o).base == base && Objects.equals(((PotionMeta) o).color, color);
    }

    @Override public int hashCode() { return Objects.hash(super.hashCode(), base, color); }
}
