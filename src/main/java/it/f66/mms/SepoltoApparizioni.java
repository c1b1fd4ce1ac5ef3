package it.f66.mms;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Le apparizioni della Fase 1 del Sepolto: figure ferme che lo guardano e svaniscono, la statua che
 * avanza quando non e' guardata, la figura alle spalle, la comparsa che lo insegue davvero; e la
 * direzione sicura per la spinta del colpo.
 */
final class SepoltoApparizioni {

    private final Mms plugin;
    private final Sepolto sepolto;

    SepoltoApparizioni(Mms plugin, Sepolto sepolto) {
        this.plugin = plugin;
        this.sepolto = sepolto;
    }

    /** La posizione girata verso gli occhi del giocatore. */
    static Location guarda(Location pos, Player p) {
        // From the eye height of a standing figure, so it looks him in the face and not upward.
        Vector verso = p.getEyeLocation().toVector().subtract(pos.toVector().add(new Vector(0, 1.6, 0)));
        return pos.clone().setDirection(verso);
    }

    /** Una figura ferma: niente IA, niente bersaglio, niente moto. Si puo' ancora colpire. */
    static void fermo(Mob m) {
        m.setAI(false);
        m.setTarget(null);
        m.setVelocity(new Vector());
    }

    // --- ognuno restituisce se ha potuto farsi: senza posto il chiamante ne sceglie un altro ---

    /** Una figura al buio davanti a lui, che lo fissa finche' lui non la guarda. */
    boolean occhi(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        Location pos = sepolto.postoInVista(p, c.appDistanza[0], c.appDistanza[1], true);
        if (pos == null || !figura(p, ci, pos, c.appVicino, c.appMassimoTick, false, null)) return false;
        sepolto.barra(p, "preavvisi.sepolto-occhi");
        return true;
    }

    /** Una figura dove lui non guarda: quando si volta la intravede, e sparisce. */
    boolean sguardo(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        Location pos = sepolto.posto(p, c.appDistanza[0], c.appDistanza[1], true);
        if (pos == null || !figura(p, ci, pos, c.appVicino, c.appMassimoTick, false, null)) return false;
        sepolto.barra(p, "preavvisi.sepolto-sguardo");
        return true;
    }

    /** Una statua in vista: quando lui non la guarda avanza a balzi, fino alla distanza finale. */
    boolean statua(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        Location pos = sepolto.postoInVista(p, c.appDistanza[0], c.appDistanza[1], false);
        if (pos == null || !figura(p, ci, pos, c.appVicino, c.appMassimoTick, true, null)) return false;
        sepolto.barra(p, "preavvisi.sepolto-statua");
        return true;
    }

    /** Una figura subito dietro di lui: aspetta che si volti, poi se ne va comunque. */
    boolean spalle(Player attore, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        Location pos = sepolto.dietro(attore, 2.0);
        // Standing that close, it must not vanish for nearness: only his look or the wait ends it.
        if (pos == null || !figura(attore, ci, pos, -1, c.spalleAttesaTick, false, null)) return false;
        attore.playSound(pos, Sound.BLOCK_STONE_STEP, SoundCategory.HOSTILE, 0.6f, 0.6f);
        sepolto.barra(attore, "preavvisi.sepolto-spalle");
        return true;
    }

    /** Una figura in fondo al cunicolo appena scavato; quando se ne va, spegni. */
    void nelCunicolo(Player p, Sepolto.Incontro ci, Location fondo, Runnable spegni) {
        Impostazioni c = plugin.cfg;
        figura(p, ci, fondo, c.appVicino, c.appMassimoTick, false, spegni);
    }

    /** Un mostro vero dal raggio della fase 1: lo insegue e lo colpisce, poi svanisce. */
    boolean comparsa(Player p, Sepolto.Incontro ci) {
        Impostazioni c = plugin.cfg;
        Class<? extends Entity> tipo = c.comparsaTipo == null ? null : c.comparsaTipo.getEntityClass();
        if (tipo == null) return false;
        Location pos = sepolto.posto(p, c.f1RaggioMin, c.f1RaggioMax, true); // nasce dove non lo vede
        if (pos == null) return false;
        Entity nato = pos.getWorld().spawn(guarda(pos, p), tipo, CreatureSpawnEvent.SpawnReason.CUSTOM, e -> {
            Mms.senzaLivello(e);
            e.setPersistent(false);
            if (e instanceof Mob m) {
                m.setRemoveWhenFarAway(false);
                m.setCanPickupItems(false);
                // The hit is dealt below, with the buried monster's damage type; the game's own
                // attack is left harmless.
                var attributo = c.attrSepoltoDanno == null ? null : m.getAttribute(c.attrSepoltoDanno);
                if (attributo != null) attributo.setBaseValue(0);
            }
        });
        if (!(nato instanceof Mob m)) {
            nato.remove();
            return false;
        }
        // Tracked in comparse so the next event waits and chiudi removes it; without the module's
        // metadata a hit on it is an ordinary hit, and it can be killed.
        ci.comparse.add(m.getUniqueId());
        List<Player> qui = sepolto.pubblico(p);
        new BukkitRunnable() {
            int t, pausa;
            public void run() {
                if (ci.chiuso || !p.isOnline() || p.isDead() || !m.isValid()) {
                    svanisce(ci, m, qui, false, null);
                    cancel();
                    return;
                }
                // t counts ticks in steps of 5, matching the period.
                t += 5;
                pausa -= 5;
                if (t > c.comparsaMassimo * 20 || !m.getWorld().equals(p.getWorld())) {
                    svanisce(ci, m, qui, true, null);
                    cancel();
                    return;
                }
                // At two blocks it strikes, at most once a second; otherwise it keeps coming.
                if (m.getLocation().distanceSquared(p.getLocation()) <= 4.0) {
                    if (pausa > 0) return;
                    pausa = 20;
                    m.swingMainHand();
                    plugin.danno(p, plugin.minatore(p), "sepolto", c.comparsaDanno, c.sepoltoTipoDanno);
                } else {
                    m.getPathfinder().moveTo(p.getLocation(), c.comparsaVelocita);
                }
            }
        }.runTaskTimer(plugin, 1L, 5L);
        sepolto.barraGruppo(p, ci, "preavvisi.sepolto-comparsa");
        return true;
    }

