package it.f66.mms;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Ciò che viene comunicato al giocatore: titoli, action bar, particelle,
 * suoni, spiegazioni «prima volta» e preavvisi sul terreno che, allo
 * scadere, eseguono un callback.
 *
 *  - Preavvisi: disegnano punti con le particelle, emettono suoni e
 *    mostrano un testo in action bar ai vicini; allo scadere chiamano
 *    il callback (es. l'impatto). Se ne possono accodare quanti si vuole.
 *  - Prima volta: una spiegazione mostrata una sola volta per chiave.
 */
final class Avvisi {

    /** Un preavviso in corso: lo tiene in vita il nostro piccolo task.
     *  Tieni il riferimento se ti serve aggiungere punti particella a metà corsa. */
    static final class Preavviso {
        /**
         * All fields are set directly by preavviso() or by the caller. They are read only by
         * tick().
         */
        World mondo;
        Location centro;
        double raggio;
        String testo;
        Sound suono;
        Particle particella;
        /** Dati per le particelle che richiedono un BlockData. */
        BlockData dati;
        /**
         * Points can be added after creation, and the next run of the task draws them.
         */
        final List<Location> punti = new ArrayList<>();
        /** Quante particelle per punto e la loro dispersione (default 2/0.25). */
        int particellePerPunto = 2;
        double sparsita = 0.25;
        /**
         * This is the absolute server tick at which the warning expires and allaFine runs.
         */
        int fine;
        Runnable allaFine;
        /**
         * This starts at the creation tick, so the first sound plays on the first run of the task.
         */
        private int prossimoSuono;
    }

    private final Mms plugin;
    private final NamespacedKey vistiKey;
    private final List<Preavviso> preavvisi = new ArrayList<>();
    private BukkitTask task;

    Avvisi(Mms plugin) {
        this.plugin = plugin;
        this.vistiKey = new NamespacedKey(plugin, "visti");
    }

    /** Un testo convertito in Component con i colori di Lang. */
    static Component testo(String grezzo) {
        return Lang.colori(grezzo);
    }

    /** Un testo colorato serializzato nel formato legacy con '§'. */
    static String legacy(String grezzo) {
        return LegacyComponentSerializer.legacySection().serialize(Lang.colori(grezzo));
    }

    /** Se la chiave ha un testo tradotto (non vuoto e diverso dalla chiave stessa). */
    static boolean ha(String chiave) {
        List<String> righe = Lang.righe(null, chiave);
        if (righe.isEmpty()) return false;
        String unita = String.join("", righe);
        // A text equal to its own key counts as untranslated, as does an empty text.
        return !unita.isEmpty() && !unita.equals(chiave);
    }

    /** Se il giocatore ha già visto un argomento (boss, effetto…);
     *  l'elenco è persistente sul giocatore. */
    boolean visto(Player p, String chiave) {
        String v = p.getPersistentDataContainer().get(vistiKey, PersistentDataType.STRING);
        return Regole.visti(v).contains(chiave);
    }

    /** Segna un argomento come visto; false se lo era già. */
    boolean segna(Player p, String chiave) {
        PersistentDataContainer dc = p.getPersistentDataContainer();
        Set<String> visti = Regole.visti(dc.get(vistiKey, PersistentDataType.STRING));
        // add() returns false when the key is already present, and in that case nothing is written
        // back.
        if (!visti.add(chiave)) return false;
        dc.set(vistiKey, PersistentDataType.STRING, String.join(",", visti));
        return true;
    }

    /** Spiegazione "prima volta" per un argomento del codice (boss, effetto…),
     *  una volta sola: messaggio in chat + titolo. Ritorna true se la
     *  mostra per la prima volta a questo giocatore. */
    boolean primaVolta(Player p, String chiave) {
        // The topic is marked before anything is shown. A second call never repeats the
        // explanation, even if the first one failed to display.
        if (!segna(p, chiave)) return false;
        titolo(p, Lang.t(p, "prima-volta." + chiave + ".titolo"),
                Lang.t(p, "prima-volta." + chiave + ".sottotitolo"));
        for (String r : Lang.righe(p, "prima-volta." + chiave + ".chat")) {
            p.sendMessage(Lang.colori(r));
        }
        return true;
    }

    /* ---------- titoli, barra, particelle, suoni ---------- */

    void titolo(Player p, String titolo, String sotto) {
        // The title fades in for 300 ms, stays for 2500 ms and fades out for 700 ms, which is 3.5
        // s in all.
        p.showTitle(Title.title(testo(titolo), testo(sotto),
                Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(2500), Duration.ofMillis(700))));
    }

    void barra(Player p, String riga) {
        p.sendActionBar(testo(riga));
    }

    /** I giocatori entro 'raggio' da un punto, nello stesso mondo. */
    static List<Player> vicini(Location centro, double raggio) {
        List<Player> out = new ArrayList<>();
        if (centro.getWorld() == null) return out;
        // Squared distances avoid a square root. With raggio 8, a player counts when
        // distanceSquared is 64 or less.
        double r2 = raggio * raggio;
        // Only players of the centre's own world are listed, so distanceSquared never compares two
        // different worlds.
        for (Player p : centro.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(centro) <= r2) out.add(p);
        }
        return out;
    }

    /**
     * Genera una particella fornendo il dato richiesto dal suo tipo
     * (Particle.getDataType()): nessun dato, il BlockData passato, o
     * DustOptions per le polveri. Se il dato richiesto manca o il tipo
     * non è gestito, la particella viene saltata.
     */
    static void particella(World w, Particle p, Location luogo, int quanti,
                           double sparsita, BlockData dati) {
        if (p == null) return;
        Object o = dati(p, dati);
        // SALTA is compared by identity. A null result is valid data and means the particle takes
        // no data.
        if (o == SALTA) return;
        // The trailing 0 is the particle speed.
        w.spawnParticle(p, luogo, quanti, sparsita, sparsita, sparsita, 0, o);
    }

    static void particella(Player vede, Particle p, Location luogo, int quanti,
                           double sparsita, BlockData dati) {
        if (p == null) return;
        Object o = dati(p, dati);
        if (o == SALTA) return;
        vede.spawnParticle(p, luogo, quanti, sparsita, sparsita, sparsita, 0, o);
    }

    /** Sentinella «salta la particella»: null invece significa particella senza dato. */
    private static final Object SALTA = new Object();

    private static Object dati(Particle p, BlockData dati) {
        Class<?> tipoDato = p.getDataType();
        if (tipoDato == Void.class) return null;
        if (tipoDato == BlockData.class) return dati != null ? dati : SALTA;
        if (tipoDato == Particle.DustOptions.class) {
            // Dust is always gray with size 1. It ignores the BlockData argument.
            return new Particle.DustOptions(Color.GRAY, 1f);
        }
        // Any other data type is not handled, so the particle is skipped.
        return SALTA;
    }

    static void suono(Location luogo, Sound s, float volume, float tono) {
        if (s == null || luogo.getWorld() == null) return;
        luogo.getWorld().playSound(luogo, s, SoundCategory.BLOCKS, volume, tono);
    }

    /* ---------- PREAVVISI ---------- */

    /** Avvia un preavviso a 'centro' che dura 'durataTick' tick. 'testo'
     *  (chiave di lingua, opzionale) compare in action bar ai vicini.
     *  'allaFine' parte quando il preavviso scade: qui esegui l'impatto.
     *  I punti delle particelle si aggiungono al Preavviso restituito. */
    Preavviso preavviso(Location centro, double raggioCerchio, int durataTick,
                        String testo, Sound suono, Particle particella, Runnable allaFine) {
        Preavviso p = new Preavviso();
        p.mondo = centro.getWorld();
        p.centro = centro;
        p.raggio = raggioCerchio;
        p.testo = testo;
        p.suono = suono;
        p.particella = particella;
        // A durataTick of 0 or less makes the warning expire on the first run of the task.
        p.fine = Bukkit.getCurrentTick() + durataTick;
        p.allaFine = allaFine;
        p.prossimoSuono = Bukkit.getCurrentTick();
        preavvisi.add(p);
        // One shared timer serves all warnings. It starts with the first warning and is cancelled
        // by tick() once the list is empty.
        if (task == null) {
            // The timer starts after 1 tick and then runs every 5 ticks. Expiry can therefore
            // happen up to 4 ticks after fine.
            task = Bukkit.getScheduler().runTaskTimer(plugin, plugin.tempi.misura("avvisi", this::tick),
                    1L, 5L);
        }
        return p;
    }

    private void tick() {
        int ora = Bukkit.getCurrentTick();
        List<Runnable> finiti = new ArrayList<>();
        Iterator<Preavviso> it = preavvisi.iterator();
        while (it.hasNext()) {
            Preavviso p = it.next();
            // An expired warning is removed and draws nothing more. Its callback is only collected
            // here.
            if (ora >= p.fine) {
                it.remove();
                if (p.allaFine != null) finiti.add(p.allaFine);
                continue;
            }
            for (Location luogo : p.punti) {
                particella(p.mondo, p.particella, luogo, p.particellePerPunto, p.sparsita, p.dati);
            }
            if (ora >= p.prossimoSuono) {
                // The pitch is random between 0.8 and 1.2.
                suono(p.centro, p.suono, 1f, 0.8f + (float) Math.random() * 0.4f);
                // Each warning plays at most one sound every 20 ticks.
                p.prossimoSuono = ora + 20;
            }
            // ora/5 changes roughly once per run, so the text shows on about every other run. For
            // example, ticks 100–104 show it and ticks 105–109 do not.
            if (p.testo != null && (ora / 5) % 2 == 0) { // lampeggio dell'action bar
                for (Player v : vicini(p.centro, p.raggio)) {
                    barra(v, Lang.t(v, p.testo));
                    Minatore m = plugin.minatore(v);
                    // The value ora + 15 covers the roughly 10 ticks until the next pass that
                    // shows the text, with some margin.
                    if (m != null) m.preavvisoFino = ora + 15;
                }
            }
        }
        // prima rimuoviamo tutti, poi eseguiamo: così un callback che aggiunge
        // un altro preavviso non corrompe l'iterazione, e un callback che
        // fallisce non impedisce l'esecuzione degli altri.
        for (Runnable f : finiti) {
            try {
                // Each callback runs in its own try, so one exception does not stop the others.
                f.run();
            } catch (RuntimeException ex) {
                plugin.getLogger().warning(Lang.t(null, "console.errore-preavviso", "errore", ex));
                ex.printStackTrace();
            }
        }
        // A callback may have queued a new warning. In that case the list is not empty and the
        // timer keeps running.
        if (preavvisi.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Ferma tutti i preavvisi senza eseguire i callback. */
    void ferma() {
        preavvisi.clear();
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
