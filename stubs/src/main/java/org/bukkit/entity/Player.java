// Stand-in for the Paper API: Player. What he is shown (chat, titles, sounds, ...) is printed through Server.print.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WorldBorder;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class Player extends HumanEntity implements CommandSender {
    private boolean op;
    private final Map<String, Boolean> permessi = new HashMap<>();
    private WorldBorder bordo;
    private int level, totalExp;
    private float exp;

    public Player(String name, UUID id, Location at) { super(name, id, at); }

    public boolean isOnline() { return Bukkit.getServer().getPlayer(getUniqueId()) == this; }
    public boolean isOp() { return op; }
    public void setOp(boolean v) { op = v; }

    @Override
    public boolean hasPermission(String name) {
        Boolean v = permessi.get(name);
        return v != null ? v : op || Bukkit.getPluginManager().permissionDefault(name, false);
    }

    /** Stand-in, for the host: grants or takes away one permission. */
    public void setPermission(String name, boolean value) { permessi.put(name, value); }

    // ----- what he is shown -----

    private void stampa(String tipo, String testo) { Bukkit.getServer().print("[" + tipo + " " + getName() + "] " + testo); }
    private static String piano(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }
    private static String xyz(Location l) { return String.format(Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ()); }

    public void sendMessage(String text) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(text)); }
    @Override public void sendMessage(Component c) { stampa("chat", piano(c)); }
    public void sendActionBar(Component c) { stampa("actionbar", piano(c)); }
    public void showTitle(Title t) { stampa("title", piano(t.title()) + " | " + piano(t.subtitle())); }
    public void playSound(Location l, Sound s, float volume, float pitch) { playSound(l, s, SoundCategory.MASTER, volume, pitch); }

    /**
     * Location and category are ignored: only the sound key, volume and pitch are printed, whereas
     * Paper plays the sound at that location in that category.
     */
    public void playSound(Location l, Sound s, SoundCategory c, float volume, float pitch) {
        stampa("sound", s.getKey().getKey() + " " + volume + " " + pitch);
    }

    /**
     * The offsets, extra and data are ignored here, while Paper uses them to spread and shape the
     * particles.
     */
    public <T> void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra, T data) {
        stampa("particle", p.getKey().getKey() + " " + count + " " + xyz(l));
    }

    public void stopAllSounds() { stampa("sound", "stop"); }
    public void showElderGuardian(boolean silent) { stampa("effect", "elder_guardian"); }
    public void sendBlockChange(Location l, BlockData d) { stampa("blockchange", xyz(l) + " " + d.getMaterial().getKey().getKey()); }
    /**
     * Empty body: Paper sends the block crack animation to the player, but this stub prints
     * nothing.
     */
    public void sendBlockDamage(Location l, float progress, int sourceId) {}

    public void setWorldBorder(WorldBorder b) {
        if (b == null && bordo == null) return;
        bordo = b;
        stampa("border", b == null ? "reset" : "warning " + b.getWarningDistance());
    }

    /** Visibility is not modelled: every entity is seen by everyone. */
    public void showEntity(Plugin plugin, Entity e) {}
    /**
     * Empty body, unlike Paper, which resends the inventory to the client.
     */
    public void updateInventory() {}
    public void setTotalExperience(int v) { totalExp = v; }
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public void setExp(float v) { exp = v; }
    @Override public double getEyeHeight() { return 1.62 * getHeight() / 1.8; }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent ev = new PlayerTeleportEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(ev);
        return !ev.isCancelled() && super.teleport(ev.getTo());
    }

    /** A hit worth nothing does not touch a player. */
    @Override public void damage(double amount, DamageSource source) { if (amount > 0) super.damage(amount, source); }

    @Override boolean vulnerabile() { return getGameMode() == GameMode.SURVIVAL || getGameMode() == GameMode.ADVENTURE; }
    @Override void effetto(String riga) { stampa("effect", riga); }

    @Override void colpito(DamageType t, double d) {
        stampa("damage", t.getKey().getKey() + " " + String.format(Locale.ROOT, "%.1f -> %.1f", d, getHealth()));
    }

    /** At death: what the inventory drops, which empties it. */
    List<ItemStack> lasciati() {
        List<ItemStack> l = new ArrayList<>();
        for (ItemStack it : getInventory().getContents()) if (it != null && !it.isEmpty()) l.add(it);
        getInventory().clear();
        return l;
    }
}
