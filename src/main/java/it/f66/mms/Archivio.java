package it.f66.mms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scrive su disco gli oggetti del plugin, un file ".yml" per chiave.
 *
 * <p>Il lavoro vero lo fa un thread a parte, perche' scrivere un file su disco non deve stare
 * sul thread del gioco. Il thread del server, ogni tanto, si limita a mettere in coda cio' che
 * e' da salvare.
 *
 * <p>E' generico: chiede alla {@link Sorgente} la copia degli oggetti da salvare, cosi' lo stesso
 * scrittore serve a tutti. La copia si fa sul thread del server (e' il dato vivo); la resa in
 * testo e la scrittura vera, sul thread a parte.
 *
 * <p>Il testo si scrive in un file ".nuovo" e solo alla fine prende il posto di quello vero, in
 * un solo colpo dove il file system lo permette. Se il server cade nel mezzo, il vecchio file e'
 * ancora li' intero.
 */
final class Archivio {

    /**
     * Da dove copiare un oggetto da salvare. L'istantanea e' una copia gia' fatta con tutto cio'
     * che serve: il thread a parte non va piu' a cercare il dato vivo, che cambia.
     */
    interface Sorgente {
        /**
         * Called on the server thread, from passata and salvaOra(nome). A null return is queued
         * like a deletion, so the file is removed instead of written.
         */
        Object istantanea(String nome);

        /**
         * Called on the writer thread with the object returned by istantanea. An exception here
         * sends the name to the retry list.
         */
        String testo(Object istantanea);
    }

    /** Le cifre esadecimali per codificare nei nomi dei file i caratteri non ammessi. */
    private static final char[] ESA = "0123456789ABCDEF".toCharArray();

    /** Il tetto di attesa: quanto puo' fermarsi il server aspettando che la scrittura finisca. */
    static final long TETTO_MS = 10_000;

    /** Il suffisso della voce dei tempi per le attese della scrittura. */
    static final String ATTESA = "-attesa";

    /**
     * A job with a name is a write, or a deletion when istantanea is null. A job without a name is
     * a marker: with a latch it releases a waiter, and without one (FINE) it stops the writer.
     */
    private record Lavoro(String nome, Object istantanea, CountDownLatch fatto) {
    }

    /** True = non era una scrittura ma una cancellazione, da riprovare cosi'. */
    private record Fallito(String nome, boolean cancellazione) {
    }

    /** Ferma lo scrittore: raggiunto dopo tutto cio' che era in coda prima di lui. */
    private static final Lavoro FINE = new Lavoro(null, null, null);

    private final Logger log;
    private final File cartella;
    private final Sorgente sorgente;
    private final Tempi tempi;
    private final String voce;

    /** Unico thread che scrive su disco; una coda sola, cosi' i salvataggi non si pestano. */
    private final Thread scrittore;
    /**
     * The markers rely on FIFO order: a marker is reached only after every job queued before it
     * has been handled.
     */
    private final LinkedBlockingQueue<Lavoro> coda = new LinkedBlockingQueue<>();
    /** Quanti oggetti aspettano nella coda di scrittura. */
    private final AtomicInteger inCoda = new AtomicInteger();
    /**
     * Le scritture che hanno buttato un'eccezione, da riprovare al giro dopo. Senza, una scrittura
     * caduta una volta mancherebbe per sempre.
     */
    private final ConcurrentLinkedQueue<Fallito> falliti = new ConcurrentLinkedQueue<>();
    /**
     * I nomi da (ri)scrivere, unici per costruzione: segnare due volte la stessa cosa conta una
     * volta sola. Non e' sincronizzato: lo tocca solo il thread del server.
     */
    private final Set<String> segnati = new LinkedHashSet<>();
    /** I nomi da cancellare, come sopra. */
    private final Set<String> daCancellare = new LinkedHashSet<>();
    /** Quando e' partito l'ultimo avviso, e quanti ne sono stati zittiti dopo. */
    private volatile long ultimoAvviso = Long.MIN_VALUE / 2;
    /**
     * Shared by both threads, because avvisa is also called from the writer.
     */
    private final AtomicInteger soppressi = new AtomicInteger();

    /**
     * plugin, secondi, compito, chiuso and dettoMorto are plain fields, so only the server thread
     * may call the methods that touch them.
     */
    private Plugin plugin;
    private int secondi = 30;
    private BukkitTask compito;
    private boolean chiuso;
    /** Se la morte del thread scrittore e' gia' stata detta: si dice una volta, non a ogni giro. */
    private boolean dettoMorto;

    /**
     * @param plugin per il compito periodico, ogni {@code secondi} secondi
     * @param voce   la voce per i tempi
     */
    Archivio(Plugin plugin, File cartella, Sorgente sorgente, int secondi, Tempi tempi, String voce) {
        this(plugin.getLogger(), cartella, sorgente, tempi, voce);
        this.plugin = plugin;
        imposta(secondi);
    }

    /**
     * @param log a chi dire degli errori; non serve il plugin.
     *            <p>
     *            Senza il plugin non c'e' il compito periodico: si segnano i nomi con {@link #segna}
     *            e si conclude con {@link #chiudi()}.
     */
    Archivio(Logger log, File cartella, Sorgente sorgente, Tempi tempi, String voce) {
        this.log = log;
        this.cartella = cartella;
        this.sorgente = sorgente;
        this.tempi = tempi;
        this.voce = voce;
        // The thread starts here and waits on the queue until FINE or an interrupt.
        this.scrittore = new Thread(this::gira, "Archivio " + cartella.getPath());
        // Daemon: una scrittura in corso non deve impedire al processo di spegnersi.
        // chiudi() aspetta apposta, per non perdere nulla di normale.
        this.scrittore.setDaemon(true);
        this.scrittore.start();
    }

    File cartella() {
        return cartella;
    }

    /**
     * Cambia l'intervallo e riavvia il compito periodico, se c'e' un plugin e l'archivio non e'
     * chiuso.
     */
    void imposta(int secondi) {
        // At least one second, so 0 or -5 become 1, which is 20 ticks.
        this.secondi = Math.max(1, secondi);
        if (compito != null) {
            compito.cancel();
            compito = null;
        }
        if (plugin == null || chiuso) {
            return;
        }
        // The first run comes one full period after scheduling, not at once.
        compito = Bukkit.getScheduler().runTaskTimer(plugin, this::passata, periodo(), periodo());
    }

    /** Il periodo del compito, in tick. */
    long periodo() {
        // 20 ticks per second, so the default 30 gives 600. The long literal keeps large values
        // from overflowing int.
        return secondi * 20L;
    }

    /**
     * Segna un oggetto da (ri)salvare: il salvataggio vero avviene alla prossima passata. Non
     * tocca il disco, quindi non aspetta.
     */
    void segna(String nome) {
        if (chiuso) {
            return;
        }
        // A name is never both to write and to delete: the last call between segna and rimuovi
        // wins.
        daCancellare.remove(nome);
        segnati.add(nome);
    }

    /**
     * Segna un oggetto da rimuovere: la cancellazione del file la fa il thread a parte come le
     * scritture.
     */
    void rimuovi(String nome) {
        if (chiuso) {
            return;
        }
        segnati.remove(nome);
        daCancellare.add(nome);
    }

    /** Quanti oggetti aspettano il salvataggio: segnati, da cancellare, in coda e falliti. */
    int inAttesa() {
        // Read from the server thread. A job being written still counts through inCoda, and a
        // failed one enters falliti before inCoda drops, so nothing in flight is missed.
        return segnati.size() + daCancellare.size() + inCoda.get() + falliti.size();
    }

    /**
     * Passata di salvataggio: il compito la lancia ogni N secondi. Va in coda solo la roba
     * segnata.
     */
    void passata() {
        if (chiuso) {
            return;
        }
        // Runs before the emptiness check, so last round's failures are put back and sent in this
        // same pass.
        riprova();
        if (segnati.isEmpty() && daCancellare.isEmpty()) {
            return;
        }
        long inizio = tempi.inizio();
        try {
            // Le cancellazioni prima, poi le scritture.
            List<String> cancellande = new ArrayList<>(daCancellare);
            daCancellare.clear();
            for (String nome : cancellande) {
                accoda(new Lavoro(nome, null, null));
            }
            // Si copia prima di svuotare l'insieme vivo.
            List<String> segnate = new ArrayList<>(segnati);
            segnati.clear();
            for (String nome : segnate) {
                Object istantanea;
                try {
                    istantanea = sorgente.istantanea(nome);
                } catch (Throwable e) {
                    // The snapshot is retried at the next pass, through riprova.
                    falliti.add(new Fallito(nome, false));
                    avvisa("archivio " + cartella.getName()
                            + Lang.di(": istantanea di '" + nome + "' saltata", ": snapshot of '" + nome + "' skipped"), e);
                    continue;
                }
                accoda(new Lavoro(nome, istantanea, null));
            }
        } finally {
            // Timed in finally, so the measurement closes whatever the loop does.
            tempi.fine(voce, inizio);
        }
    }

    /**
     * Rimette fra i segnati (o fra i da cancellare) quello che e' caduto al giro prima. Se cade di
     * nuovo, si riprova al giro dopo ancora.
     */
    private void riprova() {
        if (falliti.isEmpty()) {
            return;
        }
        int conta = 0;
        String primo = null;
        Fallito fallito;
        // The writer may add to falliti while this drains; those names are taken too.
        while ((fallito = falliti.poll()) != null) {
            if (primo == null) {
                primo = fallito.nome();
            }
            conta++;
            if (fallito.cancellazione()) {
                // Only reached while not closed, since passata returns first when chiuso, so segna
                // and rimuovi do act here. A name marked again since the failure keeps its newer
                // save: the retry does not take it back.
                if (!segnati.contains(fallito.nome())) {
                    rimuovi(fallito.nome());
                }
            } else {
                segna(fallito.nome());
            }
        }
        // One warning per round, naming only the first name.
        log.warning("archivio " + cartella.getName() + ": " + conta
                + Lang.di((conta == 1 ? " oggetto" : " oggetti") + " non scritto al giro prima, ci riprovo adesso (il primo e' '" + primo + "')",
                (conta == 1 ? " object" : " objects") + " not written last round, retrying now (the first is '" + primo + "')"));
    }

    /**
     * Salva tutto il segnato (passata + attesa della scrittura), aspettando al massimo TETTO_MS.
     */
    void salvaOra() {
        if (chiuso) {
            return;
        }
        // The marker added below queues after this pass's jobs, so the latch drops only once all
        // of them are written or moved to falliti.
        passata();
        // Checked after passata, so jobs are queued even with a dead writer and inAttesa still
        // reports them.
        if (!vivo("salvaOra()")) {
            return; // senza scrittore non c'e' niente da aspettare
        }
        long inizio = tempi.inizio();
        try {
            CountDownLatch latch = new CountDownLatch(1);
            coda.add(new Lavoro(null, null, latch));
            // On timeout the marker stays in the queue; the writer counts it down later with no
            // one waiting.
            if (!latch.await(TETTO_MS, TimeUnit.MILLISECONDS)) {
                avvisa("archivio " + cartella.getName() + Lang.di(": scrittura non finita in " + TETTO_MS / 1000
                        + " s, restano " + inAttesa() + " oggetti", ": write not finished in " + TETTO_MS / 1000
                        + " s, " + inAttesa() + " objects left"), null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the writing goes on in the background.
            Thread.currentThread().interrupt();
        } finally {
            tempi.fine(voce + ATTESA, inizio);
        }
    }

    /**
     * Salva SOLO questo nome (e tutto cio' che e' gia' in coda), aspettando al massimo TETTO_MS.
     * Il resto del segnato aspetta la sua passata.
     */
    void salvaOra(String nome) {
        if (chiuso) {
            return;
        }
        if (!vivo("salvaOra(" + nome + ")")) {
            return; // senza scrittore non c'e' niente da aspettare
        }
        long inizio = tempi.inizio();
        try {
            // If the name is waiting for deletion instead, that deletion still runs at the next
            // pass, after this write.
            segnati.remove(nome); // la copia si prende qui
            Object istantanea;
            try {
                istantanea = sorgente.istantanea(nome);
            } catch (Throwable e) {
                // Returns before queuing a marker, so there is no wait.
                falliti.add(new Fallito(nome, false)); // si riprova alla prossima passata
                avvisa("archivio " + cartella.getName()
                        + Lang.di(": istantanea di '" + nome + "' saltata", ": snapshot of '" + nome + "' skipped"), e);
                return;
            }
            accoda(new Lavoro(nome, istantanea, null));
            CountDownLatch latch = new CountDownLatch(1);
            coda.add(new Lavoro(null, null, latch)); // fifo: arriva dopo il nome
            if (!latch.await(TETTO_MS, TimeUnit.MILLISECONDS)) {
                avvisa("archivio " + cartella.getName() + ": '" + nome + Lang.di("' non scritta in " + TETTO_MS / 1000
                        + " s, restano " + inAttesa() + " oggetti", "' not written in " + TETTO_MS / 1000
                        + " s, " + inAttesa() + " objects left"), null);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            tempi.fine(voce + ATTESA, inizio);
        }
    }

    /**
     * Chiusura: l'ultima passata, poi lo scrittore si ferma dopo aver scritto la coda. Si aspetta
     * al massimo TETTO_MS; quello che resta non salvato si dice nel log.
     */
    void chiudi() {
        if (chiuso) {
            return;
        }
        // Stopped first, so the timer cannot run passata again during the close.
        if (compito != null) {
            compito.cancel();
            compito = null;
        }
        passata();
        // Set only after the last passata, which would otherwise return at once. From here on,
        // segna, rimuovi and the saves do nothing.
        chiuso = true;
        if (!scrittore.isAlive()) {
            log.severe("archivio " + cartella.getName() + Lang.di(": il thread scrittore era gia' morto, "
                    + inAttesa() + " oggetti non salvati", ": the writer thread was already dead, " + inAttesa() + " objects not saved"));
            return;
        }
        // FINE goes after the jobs of the last pass, so the writer stops only once they are
        // handled.
        coda.add(FINE);
        long inizio = tempi.inizio();
        try {
            // The wait is bounded, and since the writer is a daemon, a writer still busy cannot
            // hold up the shutdown.
            scrittore.join(TETTO_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            tempi.fine(voce + ATTESA, inizio);
        }
        if (scrittore.isAlive()) {
            log.warning("archivio " + cartella.getName() + Lang.di(": lo scrittore non ha finito in " + TETTO_MS / 1000
                    + " s, " + inAttesa() + " oggetti non salvati", ": the writer did not finish in " + TETTO_MS / 1000
                    + " s, " + inAttesa() + " objects not saved"));
        } else {
            // Lo scrittore ha finito la coda: quello che resta non e' stato salvato.
            int persi = inAttesa();
            // Names that failed during this final drain are counted here; no later pass will retry
            // them.
            if (persi > 0) {
                log.severe("archivio " + cartella.getName()
                        + ": " + persi + Lang.di(" oggetti non salvati allo spegnimento", " objects not saved at shutdown"));
            }
        }
    }

    /** Se il thread scrittore e' ancora vivo. */
    boolean scrittoreVivo() {
        return scrittore.isAlive();
    }

    /** Chi aspetta col latch deve saperlo: a scrittore morto il latch non scende mai. */
    private boolean vivo(String detto) {
        if (scrittore.isAlive()) {
            return true;
        }
        String colpa = "archivio " + cartella.getName() + Lang.di(": il thread scrittore non c'e' piu', "
                + detto + " non aspetta e restano " + inAttesa() + " oggetti da salvare",
                ": the writer thread is gone, " + detto + " does not wait and "
                        + inAttesa() + " objects are left to save");
        // The first report is severe; later ones go through the one-per-minute limit.
        if (dettoMorto) {
            // La prima volta e' grave; dopo basta l'avviso a tempo.
            avvisa(colpa, null);
        } else {
            dettoMorto = true;
            log.severe(colpa);
        }
        return false;
    }

    // ----- Il thread a parte: legge la coda e scrive -----

    private void accoda(Lavoro lavoro) {
        // Markers are not counted, matching gira, which decrements only for named jobs.
        if (lavoro.nome() != null) {
            inCoda.incrementAndGet();
        }
        coda.add(lavoro);
    }

    private void gira() {
        try {
            while (true) {
                Lavoro lavoro;
                try {
                    // An interrupt ends the thread. Jobs left in the queue stay unwritten, and
                    // vivo reports it.
                    lavoro = coda.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (lavoro.nome() == null) { // traguardo: sblocca chi aspetta
                    if (lavoro.fatto() == null) { // FINE: spegni
                        return;
                    }
                    lavoro.fatto().countDown();
                    continue;
                }
                File file = new File(cartella, nomeFile(lavoro.nome()) + ".yml");
                try {
                    if (lavoro.istantanea() == null) {
                        cancella(file);
                    } else {
                        // Rendering happens here, off the server thread, and uses only the
                        // snapshot.
                        String testo = sorgente.testo(lavoro.istantanea());
                        rinomina(prepara(file, testo), file);
                    }
                } catch (Throwable e) {
                    // Un errore non deve portarsi via lo scrittore: il nome cade nei falliti e la
                    // passata dopo riprova.
                    falliti.add(new Fallito(lavoro.nome(), lavoro.istantanea() == null));
                    avvisa("archivio " + cartella.getName() + ": '" + lavoro.nome()
                            + Lang.di("' non scritto", "' not written"), e);
                } finally {
                    // On failure the name was already added to falliti, so inAttesa never briefly
                    // misses it.
                    inCoda.decrementAndGet();
                }
            }
        } catch (Throwable e) {
            // Reached only by what escapes the per-job catch. After this the thread is dead and
            // scrittoreVivo returns false.
            log.log(Level.SEVERE, "archivio " + cartella.getName()
                    + ": " + Lang.di("il thread scrittore e' morto, non si salva piu'", "the writer thread died, nothing is saved any more"), e);
        }
    }

    /**
     * Scrive il testo in un file ".nuovo" a fianco del vero e ne restituisce il percorso.
     */
    static Path prepara(File file, String testo) throws IOException {
        Path vero = file.toPath();
        Path dir = vero.getParent();
        if (dir != null) {
            // The folder may not exist before the first write.
            Files.createDirectories(dir);
        }
        // The file sits beside the target, in the same directory, so the move can be a rename
        // within one file system. A ".nuovo" left behind by a crash is overwritten by the write.
        Path temporaneo = vero.resolveSibling(vero.getFileName() + ".nuovo");
        Files.writeString(temporaneo, testo, StandardCharsets.UTF_8);
        return temporaneo;
    }

    /**
     * Mette il file appena scritto al posto del vecchio, in un solo colpo. Se il file system non
     * lo permette, ripiega su uno spostamento normale.
     */
    static void rinomina(Path temporaneo, File file) throws IOException {
        try {
            Files.move(temporaneo, file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // This fallback is a plain move, without the all-at-once guarantee of the first
            // attempt.
            Files.move(temporaneo, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Toglie il file e anche il ".nuovo" se e' rimasto a terra da un salvataggio caduto.
     */
    private static void cancella(File file) throws IOException {
        Path vero = file.toPath();
        // The leftover ".nuovo" goes first. A missing file is not an error for either delete.
        Files.deleteIfExists(vero.resolveSibling(vero.getFileName() + ".nuovo"));
        Files.deleteIfExists(vero);
    }

    /**
     * Il nome del file per questa chiave: lettere, cifre, '-' e '_' restano come sono, ogni altro
     * byte UTF-8 diventa %XX. I nomi riservati da Windows hanno il primo carattere codificato.
     * {@link #chiaveDelFile} fa il contrario.
     */
    static String nomeFile(String chiave) {
        StringBuilder codificato = new StringBuilder(chiave.length() + 8);
        for (byte b : chiave.getBytes(StandardCharsets.UTF_8)) {
            // Masking keeps bytes 128..255 positive, so every byte of a multibyte character is
            // encoded: "é" is C3 A9 and becomes "%C3%A9".
            char c = (char) (b & 0xFF);
            // '%' is not kept and becomes %25, so decoding cannot mistake it for an escape. For
            // example, "a.b" gives "a%2Eb".
            boolean pulito = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (pulito) {
                codificato.append(c);
            } else {
                codificato.append('%').append(ESA[(b >> 4) & 0xF]).append(ESA[b & 0xF]);
            }
        }
        String nome = codificato.toString();
        // Only letters and digits survive encoding, so the check runs on the encoded form: "con"
        // becomes "%63on" and "COM1" becomes "%43OM1".
        if (periferica(nome)) {
            // Il primo carattere codificato basta a rendere il nome apribile.
            nome = "%" + ESA[(nome.charAt(0) >> 4) & 0xF] + ESA[nome.charAt(0) & 0xF]
                    + nome.substring(1);
        }
        return nome;
    }

    /**
     * Il contrario di {@link #nomeFile}: la chiave dal nome del file. Un % non seguito da due
     * cifre esadecimali passa cosi' com'e'.
     */
    static String chiaveDelFile(String nome) {
        // Each character yields at most one byte, so the name's length is enough.
        byte[] decodificati = new byte[nome.length()];
        int n = 0;
        for (int i = 0; i < nome.length(); i++) {
            char c = nome.charAt(i);
            // An escape needs two characters after '%', so "%4" at the end is copied as is.
            if (c == '%' && i + 2 < nome.length()) {
                int alto = Character.digit(nome.charAt(i + 1), 16);
                int basso = Character.digit(nome.charAt(i + 2), 16);
                if (alto >= 0 && basso >= 0) {
                    decodificati[n++] = (byte) ((alto << 4) | basso);
                    i += 2;
                    continue;
                }
            }
            // The output of nomeFile is ASCII, so this cast keeps each character unchanged.
            decodificati[n++] = (byte) c;
        }
        // Byte sequences that are not valid UTF-8 become replacement characters, not an error.
        return new String(decodificati, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * I nomi di dispositivo che Windows non lascia usare come file (CON, PRN, AUX, NUL,
     * COM1-9, LPT1-9).
     */
    private static boolean periferica(String nome) {
        // Locale.ROOT keeps the upper-casing independent of the server's language.
        String maiuscolo = nome.toUpperCase(Locale.ROOT);
        // COM0 and LPT0 are not matched; only the digits 1 to 9 after the prefix count.
        return maiuscolo.equals("CON") || maiuscolo.equals("PRN") || maiuscolo.equals("AUX") || maiuscolo.equals("NUL")
                || (maiuscolo.length() == 4 && (maiuscolo.startsWith("COM") || maiuscolo.startsWith("LPT"))
                && maiuscolo.charAt(3) >= '1' && maiuscolo.charAt(3) <= '9');
    }

    /** Avviso a tempo: al massimo uno al minuto, gli altri si contano e si dicono col prossimo. */
    private void avvisa(String messaggio, Throwable t) {
        long adesso = System.currentTimeMillis();
        // The start value Long.MIN_VALUE / 2 makes the first difference huge without overflowing,
        // so the first warning always goes out. With Long.MIN_VALUE itself the difference would
        // wrap negative.
        if (adesso - ultimoAvviso < 60_000) {
            soppressi.incrementAndGet();
            return;
        }
        ultimoAvviso = adesso;
        // Read and reset in one step, so a warning counted meanwhile goes into the next message.
        int preso = soppressi.getAndSet(0);
        log.log(Level.WARNING, preso == 0 ? messaggio
                : messaggio + Lang.di(" (e altri " + preso + " avvisi zittiti nel frattempo)",
                " (and " + preso + " more warnings silenced meanwhile)"), t);
    }
}
