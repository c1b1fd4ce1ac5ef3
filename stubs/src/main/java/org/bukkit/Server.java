// Stand-in for the Paper API: the server, holding worlds, players, plug-ins, tasks, commands and recipes.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private Consumer<String> output = System.out::println;
    private int tick;

    /** A new server; the event handlers left by an earlier one are dropped. */
    public Server() {
        HandlerList.unregisterAll();
    }

    /** Every visible output (chat, titles, sounds, log lines...) goes through here. */
    public void print(String line) { output.accept(line); }

    public void setOutput(Consumer<String> output) { this.output = output; }

    /** One tick: the due tasks, then each world's tick, then the counter advances. */
    public void tick() {
        scheduler.heartbeat(tick);
        for (World w : new ArrayList<>(worlds.values())) w.tick();
        tick++;
    }

    public int getCurrentTick() { return tick; }

    public void addWorld(World world) { worlds.put(world.getName().toLowerCase(Locale.ROOT), world); }

    public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }

    public World getWorld(UUID uid) {
        for (World w : worlds.values()) if (w.getUID().equals(uid)) return w;
        return null;
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public void addPlayer(Player player) { players.put(player.getUniqueId(), player); }

    public void removePlayer(Player player) { players.remove(player.getUniqueId()); }

    /**
     * This is a copy taken at the moment of the call, so later joins and quits don't show in it,
     * and it can be changed; Paper returns a live, read-only view.
     */
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public Player getPlayer(UUID id) { return players.get(id); }

    /** The player of that exact name, else the one whose name starts with it (the shortest). */
    public Player getPlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        String n = name.toLowerCase(Locale.ROOT);
        for (Player q : players.values()) {
            if (q.getName().toLowerCase(Locale.ROOT).startsWith(n) && (p == null
                    || q.getName().length() < p.getName().length())) p = q;
        }
        return p;
    }

    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** An entity of any world. */
    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) {
            for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        }
        return null;
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public CommandMap getCommandMap() { return commandMap; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    /** Runs a command line as the sender (see CommandMap.dispatch). */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    public BlockData createBlockData(Material material) { return material.createBlockData(); }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    public WorldBorder createWorldBorder() { return new WorldBorder(); }

    /** Adds a keyed recipe; a key already there is an error. */
    public boolean addRecipe(Recipe recipe) {
        NamespacedKey k = ((Keyed) recipe).getKey();
        if (recipes.containsKey(k)) throw new IllegalStateException("Duplicate recipe ignored with ID " + k);
        recipes.put(k, recipe);
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }

    /**
     * This iterates over a copy, so Iterator.remove leaves the server's recipes in place; in
     * Paper, remove on the recipe iterator takes the recipe off the server.
     */
    public Iterator<Recipe> recipeIterator() { return new ArrayList<>(recipes.values()).iterator(); }
}
