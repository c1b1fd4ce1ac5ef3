// Stand-in host (no part of Paper): starts a plug-in as a Paper server would, on the stand-in server with
// the WorldGuard, Dio and Backrooms stand-ins beside it, and drives it from console lines. Everything it
// shows goes through Server.print.
package host;

import backrooms.Backrooms;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import dio.Dio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class Host {
    private static final String AIUTO = "lines: /cmd args | NAME: /cmd args | complete NAME|console /cmd args"
            + " | join NAME [op] | quit NAME | tp NAME x y z [world] | look NAME yaw pitch | gamemode NAME MODE"
            + " | break NAME x y z | place NAME x y z MATERIAL | fill x1 y1 z1 x2 y2 z2 MATERIAL [world]"
            + " | hold NAME MATERIAL|ns:recipe [count] | use NAME | craft NAME ITEM... (9 cells, - empty) | hit NAME"
            + " | tick N | region add NAME world x1 y1 z1 x2 y2 z2 [FLAG-allow|FLAG-deny] | region remove NAME"
            + " | dio area NAME world x y z radius [unprotected] | dio area NAME world x1 y1 z1 x2 y2 z2 [unprotected]"
            + " | dio remove NAME | backrooms hide|seen|none NAME | backrooms hunt NAME PRESAGI CACCIA"
            + " | backrooms end NAME [true|false] | backrooms home x y z [world] | spawn ENTITY x y z [world]"
            + " | block x y z [world] | who NAME | stop";

    private final Server server = new Server();
    /** Le righe stampate dall'ultima svuotata. */
    private final List<String> uscita = new ArrayList<>();
    /** I plug-in nell'ordine in cui sono stati abilitati. */
    private final List<JavaPlugin> abilitati = new ArrayList<>();
    private final Dio dio;
    private final Backrooms backrooms;
    /** Il plug-in avviato (non gli stand-in), per le chiamate che gli altri plug-in gli fanno. */
    private final JavaPlugin ospite;
    private boolean fermo;

    /** Il plug-in dal plugin.yml del classpath (per i test). */
    public static Host start(Path dataRoot) {
        ClassLoader cl = Host.class.getClassLoader();
        return new Host(dataRoot, cl, cl.getResource("plugin.yml"));
    }

    /** Il plug-in da un jar, con un class loader figlio di quello dell'host. */
    public static Host start(Path dataRoot, Path pluginJar) {
        try {
            URLClassLoader cl = new URLClassLoader(new URL[] {pluginJar.toUri().toURL()}, Host.class.getClassLoader());
            return new Host(dataRoot, cl, cl.findResource("plugin.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Host(Path radice, ClassLoader cl, URL pluginYml) {
        if (pluginYml == null) throw new IllegalArgumentException("no plugin.yml");
        server.setOutput(uscita::add);
        Bukkit.setServer(server);
        server.addWorld(new World("world", World.Environment.NORMAL));
        server.addWorld(new World("world_nether", World.Environment.NETHER));
        ClassLoader mio = Host.class.getClassLoader();
        List<JavaPlugin> tutti = new ArrayList<>();
        tutti.add(carica(radice, mio, "name: WorldGuard\nversion: 7.0-standin\nmain: com.sk89q.worldguard.bukkit.WorldGuardPlugin\n"));
        tutti.add(dio = (Dio) carica(radice, mio, "name: Dio\nversion: 1.0-standin\nmain: dio.Dio\n"));
        tutti.add(backrooms = (Backrooms) carica(radice, mio, "name: Backrooms\nversion: 1.0-standin\nmain: backrooms.Backrooms\n"));
        try (InputStream in = pluginYml.openStream()) {
            tutti.add(ospite = carica(radice, cl, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JavaPlugin p : tutti) {
            try {
                p.onLoad();
            } catch (Throwable t) {
                p.getLogger().log(Level.SEVERE, "Error initializing " + p.getName(), t);
            }
        }
        // Prima chi non aspetta nessuno di quelli rimasti (depend e softdepend).
        while (!tutti.isEmpty()) {
            // Depend and softdepend both only set the enable order here. A name matching no
            // plug-in still in the list is simply ignored, so a plug-in whose hard dependency is
            // missing is still enabled. Paper refuses to load such a plug-in. When no remaining
            // plug-in is free of waiting, the first one left is enabled anyway.
            JavaPlugin p = tutti.stream().filter(q -> dipendenze(q).stream().noneMatch(d -> tutti.stream()
                    .anyMatch(r -> r.getName().equalsIgnoreCase(d)))).findFirst().orElse(tutti.get(0));
            tutti.remove(p);
            server.getPluginManager().enablePlugin(p);
            abilitati.add(p);
        }
        // la fine di una caccia nel limbo, come la sentirebbe Backrooms
        try {
            Class<? extends Event> fine = Class.forName("it.f66.mms.api.CacciaLimboFinitaEvent", true, cl).asSubclass(Event.class);
            server.getPluginManager().registerEvent(fine, new Listener() { }, EventPriority.MONITOR, (l, e) -> {
                if (fine.isInstance(e)) server.print("[backrooms] limbo hunt over for " + ((Player) chiamata(e, "getPlayer")).getName()
                        + ", hits " + chiamata(e, "getColpi"));
            }, backrooms, false);
        } catch (ClassNotFoundException nessuno) {
            // un altro plug-in: nessuna caccia da sentire
        }
    }

    private static List<String> dipendenze(JavaPlugin p) {
        List<String> l = new ArrayList<>(p.getPluginMeta().getYaml().getStringList("depend"));
        l.addAll(p.getPluginMeta().getYaml().getStringList("softdepend"));
        return l;
    }

    private JavaPlugin carica(Path radice, ClassLoader cl, String testoYml) {
        try {
            YamlConfiguration yml = new YamlConfiguration();
            yml.loadFromString(testoYml);
            String nome = yml.getString("name");
            JavaPlugin p = (JavaPlugin) Class.forName(yml.getString("main"), true, cl).getDeclaredConstructor().newInstance();
            p.init(server, nome, yml.getString("version"), radice.resolve("plugins").resolve(nome).toFile(), cl, yml);
            server.getPluginManager().addPlugin(p);
            return p;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load plug-in: " + e, e);
        }
    }

    public Server server() {
        return server;
    }

    /** Esegue una riga della console; restituisce le righe stampate dalla chiamata precedente (la prima: dall'avvio). */
    public List<String> run(String riga) {
        try {
            // Any missing argument raises IndexOutOfBoundsException from the split array and
            // prints the help. Other runtime errors print only the message for
            // IllegalArgumentException and the full `toString` otherwise.
            esegui(riga.stripLeading());
        } catch (IndexOutOfBoundsException mancante) {
            server.print("[host] " + AIUTO);
        } catch (RuntimeException e) {
            server.print("[host] " + (e instanceof IllegalArgumentException ? e.getMessage() : e.toString()));
        }
        List<String> r = new ArrayList<>(uscita);
        uscita.clear();
        return r;
    }

    /** onDisable di tutti, in ordine inverso. */
    public void stop() {
        // `stop` runs at most once. The `stop` console line also sets `fermo`, which ends the read
        // loop in `main`.
        if (fermo) return;
        fermo = true;
        for (int i = abilitati.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(abilitati.get(i));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar mms-host.jar PLUGIN.jar [script]");
            System.exit(2);
        }
        Host h = start(Path.of("run"), Path.of(args[0]));
        h.uscita.forEach(System.out::println);
        h.uscita.clear();
        try (BufferedReader in = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String r; !h.fermo && (r = in.readLine()) != null; ) {
                System.out.println("> " + r);
                h.run(r).forEach(System.out::println);
            }
        }
        h.stop();
        h.uscita.forEach(System.out::println);
        System.exit(0);
    }

    // ----- le righe -----

    private void esegui(String riga) {
        String[] a = riga.trim().split("\\s+");
        if (riga.isBlank() || riga.startsWith("#")) return;
        if (riga.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), riga.substring(1));
            return;
        }
        if (a[0].endsWith(":") && a.length > 1 && a[1].startsWith("/")) {
            Player p = giocatore(a[0].substring(0, a[0].length() - 1));
            PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, riga.substring(riga.indexOf('/')));
            chiama(ev);
            if (!ev.isCancelled()) server.dispatchCommand(p, ev.getMessage().substring(1));
            return;
        }
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "complete" -> {
                CommandSender s = a[1].equalsIgnoreCase("console") ? server.getConsoleSender() : giocatore(a[1]);
                List<String> l = server.getCommandMap().complete(s, riga.substring(riga.indexOf('/') + 1));
                server.print("[complete] " + String.join(" ", l));
            }
            case "join" -> entra(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> {
                Player p = giocatore(a[1]);
                PlayerQuitEvent ev = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game"),
                        PlayerQuitEvent.QuitReason.DISCONNECTED);
                chiama(ev);
                server.removePlayer(p);
                p.getWorld().removeEntity(p);
                if (ev.quitMessage() != null) server.print("[quit] " + piano(ev.quitMessage()));
            }
            case "tp" -> {
                Player p = giocatore(a[1]);
                World w = a.length > 5 ? mondo(a[5]) : p.getWorld();
                Location l = p.getLocation();
                Location verso = new Location(w, num(a[2]), num(a[3]), num(a[4]), l.getYaw(), l.getPitch());
                server.print("[tp] " + p.getName() + (p.teleport(verso) ? " at " + posto(p.getLocation()) : " cancelled"));
            }
            case "look" -> {
                Player p = giocatore(a[1]);
                p.setRotation((float) num(a[2]), (float) num(a[3]));
                server.print("[look] " + p.getName() + " yaw " + a[2] + " pitch " + a[3]);
            }
            case "gamemode" -> {
                Player p = giocatore(a[1]);
                p.setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                server.print("[gamemode] " + p.getName() + " " + p.getGameMode());
            }
            case "break" -> {
                Player p = giocatore(a[1]);
                Block b = p.getWorld().getBlockAt(intero(a[2]), intero(a[3]), intero(a[4]));
                Material prima = b.getType();
                if (prima.isAir()) throw new IllegalArgumentException("nothing to break at " + posto(b));
                BlockBreakEvent ev = new BlockBreakEvent(b, p);
                chiama(ev);
                // The block turns to air with no item drops and no tool wear. Paper drops the
                // block's items for a survival player and damages the tool.
                if (!ev.isCancelled()) b.setType(Material.AIR);
                server.print("[break] " + p.getName() + " " + posto(b) + " " + prima + (ev.isCancelled() ? " cancelled" : " -> AIR"));
            }
            case "place" -> {
                Player p = giocatore(a[1]);
                Block b = p.getWorld().getBlockAt(intero(a[2]), intero(a[3]), intero(a[4]));
                posa(p, b, b.getRelative(BlockFace.DOWN), materiale(a[5]));
            }
            case "fill" -> {
                World w = a.length > 8 ? mondo(a[8]) : mondo("world");
                Material m = materiale(a[7]);
                int x1 = intero(a[1]), y1 = intero(a[2]), z1 = intero(a[3]), x2 = intero(a[4]), y2 = intero(a[5]), z2 = intero(a[6]);
                int n = 0;
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                    for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++, n++) w.getBlockAt(x, y, z).setType(m);
                server.print("[fill] " + n + " blocks of " + m + " in " + w.getName());
            }
            case "hold" -> tieni(giocatore(a[1]), a[2], a.length > 3 ? intero(a[3]) : 1);
            case "use" -> usa(giocatore(a[1]));
            case "craft" -> componi(giocatore(a[1]), Arrays.copyOfRange(a, 2, a.length));
            case "hit" -> colpisci(giocatore(a[1]));
            case "tick" -> {
                int n = a.length > 1 ? intero(a[1]) : 1;
                for (int i = 0; i < n; i++) server.tick();
            }
            case "region" -> regione(a);
            case "dio" -> {
                if (a[1].equalsIgnoreCase("remove")) {
                    server.print("[dio] area " + a[2] + (dio.rimuovi(a[2]) ? " removed" : " not found"));
                    return;
                }
                mondo(a[3]);
                boolean libera = a[a.length - 1].equalsIgnoreCase("unprotected");
                int n = a.length - (libera ? 1 : 0);
                if (n == 8) dio.sfera(a[2], a[3], num(a[4]), num(a[5]), num(a[6]), num(a[7]), !libera);
                else dio.scatola(a[2], a[3], intero(a[4]), intero(a[5]), intero(a[6]), intero(a[7]), intero(a[8]), intero(a[9]), !libera);
                server.print("[dio] area " + a[2] + " in " + a[3] + (libera ? " (not protected)" : " (protected)"));
            }
            case "backrooms" -> backrooms(a);
            case "spawn" -> nasce(a);
            case "block" -> {
                World w = a.length > 4 ? mondo(a[4]) : mondo("world");
                Block b = w.getBlockAt(intero(a[1]), intero(a[2]), intero(a[3]));
                server.print("[block] " + w.getName() + " " + posto(b) + " " + b.getBlockData() + " light " + b.getLightLevel()
                        + " (sky " + b.getLightFromSky() + ")");
            }
            case "who" -> chi(giocatore(a[1]));
            case "stop" -> stop();
            default -> server.print("[host] " + AIUTO);
        }
    }

    /** Lo stato di nascondiglio, o le chiamate pubbliche che Backrooms fa al plug-in, con quel che rendono. */
    private void backrooms(String[] a) {
        switch (a[1].toLowerCase(Locale.ROOT)) {
            case "hunt" -> {
                Object no = chiamata(ospite, "cacciaLimbo", giocatore(a[2]), intero(a[3]), intero(a[4]));
                server.print("[backrooms] limbo hunt for " + a[2] + (no == null ? " started" : " not started: " + no));
            }
            case "end" -> {
                chiamata(ospite, "fineCaccia", giocatore(a[2]), a.length < 4 || Boolean.parseBoolean(a[3]));
                server.print("[backrooms] limbo hunt for " + a[2] + " ended");
            }
            case "home" -> {
                World w = a.length > 5 ? mondo(a[5]) : mondo("world");
                Location l = new Location(w, num(a[2]), num(a[3]), num(a[4]));
                server.print("[backrooms] home at " + posto(l) + ": " + chiamata(ospite, "eCasa", l));
            }
            default -> {
                Player p = giocatore(a[2]);
                int stato = List.of("none", "hide", "seen").indexOf(a[1].toLowerCase(Locale.ROOT));
                if (stato < 0) throw new IllegalArgumentException("backrooms hide|seen|none|hunt|end|home ...");
                backrooms.imposta(p, stato);
                server.print("[backrooms] " + p.getName() + " hiding state " + stato + " (" + a[1] + ")");
            }
        }
    }

    /** Un mob che nasce come nella generazione naturale del server (CreatureSpawnEvent NATURAL), e quel che indossa. */
    private void nasce(String[] a) {
        World w = a.length > 5 ? mondo(a[5]) : mondo("world");
        EntityType t = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
        if (t.getEntityClass() == null || !LivingEntity.class.isAssignableFrom(t.getEntityClass())) {
            throw new IllegalArgumentException("no mob " + a[1] + " in the stand-in");
        }
        LivingEntity e = (LivingEntity) w.spawn(new Location(w, num(a[2]), num(a[3]), num(a[4])), t.getEntityClass(),
                CreatureSpawnEvent.SpawnReason.NATURAL, null);
        StringJoiner veste = new StringJoiner(", ");
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (!e.getEquipment().getItem(s).isEmpty()) veste.add(s + " " + e.getEquipment().getItem(s).getType());
        }
        server.print("[spawn] " + t.getKey().getKey() + (e.isValid() ? " #" + e.getEntityId() + " wears: "
                + (veste.length() == 0 ? "nothing" : veste) : " cancelled"));
    }

    private void entra(String nome, boolean op) {
        if (server.getPlayerExact(nome) != null) throw new IllegalArgumentException(nome + " is already online");
        World w = mondo("world");
        // New players appear on top of the column at 0, 0 of "world", not at the world spawn point
        // where Paper puts a first-time player.
        Location l = new Location(w, 0.5, w.getHighestBlockYAt(0, 0) + 1, 0.5);
        Player p = new Player(nome, UUID.nameUUIDFromBytes(("OfflinePlayer:" + nome).getBytes(StandardCharsets.UTF_8)), l);
        p.setOp(op);
        server.addPlayer(p);
        w.addEntity(p);
        // Only PlayerJoinEvent is fired here. Paper fires the login events before it, and
        // listeners on those never run in this host.
        PlayerJoinEvent ev = new PlayerJoinEvent(p, Component.text(nome + " joined the game"));
        chiama(ev);
        if (ev.joinMessage() != null) server.print("[join] " + piano(ev.joinMessage()) + " at " + posto(p.getLocation()));
    }

    /** Una posa a mano: il blocco cambia, l'evento, e se annullato torna com'era. */
    private void posa(Player p, Block b, Block contro, Material m) {
        BlockState prima = b.getState();
        ItemStack mano = p.getInventory().getItemInMainHand();
        // The block is changed before the event is fired, so listeners see the new type. On
        // cancel, `prima.update(true, false)` restores the old state without physics. One item is
        // taken from the hand only when the held material is the one placed, and never in
        // creative.
        b.setType(m);
        BlockPlaceEvent ev = new BlockPlaceEvent(b, prima, contro, mano.getType() == m ? mano : new ItemStack(m), p, true, EquipmentSlot.HAND);
        chiama(ev);
        boolean posato = !ev.isCancelled() && ev.canBuild();
        if (!posato) prima.update(true, false);
        else if (mano.getType() == m && p.getGameMode() != GameMode.CREATIVE) mano.setAmount(mano.getAmount() - 1);
        server.print("[place] " + p.getName() + " " + posto(b) + " " + m + (posato ? "" : " cancelled"));
    }

    /** In mano un materiale, o il risultato di una ricetta del server (ns:chiave); quel che c'era va nell'inventario. */
    private void tieni(Player p, String cosa, int quanti) {
        ItemStack it;
        if (cosa.contains(":")) {
            Recipe r = server.getRecipe(NamespacedKey.fromString(cosa.toLowerCase(Locale.ROOT)));
            if (r == null) throw new IllegalArgumentException("no recipe " + cosa);
            it = r.getResult().clone();
        } else {
            it = new ItemStack(materiale(cosa));
        }
        it.setAmount(quanti);
        ItemStack prima = p.getInventory().getItemInMainHand();
        p.getInventory().setItemInMainHand(it);
        if (!prima.isEmpty()) p.getInventory().addItem(prima);
        server.print("[hold] " + p.getName() + " holds " + oggetto(p.getInventory().getItemInMainHand()));
    }

    /** Clic destro con l'oggetto in mano sul blocco guardato (o in aria): beve, accende, posa. */
    private void usa(Player p) {
        ItemStack mano = p.getInventory().getItemInMainHand();
        RayTraceResult r = p.getWorld().rayTraceBlocks(p.getEyeLocation(), p.getLocation().getDirection(), 5,
                FluidCollisionMode.NEVER, false);
        Block cliccato = r == null ? null : r.getHitBlock();
        BlockFace faccia = r == null ? null : r.getHitBlockFace();
        PlayerInteractEvent ev = new PlayerInteractEvent(p, cliccato == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                mano.isEmpty() ? null : mano, cliccato, faccia, EquipmentSlot.HAND);
        chiama(ev);
        server.print("[use] " + p.getName() + " right-clicks " + (cliccato == null ? "the air" : posto(cliccato) + " " + cliccato.getType())
                + " with " + oggetto(mano));
        if (ev.useItemInHand() == Event.Result.DENY || mano.isEmpty()) return;
        Material m = mano.getType();
        if (m == Material.POTION) {
            PlayerItemConsumeEvent ce = new PlayerItemConsumeEvent(p, mano, EquipmentSlot.HAND);
            chiama(ce);
            if (ce.isCancelled()) return;
            // The potion is drunk on the same click, whereas the game first waits out the drinking
            // time. This code swaps in a glass bottle but applies no potion effects itself.
            if (p.getGameMode() != GameMode.CREATIVE) p.getInventory().setItemInMainHand(new ItemStack(Material.GLASS_BOTTLE));
            server.print("[use] " + p.getName() + " drinks " + oggetto(mano));
        } else if (cliccato != null && faccia != null && m == Material.FLINT_AND_STEEL) {
            Block fuoco = cliccato.getRelative(faccia);
            if (!fuoco.getType().isAir()) return;
            // No durability is taken from the flint and steel here, while the game wears it down
            // on each use. If the block in front of the clicked face is not air, nothing happens
            // and no event is fired.
            BlockIgniteEvent ie = new BlockIgniteEvent(fuoco, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, p);
            chiama(ie);
            if (!ie.isCancelled()) fuoco.setType(Material.FIRE);
            server.print("[use] " + p.getName() + " ignites " + posto(fuoco) + (ie.isCancelled() ? " cancelled" : ""));
        } else if (cliccato != null && faccia != null && m.isBlock()) {
            posa(p, cliccato.getRelative(faccia), cliccato, m);
        }
    }

    /** Gli oggetti nella griglia 3x3 (riga per riga, "-" vuoto), presi dall'inventario se li ha. */
    private void componi(Player p, String[] celle) {
        ItemStack[] griglia = new ItemStack[9];
        boolean[] preso = new boolean[9];
        List<String> note = new ArrayList<>();
        for (int i = 0; i < Math.min(9, celle.length); i++) {
            if (celle[i].equals("-") || celle[i].equalsIgnoreCase("air")) continue;
            Material m = materiale(celle[i]);
            ItemStack[] inv = p.getInventory().getContents();
            // One item per cell is taken from the first matching slot, and the inventory stack is
            // decremented directly. If no result comes out, the taken items are returned with
            // `addItem`.
            for (int s = 0; s < inv.length && griglia[i] == null; s++) {
                if (inv[s] == null || inv[s].getType() != m) continue;
                griglia[i] = inv[s].clone();
                griglia[i].setAmount(1);
                inv[s].setAmount(inv[s].getAmount() - 1);
                preso[i] = true;
            }
            // An ingredient not found in the inventory is still put in the grid as a new stack and
            // listed in the output. A real crafting grid only holds items the player actually has.
            if (griglia[i] == null) {
                griglia[i] = new ItemStack(m);
                note.add(m.toString());
            }
        }
        CraftingInventory banco = new CraftingInventory(9);
        banco.setMatrix(griglia);
        Recipe r = banco.getRecipe();
        if (r != null) banco.setResult(r.getResult());
        p.openInventory(banco);
        chiama(new PrepareItemCraftEvent(banco, p.getOpenInventory(), false));
        p.closeInventory();
        ItemStack esito = banco.getResult();
        if (esito == null || esito.isEmpty()) {
            for (int i = 0; i < 9; i++) if (preso[i]) p.getInventory().addItem(griglia[i]);
            server.print("[craft] " + p.getName() + ": " + (r == null ? "no recipe" : "no result for " + chiave(r)));
            return;
        }
        p.getInventory().addItem(esito);
        server.print("[craft] " + p.getName() + " gets " + oggetto(esito) + " (" + chiave(r) + ")"
                + (note.isEmpty() ? "" : "; not in his inventory, added: " + String.join(" ", note)));
    }

    /** Colpisce l'entità viva che guarda entro 4 blocchi, o la più vicina. */
    private void colpisci(Player p) {
        Location occhi = p.getEyeLocation();
        Vector dir = p.getLocation().getDirection().normalize();
        List<Entity> vicine = new ArrayList<>(p.getWorld().getNearbyEntities(p.getLocation(), 4, 4, 4));
        vicine.removeIf(e -> e == p || !(e instanceof LivingEntity) || e.getLocation().distance(p.getLocation()) > 4);
        // lo scarto fra le direzioni (unitarie): 0.35 è circa 20 gradi
        Comparator<Entity> scarto = Comparator.comparingDouble(e -> centro(e).subtract(occhi.toVector()).normalize().distance(dir));
        LivingEntity bersaglio = (LivingEntity) vicine.stream()
                .filter(e -> centro(e).subtract(occhi.toVector()).normalize().distance(dir) < 0.35).min(scarto).orElse(vicine.stream().min(Comparator.comparingDouble(e -> e.getLocation().distance(p.getLocation())))
                .orElse(null));
        if (bersaglio == null) throw new IllegalArgumentException("nothing within 4 blocks of " + p.getName());
        var forza = p.getAttribute(Attribute.ATTACK_DAMAGE);
        // Damage is the raw attack damage attribute, or 1 without one. Attack cooldown, critical
        // hits and enchantments, which change a real melee hit, are not applied.
        bersaglio.damage(forza == null ? 1 : forza.getValue(), p);
        server.print("[hit] " + p.getName() + " hits " + bersaglio + " at " + posto(bersaglio.getLocation()) + ", health "
                + String.format(Locale.ROOT, "%.1f", bersaglio.getHealth()));
    }

    private static Vector centro(Entity e) {
        return e.getLocation().toVector().add(new Vector(0, e.getHeight() / 2, 0));
    }

    private void regione(String[] a) {
        var contenitore = WorldGuard.getInstance().getPlatform().getRegionContainer();
        if (a[1].equalsIgnoreCase("remove")) {
            boolean tolta = false;
            // The region name is removed from every loaded world. The output reports "removed" if
            // any world had it.
            for (RegionManager g : contenitore.getLoaded()) tolta |= g.removeRegion(a[2]) != null;
            server.print("[worldguard] region " + a[2] + (tolta ? " removed" : " not found"));
            return;
        }
        RegionManager g = contenitore.get(new com.sk89q.worldedit.world.World(mondo(a[3]).getName()));
        ProtectedCuboidRegion r = new ProtectedCuboidRegion(a[2], false, BlockVector3.at(intero(a[4]), intero(a[5]), intero(a[6])),
                BlockVector3.at(intero(a[7]), intero(a[8]), intero(a[9])));
        String nota = "";
        if (a.length > 10) {
            int t = a[10].lastIndexOf('-');
            // The flag argument is split at its last hyphen, so "my-flag-deny" gives id "my-flag"
            // and state DENY. An argument with no hyphen makes `substring` throw
            // StringIndexOutOfBoundsException, which `run` treats like a missing argument and
            // prints the help.
            String id = a[10].substring(0, t);
            StateFlag.State stato = StateFlag.State.valueOf(a[10].substring(t + 1).toUpperCase(Locale.ROOT));
            // "flag" è la flag registrata (il plug-in ne registra una sola); altrimenti per id
            Flag<?> f = null;
            for (Flag<?> x : WorldGuard.getInstance().getFlagRegistry().getAll()) {
                // With the id "flag", the `f == null` test keeps the first flag the registry
                // returns. Any other id keeps the last flag whose name matches, ignoring case.
                if (id.equalsIgnoreCase("flag") ? f == null : x.getName().equalsIgnoreCase(id)) f = x;
            }
            if (!(f instanceof StateFlag sf)) throw new IllegalArgumentException("no state flag " + id);
            r.setFlag(sf, stato);
            nota = " " + sf.getName() + "=" + stato;
        }
        g.addRegion(r);
        server.print("[worldguard] region " + a[2] + " in " + a[3] + nota);
    }

    private void chi(Player p) {
        StringJoiner eff = new StringJoiner(", ");
        for (PotionEffect e : p.getActivePotionEffects()) eff.add(e.getType().getKey().getKey() + " " + (e.getAmplifier() + 1) + " " + e.getDuration() + "t");
        Location l = p.getLocation();
        server.print("[who] " + p.getName() + (p.isOnline() ? "" : " (offline)") + (p.isDead() ? " (dead)" : "") + " " + l.getWorld().getName()
                + " " + String.format(Locale.ROOT, "%.2f %.2f %.2f yaw %.0f pitch %.0f", l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch())
                + " | health " + String.format(Locale.ROOT, "%.1f", p.getHealth()) + " | " + p.getGameMode()
                + " | effects: " + eff + " | hand: " + oggetto(p.getInventory().getItemInMainHand())
                + (dio.pause(p.getUniqueId()).isEmpty() ? "" : " | dio pause: " + dio.pause(p.getUniqueId())));
    }

    // ----- aiuti -----

    /** Un metodo pubblico per nome e numero di argomenti, come lo chiamerebbe un altro plug-in. */
    private static Object chiamata(Object chi, String nome, Object... arg) {
        // The first public method with a matching name and argument count is invoked, with no type
        // check. An argument of the wrong type makes `invoke` throw IllegalArgumentException,
        // which `run` prints as the line's message. An exception thrown inside the method is
        // wrapped, and its cause is put in the message.
        for (Method m : chi.getClass().getMethods()) {
            if (!m.getName().equals(nome) || m.getParameterCount() != arg.length) continue;
            try {
                return m.invoke(chi, arg);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(nome + ": " + (e.getCause() != null ? e.getCause() : e), e);
            }
        }
        throw new IllegalArgumentException(chi.getClass().getSimpleName() + " has no " + nome);
    }

    private void chiama(Event e) {
        server.getPluginManager().callEvent(e);
    }

    private Player giocatore(String nome) {
        Player p = server.getPlayerExact(nome);
        if (p == null) throw new IllegalArgumentException("no player " + nome + " online");
        return p;
    }

    private World mondo(String nome) {
        World w = server.getWorld(nome);
        if (w == null) throw new IllegalArgumentException("no world " + nome);
        return w;
    }

    private static Material materiale(String nome) {
        Material m = Material.matchMaterial(nome);
        if (m == null) throw new IllegalArgumentException("no material " + nome);
        return m;
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static int intero(String s) {
        // Coordinates are floored, not truncated, so "-0.5" gives block -1, as with
        // `Location.getBlockX`.
        return (int) Math.floor(Double.parseDouble(s));
    }

    private static String posto(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    private static String posto(Location l) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f %s", l.getX(), l.getY(), l.getZ(), l.getWorld().getName());
    }

    private static String chiave(Recipe r) {
        return r instanceof org.bukkit.Keyed k ? k.getKey().toString() : r.toString();
    }

    private static String piano(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    private static String oggetto(ItemStack it) {
        if (it == null || it.isEmpty()) return "nothing";
        var meta = it.getItemMeta();
        return it.getAmount() + " " + it.getType() + (meta != null && meta.displayName() != null ? " \"" + piano(meta.displayName()) + "\"" : "");
    }
}
