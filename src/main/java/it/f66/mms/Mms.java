package it.f66.mms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Il plugin: legge la config, avvia i moduli e li lega fra loro, gira il ciclo dei minatori.
 */
public final class Mms extends JavaPlugin implements Listener {

    /** Lo stato "a terra" che il plugin dei colpi tiene sul giocatore: 1 a terra, 2 in rialzo. */
    private static final NamespacedKey A_TERRA = NamespacedKey.fromString("assedio:a-terra");
    /** Il segno che dice ai plugin dei livelli dei mob di lasciare stare le nostre creature. */
    private static final NamespacedKey SENZA_LIVELLO = NamespacedKey.fromString("mms:senza-livello");
    /** Id della flag WorldGuard delle torce. */
    static final String FLAG_TORCE = "mms-torce";

    Impostazioni cfg;
    Zone zone;
    Rilevamento ril;
    Casa casa;
    Avvisi avvisi;
    Aria aria;
    Buio buio;
    Bombola bombola;
    Torce torce;
    Crolli crolli;
    Allagamenti allagamenti;
    Gas gas;
    Registro registro;
    Sepolto sepolto;
    BackroomsPonte backrooms;
    Tempi tempi;
    Budget budget;
    final Map<UUID, Minatore> minatori = new HashMap<>();
    /** Fine dei cooldown in tick server, per "giocatore:tipo". */
    private final Map<String, Integer> cooldown = new HashMap<>();

    /** La rottura di un blocco da parte di un giocatore, passata ai pericoli. */
    final class Rottura {
        final Player p;
        final Block b;
        final int fascia;
        private int sezione = -1;

        Rottura(Player p, Block b, int fascia) {
            this.p = p;
            this.b = b;
            this.fascia = fascia;
        }

        /** La sezione della galleria dove sta il giocatore (0 stretta, 1 media, 2 larga), calcolata una volta. */
        int sezione() {
            if (sezione < 0) sezione = ril.sezione(p.getEyeLocation().getBlock())[1];
            return sezione;
        }
    }

    // ===== avvio e arresto =====

