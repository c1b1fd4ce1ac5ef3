// Stand-in for the Paper API: a player has died (its handlers are those of EntityDeathEvent).
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;

    public PlayerDeathEvent(Player player, DamageSource damageSource, List<ItemStack> drops, int droppedExp,
            Component deathMessage) {
        super(player, damageSource, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() { return (Player) entity; }

    public Player getPlayer() { return (Player) entity; }

    public Component deathMessage() { return deathMessage; }

    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }
}
