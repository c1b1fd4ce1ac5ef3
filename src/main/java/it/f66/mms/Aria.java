package it.f66.mms;

import java.util.Collection;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.potion.PotionEffect;

/**
 * L'aria del minatore sottoterra: una riserva sola, mostrata in una barra. Cala dove l'aria non
 * arriva dall'esterno, risale dove c'e' ricambio; sotto le soglie arrivano lentezza, nausea e
 * danno. Blocca anche i comandi di teletrasporto mentre la riserva non e' piena.
 */
final class Aria implements Listener {

    private final Mms plugin;

    Aria(Mms plugin) {
        this.plugin = plugin;
    }

    /**
     * Un giro per il minatore: sotto la fascia dell'aria misura, consuma o ricarica e applica gli
     * effetti; altrimenti e' fuori.
     */
    void ciclo(Player p, Minatore m) {
        Impostazioni cfg = plugin.cfg;
        // Below ariaFascia, or with the feature off, the reserve only refills.
        if (!cfg.aria || m.fascia < cfg.ariaFascia) {
            fuori(p, m);
            return;
        }
        // Underwater the reserve neither drops nor refills, and no measure is taken.
        if (p.isUnderWater()) {
            // Sott'acqua vale la barra del respiro di Minecraft.
            togliBarra(m);
            return;
        }

        misura(p, m, false);
        // Il consumo dipende dalla fascia di profondita'.
        double mult = cfg.ariaFasciaMult[Math.max(1, Math.min(3, m.fascia))];
        // Nei passaggi stretti l'aria cala di piu'.
        if (cfg.gallerie && m.sezione == Regole.STRETTA) {
            mult *= cfg.multAriaStretta;
        }
        m.aria = Regole.aria(m.aria, m.ventilato, cfg.ariaPerdita * mult, cfg.ariaRecupero);

        int stadio = Regole.stadioAria(m.aria, cfg.sogliaLentezza, cfg.sogliaNausea, cfg.sogliaDanno);
        // Tre stadi: lentezza, nausea, danno.
        if (stadio >= 1) {
            plugin.avvisi.primaVolta(p, "aria");
            // Reapplied every round with amplifier 0, so the effect lasts while the stage does.
            // Particles are hidden and the icon is shown.
            p.addPotionEffect(new PotionEffect(cfg.lentezza, cfg.durataLentezza, 0, true, false, true));
        }
        if (stadio >= 2) {
            p.addPotionEffect(new PotionEffect(cfg.nausea, cfg.durataNausea, 0, true, false, true));
        }
        int tick = Bukkit.getCurrentTick();
        // Damage comes at most once every ariaDannoTick ticks, however often ciclo runs.
        if (stadio >= 3 && tick - m.ariaDannoTick >= cfg.ariaDannoTick) {
            m.ariaDannoTick = tick;
            if (cfg.ariaSuono != null) {
                p.playSound(p.getLocation(), cfg.ariaSuono, 1f, 0.6f);
            }
            plugin.danno(p, m, "aria", cfg.ariaDanno, cfg.ariaTipo);
        }
        barra(p, m, stadio);
    }

