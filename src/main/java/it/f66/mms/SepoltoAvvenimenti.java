package it.f66.mms;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/** Gli avvenimenti della Fase 1 del Sepolto e la scelta di quale eseguire. */
final class SepoltoAvvenimenti {

    /**
     * verso indexes this array with Regole.rosa16, so the order of the entries is part of that
     * mapping.
     */
    private static final BlockFace[] ROSA = {
            BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST, BlockFace.SOUTH_WEST, BlockFace.WEST_SOUTH_WEST,
            BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST, BlockFace.NORTH_NORTH_WEST,
            BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST, BlockFace.EAST_NORTH_EAST,
            BlockFace.EAST, BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_SOUTH_EAST};

    private final Mms plugin;
    private final Sepolto sepolto;

    SepoltoAvvenimenti(Mms plugin, Sepolto sepolto) {
        this.plugin = plugin;
        this.sepolto = sepolto;
    }

    /**
     * Esegue un avvenimento della Fase 1 secondo l'atto. Con {@code forzato < 0} basta un suono, se ce n'è
     * uno; altrimenti sceglie a sorte secondo i pesi, prova fino a tre scelte (un avvenimento può non avere
     * un posto) e ripiega su un suono. Restituisce l'id eseguito.
     */
    int avvenimento(Player p, Sepolto.Incontro ci, int forzato) {
        Impostazioni c = plugin.cfg;
        int atto = sepolto.atto(ci);
        // A negative forzato settles for a sound; with no configured sounds it goes on to the
        // normal choice.
        if (forzato < 0 && suoni(p)) return fatto(ci, Impostazioni.AVV_SUONI);
        // un'ondata, quando è dovuta per l'atto, passa da SepoltoLuci
        double prog = (double) ci.secondi / Math.max(1, ci.durataFase1);
        // A due wave takes precedence over the weighted draw, but only when its weight is above
        // zero and the act is 1 to 3, the range ondateAtto is indexed by.
        if (c.f1Pesi[Impostazioni.AVV_LUCI] > 0 && atto >= 1 && atto <= 3
                && Regole.ondataDovuta(prog, c.f1Atti[0], c.f1Atti[1], ci.ondateAtto[atto])
                && sepolto.luci.ondata(p, ci, atto)) {
            return fatto(ci, Impostazioni.AVV_LUCI);
        }
        int[] recenti = ci.recenti.stream().mapToInt(Integer::intValue).toArray();
        double[] base = Regole.senzaRipetuti(ci.pesiAvvenimenti, ci.fatti, c.f1Ripeti, recenti);
        double[] pesi = Regole.pesiAtto(base, Impostazioni.AVV_ATTO, Impostazioni.AVV_SOLO_SUONO, atto, ci.ultimoSoloSuono);
        // At most three draws; an event that finds no place has its weight zeroed so it is not
        // drawn again.
        for (int t = 0; t < 3; t++) {
            int avv = Regole.pescaPesato(pesi, -1, Mms.caso());
            // A negative draw means no weight is left.
            if (avv < 0) break;
            if (esegui(p, ci, avv, atto)) return fatto(ci, avv);
            pesi[avv] = 0; // non ha potuto farsi: si prova un altro
        }
        // Records id 0 even when the sound list is empty and nothing plays.
        suoni(p); // ultima spiaggia: un suono
        return fatto(ci, Impostazioni.AVV_SUONI);
    }

    /** Registra un avvenimento eseguito (fatti, resoconto, anti-ripetizione) e restituisce il suo id. */
    private int fatto(Sepolto.Incontro ci, int avv) {
        ci.fatti[avv]++;
        // Clamped to 1..3 so the ondateAtto index stays in range whatever atto() returns.
        int atto = Math.max(1, Math.min(3, sepolto.atto(ci)));
        if (avv == Impostazioni.AVV_LUCI) ci.ondateAtto[atto]++;
        ci.storia.add(ci.secondi + "s " + Impostazioni.nomeAvv(avv));
        ci.ultimoSoloSuono = Impostazioni.AVV_SOLO_SUONO[avv];
        ci.recenti.addLast(avv);
        while (ci.recenti.size() > plugin.cfg.f1NonEntro) ci.recenti.removeFirst();
        return avv;
    }

    boolean esegui(Player p, Sepolto.Incontro ci, int avv, int atto) {
        // gli avvenimenti personali possono toccare a un compagno
        Player attore = p;
        // Only personal events can pass to a companion; the others always use p.
        if (Impostazioni.AVV_PERSONALE[avv] && Mms.caso() < plugin.cfg.compagniEvento) {
            var alleati = sepolto.compagni(ci);
            if (!alleati.isEmpty()) attore = alleati.get(ThreadLocalRandom.current().nextInt(alleati.size()));
        }
        // An unknown id yields false, so the caller tries another.
        return switch (avv) {
            case Impostazioni.AVV_SUONI -> suoni(attore);
            case Impostazioni.AVV_PASSI -> passi(attore);
            case Impostazioni.AVV_CREEPER -> creeper(attore);
            case Impostazioni.AVV_LUCI -> sepolto.luci.ondata(p, ci, atto);
            case Impostazioni.AVV_POLVERE -> polvere(p, ci);
            case Impostazioni.AVV_PIPISTRELLI -> pipistrelli(p, ci);
            case Impostazioni.AVV_BOCCETTA -> boccetta(p);
            case Impostazioni.AVV_SEGNI -> segni(p, ci);
            case Impostazioni.AVV_OCCHI -> sepolto.apparizioni.occhi(p, ci);
            case Impostazioni.AVV_CREPE -> crepe(p, ci, atto);
            case Impostazioni.AVV_COMPARSA -> sepolto.apparizioni.comparsa(p, ci);
            case Impostazioni.AVV_SGUARDO -> sepolto.apparizioni.sguardo(p, ci);
            case Impostazioni.AVV_STATUA -> sepolto.apparizioni.statua(p, ci);
            case Impostazioni.AVV_CASSA -> cassa(p, ci);
            case Impostazioni.AVV_INFEZIONE -> infezione(p);
            case Impostazioni.AVV_GELO -> gelo(attore);
            case Impostazioni.AVV_COLPO -> colpo(attore, ci);
            case Impostazioni.AVV_SPALLE -> sepolto.apparizioni.spalle(attore, ci);
            case Impostazioni.AVV_BUIO -> buio(p, ci);
            case Impostazioni.AVV_RESPIRO -> respiro(attore);
            case Impostazioni.AVV_GOCCE -> gocce(p, ci);
            case Impostazioni.AVV_RAGNATELE -> ragnatele(p, ci);
            case Impostazioni.AVV_SCAVO -> scavo(p, ci);
            case Impostazioni.AVV_URLO -> urlo(attore, ci);
            default -> false;
        };
    }