    @Override
    public void onLoad() {
        // la flag va registrata prima che WorldGuard si attivi
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) Wg.registra(FLAG_TORCE);
    }

    @Override
    public void onEnable() {
        Messaggi.migra(this);
        tempi = Tempi.di(this, "/mms tempi");
        leggiConfig();
        budget = new Budget(this, cfg.budgetMs, cfg.budgetElementi, tempi, "budget");
        zone = new Zone(this);
        ril = new Rilevamento(this);
        casa = new Casa(this);
        avvisi = new Avvisi(this);
        aria = new Aria(this);
        buio = new Buio(this);
        bombola = new Bombola(this);
        torce = new Torce(this);
        crolli = new Crolli(this);
        allagamenti = new Allagamenti(this);
        gas = new Gas(this);
        registro = new Registro(this);
        sepolto = new Sepolto(this);
        backrooms = new BackroomsPonte();
        // le apparizioni si registrano solo se ascoltano
        for (Object l : new Object[]{aria, bombola, new MobForti(this), torce, crolli, allagamenti, gas,
                sepolto, sepolto.iso, sepolto.luci, sepolto.apparizioni, this}) {
            if (l instanceof Listener ascolto) Ascolto.registra(this, tempi, ascolto);
        }
        Comandi comandi = new Comandi(this);
        for (String nome : new String[]{"mms", "mmi", "mmp"}) {
            PluginCommand c = getCommand(nome);
            c.setExecutor(comandi);
            c.setTabCompleter(comandi);
        }
        bombola.registra();
        gas.carica(registro.sacche);
        // le sacche passate al gas: alla chiusura il registro le segna
        registro.sacchePassate = true;
        zone.collegaDio(Bukkit.getPluginManager().getPlugin("Dio"));
        zone.collegaWg(Bukkit.getPluginManager().getPlugin("WorldGuard"));
        for (Player p : Bukkit.getOnlinePlayers()) entra(p);
        Bukkit.getScheduler().runTaskTimer(this, tempi.misura("mms-giro", this::giro), 1L, 1L);
        getLogger().info(descrizione());
    }

    @Override
    public void onDisable() {
        sepolto.rimuoviTutti();
        crolli.ferma();
        avvisi.ferma();
        allagamenti.fermaTutti();
        bombola.ritira();
        budget.ferma();
        // il registro si chiude col gas ancora presente, per segnare le sacche
        registro.chiudi();
        tempi.csv(this, 0);
        for (Minatore m : minatori.values()) aria.togliBarra(m);
    }

    /**
     * Legge (o rilegge) la config e la lingua. Al ricaricamento passa i nuovi valori anche a
     * tempi, budget e registro.
     */
    void leggiConfig() {
        var lingua = Config.prepara(this);
        // prima la lingua: i testi degli errori di Impostazioni passano da Lang
        Lang.carica(this, lingua);
        cfg = new Impostazioni(getConfig());
        for (String errore : cfg.errori) getLogger().warning(errore);
        // cfg.tempiAvviso e' in nanosecondi
        tempi.imposta(cfg.tempi, cfg.tempiAvviso / 1e6);
        tempi.csv(this, cfg.tempiCsvSecondi);
        if (budget != null) budget.imposta(cfg.budgetMs, cfg.budgetElementi);
        if (registro != null) registro.imposta(cfg.datiSecondi);
    }

    /** Una riga di stato per il log. */
    String descrizione() {
        String si = Lang.t(null, "si"), no = Lang.t(null, "no");
        return Lang.t(null, "console.stato", "lingua", Lang.lingua(),
                "spenti", cfg.spenti.isEmpty() ? Lang.t(null, "info.nessuno") : String.join(", ", cfg.spenti),
                "dio", zone.dioCollegato() ? si : no, "wg", zone.wgCollegato() ? si : no,
                "registro", registro.totale());
    }

    // ===== il ciclo =====

    private void giro() {
        int tick = Bukkit.getCurrentTick();
        int fetta = Math.floorMod(tick, 20);
        sepolto.controlla(fetta);
        gas.mettiInCoda();
        allagamenti.mettiInCoda();
        torce.mettiInCoda();
        registro.mettiInCoda();
        if (tick % cfg.salvataggioTick == 0) {
            registro.segnaSacche();
            registro.avviaPotatura();
        }
        // ogni giocatore una volta al secondo, nella sua fetta
        for (Player p : Bukkit.getOnlinePlayers()) {
            Minatore m = minatori.get(p.getUniqueId());
            // un morto non e' in miniera: lo si lascia stare finche' non rinasce
            if (m == null || m.fetta != fetta || p.isDead()) continue;
            if (!ril.mondoValido(p.getWorld())) {
                // fuori dai mondi seguiti: niente miniera, niente barra
                m.calcolato = m.inMiniera = m.pericoli = false;
                m.fascia = 0;
                aria.togliBarra(m);
                continue;
            }
            rileva(p, m, tick);
            buio.ciclo(p, m);
            aria.ciclo(p, m);
            sepolto.ciclo(p, m);
        }
    }

    /** Rileva la miniera quando il minatore si e' spostato, ha cambiato mondo o e' passato il tempo. */
    private void rileva(Player p, Minatore m, int tick) {
        Location l = p.getLocation();
        String mondo = l.getWorld().getName();
        int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
        if (m.calcolato && mondo.equals(m.mondo) && tick - m.calcoloTick < cfg.ricalcoloTick
                && Math.abs(x - m.cx) + Math.abs(y - m.cy) + Math.abs(z - m.cz) < cfg.ricalcoloBlocchi) return;
        m.calcolato = true;
        m.mondo = mondo;
        m.cx = x;
        m.cy = y;
        m.cz = z;
        m.calcoloTick = tick;
        Rilevamento.Esito e = ril.valuta(l);
        m.esito = e;
        // isteresi: dentro alla soglia, si resta dentro fino a soglia - isteresi
        m.inMiniera = e.inMiniera() || (m.inMiniera && e.zona() == null
                && e.punteggio().totale() >= cfg.soglia - cfg.isteresi);
        m.pericoli = e.pericoli();
        int prima = m.fascia;
        m.fascia = m.inMiniera ? e.fascia() : 0;
        if (m.fascia > 0 && m.fascia != prima && tick - m.titoloFasciaTick >= cfg.titoloFasciaTick) {
            m.titoloFasciaTick = tick;
            String nome = Comandi.nomeFascia(p, m.fascia);
            avvisi.titolo(p, Lang.t(p, "fasce.titolo", "fascia", nome), Lang.t(p, "fasce.sottotitolo", "fascia", nome));
        }
    }

    // ===== i minatori =====

    private void entra(Player p) {
        Minatore m = new Minatore(p.getUniqueId());
        m.fetta = Sepolto.fetta(m.id);
        minatori.put(m.id, m);
    }

    /** Il minatore del giocatore, null dove il plugin non lo segue. */
    Minatore minatore(Player p) {
        return ril.mondoValido(p.getWorld()) ? minatori.get(p.getUniqueId()) : null;
    }

    /** Vero se il plugin segue il giocatore: mondo valido e minatore presente. */
    boolean attivo(Player p) {
        return minatore(p) != null;
    }

    /** Millisecondi al termine del cooldown (contati in tick del server); 0 o meno se pronto. */
    long cooldown(Player p, String tipo) {
        Integer fine = cooldown.get(p.getUniqueId() + ":" + tipo);
        return fine == null ? 0 : (fine - Bukkit.getCurrentTick()) * 50L;
    }

    void avviaCooldown(Player p, String tipo, int secondi) {
        cooldown.put(p.getUniqueId() + ":" + tipo, Bukkit.getCurrentTick() + secondi * 20);
    }

    /**
     * Null dove un pericolo o il mostro possono partire, altrimenti il motivo: le zone del plugin
     * e WorldGuard sempre, le aree di Dio solo con {@code dio}.
     */
    String motivoZona(Location l, boolean dio) {
        String zona = dio ? zone.sicura(l) : zone.zonaMms(l);
        return zona == null ? null : Lang.t(null, "motivi.zona", "zona", zona);
    }

    /** Infligge il danno col suo tipo e segna causa e tick sul minatore. */
    void danno(Player p, Minatore m, String tipo, double quanto, DamageType t) {
        if (m != null) {
            m.dannoTipo = tipo;
            m.dannoTick = Bukkit.getCurrentTick();
        }
        if (t == null) p.damage(quanto);
        else p.damage(quanto, DamageSource.builder(t).build());
    }

    long crono() {
        return tempi.inizio();
    }

    void crono(String voce, long t0) {
        tempi.fine(voce, t0);
    }

    // ===== utilita' =====

    static double caso() {
        return ThreadLocalRandom.current().nextDouble();
    }

    static String posto(Location l) {
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    static boolean aTerra(Player p) {
        Byte stato = p.getPersistentDataContainer().get(A_TERRA, PersistentDataType.BYTE);
        return stato != null && stato != 0;
    }

    static boolean aTerraInRialzo(Player p) {
        return Regole.inRialzo(p.getPersistentDataContainer().get(A_TERRA, PersistentDataType.BYTE));
    }

    static void senzaLivello(Entity e) {
        e.getPersistentDataContainer().set(SENZA_LIVELLO, PersistentDataType.BYTE, (byte) 1);
    }

    // ===== per gli altri plugin =====

    /** Apre una caccia nel limbo; null se partita, altrimenti il motivo. La fine naturale lancia CacciaLimboFinitaEvent. */
    public String cacciaLimbo(Player p, int presagi, int caccia) {
        return sepolto.limbo(p, presagi, caccia);
    }

    /** Chiude la caccia (o l'incontro) del giocatore. */
    public void fineCaccia(Player p, boolean animato) {
        sepolto.dissolvi(minatori.get(p.getUniqueId()), animato);
    }

    /** Se il posto e' una casa. */
    public boolean eCasa(Location l) {
        return casa.eCasa(l, Casa.VOCE_WEYLAND);
    }

    // ===== ascoltatori =====

    @EventHandler
    public void onEntra(PlayerJoinEvent e) {
        entra(e.getPlayer());
    }

    /** Per ultimo: chi esce durante l'incontro muore prima, col suo minatore ancora qui. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        Minatore m = minatori.remove(e.getPlayer().getUniqueId());
        if (m != null) aria.togliBarra(m);
    }

    @EventHandler
    public void onChunk(ChunkLoadEvent e) {
        registro.chunkCaricato(e.getChunk());
        gas.chunkCaricato(e.getChunk());
        torce.chunkCaricato(e.getChunk());
        sepolto.chunkCaricato(e.getChunk());
    }

    @EventHandler
    public void onAttivo(PluginEnableEvent e) {
        collega(e.getPlugin(), true);
    }

    @EventHandler
    public void onSpento(PluginDisableEvent e) {
        collega(e.getPlugin(), false);
    }

    private void collega(Plugin p, boolean su) {
        switch (p.getName()) {
            case "Dio" -> { if (su) zone.collegaDio(p); else zone.staccaDio(); }
            case "WorldGuard" -> { if (su) zone.collegaWg(p); else zone.staccaWg(); }
            case "Backrooms" -> backrooms.stacca();
            default -> { }
        }
    }

    /** Il messaggio di morte per la causa che il nostro danno ha segnato appena prima. */
    @EventHandler
    public void onMorte(PlayerDeathEvent e) {
        Player p = e.getEntity();
        Minatore m = minatori.get(p.getUniqueId());
        if (m == null || m.dannoTipo == null || Bukkit.getCurrentTick() - m.dannoTick > 1) return;
        e.deathMessage(Lang.c(null, "morte." + m.dannoTipo, "giocatore", p.getName()));
        m.dannoTipo = null;
    }

    /** Un blocco rotto: l'evento armato, se c'e', altrimenti i pericoli in ordine. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRompe(BlockBreakEvent e) {
        Player p = e.getPlayer();
        Block b = e.getBlock();
        Minatore m = minatore(p);
        if (m == null) return;
        if (m.arma != null) {
            spara(p, m, b);
            return;
        }
        if (!m.pericoli || m.esito == null || zone.zonaMms(b.getLocation()) != null
                || (cfg.isoPericoli && sepolto.incontroOCompagno(p) != null)) return;
        Rottura r = new Rottura(p, b, m.esito.fascia());
        if (!crolli.prova(r) && !allagamenti.prova(r)) gas.prova(r);
    }

    /** Lancia l'evento armato con /mms arma; l'esito va a chi l'ha armato (la console se nessuno). */
    private void spara(Player p, Minatore m, Block b) {
        String evento = m.arma;
        CommandSender chi = m.armatoDa == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(m.armatoDa);
        m.arma = null;
        m.armatoDa = null;
        Consumer<String> esito = motivo -> {
            if (chi == null) return;
            chi.sendMessage(motivo == null
                    ? Lang.c(chi, "comandi.arma-partito", "evento", Comandi.parola(chi, evento), "giocatore", p.getName())
                    : Lang.c(chi, "comandi.arma-fallito", "evento", Comandi.parola(chi, evento),
                            "giocatore", p.getName(), "motivo", motivo));
        };
        String motivo = switch (evento) {
            case "crollo" -> crolli.forza(p, b, esito);
            case "allagamento" -> allagamenti.forza(p, b, esito);
            case "gas" -> gas.forza(p, b, esito);
            default -> sepolto.forza(p, evento.equals("assalto"), esito);
        };
        if (motivo != null) esito.accept(motivo);
    }
}