    /**
     * Ricalcola se il minatore e' ventilato e la sezione del passaggio. Senza {@code ritocca} lo fa
     * solo se si e' spostato abbastanza o e' passato abbastanza tempo dall'ultima misura.
     */
    void misura(Player p, Minatore m, boolean ritocca) {
        Impostazioni cfg = plugin.cfg;
        Block ancora = p.getLocation().getBlock();
        int now = Bukkit.getCurrentTick();
        // Distance is the sum of the moves along each axis: 2 along X and 1 down counts as 3
        // blocks.
        boolean passato = !m.ariaCalcolata || !ancora.getWorld().getName().equals(m.ariaMondo)
                || Math.abs(ancora.getX() - m.ax) + Math.abs(ancora.getY() - m.ay) + Math.abs(ancora.getZ() - m.az)
                        >= cfg.ariaRicalcoloBlocchi;
        // ritocca bypasses both the distance limit and the time limit.
        if (!ritocca && !passato && now - m.ariaTick < cfg.ariaRicalcoloTick) {
            return; // fra una misura e l'altra vale il valore dell'ultima volta
        }
        // Position and tick are stamped here, so the next throttle counts from this measure.
        m.ariaCalcolata = true;
        m.ariaMondo = ancora.getWorld().getName();
        m.ax = ancora.getX();
        m.ay = ancora.getY();
        m.az = ancora.getZ();
        m.ariaTick = now;

        World mondo = ancora.getWorld();
        Block inizio = plugin.ril.ariaPassa(mondo, Regole.cella(ancora.getX(), ancora.getY(), ancora.getZ()))
                ? ancora : ancora.getRelative(0, 1, 0); // se i piedi non lasciano passare l'aria, si misura sopra
        boolean nether = Rilevamento.nether(mondo);
        // Riempimento dalle celle in cui passa l'aria, fino a trovare un'uscita o al tetto di celle.
        Regole.Esito esito = Regole.flood(Regole.cella(inizio.getX(), inizio.getY(), inizio.getZ()),
                new Regole.Celle() {
                    public boolean passabile(long c) {
                        return plugin.ril.ariaPassa(mondo, c);
                    }

                    public boolean uscita(long c) {
                        int x = Regole.x(c), y = Regole.y(c), z = Regole.z(c);
                        // Nel Nether non c'e' cielo: l'uscita la decide il rilevamento.
                        if (nether) {
                            return plugin.ril.apertaNether(mondo, x, y, z);
                        }
                        // Altrove e' uscita una cella con abbastanza luce del cielo.
                        return mondo.getBlockAt(x, y, z).getLightFromSky() >= cfg.luceCieloMinima;
                    }
                }, cfg.ariaCelle);
        m.ventilato = esito.uscita();
        m.visitate = esito.visitate();
        // Senza gallerie la sezione resta "larga".
        int[] se = cfg.gallerie ? plugin.ril.sezione(inizio) : new int[] {0, Regole.MEDIA};
        m.sezioneCelle = se[0];
        m.sezione = se[1];
    }

    private void barra(Player p, Minatore m, int stadio) {
        // The bar goes only when the miner is both ventilated and full; full but unventilated
        // still shows it.
        if (m.ventilato && m.aria >= 100) {
            togliBarra(m);
            return;
        }
        // Titolo nella lingua del giocatore, con la percentuale arrotondata.
        String chiave = stadio >= 3 ? "aria.danno" : m.ventilato ? "aria.risale" : "aria.cala";
        BarColor colore = stadio >= 3 ? BarColor.RED : m.ventilato ? BarColor.GREEN : BarColor.YELLOW;
        String titolo = Avvisi.legacy(Lang.t(p, chiave, "percento", Math.round(m.aria)));
        if (m.barra == null) {
            // Created once, and its first appearance also triggers the recipe reminder.
            m.barra = Bukkit.createBossBar(titolo, colore, BarStyle.SEGMENTED_10);
            m.barra.addPlayer(p);
            m.barraTitolo = titolo;
            avvisoRicetta(p);
        }
        // The title is sent only when it changes, which with a rounded percentage happens at most
        // once per point.
        if (!titolo.equals(m.barraTitolo)) {
            m.barra.setTitle(titolo);
            m.barraTitolo = titolo;
        }
        if (m.barra.getColor() != colore) m.barra.setColor(colore);
        // Bukkit requires progress within 0..1, so values outside are clamped.
        m.barra.setProgress(Math.max(0, Math.min(1, m.aria / 100.0)));
    }

    /** Aggiorna la barra subito, senza aspettare il giro. */
    void ritocca(Player p, Minatore m) {
        Impostazioni cfg = plugin.cfg;
        // Recomputes the stage from the current reserve without consuming or measuring.
        barra(p, m, Regole.stadioAria(m.aria, cfg.sogliaLentezza, cfg.sogliaNausea, cfg.sogliaDanno));
    }

