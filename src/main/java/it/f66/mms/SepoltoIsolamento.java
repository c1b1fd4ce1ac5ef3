package it.f66.mms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Steerable;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.BoundingBox;

// ===== isolamento del giocatore sepolto =====
// Pausa di Dio, solitudine (mostri spazzati e nascite bloccate), fuoco, comandi,
// teletrasporti e uscite durante l'incontro.
final class SepoltoIsolamento implements Listener {

    private final Mms plugin;
    private final Sepolto sepolto;
    // segna chi è uscito durante l'incontro e va ucciso al rientro
    private final NamespacedKey morteKey;

    SepoltoIsolamento(Mms plugin, Sepolto sepolto) {
        this.plugin = plugin;
        this.sepolto = sepolto;
        this.morteKey = new NamespacedKey(plugin, "sepolto-morte");
    }

    // ===== isolamento =====
    // Mette in pausa Dio per il giocatore, se configurato.
    void apre(Player player) {
        if (plugin.cfg.isoDio) plugin.zone.pausaDio(player.getUniqueId(), true);
    }
    // La pausa del compagno si toglie sempre; si mette solo se prevista anche per i compagni.
    void compagno(java.util.UUID uuid, boolean nelGruppo) {
        // With nelGruppo false the pause is always removed; it is only set when isoDio and
        // compagniDio are both on.
        if (!nelGruppo || (plugin.cfg.isoDio && plugin.cfg.compagniDio)) {
            plugin.zone.pausaDio(uuid, nelGruppo);
        }
    }

    // A ogni giro toglie la visione a tutto il gruppo e, ogni solOgni secondi,
    // spazza i mostri attorno al gruppo.
    void giro(Player player, Sepolto.Incontro i) {
        Impostazioni cfg = plugin.cfg;
        for (Player q : sepolto.gruppo(player, i)) {
            if (cfg.isoToglieVisione && cfg.isoVisione != null
                    && q.hasPotionEffect(cfg.isoVisione)) {
                q.removePotionEffect(cfg.isoVisione);
                q.playSound(q.getLocation(), Sound.ENTITY_GENERIC_EXTINGUISH_FIRE,
                        SoundCategory.HOSTILE, 0.7f, 0.5f);
                if (Avvisi.ha("eventi.sepolto-visione"))
                    q.sendMessage(Lang.c(q, "eventi.sepolto-visione"));
            }
        }
        // deroga counts down by one per giro and stops at 0.
        if (i.deroga > 0) i.deroga--;
        // The sweep runs on seconds 1, 1+solOgni and so on, so with solOgni 5 it runs on 1, 6 and
        // 11. solOgni must not be 0, since integer modulo by zero throws.
        if (cfg.solitudine && (i.secondi - 1) % cfg.solOgni == 0) {
            spazza(sepolto.gruppo(player, i));
        }
    }
    void chiude(Sepolto.Incontro i, Player player) {
        // Removes the pause even when isoDio is off, which does no harm when none was set.
        plugin.zone.pausaDio(i.giocatore, false);
    }

    // cause di nascita del mondo: queste nascite vicino al gruppo si bloccano
    private static final java.util.Set<CreatureSpawnEvent.SpawnReason> DEL_MONDO =
            java.util.EnumSet.of(
                    CreatureSpawnEvent.SpawnReason.NATURAL,
                    CreatureSpawnEvent.SpawnReason.SPAWNER,
                    CreatureSpawnEvent.SpawnReason.TRIAL_SPAWNER,
                    CreatureSpawnEvent.SpawnReason.REINFORCEMENTS,
                    CreatureSpawnEvent.SpawnReason.JOCKEY,
                    CreatureSpawnEvent.SpawnReason.MOUNT,
                    CreatureSpawnEvent.SpawnReason.PATROL,
                    CreatureSpawnEvent.SpawnReason.VILLAGE_INVASION,
                    CreatureSpawnEvent.SpawnReason.SILVERFISH_BLOCK,
                    CreatureSpawnEvent.SpawnReason.TRAP,
                    CreatureSpawnEvent.SpawnReason.SLIME_SPLIT,
                    CreatureSpawnEvent.SpawnReason.NETHER_PORTAL,
                    CreatureSpawnEvent.SpawnReason.SPELL,
                    CreatureSpawnEvent.SpawnReason.ENDER_PEARL);
    // cause di nascita di scena: messe da comandi, uova o plugin
    private static final java.util.Set<CreatureSpawnEvent.SpawnReason> DI_SCENA =
            java.util.EnumSet.of(
                    CreatureSpawnEvent.SpawnReason.CUSTOM,
                    CreatureSpawnEvent.SpawnReason.COMMAND,
                    CreatureSpawnEvent.SpawnReason.SPAWNER_EGG,
                    CreatureSpawnEvent.SpawnReason.DISPENSE_EGG);
    // creature costruite o messe a mano: contano come di qualcuno
    private static final java.util.Set<CreatureSpawnEvent.SpawnReason> FATTI_A_MANO =
            java.util.EnumSet.of(
                    CreatureSpawnEvent.SpawnReason.BUILD_IRONGOLEM,
                    CreatureSpawnEvent.SpawnReason.BUILD_SNOWMAN,
                    CreatureSpawnEvent.SpawnReason.BUILD_COPPERGOLEM,
                    CreatureSpawnEvent.SpawnReason.BUCKET);

