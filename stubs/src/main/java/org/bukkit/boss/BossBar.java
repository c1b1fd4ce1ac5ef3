// Stand-in for the Paper API: BossBar, a concrete bar that prints each change for its players.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Keeps only the title, colour, progress and players, so the style passed to the constructor is
 * dropped and cannot be read back, whereas a Bukkit boss bar keeps its style and exposes it
 * through getStyle and setStyle.
 */
public class BossBar {
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
    }

    public void setTitle(String title) { if (!title.equals(this.title)) { this.title = title; mostra(); } }
    public BarColor getColor() { return color; }
    public void setColor(BarColor color) { if (color != this.color) { this.color = color; mostra(); } }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        if (progress != this.progress) { this.progress = progress; mostra(); }
    }

    public void addPlayer(Player p) { if (!players.contains(p)) { players.add(p); stampa(p); } }

    public void removePlayer(Player p) {
        if (players.remove(p)) Bukkit.getServer().print("[bossbar " + p.getName() + "] removed");
    }

    public void removeAll() { for (Player p : new ArrayList<>(players)) removePlayer(p); }

    private void mostra() { for (Player p : players) stampa(p); }

    private void stampa(Player p) {
        Bukkit.getServer().print("[bossbar " + p.getName() + "] "
                + PlainTextComponentSerializer.plainText().serialize(LegacyComponentSerializer.legacySection().deserialize(title))
                + " " + String.format(java.util.Locale.ROOT, "%.2f", progress) + " " + color);
    }
}