    /**
     * Fa apparire una figura e la segue ogni tick: svanisce dopo essere stata guardata per
     * appGuardataTick (la statua no), quando lui arriva entro {@code vicino}, o dopo {@code massimo}
     * tick. Con l'incontro chiuso, lui andato o la figura colpita, si smette.
     */
    private boolean figura(Player p, Sepolto.Incontro ci, Location pos, double vicino, int massimo,
                           boolean statua, Runnable spegni) {
        Impostazioni c = plugin.cfg;
        // In a low passage the figure is small, and so are the statue's steps.
        boolean piccolo = !Sepolto.libera(pos.getBlock().getRelative(0, 1, 0));
        Mob m = sepolto.apparizione(p, ci, pos, piccolo);
        if (m == null) return false;
        List<Player> qui = sepolto.pubblico(p);
        new BukkitRunnable() {
            int t, guardata, passo = Regole.fraInt(c.statuaPassoTick[0], c.statuaPassoTick[1], Mms.caso());
            public void run() {
                if (ci.chiuso || !p.isOnline() || p.isDead() || !m.isValid() || !m.getWorld().equals(p.getWorld())) {
                    svanisce(ci, m, qui, false, spegni);
                    cancel();
                    return;
                }
                t++;
                boolean vista = sepolto.vede(p, m.getEyeLocation(), c.cosVisuale);
                // Looking is counted in total, not in a row.
                if (vista) guardata++;
                double d = m.getLocation().distance(p.getLocation());
                if (t >= massimo || d <= vicino || (!statua && guardata >= c.appGuardataTick)) {
                    svanisce(ci, m, qui, true, spegni);
                    cancel();
                    return;
                }
                // la statua avanza solo non vista, e mai oltre la distanza finale
                if (statua && !vista && t >= passo && d > c.statuaFine + 0.5) {
                    Location dove = sepolto.passoVerso(m.getLocation(), p,
                            Math.min(c.statuaSalto, d - c.statuaFine), piccolo ? 1 : 2);
                    if (dove != null) {
                        // la scia resta dove la statua era, per chi infesta
                        Avvisi.particella(p, c.scia, m.getLocation().add(0, 1, 0), 25, 0.4, null);
                        m.teleport(guarda(dove, p));
                        p.playSound(dove, Sound.BLOCK_STONE_STEP, SoundCategory.HOSTILE, 0.8f, 0.5f);
                    }
                    passo = t + Regole.fraInt(c.statuaPassoTick[0], c.statuaPassoTick[1], Mms.caso());
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
        return true;
    }

    /** Toglie la figura, con la dissolvenza per chi la vedeva o in silenzio, poi spegni. */
    private void svanisce(Sepolto.Incontro ci, Mob m, List<Player> qui, boolean dissolvenza, Runnable spegni) {
        Impostazioni c = plugin.cfg;
        ci.comparse.remove(m.getUniqueId());
        if (m.isValid()) {
            Location l = m.getLocation().add(0, 1, 0);
            if (dissolvenza) for (Player x : qui) {
                if (!x.isOnline()) continue;
                Avvisi.particella(x, c.dissolvenza, l, 25, 0.4, null);
                if (c.suonoDissolvenza != null) x.playSound(l, c.suonoDissolvenza, SoundCategory.HOSTILE, 1f, 0.7f);
            }
            m.remove();
        }
        if (spegni != null) spegni.run();
    }

    /**
     * Una direzione orizzontale nuova in cui una spinta e' sicura: prima avanti (il colpo viene da
     * dietro), poi sempre piu' di lato; null se non ce n'e'.
     */
    Vector spintaSicura(Player p) {
        Location piedi = p.getLocation();
        // From the yaw, so looking straight up or down still has a forward.
        double yaw = Math.toRadians(piedi.getYaw());
        for (int gradi : new int[] {0, 45, -45, 90, -90}) {
            double angolo = yaw + Math.toRadians(gradi);
            Vector dir = new Vector(-Math.sin(angolo), 0, Math.cos(angolo));
            if (sicura(piedi, dir)) return dir;
        }
        return null;
    }

    /** Tre blocchi liberi e asciutti in quella direzione, ognuno con appoggio al piu' un blocco sotto. */
    private static boolean sicura(Location piedi, Vector dir) {
        for (int k = 1; k <= 3; k++) {
            Block b = piedi.clone().add(dir.clone().multiply(k)).getBlock();
            // libera excludes liquids, and lava is never solid ground: no wall and no lava.
            if (!Sepolto.libera(b) || !Sepolto.libera(b.getRelative(0, 1, 0))) return false;
            Block sotto = b.getRelative(0, -1, 0);
            if (!sotto.getType().isSolid()
                    && !(Sepolto.libera(sotto) && sotto.getRelative(0, -1, 0).getType().isSolid())) return false;
        }
        return true;
    }
}
