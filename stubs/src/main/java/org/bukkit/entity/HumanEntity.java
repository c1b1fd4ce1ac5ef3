// Stand-in for the Paper API: HumanEntity, the part of a player with inventory, open view and game mode.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final String name;
    private final PlayerInventory inventario = new PlayerInventory();
    private final CraftingInventory griglia = new CraftingInventory(4);
    private InventoryView vista = new InventoryView(this, griglia);
    private ItemStack cursore;
    private GameMode modo = GameMode.SURVIVAL;
    private final Set<NamespacedKey> ricette = new HashSet<>();

    protected HumanEntity(String name, UUID id, Location at) {
        super(at, id);
        this.name = name;
    }

    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventario; }
    public InventoryView getOpenInventory() { return vista; }

    /** Opens another inventory on top (e.g. a 3x3 crafting grid: new CraftingInventory(9)). */
    public InventoryView openInventory(Inventory inv) { return vista = new InventoryView(this, inv); }
    /**
     * No InventoryCloseEvent is called here, unlike Bukkit, which fires one when a view is closed.
     */
    public void closeInventory() { vista = new InventoryView(this, griglia); }

    public void setItemOnCursor(ItemStack it) { cursore = it == null ? null : it.clone(); }
    public GameMode getGameMode() { return modo; }
    public void setGameMode(GameMode m) { modo = m; }
    /**
     * Any key is added, even one with no registered recipe; Bukkit ignores unknown recipes and
     * returns false for them.
     */
    public boolean discoverRecipe(NamespacedKey key) { return ricette.add(key); }
}
