// Stand-in for the Paper API: Inventory, numbered slots of item stacks (null = empty).
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    protected final ItemStack[] slot;

    public Inventory(int size) { slot = new ItemStack[size]; }

    public int getSize() { return slot.length; }

    /** The stack in the slot itself (changes to it are changes to the inventory), or null. */
    public ItemStack getItem(int i) { return slot[i] == null || slot[i].isEmpty() ? null : slot[i]; }
    public void setItem(int i, ItemStack it) { slot[i] = it == null || it.isEmpty() ? null : it.clone(); }

    public ItemStack[] getContents() {
        ItemStack[] c = new ItemStack[slot.length];
        for (int i = 0; i < c.length; i++) c[i] = getItem(i);
        return c;
    }

    public void setContents(ItemStack[] items) { for (int i = 0; i < slot.length; i++) setItem(i, i < items.length ? items[i] : null); }
    public void clear() { java.util.Arrays.fill(slot, null); }
    public boolean isEmpty() { for (int i = 0; i < slot.length; i++) if (getItem(i) != null) return false; return true; }

    /** The slots addItem fills, from 0. */
    protected int riempibili() { return slot.length; }

    /** Adds to similar stacks first, then to empty slots; gives back what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> resto = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack it = items[n].clone();
            int max = it.getMaxStackSize();
            for (int i = 0; i < riempibili() && it.getAmount() > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(it) || s.getAmount() >= max) continue;
                int q = Math.min(max - s.getAmount(), it.getAmount());
                s.setAmount(s.getAmount() + q);
                it.setAmount(it.getAmount() - q);
            }
            for (int i = 0; i < riempibili() && it.getAmount() > 0; i++) {
                if (getItem(i) != null) continue;
                int q = Math.min(max, it.getAmount());
                ItemStack s = it.clone();
                s.setAmount(q);
                slot[i] = s;
                it.setAmount(it.getAmount() - q);
            }
            if (it.getAmount() > 0) resto.put(n, it);
        }
        return resto;
    }
}