    // ===== solitudine =====
    // Spazza i mostri nel cubo di raggio solRaggio attorno al punto.
    int spazza(org.bukkit.Location c) {
        // No world, nothing swept.
        if (c.getWorld() == null) return 0;
        int r = plugin.cfg.solRaggio;
        BoundingBox b = BoundingBox.of(c, r, r, r);
        return spazza(c.getWorld(), b,
                c.getWorld().getNearbyEntities(b, e -> e instanceof Mob));
    }
    // Con più giocatori nello stesso mondo unisce i loro cubi e spazza una volta sola,
    // tenendo solo i mostri che toccano almeno uno dei cubi.
    int spazza(List<Player> gente) {
        if (gente.isEmpty()) return 0;
        World mondo = gente.get(0).getWorld();
        boolean unico = true;
        for (Player q : gente) unico &= q.getWorld() == mondo;
        // With one player, or with players in different worlds, each cube is swept on its own and
        // the counts are summed.
        if (gente.size() == 1 || !unico) {
            int caddero = 0;
            for (Player q : gente) caddero += spazza(q.getLocation());
            return caddero;
        }
        int r = plugin.cfg.solRaggio;
        List<BoundingBox> cubi = new ArrayList<>(gente.size());
        BoundingBox cubo = null;
        for (Player q : gente) {
            BoundingBox b = BoundingBox.of(q.getLocation(), r, r, r);
            cubi.add(b);
            // Clone the first box because BoundingBox.union changes the box it is called on;
            // without the clone the first player's cube in cubi would grow into the whole
            // union.
            cubo = cubo == null ? b.clone() : cubo.union(b);
        }
        // The union can span empty ground between players, so only mobs that overlap a real cube
        // are kept. With r 16 and two players 100 blocks apart, the union is about 132 blocks
        // long, but each cube is 32 wide.
        return spazza(mondo, cubo, mondo.getNearbyEntities(cubo, e -> {
            if (!(e instanceof Mob)) return false;
            BoundingBox q = e.getBoundingBox();
            for (BoundingBox b : cubi)
                if (q.overlaps(b)) return true;
            return false;
        }));
    }
    private int spazza(World mondo, BoundingBox b, java.util.Collection<Entity> vittime) {
        Impostazioni cfg = plugin.cfg;
        int caddero = 0;
        // Stays null until a mob passes the rules, so the zone check is skipped when nothing is
        // removed.
        Boolean libero = null; // letta solo se c'è qualcuno da spazzare
        for (Entity e : vittime) {
            Mob m = (Mob) e;
            // del plugin, di scena o con il baule
            boolean diScena = Sepolto.e(m) || DI_SCENA.contains(m.getEntitySpawnReason())
                    || (m instanceof ChestedHorse cav && cav.isCarryingChest());
            if (!Regole.sparisce(m.customName() != null, diScena,
                    cfg.solTipi.contains(m.getType()), diQualcuno(m),
                    cfg.solDiQualcuno)) continue;
            // The zone check runs once per sweep, on the box rounded down to block coordinates.
            if (libero == null) libero = plugin.zone.cuboLibero(mondo,
                    (int) Math.floor(b.getMinX()), (int) Math.floor(b.getMinY()),
                    (int) Math.floor(b.getMinZ()), (int) Math.floor(b.getMaxX()),
                    (int) Math.floor(b.getMaxY()), (int) Math.floor(b.getMaxZ()));
            Location at = m.getLocation();
            // The WorldGuard lookup is skipped only when the cube has no zones and the mob's
            // position lies inside the box. A mob kept by overlap alone can stand outside it, so
            // it is checked on its own.
            if (!libero || !b.contains(at.getX(), at.getY(), at.getZ()))
                if (plugin.zone.zonaWg(at) != null) continue; // dentro una zona WorldGuard non si tocca
            // Drop the equipment before remove, because a removed entity drops nothing.
            rendi(m);               // lascia cadere l'equipaggiamento
            m.remove();
            caddero++;
        }
        return caddero;
    }

