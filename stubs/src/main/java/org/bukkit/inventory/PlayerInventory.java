// Stand-in for the Paper API: PlayerInventory: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(41); }

    @Override protected int riempibili() { return 36; }

    private int indice(EquipmentSlot s) {
        return switch (s) {
            case HAND -> 0; // the held slot is always the first
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> throw new IllegalArgumentException("Not a player slot: " + s);
        };
    }

    /** Never null: an empty stack for an empty slot. */
    public ItemStack getItem(EquipmentSlot s) { ItemStack it = getItem(indice(s)); return it != null ? it : ItemStack.empty(); }
    public void setItem(EquipmentSlot s, ItemStack it) { setItem(indice(s), it); }
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack it) { setItem(EquipmentSlot.HAND, it); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
}