    // --- ognuno restituisce se ha potuto farsi: a un avvenimento senza posto se ne sceglie un altro ---

    /** Un suono a caso da un punto intorno a lui. */
    boolean suoni(Player p) {
        Impostazioni c = plugin.cfg;
        if (c.sepoltoSuoni.isEmpty()) return false;
        Sound s = c.sepoltoSuoni.get(ThreadLocalRandom.current().nextInt(c.sepoltoSuoni.size()));
        // The same r sets the distance and, as 1 - r, the volume, so a farther sound plays
        // quieter.
        double ang = Mms.caso() * Math.PI * 2, r = Mms.caso();
        // Normalized to unit length so only the multiplier below sets the distance; y adds a small
        // tilt up or down.
        Vector off = new Vector(Math.cos(ang), Regole.fra(-0.3, 0.3, Mms.caso()), Math.sin(ang)).normalize();
        Location loc = p.getEyeLocation().add(off.multiply(Regole.fra(3.0, c.f1SuoniDistanza, r)));
        p.playSound(loc, s, SoundCategory.HOSTILE, (float) Regole.fra(c.f1SuoniVolume[0], c.f1SuoniVolume[1], 1 - r), (float) Regole.fra(0.5, 0.9, Mms.caso()));
        if (Mms.caso() < 0.4) sepolto.barra(p, "preavvisi.sepolto");
        return true;
    }