    // Addomesticato, sellato, al guinzaglio, fatto a mano o con un giocatore addosso
    // è di qualcuno.
    private static boolean diQualcuno(Mob m) {
        if (m instanceof Tameable t && t.isTamed()) return true;
        if (m instanceof Steerable s && s.hasSaddle()) return true;
        // Built golems and snowmen and mobs from buckets count as someone's.
        if (m.isLeashed() || FATTI_A_MANO.contains(m.getEntitySpawnReason())) return true;
        Entity cavalca = m.getVehicle();
        // un altro mostro come cavalcatura non conta
        if (cavalca != null && !(cavalca instanceof Mob)) return true;
        for (Entity c : m.getPassengers())
            if (c instanceof Player) return true;
        return false;
    }
    // Fa cadere l'equipaggiamento che il mostro lascerebbe sempre alla morte.
    private static void rendi(Mob m) {
        EntityEquipment eq = m.getEquipment();
        if (eq == null) return;
        for (org.bukkit.inventory.EquipmentSlot sp : org.bukkit.inventory.EquipmentSlot.values()) {
            // Only slots that always drop (chance at least 1) are given back, and only slots this
            // mob can use.
            if (!m.canUseEquipmentSlot(sp) || eq.getDropChance(sp) < 1f) continue;
            org.bukkit.inventory.ItemStack it = eq.getItem(sp);
            if (!it.isEmpty()) m.getWorld().dropItemNaturally(m.getLocation(), it);
        }
    }

    // blocca le nascite del mondo vicino al gruppo di un incontro
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNasce(CreatureSpawnEvent e) {
        Impostazioni cfg = plugin.cfg;
        if (!cfg.solitudine || !cfg.solNascite || sepolto.incontri.isEmpty()) return;
        if (!DEL_MONDO.contains(e.getSpawnReason())) return;
        if (!(e.getEntity() instanceof Mob)) return;
        // nasce entro solRaggio da uno del gruppo
        Location nasce = e.getLocation();
        // The radius is squared as doubles to avoid a sqrt and int overflow; solRaggio 48 gives
        // 2304. This test is a sphere, while the sweep uses a cube, so a spawn in a cube corner is
        // not blocked.
        double r2 = (double) cfg.solRaggio * cfg.solRaggio;
        boolean compagno = false;
        for (Sepolto.Incontro i : sepolto.incontri.values()) {
            Player p = Bukkit.getPlayer(i.giocatore);
            // The group of an offline player is skipped.
            if (p == null) continue;
            for (Player q : sepolto.gruppo(p, i))
                if (q.getWorld() == nasce.getWorld()
                        && q.getLocation().distanceSquared(nasce) <= r2) { compagno = true; break; }
            if (compagno) break;
        }
        // dentro una zona WorldGuard si nasce comunque
        if (!compagno || plugin.zone.zonaWg(nasce) != null) return;
        e.setCancelled(true);
    }

    // ===== fuoco =====
    private static final java.util.Set<EntityDamageEvent.DamageCause> FUOCO = java.util.EnumSet.of(
            EntityDamageEvent.DamageCause.LAVA, EntityDamageEvent.DamageCause.FIRE,
            EntityDamageEvent.DamageCause.FIRE_TICK, EntityDamageEvent.DamageCause.HOT_FLOOR,
            EntityDamageEvent.DamageCause.CAMPFIRE);

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrucia(EntityDamageEvent e) {
        Impostazioni cfg = plugin.cfg;
        if (!cfg.isoFuoco) return;
        if (!(e.getEntity() instanceof Player p)) return;
        if (!FUOCO.contains(e.getCause())) return;
        if (sepolto.incontroOCompagno(p) == null) return;
        if (!Regole.fuocoFermato(p.getHealth(), e.getFinalDamage(), cfg.isoFuocoSalute)) return;
        e.setCancelled(true);
        // Puts out the fire so burning does not carry on after the cancelled damage.
        p.setFireTicks(0);
        if (cfg.isoFuocoEffetto != null) p.addPotionEffect(new PotionEffect(cfg.isoFuocoEffetto,
                cfg.isoFuocoTick, 0, true, false, true));
        sepolto.barra(p, "preavvisi.sepolto-fuoco");
    }

