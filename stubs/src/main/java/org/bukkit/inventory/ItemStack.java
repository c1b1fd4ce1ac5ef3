// Stand-in for the Paper API: ItemStack, a material, an amount, its meta and its data components.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<DataComponentType, Object> dati = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /**
     * Only written books get 16 here, and only potions, writable books, swords, pickaxes, axes,
     * shovels, hoes and armour get 1; every other material gets 64, whereas Paper reads each
     * material's own size (ender pearls 16, bows 1).
     */
    public int getMaxStackSize() {
        String n = type.name();
        if (n.equals("WRITTEN_BOOK")) return 16;
        return n.matches("(.*_)?POTION|WRITABLE_BOOK|.*_(SWORD|PICKAXE|AXE|SHOVEL|HOE|HELMET|CHESTPLATE|LEGGINGS|BOOTS)") ? 1 : 64;
    }

    /** A copy of the meta (null for air): changes count once given back with setItemMeta. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta().clone(); }
    /**
     * Any meta is taken and true returned, even on air or for a kind the material cannot hold;
     * Paper returns false there.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }
    public boolean hasItemMeta() { return meta != null && !meta.equals(nuova()); }

    private ItemMeta meta() { return meta != null ? meta : nuova(); }

    private ItemMeta nuova() {
        String n = type.name();
        if (n.matches("(.*_)?POTION")) return new PotionMeta();
        if (n.matches("WRITTEN_BOOK|WRITABLE_BOOK")) return new BookMeta();
        return new ItemMeta();
    }

    public <T> void setData(DataComponentType.Valued<T> t, T value) { dati.put(t, value); }

    /** Same item, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && o.meta().equals(meta()) && o.dati.equals(dati);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            c.dati = new LinkedHashMap<>(dati);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack i && i.amount == amount && isSimilar(i); }
    @Override public int hashCode() { return Objects.hash(type, amount, meta()); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