    /**
     * Un giro per chi e' fuori dalla zona dell'aria: si respira, quindi la riserva risale piano.
     * Quando e' piena, o se il recupero e' spento, si passa a {@link #pieno}.
     */
    void fuori(Player p, Minatore m) {
        Impostazioni cfg = plugin.cfg;
        // Outside the zone the miner counts as ventilated. Clearing ariaCalcolata forces a fresh
        // measure on return.
        m.ventilato = true;
        m.ariaCalcolata = false;
        // With recovery off, the reserve jumps straight to full.
        if (m.aria >= 100 || cfg.ariaRecupero <= 0) {
            pieno(p, m);
            return;
        }
        m.aria = Regole.aria(m.aria, true, 0, cfg.ariaRecupero);
        // At stage 0 the bar shows but no effects apply.
        barra(p, m, 0);
    }

    /** Riserva piena e barra tolta. */
    void pieno(Player p, Minatore m) {
        m.aria = 100;
        m.ventilato = true;
        m.ariaCalcolata = false; // la prossima volta misura da capo
        togliBarra(m);
    }

    void togliBarra(Minatore m) {
        if (m.barra != null) {
            m.barra.removeAll();
            m.barra = null;
        }
    }

    // ===== il blocco del teletrasporto =====

    /**
     * Annulla i comandi di teletrasporto configurati mentre il minatore ha la barra dell'aria o
     * la riserva non piena, salvo chi ha il permesso "mms.teletrasporto".
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onComando(PlayerCommandPreprocessEvent e) {
        // LOWEST priority lets this cancel before other handlers see the command. Commands already
        // cancelled are skipped.
        Impostazioni cfg = plugin.cfg;
        if (!cfg.tpBlocco || cfg.tpComandi.isEmpty()) return;
        Player p = e.getPlayer();
        if (p.hasPermission("mms.teletrasporto")) return;
        Minatore m = plugin.minatore(p);
        // Con la riserva piena e senza barra il comando passa.
        if (m == null || (m.barra == null && m.aria >= 100)) return;
        if (!inLista(cfg.tpComandi, e.getMessage())) return;

        e.setCancelled(true);
        nonPrende(p);
    }

    static boolean inLista(Collection<String> lista, String comando) {
        String n = Regole.comandoNudo(comando);
        if (lista.contains(n)) return true;
        // Un alias conta come il comando a cui porta.
        Command c = Bukkit.getCommandMap().getCommand(n);
        // The resolved name is lower-cased, so list entries must be lower case to match through an
        // alias.
        return c != null && lista.contains(c.getName().toLowerCase(Locale.ROOT));
    }

    private void nonPrende(Player p) {
        Impostazioni cfg = plugin.cfg;
        p.sendMessage(Lang.c(p, "aria.tp-chat"));
        plugin.avvisi.titolo(p, Lang.t(p, "aria.tp-titolo"), Lang.t(p, "aria.tp-sotto"));
        Location l = p.getLocation();
        // strikeLightningEffect is visual only, with no damage or fire.
        if (cfg.tpLampo && l.getWorld() != null) l.getWorld().strikeLightningEffect(l);
        Location busto = l.clone().add(0, 1, 0);
        Avvisi.particella(p, cfg.tpParticella, busto, cfg.tpParticelle, 0.6, null);
        Avvisi.particella(p, cfg.tpFumo, busto, cfg.tpParticelle, 0.5, null);
        if (cfg.tpSuono != null) p.playSound(l, cfg.tpSuono, 1f, 1.4f);
    }

    // ===== l'avviso della ricetta =====

    /**
     * Alla prima comparsa della barra ricorda la ricetta della bombola, a chi non l'ha ancora
     * vista e non piu' di una volta per cooldown.
     */
    private void avvisoRicetta(Player p) {
        Impostazioni cfg = plugin.cfg;
        if (!cfg.avvisoRicetta || !plugin.cfg.bombola) return;
        if (plugin.avvisi.visto(p, Bombola.ZITTO)) return;
        // The cooldown starts before the lines are sent, so the reminder comes at most once per
        // avvisoRicettaSecondi.
        if (plugin.cooldown(p, "ricetta") > 0) return;
        plugin.avviaCooldown(p, "ricetta", cfg.avvisoRicettaSecondi);
        for (String riga : Lang.righe(p, "aria.avviso-ricetta")) p.sendMessage(Lang.colori(riga));
    }
}
