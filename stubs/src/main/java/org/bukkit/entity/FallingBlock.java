// Stand-in for the Paper API: FallingBlock, which falls one block per tick and lands as a block or drops.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class FallingBlock extends Entity {
    private BlockData dati;
    private boolean dropItem = true, hurtEntities;
    private float damagePerBlock = 2f;
    private int maxDamage = 40, caduti;

    public FallingBlock(Location at) { super(at); }

    public void setBlockData(BlockData d) { dati = d; }
    public void setDropItem(boolean v) { dropItem = v; }
    public void setHurtEntities(boolean v) { hurtEntities = v; }
    public void setDamagePerBlock(float d) { damagePerBlock = d; }
    public void setMaxDamage(int d) { maxDamage = d; }

    @Override
    public void tick() {
        super.tick();
        if (!isValid()) return;
        Block qui = loc.getBlock();
        if (qui.getY() <= getWorld().getMinHeight()) { remove(); return; }
        if (!qui.getRelative(0, -1, 0).getType().isSolid()) {
            loc.add(0, -1, 0);
            caduti++;
            return;
        }
        atterra(qui);
    }

    /** Landed: hurts who stands in the cell, becomes the block where the cell is free, else drops. */
    private void atterra(Block qui) {
        // The falling distance is counted in whole blocks fallen, one per tick, not in the game's
        // accelerating fall distance.
        int danno = (int) Math.min(Math.floor(Math.max(0, caduti - 1) * damagePerBlock), maxDamage);
        if (hurtEntities && danno > 0) {
            BoundingBox cella = new BoundingBox(qui.getX(), qui.getY(), qui.getZ(), qui.getX() + 1, qui.getY() + 1, qui.getZ() + 1);
            for (Entity e : getWorld().getNearbyEntities(cella, e -> e instanceof LivingEntity))
                ((LivingEntity) e).damage(danno, DamageSource.builder(DamageType.FALLING_BLOCK).withDirectEntity(this).build());
        }
        Material m = qui.getType();
        // Only air, water and lava are replaced here; the game also places the block over other
        // replaceable blocks such as grass.
        if (m.isAir() || m == Material.WATER || m == Material.LAVA) {
            EntityChangeBlockEvent ev = new EntityChangeBlockEvent(this, qui, dati);
            Bukkit.getPluginManager().callEvent(ev);
            if (!ev.isCancelled()) qui.setBlockData(dati);
        } else if (dropItem && dati.getMaterial().isItem()) {
            getWorld().dropItemNaturally(loc, new ItemStack(dati.getMaterial()));
        }
        remove();
    }
}