    /** Passi che avanzano verso di lui alle sue spalle, con la polvere sotto i piedi. */
    private boolean passi(Player p) {
        Impostazioni c = plugin.cfg;
        int quanti = Regole.fraInt(c.passi[0], c.passi[1], Mms.caso());
        Vector dietro = p.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction to call "behind".
        if (dietro.lengthSquared() < 1.0E-6) return false;
        dietro.normalize().multiply(-1);
        Location base = p.getLocation();
        for (int i = 0; i < quanti; i++) {
            // The first step is the farthest and each later one is a block closer. For example,
            // quanti = 4 gives 5.5, 4.5, 3.5 and 2.5 blocks behind, 6 ticks apart.
            final double distanza = quanti + 1.5 - i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;
                Location qui = base.clone().add(dietro.clone().multiply(distanza));
                Block sotto = pavimento(qui);
                Sound passo = sotto == null ? Sound.BLOCK_STONE_STEP : sotto.getBlockSoundGroup().getStepSound();
                p.playSound(qui, passo, SoundCategory.HOSTILE, 0.9f, 0.7f);
                if (sotto != null) Avvisi.particella(p, Particle.BLOCK, sotto.getLocation().add(0.5, 1.05, 0.5), 8, 0.15, sotto.getBlockData());
            }, i * 6L);
        }
        sepolto.barra(p, "preavvisi.sepolto-passi");
        return true;
    }

    /** Il primo blocco solido sotto, entro tre blocchi. */
    private static Block pavimento(Location loc) {
        Block b = loc.getBlock();
        for (int i = 0; i < 3; i++) {
            // Checks the 1 to 3 blocks under the point, never the point's own block.
            Block d = b.getRelative(0, -1 - i, 0);
            if (d.getType().isSolid()) return d;
        }
        return null;
    }

    /** Un creeper dietro di lui: sfrigola, accende la miccia, e scoppia senza far danno. */
    private boolean creeper(Player p) {
        Vector dietro = p.getLocation().getDirection().setY(0);
        // A vertical gaze falls back to +X, so this event never fails.
        if (dietro.lengthSquared() < 1.0E-6) dietro = new Vector(1, 0, 0);
        Vector verso = dietro.normalize().multiply(-2.5);
        final Location punto = p.getLocation().add(verso).add(0, 1, 0);
        p.playSound(punto, Sound.ENTITY_CREEPER_PRIMED, SoundCategory.HOSTILE, 1f, 0.9f);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            p.playSound(punto, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.HOSTILE, 0.9f, 0.8f);
            // solo l'effetto, nessun danno
            Avvisi.particella(p, Particle.EXPLOSION, punto, 1, 0, null);
            Avvisi.particella(p, Particle.LARGE_SMOKE, punto, 12, 0.5, null);
        }, 30L);
        return true;
    }

    /** Polvere che cade dal soffitto davanti a lui avvicinandosi, e verso la fine un blocco di ghiaia vero. */
    private boolean polvere(Player p, Sepolto.Incontro ci) {
        World w = p.getWorld();
        Location occhi = p.getEyeLocation();
        Vector avanti = occhi.getDirection().setY(0);
        if (avanti.lengthSquared() < 1.0E-6) return false;
        avanti.normalize();
        var hit = w.rayTraceBlocks(occhi, avanti, 9, org.bukkit.FluidCollisionMode.NEVER, true);
        // With no hit, 8 steps; otherwise the floored distance to the wall minus one, so a wall at
        // 6.4 gives 5 steps.
        int passi = hit == null ? 8 : (int) Math.floor(hit.getHitPosition().distance(occhi.toVector())) - 1;
        if (passi < 3) return false;
        // Farthest point first: the delay (passi - i) * 3 makes the dust come toward him.
        for (int i = passi; i >= 1; i--) {
            final Location qui = occhi.clone().add(avanti.clone().multiply(i));
            // passi is at least 3, so the step at two blocks always exists.
            final boolean ultimo = i == 2;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Block soffitto = soffitto(qui);
                if (soffitto == null) return;
                Location punto = soffitto.getLocation().add(0.5, -0.1, 0.5);
                Avvisi.particella(w, Particle.FALLING_DUST, punto, 14, 0.3, soffitto.getBlockData());
                w.playSound(punto, Sound.BLOCK_GRAVEL_BREAK, SoundCategory.HOSTILE, 0.5f, 0.6f);
                // a due blocchi da lui cade anche un blocco di ghiaia vero, mai nelle zone sicure
                if (ultimo && !ci.chiuso && plugin.zone.sicura(punto) == null) {
                    FallingBlock fb = w.spawnFallingBlock(punto.clone().add(0, -0.5, 0), org.bukkit.Material.GRAVEL.createBlockData());
                    fb.setDropItem(false);
                    fb.setHurtEntities(false);
                    ci.comparse.add(fb.getUniqueId());
                }
            }, (passi - i) * 3L);
        }
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-polvere");
        return true;
    }

    /** Il primo blocco non attraversabile sopra, entro cinque: dove ha senso far piovere. */
    private static Block soffitto(Location qui) {
        Block b = qui.getBlock();
        // A point inside a solid block yields nothing, as does one with no ceiling within five
        // blocks.
        if (!b.isPassable()) return null; // dentro un muro: non piove polvere da lì
        for (int up = 1; up <= 5; up++) {
            Block sopra = b.getRelative(0, up, 0);
            if (!sopra.isPassable()) return sopra;
        }
        return null;
    }

    /** Pipistrelli che spuntano vicino a lui, gli volano contro e svaniscono dopo sei secondi. */
    private boolean pipistrelli(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        // preferibilmente dove li vede
        Location centro = sepolto.postoInVista(p, 6, 12, false);
        if (centro == null) centro = sepolto.posto(p, 5, 10, true);
        if (centro == null) return false;
        int n = Regole.fraInt(c.pipistrelli[0], c.pipistrelli[1], Mms.caso());
        ThreadLocalRandom r = ThreadLocalRandom.current();
        java.util.List<org.bukkit.entity.Bat> qui = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Spawned within ±0.4 horizontally and 0.8 to 1.4 above the centre.
            Location nato = centro.clone().add(r.nextDouble(-0.4, 0.4), 0.8 + r.nextDouble(0.6), r.nextDouble(-0.4, 0.4));
            org.bukkit.entity.Bat b = centro.getWorld().spawn(nato, org.bukkit.entity.Bat.class,
                    org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.CUSTOM, pip -> {
                Mms.senzaLivello(pip);
                pip.setPersistent(false);
                pip.setAwake(true);
                pip.setInvulnerable(true);
            });
            // spinti verso i suoi occhi, con un po' di sbandamento
            b.setVelocity(p.getEyeLocation().toVector().subtract(nato.toVector()).normalize().multiply(0.7)
                    .add(new Vector(r.nextDouble(-0.2, 0.2), r.nextDouble(-0.1, 0.2), r.nextDouble(-0.2, 0.2))));
            qui.add(b);
            ci.comparse.add(b.getUniqueId());
        }
        centro.getWorld().playSound(centro, Sound.ENTITY_BAT_TAKEOFF, SoundCategory.HOSTILE, 1f, 0.8f);
        // After 120 ticks each bat leaves comparse, whether or not it is still valid.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (var b : qui) {
                ci.comparse.remove(b.getUniqueId());
                if (b.isValid()) b.remove();
            }
        }, 120L);
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-pipistrelli");
        return true;
    }

    /** Una boccetta d'esperienza che cade dietro di lui. */
    private boolean boccetta(Player p) {
        Location dietro = sepolto.dietro(p, 3);
        if (dietro == null) return false;
        ThrownExpBottle bo = p.getWorld().spawn(dietro.clone().add(0, 1.4, 0), ThrownExpBottle.class);
        bo.setVelocity(new Vector(0, -0.35, 0)); // spinta verso il basso
        return true;
    }

    /** Apre una cassa, una porta o una botola vicina, che si richiude da sola poco dopo. */
    private boolean cassa(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        int raggio = c.cassaRaggio;
        // prima quelli che vede; se nessuno, gli altri
        java.util.List<Block> dentro = new java.util.ArrayList<>(), fuori = new java.util.ArrayList<>();
        Block piede = p.getLocation().getBlock();
        // The scan covers (2 * raggio + 1)² columns by 7 layers, e.g. 1183 blocks for raggio 6.
        for (int x = -raggio; x <= raggio; x++) for (int y = -3; y <= 3; y++) for (int z = -raggio; z <= raggio; z++) {
            Block b = piede.getRelative(x, y, z);
            org.bukkit.Material m = b.getType();
            if (m.isAir() || m == org.bukkit.Material.IRON_DOOR || m == org.bukkit.Material.IRON_TRAPDOOR) continue;
            org.bukkit.block.data.BlockData bd = b.getBlockData();
            // The top half of a door is skipped so each door counts once, through its lower half;
            // gates are excluded.
            boolean apribile = bd instanceof org.bukkit.block.data.Openable
                    && !(bd instanceof org.bukkit.block.data.type.Door d && d.getHalf() == org.bukkit.block.data.Bisected.Half.TOP)
                    && !(bd instanceof org.bukkit.block.data.type.Gate);
            boolean contenitore = !apribile && (m == org.bukkit.Material.CHEST || m == org.bukkit.Material.TRAPPED_CHEST
                    || m == org.bukkit.Material.BARREL || m == org.bukkit.Material.ENDER_CHEST);
            if ((apribile || contenitore) && plugin.zone.sicura(b.getLocation()) == null) {
                (sepolto.vede(p, b.getLocation().add(0.5, 0.5, 0.5), c.cosVisuale) ? dentro : fuori).add(b);
            }
        }
        // Blocks in view are preferred; the others are used only if none is visible.
        java.util.List<Block> scelti = dentro.isEmpty() ? fuori : dentro;
        if (scelti.isEmpty()) return false;
        final Block cassa = scelti.get(ThreadLocalRandom.current().nextInt(scelti.size()));
        // Lidded containers only play the lid animation; they are closed 50 ticks later if the
        // chunk is still loaded.
        if (cassa.getState() instanceof org.bukkit.block.Lidded lid) {
            lid.open();
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (SepoltoLuci.caricato(cassa) && cassa.getState() instanceof org.bukkit.block.Lidded l2) l2.close();
            }, 50L);
        } else {
            apri(cassa, true);
            // si rimette a posto da solo
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (SepoltoLuci.caricato(cassa)) apri(cassa, false);
            }, 50L);
        }
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-cassa");
        return true;
    }

    /** Inverte lo stato di un apribile; apre/chiude anche la parte sopra se è una porta a due blocchi. */
    private void apri(Block b, boolean aprire) {
        if (!(b.getBlockData() instanceof org.bukkit.block.data.Openable o)) return;
        // The block's state is always flipped, whatever aprire says; aprire only picks the pitch,
        // so the second call 50 ticks later flips it back.
        o.setOpen(!o.isOpen());
        // Applied without physics updates; the upper door half is then matched to the lower one's
        // new state.
        b.setBlockData(o, false);
        if (o instanceof org.bukkit.block.data.type.Door) {
            Block su = b.getRelative(0, 1, 0);
            if (su.getBlockData() instanceof org.bukkit.block.data.type.Door s) {
                s.setOpen(o.isOpen());
                su.setBlockData(s, false);
            }
        }
        Sound s = o instanceof org.bukkit.block.data.type.Door
                ? Sound.BLOCK_WOODEN_DOOR_OPEN : Sound.BLOCK_WOODEN_TRAPDOOR_OPEN;
        b.getWorld().playSound(b.getLocation(), s, SoundCategory.BLOCKS, 1f, aprire ? 0.7f : 0.9f);
    }

    /** Una crepa in una parete davanti a lui; a volte si apre in un cunicolo. */
    private boolean crepe(Player p, Sepolto.Incontro ci, int atto) {
        Impostazioni c = plugin.cfg;
        World w = p.getWorld();
        Location occhi = p.getEyeLocation();
        int yPiede = p.getLocation().getBlockY(); // il cunicolo parte all'altezza dei piedi
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int tent = 0; tent < 10; tent++) {
            Vector dir = occhi.getDirection().setY(0);
            if (dir.lengthSquared() < 1.0E-6) return false;
            dir.normalize().rotateAroundY(Math.toRadians(r.nextDouble(-40, 40)));
            var hit = w.rayTraceBlocks(occhi, dir, 5.5, org.bukkit.FluidCollisionMode.NEVER, true);
            if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) continue;
            BlockFace faccia = hit.getHitBlockFace();
            if (faccia.getModY() != 0) continue; // solo pareti
            if (hit.getHitPosition().distance(occhi.toVector()) < 1.8) continue; // troppo vicino
            BlockFace dentro = faccia.getOppositeFace();
            // A horizontal axis perpendicular to dentro, so the 2-wide section runs along the
            // wall.
            BlockFace lato = dentro.getModX() != 0 ? BlockFace.SOUTH : BlockFace.EAST;
            // The hit column at foot height, so the tunnel starts level with the player rather
            // than with the ray.
            Block dietro = w.getBlockAt(hit.getHitBlock().getX(), yPiede, hit.getHitBlock().getZ());
            int lungo = profondita(dietro, dentro, lato, Regole.fraInt(c.cunicoloLungo[0], c.cunicoloLungo[1], Mms.caso()));
            if (lungo < 5) continue;
            // ogni blocco dell'imbocco deve essere rompibile
            java.util.List<Block> sez = sezione(dietro, dentro, lato, 0);
            boolean rompibili = true;
            for (Block b : sez) rompibili &= sepolto.ia.rompibile(b);
            if (!rompibili) continue;
            // si apre una volta sola per incontro: dal terzo atto, se ci sono già state crepe, o a caso
            boolean scava = !ci.cunicoloAperto && (atto >= 3 || ci.fatti[Impostazioni.AVV_CREPE] > 0
                    || Mms.caso() < c.crepeApre);
            // Set before the crack has even finished, so a second crack in the same encounter
            // never digs.
            ci.cunicoloAperto |= scava;
            // crepa() scava solo a crepa finita
            crepa(p, ci, sez, dietro, dentro, lato, lungo, scava, atto);
            sepolto.barra(p, "preavvisi.sepolto-crepe");
            return true;
        }
        return false;
    }

    /** La sezione del cunicolo a {@code n} blocchi dall'imbocco: 2 di largo, 2 di alto. */
    private static java.util.List<Block> sezione(Block dietro, BlockFace dentro, BlockFace lato, int n) {
        java.util.List<Block> sez = new java.util.ArrayList<>(4);
        Block st = dietro.getRelative(dentro, n);
        for (int s = 0; s <= 1; s++) for (int su = 0; su <= 1; su++)
            sez.add(st.getRelative(lato, s).getRelative(0, su, 0));
        return sez;
    }

    /** Quante sezioni consecutive sono tutte vuote o rompibili, e asciutte: dove finisce il cunicolo. */
    private int profondita(Block dietro, BlockFace dentro, BlockFace lato, int lungo) {
        // Stops at the first section holding a block that is neither free nor breakable, or one
        // that touches liquid; returns lungo if every section passes.
        for (int n = 0; n < lungo; n++) for (Block b : sezione(dietro, dentro, lato, n))
            if (!Sepolto.libera(b) && !sepolto.ia.rompibile(b)) return n;
                // acqua o lava: non si scava lì
            else if (bagnato(b)) return n;
        return lungo;
    }

    /** Acqua o lava, dentro o a fianco: lì non si scava. */
    private static boolean bagnato(Block b) {
        if (b.isLiquid()) return true;
        for (BlockFace f : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST})
            if (b.getRelative(f).isLiquid()) return true;
        return false;
    }

    /** La crepa si allarga sull'imbocco a stadi, col rumore della pietra; alla fine, se si apre, scava il
     *  cunicolo. Le crepe si mostrano ai giocatori vicini. */
    private void crepa(Player p, Sepolto.Incontro ci, java.util.List<Block> sez, Block dietro, BlockFace dentro, BlockFace lato, int lungo, boolean scava, int atto) {
        Impostazioni c = plugin.cfg;
        // Each of the four blocks gets its own damage id (id + i); sending 0 with the same id
        // clears exactly that overlay.
        int id = ThreadLocalRandom.current().nextInt(1 << 20, 1 << 28);
        java.util.List<Player> qui = sepolto.pubblico(p);
        // At least 2 ticks per stage. For example, crepeTick = 90 gives 10 ticks per stage over 9
        // stages; anything below 18 falls back to 2.
        final int stadi = 9, durata = c.crepeTick, passo = Math.max(2, durata / stadi);
        new BukkitRunnable() {
            int stadio;
            public void run() {
                if (ci.chiuso || !p.isOnline()) { pulisci(); cancel(); return; }
                stadio++;
                if (stadio <= stadi) {
                    for (int i = 0; i < sez.size(); i++) {
                        // Odd-indexed blocks of the section lag one stage behind the even ones.
                        // For example, at stadio = 1 the even blocks show 0.1 and the odd ones 0.05
                        // (the floor); at stadio = 9 they show 0.9 and 0.8, so the damage never reaches
                        // 1.
                        float st = Math.max(0.05f, (float) (stadio - (i % 2)) / (stadi + 1));
                        for (Player x : qui) x.sendBlockDamage(sez.get(i).getLocation(), st, id + i);
                    }
                    p.playSound(sez.get(0).getLocation(), Sound.BLOCK_STONE_HIT, SoundCategory.HOSTILE, 0.9f, 0.5f);
                    return;
                }
                cancel();
                pulisci();
                // Reached on the tenth run, after the last stage, so digging follows the visible
                // crack.
                if (scava) SepoltoAvvenimenti.this.scava(p, ci, dietro, dentro, lato, lungo, atto);
            }
            private void pulisci() {
                for (int i = 0; i < sez.size(); i++) for (Player x : qui)
                    x.sendBlockDamage(sez.get(i).getLocation(), 0f, id + i);
            }
        }.runTaskTimer(plugin, 1L, passo);
    }

    /** Apre davvero il cunicolo dietro la crepa, con ragnatele e una torcia in fondo; dal terzo atto vi fa
     *  comparire qualcosa. */
    private void scava(Player p, Sepolto.Incontro ci, Block dietro, BlockFace dentro, BlockFace lato, int lungo, int atto) {
        Impostazioni c = plugin.cfg;
        // la profondità si ricalcola: nel frattempo qualcosa può essere cambiato
        int lungoOra = profondita(dietro, dentro, lato, lungo);
        if (lungoOra < 2) return;
        lungo = lungoOra;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // le particelle solo all'imbocco
        for (int n = 0; n < lungo; n++) for (Block b : sezione(dietro, dentro, lato, n)) {
            if (Sepolto.libera(b)) continue;
            if (n == 0) Avvisi.particella(b.getWorld(), Particle.BLOCK, b.getLocation().add(0.5, 0.5, 0.5), 20, 0.3, b.getBlockData());
            b.setType(org.bukkit.Material.AIR, false);
            plugin.registro.togli(b);
        }
        dietro.getWorld().playSound(dietro.getLocation(), Sound.BLOCK_STONE_BREAK, SoundCategory.HOSTILE, 1f, 0.5f);
        // ragnatele lungo il cunicolo
        for (int n = 1; n < lungo - 1; n++) for (Block b : sezione(dietro, dentro, lato, n)) {
            if (b.getType().isAir() && r.nextDouble() < c.cunicoloRagnatele)
                sepolto.metti(ci, b, org.bukkit.Material.COBWEB.createBlockData());
        }
        // una torcia in fondo, se c'è pavimento
        Block fondo = dietro.getRelative(dentro, lungo - 1);
        Block torcia = fondo.getRelative(0, -1, 0).getType().isSolid() && fondo.getType().isAir() ? fondo : null;
        if (torcia != null && c.cunicoloTorcia != null)
            sepolto.metti(ci, torcia, c.cunicoloTorcia.createBlockData());
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-cunicolo");
        // dal terzo atto, qualcosa compare in fondo al cunicolo
        if (atto < 3) return;
        // The free column next to the end, on the lato side, where the apparition stands.
        Block bocca = fondo.getRelative(lato);
        if (Sepolto.libera(bocca) && Sepolto.libera(bocca.getRelative(0, 1, 0)))
            sepolto.apparizioni.nelCunicolo(p, ci, bocca.getLocation().add(0.5, 0, 0.5), () -> {
                // The torch is removed only if it is still among the blocks this encounter placed.
                if (torcia != null && ci.messi.containsKey(torcia)) sepolto.togli(ci, torcia);
            });
    }

    /** Un segno del suo passaggio: un cartello, un teschio, un oggetto a terra o un breve tunnel. */
    private boolean segni(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        Location punto = sepolto.sullaScia(p, ci, 6, c.f1SegniRaggio); // sulla sua scia
        if (punto == null) punto = sepolto.posto(p, 4, 10, true);
        if (punto == null) return false;
        Block b = punto.getBlock();
        // Only the cartello and teschio modes need an air block on solid ground outside safe
        // zones; the item and tunnel modes do not.
        boolean libero = b.getType().isAir() && b.getRelative(0, -1, 0).getType().isSolid()
                && plugin.zone.sicura(punto) == null; // mai nelle zone sicure
        // si sceglie fra i segni possibili qui
        java.util.List<Integer> modi = new java.util.ArrayList<>();
        if (libero && c.segnoCartello != null && Avvisi.ha("cartelli")) modi.add(0);
        if (libero && c.segnoTeschio != null) modi.add(1);
        if (c.f1SegnoOggetto != null) modi.add(2);
        modi.add(3);
        // segniUsati is a bit mask by mode; after a cartello and a tunnel it holds 0b1001.
        modi.removeIf(m -> (ci.segniUsati & (1 << m)) != 0); // ognuno al massimo una volta per incontro
        if (modi.isEmpty()) return false; // ha già lasciato tutto ciò che può
        int modo = modi.get(ThreadLocalRandom.current().nextInt(modi.size()));
        ci.segniUsati |= 1 << modo;
        if (modo == 0) cartello(p, ci, b);
        else if (modo == 1) teschio(p, ci, b);
        else if (modo == 2) piccone(ci, punto);
        else tunnel(punto);
        p.playSound(punto, Sound.BLOCK_STONE_BREAK, SoundCategory.HOSTILE, 0.8f, 0.6f);
        sepolto.barra(p, "preavvisi.sepolto");
        return true;
    }

    /** La direzione della rosa a 16 punte dal blocco verso il giocatore. */
    private static BlockFace verso(Block b, Player p) {
        return ROSA[Regole.rosa16(p.getLocation().getX() - (b.getX() + 0.5),
                p.getLocation().getZ() - (b.getZ() + 0.5))];
    }

    /** Un cartello rivolto a lui, con una riga a caso dei testi "cartelli". */
    private void cartello(Player p, Sepolto.Incontro ci, Block b) {
        org.bukkit.block.data.BlockData bd = plugin.cfg.segnoCartello.createBlockData();
        // Only rotatable data gets turned toward him; other sign shapes keep their default facing.
        if (bd instanceof org.bukkit.block.data.Rotatable r) r.setRotation(verso(b, p));
        sepolto.metti(ci, b, bd);
        // If placement did not leave a sign here, no text is written.
        if (!(b.getState() instanceof org.bukkit.block.Sign sb)) return;
        java.util.List<String> righe = Lang.righe(p, "cartelli", "giocatore", p.getName());
        if (righe.isEmpty()) return;
        // The line is split on '|' into up to four rows; missing rows stay empty and extra parts
        // are ignored.
        String[] parti = righe.get(ThreadLocalRandom.current().nextInt(righe.size())).split("\\|");
        for (org.bukkit.block.sign.Side side : org.bukkit.block.sign.Side.values()) {
            org.bukkit.block.sign.SignSide fronte = sb.getSide(side);
            for (int i = 0; i < 4; i++) fronte.line(i, Avvisi.testo(i < parti.length ? parti[i] : ""));
            fronte.setGlowingText(true); // si vede anche al buio
        }
        sb.setWaxed(true); // non si può modificare
        sb.update(true, false);
    }

    /** Un teschio rivolto verso di lui. */
    private void teschio(Player p, Sepolto.Incontro ci, Block b) {
        org.bukkit.block.data.BlockData bd = plugin.cfg.segnoTeschio.createBlockData();
        if (bd instanceof org.bukkit.block.data.Rotatable r) r.setRotation(verso(b, p));
        sepolto.metti(ci, b, bd);
        // marcato come segno
        if (b.getType() == bd.getMaterial() && b.getState() instanceof org.bukkit.block.TileState ts) {
            ts.getPersistentDataContainer().set(Sepolto.SEGNO, org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
            ts.update(true, false);
        }
    }

    /** L'oggetto configurato lasciato a terra, che non si può raccogliere. */
    private void piccone(Sepolto.Incontro ci, Location punto) {
        org.bukkit.Material m = plugin.cfg.f1SegnoOggetto;
        if (m == null) return;
        org.bukkit.entity.Item it = punto.getWorld().dropItem(punto.clone().add(0, 0.2, 0), new ItemStack(m));
        it.setVelocity(new org.bukkit.util.Vector(0, 0, 0)); // resta fermo
        it.setCanMobPickup(false);
        // The pickup delay is set to its maximum so no one can collect it.
        it.setPickupDelay(Integer.MAX_VALUE); // nessuno lo raccoglie
        ci.oggetti.add(it.getUniqueId());
    }

    /** Un breve passaggio, lungo 3 e alto 2, scavato in una direzione a caso. */
    private void tunnel(Location punto) {
        // ±X by default, replaced by ±Z half the time, so each of the four directions has a 1/4
        // chance.
        org.bukkit.util.Vector dir = new org.bukkit.util.Vector(Mms.caso() < 0.5 ? 1 : -1, 0, 0);
        if (Mms.caso() < 0.5) dir = new org.bukkit.util.Vector(0, 0, Mms.caso() < 0.5 ? 1 : -1);
        Block base = punto.getBlock();
        for (int i = 1; i <= 3; i++) {
            Block fronte = base.getRelative((int) dir.getX() * i, 0, (int) dir.getZ() * i);
            for (int su = 0; su <= 1; su++) {
                Block b = fronte.getRelative(0, su, 0);
                // Free, unbreakable and wet blocks are left as they are.
                if (Sepolto.libera(b) || !sepolto.ia.rompibile(b) || bagnato(b)) continue;
                b.setType(org.bukkit.Material.AIR, false);
                plugin.registro.togli(b);
            }
        }
    }

    /** Buio per qualche secondo a tutto il gruppo, con un suono. */
    boolean buio(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        if (c.f2Buio == null) return false;
        int sec = Regole.fraInt(c.f1BuioSecondi[0], c.f1BuioSecondi[1], Mms.caso());
        for (Player qui : sepolto.gruppo(p, ci)) {
            // sec * 20 ticks, as an ambient effect with no particles but with its icon.
            qui.addPotionEffect(new org.bukkit.potion.PotionEffect(c.f2Buio, sec * 20, 0, true, false, true));
            if (c.f1BuioSuono != null) qui.playSound(qui.getLocation(), c.f1BuioSuono, SoundCategory.HOSTILE, 0.9f, 0.6f);
        }
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-buio");
        return true;
    }

    /** Il gelo: si congela a poco a poco per qualche tick. */
    boolean gelo(Player p) {
        int durata = plugin.cfg.sepoltoGeloTick;
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, SoundCategory.HOSTILE, 0.5f, 0.5f);
        new BukkitRunnable() {
            int tick;
            public void run() {
                // tick advances only while he is online and alive; past durata the task cancels.
                if (p.isOnline() && !p.isDead() && ++tick <= durata) {
                    // Ramps by 3 per tick from 15, but always stays 6 below the maximum.
                    p.setFreezeTicks(Math.min(p.getMaxFreezeTicks() - 6, 12 + tick * 3));
                    return;
                }
                cancel();
            }
        }.runTaskTimer(plugin, 1L, 1L);
        sepolto.barra(p, "preavvisi.sepolto-gelo");
        return true;
    }

    /** Un colpo da dietro: toglie salute senza scendere sotto il minimo e, se si può, lo spinge. */
    boolean colpo(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        // Refused at the per-encounter cap, at or below the minimum health, or when Mms.aTerra
        // holds.
        if (ci.colpi >= c.colpoMassimo || p.getHealth() <= c.colpoSaluteMinima || Mms.aTerra(p)) return false;
        ci.colpi++;
        Vector spinta = sepolto.apparizioni.spintaSicura(p);
        Location dove = p.getLocation().add(0, 1, 0);
        // The impact sound comes from 1.2 blocks opposite the push, so the blow seems to come from
        // where he is pushed away from.
        if (spinta != null) dove.subtract(spinta.clone().multiply(1.2));
        p.playSound(dove, Sound.ENTITY_WARDEN_ATTACK_IMPACT, SoundCategory.HOSTILE, 0.9f, 0.7f);
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, SoundCategory.PLAYERS, 1f, 1f);
        p.setHealth(Math.max(c.colpoSaluteMinima, p.getHealth() - c.colpoDanno));
        p.playHurtAnimation(0f);
        // The push replaces his velocity, with a fixed upward 0.32.
        if (spinta != null && c.colpoSpinta > 0) p.setVelocity(spinta.multiply(c.colpoSpinta).setY(0.32));
        sepolto.barra(p, "preavvisi.sepolto-colpo");
        return true;
    }

    /** Un respiro che si avvicina: prima davanti a lui, l'ultimo proprio dietro la sua testa. */
    private boolean respiro(Player p) {
        Impostazioni c = plugin.cfg;
        if (c.f1RespiroSuono == null) return false;
        Location punto = sepolto.postoInVista(p, 4, 10, false); // davanti, dove lo guarda
        if (punto == null) punto = sepolto.dietro(p, 4);
        if (punto == null) return false;
        final Location vicino = punto.clone().add(0, 1.2, 0);
        // respiri sempre più forti; l'ultimo alle sue spalle
        int quanti = Regole.fraInt(c.f1Respiro[0], c.f1Respiro[1], Mms.caso());
        for (int n = 0; n < quanti; n++) {
            final boolean ultimo = n == quanti - 1;
            // t goes from 0 to 1 across the breaths; quanti = 1 is taken as the loudest and avoids
            // dividing by zero.
            double t = quanti == 1 ? 1.0 : (double) n / (quanti - 1);
            final float vol = (float) Regole.fra(0.35, 0.9, t);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;
                // The last breath is placed at play time, 0.8 blocks behind his eyes; the others
                // use the fixed point.
                Location dove = ultimo ? p.getEyeLocation().add(p.getLocation().getDirection().multiply(-0.8)) : vicino;
                p.playSound(dove, c.f1RespiroSuono, SoundCategory.HOSTILE, vol, 0.5f);
                Avvisi.particella(p, Particle.CLOUD, dove, 6, 0.2, null);
            }, n * 26L);
        }
        sepolto.barra(p, "preavvisi.sepolto-respiro");
        return true;
    }

    /** Gocce rosse dal soffitto davanti a lui, per qualche secondo. */
    private boolean gocce(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        Location occhi = p.getEyeLocation();
        Vector avanti = occhi.getDirection().setY(0);
        if (avanti.lengthSquared() < 1.0E-6) return false;
        avanti.normalize();
        java.util.List<Block> punti = new java.util.ArrayList<>();
        // Ceilings are sought 2 to 6 blocks ahead, and at least two are needed.
        for (int i = 2; i <= 6; i++) {
            Block s = soffitto(occhi.clone().add(avanti.clone().multiply(i)));
            if (s != null) punti.add(s);
        }
        if (punti.size() < 2) return false;
        org.bukkit.block.data.BlockData pozza = org.bukkit.Material.REDSTONE_BLOCK.createBlockData();
        Particle.DustOptions rosso = new Particle.DustOptions(org.bukkit.Color.fromRGB(0x6E, 0x00, 0x00), 1.2f);
        int tick = Regole.fraInt(c.f1GocceSecondi[0], c.f1GocceSecondi[1], Mms.caso()) * 20;
        java.util.List<Player> qui = sepolto.pubblico(p);
        new BukkitRunnable() {
            int t;
            public void run() {
                // t counts ticks in steps of 5, matching the period, and stops once past tick.
                t += 5;
                if (ci.chiuso || !p.isOnline() || t > tick) { cancel(); return; }
                Location punto = punti.get(ThreadLocalRandom.current().nextInt(punti.size())).getLocation().add(0.5, -0.15, 0.5);
                for (Player mio : qui) {
                    if (!mio.isOnline()) continue;
                    Avvisi.particella(mio, Particle.FALLING_DUST, punto, 3, 0.15, pozza);
                    mio.spawnParticle(Particle.DUST, punto.clone().add(0, -1.2, 0), 4, 0.25, 0.1, 0.25, 0, rosso); // il rosso in aria
                }
                // True on every fourth run, so a drip sounds about once a second.
                if (t % 20 < 5) p.playSound(punto, Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER, SoundCategory.HOSTILE, 0.7f, 0.5f);
            }
        }.runTaskTimer(plugin, 1L, 5L);
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-gocce");
        return true;
    }

    /** Un blocco finto compare davanti a lui e urla, poi sparisce. */
    private boolean urlo(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        if (c.f1UrloSuono == null || c.f1UrloBlocco == null) return false;
        Location punto = sepolto.postoInVista(p, 3, 8, false); // spunta proprio davanti e urla
        if (punto == null) punto = sepolto.posto(p, 3, 6, false);
        if (punto == null) return false;
        Block b = punto.getBlock();
        // Needs an air block on solid ground.
        if (!b.getType().isAir() || !b.getRelative(0, -1, 0).getType().isSolid()) return false;
        org.bukkit.block.data.BlockData finto = c.f1UrloBlocco.createBlockData();
        java.util.List<Player> qui = sepolto.pubblico(p);
        final Location bocca = b.getLocation().add(0.5, 0, 0.5);
        // Only a client-side block change; the world block is not touched.
        for (Player x : qui) if (x.isOnline()) x.sendBlockChange(b.getLocation(), finto);
        // l'urlo e la particella SHRIEK sopra il blocco
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player x : qui) if (x.isOnline()) {
                x.playSound(bocca, c.f1UrloSuono, SoundCategory.HOSTILE, 1f, 0.6f);
                x.spawnParticle(Particle.SHRIEK, bocca.clone().add(0, 1.2, 0), 1, 0, 0, 0, 0, 0);
            }
        }, 12L);
        // poi torna il blocco vero
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The real block is resent only if its chunk is still loaded.
            if (!b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)) return;
            for (Player x : qui) if (x.isOnline()) x.sendBlockChange(b.getLocation(), b.getBlockData());
        }, 70L);
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-urlo");
        return true;
    }

    /** Ragnatele vere lungo la sua scia. */
    private boolean ragnatele(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        int quante = Regole.fraInt(c.f1Ragnatele[0], c.f1Ragnatele[1], Mms.caso());
        int messe = 0;
        // sulla sua scia
        java.util.List<Location> puntiScia = sepolto.puntiScia(p, ci, 5, c.f1SegniRaggio);
        // Up to four tries per cobweb before giving up.
        for (int t = 0; t < quante * 4 && messe < quante; t++) {
            Location punto = Sepolto.pesca(puntiScia);
            if (punto == null) break;
            // At the trail point or one block above it.
            Block b = punto.getBlock().getRelative(0, ThreadLocalRandom.current().nextInt(2), 0);
            // Skips occupied blocks, blocks this encounter already placed, and safe zones.
            if (!b.getType().isAir() || ci.messi.containsKey(b) || plugin.zone.sicura(b.getLocation()) != null) continue;
            sepolto.metti(ci, b, org.bukkit.Material.COBWEB.createBlockData());
            p.playSound(b.getLocation(), Sound.BLOCK_WOOL_PLACE, SoundCategory.HOSTILE, 0.5f, 0.6f);
            messe++;
        }
        if (messe == 0) return false;
        sepolto.barra(p, "preavvisi.sepolto-ragnatele");
        return true;
    }

    /** Colpi di scavo dentro la parete davanti a lui, sempre più fitti e più forti. */
    private boolean scavo(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        if (c.f1ScavoSuono == null) return false;
        World w = p.getWorld();
        Location occhi = p.getEyeLocation();
        Vector avanti = occhi.getDirection().setY(0);
        if (avanti.lengthSquared() < 1.0E-6) return false;
        var hit = w.rayTraceBlocks(occhi, avanti.normalize(), 8, org.bukkit.FluidCollisionMode.NEVER, true);
        if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) return false;
        org.bukkit.block.BlockFace faccia = hit.getHitBlockFace();
        Block colpito = hit.getHitBlock();
        // Only side faces of occluding blocks: floor, ceiling and see-through blocks are refused.
        if (faccia.getModY() != 0 || !colpito.getType().isOccluding()) return false; // solo pareti da scavare
        // 0.55 from the block centre along the hit face puts the sound just outside the wall.
        Location vicino = colpito.getLocation().add(0.5, 0.5, 0.5).add(faccia.getModX() * 0.55, 0, faccia.getModZ() * 0.55);
        org.bukkit.block.data.BlockData pietra = colpito.getBlockData();
        int colpi = Regole.fraInt(c.f1ScavoColpi[0], c.f1ScavoColpi[1], Mms.caso());
        long quando = 0;
        for (int i = 0; i < colpi; i++) {
            // t runs from 0 on the first strike to 1 on the last; a single strike is taken as the
            // loudest.
            double t = colpi == 1 ? 1.0 : (double) i / (colpi - 1); // da piano a forte
            // 1 - t puts the first gap at the 14-tick end and the last gap at the 5-tick end. Gaps
            // add up in quando, so even the first strike waits.
            quando += Math.round(Regole.fra(5, 14, 1 - t)); // i colpi si fanno sempre più fitti
            final float vol = (float) Regole.fra(0.4, 1.0, t);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (ci.chiuso || !p.isOnline()) return;
                p.playSound(vicino, c.f1ScavoSuono, SoundCategory.HOSTILE, vol, 0.5f);
                Avvisi.particella(p, Particle.BLOCK, vicino, 6, 0.25, pietra);
            }, quando);
        }
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-scavo");
        return true;
    }

    /** Lo sculk si allarga sulle pareti intorno a lui, dall'esterno verso di lui, poi sparisce: solo per i
     *  giocatori vicini. */
    private boolean infezione(Player p) {
        Impostazioni c = plugin.cfg;
        if (c.infezioneBlocco == null) return false; // modello non configurato
        int raggio = c.infezioneRaggio;
        java.util.List<java.util.List<Block>> anelli = new java.util.ArrayList<>();
        // Indices 0 and 1 stay empty because rings below 2 are skipped.
        for (int i = 0; i <= raggio; i++) anelli.add(new java.util.ArrayList<>()); // indice = distanza
        // solo blocchi pieni che danno su uno spazio libero
        Block piede = p.getLocation().getBlock();
        int totale = 0;
        for (int x = -raggio; x <= raggio; x++) for (int y = -3; y <= 4; y++) for (int z = -raggio; z <= raggio; z++) {
            // The ring index is the rounded straight-line distance; for example, x = 3, y = 0, z =
            // 4 lands in ring 5.
            int anello = (int) Math.round(Math.sqrt(x * x + y * y + z * z));
            if (anello < 2 || anello > raggio) continue; // né troppo vicino né oltre il raggio
            Block b = piede.getRelative(x, y, z);
            if (!b.getType().isOccluding() || c.iaScavoEsclusi.contains(b.getType())) continue;
            if (!esposto(b)) continue;
            anelli.get(anello).add(b);
            totale++;
        }
        // Fewer than 12 exposed blocks in rings 2 to raggio count as failure.
        if (totale < 12) return false; // troppo pochi blocchi
        org.bukkit.block.data.BlockData sculk = c.infezioneBlocco.createBlockData();
        java.util.List<Player> qui = sepolto.pubblico(p);
        final int passo = 3; // tick fra una "corona" e l'altra
        for (int anello = raggio; anello >= 2; anello--) {
            java.util.List<Block> corona = anelli.get(anello);
            // The outermost ring starts at tick 0 and each inner ring follows 3 ticks later; with
            // raggio = 6, ring 6 appears at 0 and ring 2 at 12.
            long at = (long) (raggio - anello) * passo;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;
                for (Player x : qui) if (x.isOnline()) for (Block b : corona) x.sendBlockChange(b.getLocation(), sculk);
                p.playSound(p.getLocation(), Sound.BLOCK_SCULK_SPREAD, SoundCategory.HOSTILE, 0.8f, 0.6f);
            }, at);
            // Rings are restored innermost first, starting 50 ticks after the last one spread.
            // With raggio = 6, ring 2 returns at 62 and ring 6 at 74, so every ring stays visible
            // for about 60 ticks.
            Bukkit.getScheduler().runTaskLater(plugin, () -> { // poi tornano i blocchi veri, dal più vicino
                for (Player x : qui) {
                    if (!x.isOnline()) continue;
                    for (Block b : corona) if (b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4))
                        x.sendBlockChange(b.getLocation(), b.getBlockData());
                }
            }, (long) (raggio - 2) * passo + 50L + (long) (anello - 2) * passo);
        }
        sepolto.barra(p, "preavvisi.sepolto-infezione");
        return true;
    }

    /** Se almeno una faccia dà su un blocco attraversabile. */
    private static boolean esposto(Block b) {
        for (BlockFace f : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST})
            if (b.getRelative(f).isPassable()) return true;
        return false;
    }
}