    // ===== comandi bloccati durante l'incontro =====
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onComando(PlayerCommandPreprocessEvent e) {
        Sepolto.Incontro in = sepolto.incontro(e.getPlayer());
        if (in == null && plugin.cfg.compagniComandi)
            in = sepolto.compagnoDi(e.getPlayer());
        if (in == null || plugin.cfg.isoComandi.isEmpty()) return;
        // The bare command is used only in the message; the list is matched against the full text.
        String voce = Regole.comandoNudo(e.getMessage());
        if (!Aria.inLista(plugin.cfg.isoComandi, e.getMessage())) return;
        e.setCancelled(true);
        e.getPlayer().sendMessage(Lang.c(e.getPlayer(), "eventi.sepolto-comando", "comando", voce));
    }

    // ===== teletrasporto =====
    // Un balzo (cambio di mondo o oltre 32 blocchi) conta come rientro.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeletrasporto(PlayerTeleportEvent e) {
        Sepolto.Incontro in = sepolto.incontro(e.getPlayer());
        if (in == null || e.getTo() == null) return;
        // nel limbo chiude solo un cambio di mondo
        if (in.limbo) {
            if (!e.getTo().getWorld().equals(e.getFrom().getWorld()))
                sepolto.chiudi(in, false);
            return;
        }
        boolean balzo = !e.getTo().getWorld().equals(e.getFrom().getWorld())
                || e.getTo().distanceSquared(e.getFrom()) > 32 * 32;
        if (!balzo) return;
        Impostazioni cfg = plugin.cfg;
        sepolto.rientra(in, false);
        sepolto.ia.scorda(in.giocatore);
        // A random value between the two configured bounds.
        in.rientroTp = Regole.fraInt(cfg.isoRientroTp[0], cfg.isoRientroTp[1],
                Mms.caso());
        // The grace period outlasts the return by 120 giro steps; rientroTp 40 gives deroga 160.
        in.deroga = in.rientroTp + 120;
        in.fuori = 0;
    }

    // ===== uscita durante l'incontro: morte =====
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEsce(PlayerQuitEvent e) {
        Impostazioni cfg = plugin.cfg;
        Player p = e.getPlayer();
        Sepolto.Incontro in = sepolto.incontro(p);
        // Players in limbo are never marked.
        if (in == null || !cfg.discUccide || in.limbo) return;
        // solo le disconnessioni
        if (e.getReason() != PlayerQuitEvent.QuitReason.DISCONNECTED) return;
        // The marker is set before the kill, so if the kill throws, the player still dies on
        // rejoin.
        p.getPersistentDataContainer().set(morteKey, PersistentDataType.BYTE, (byte) 1);
        // se non riesce, la presa resta e la morte arriva al rientro
        uccidi(p);
    }
    // Al rientro uccide chi ha ancora la presa.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntra(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!p.getPersistentDataContainer().has(morteKey,
                PersistentDataType.BYTE)) return;
        // Runs 20 ticks after join and checks again, since by then the player may have left or
        // already died.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && !p.isDead()) uccidi(p);
        }, 20L);
    }
    // Svuota inventario ed esperienza se configurato, segna la causa e uccide;
    // la presa si toglie solo a morte riuscita.
    private void uccidi(Player p) {
        Impostazioni cfg = plugin.cfg;
        try {
            if (cfg.discCancella) {
                // The cursor and the crafting grid are not part of the player inventory, so they
                // are cleared separately.
                p.setItemOnCursor(null);
                if (p.getOpenInventory().getTopInventory() instanceof CraftingInventory l)
                    l.clear(); // la griglia di creazione aperta
                p.getInventory().clear();
                p.setTotalExperience(0);
                p.setLevel(0);
                p.setExp(0f);
            }
            // causa del danno per il minatore
            Minatore m = plugin.minatore(p);
            if (m != null) {
                // Records the cause and the current tick for the miner before the lethal damage.
                m.dannoTipo = "sepolto-fuga";
                m.dannoTick = Bukkit.getCurrentTick();
            }
            // The marker is removed only after setHealth succeeds; if anything throws, it stays
            // for the next join.
            p.setHealth(0.0);
            p.getPersistentDataContainer().remove(morteKey);
        } catch (RuntimeException ex) {
            // la presa resta e si riprova al rientro
            plugin.getLogger().warning(Lang.t(null, "console.errore-riscossione",
                    "giocatore", p.getName(), "errore", ex));
        }
    }

}
