// Stand-in for the Paper API: ItemMeta, the display name, lore and persistent data of an item.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class here, unlike Bukkit, where ItemMeta is an interface obtained from an ItemStack
 * or the item factory.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer dati = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public PersistentDataContainer getPersistentDataContainer() { return dati; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore();
            c.dati = new PersistentDataContainer();
            dati.copyTo(c.dati, true);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((ItemMeta) o).displayName, displayName)
                && Objects.equals(((ItemMeta) o).lore, lore) && ((ItemMeta) o).dati.equals(dati);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, dati); }
    @Override public String toString() { return getClass().getSimpleName() + "{name=" + displayName + ", data=" + dati.getKeys() + "}"; }
}
