/*
 * Runs the /mms, /mmi and /mmp commands and their tab completion. onCommand first checks whether
 * the first /mms argument is one of the two words open to every player: the recipe book or
 * silencing the cylinder warning. Any other input needs mms.admin and is dispatched by resolving
 * the first argument with voce against the admin keys. Words are matched against a synonym table
 * and against the translation in the language file, so one set of keys drives both execution and
 * completion, and parole turns keys back into the sender's words. Handlers read and change shared
 * plugin modules such as miners, zones, encounters and timings, and reply through Lang message
 * keys.
 */
package it.f66.mms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * I comandi: /mms ricetta e ok per chiunque, il resto riservato a mms.admin.
 */
final class Comandi implements CommandExecutor, TabCompleter {

    // Sinonimi accettati per ogni chiave di sottocomando, oltre al nome tradotto nel language file
    private static final Map<String, List<String>> PAROLE = Map.ofEntries(
            Map.entry("ricetta", List.of("ricetta", "recipe")),
            Map.entry("ok", List.of("ok")),
            Map.entry("info", List.of("info")),
            Map.entry("perche", List.of("perche", "perché", "why")),
            Map.entry("arma", List.of("arma", "arm")),
            Map.entry("avv", List.of("avv", "avvenimento", "event")),
            Map.entry("ritira", List.of("ritira", "recall")),
            Map.entry("zona", List.of("zona", "zone")),
            Map.entry("tempi", List.of("tempi", "timings")),
            Map.entry("pulisci", List.of("pulisci", "cleanup")),
            Map.entry("ricarica", List.of("ricarica", "reload")),
            Map.entry("tutti", List.of("tutti", "all")),
            Map.entry("azzera", List.of("azzera", "reset")),
            Map.entry("zona-add", List.of("add", "aggiungi")),
            Map.entry("zona-remove", List.of("remove", "togli")),
            Map.entry("zona-list", List.of("list", "elenco")),
            Map.entry("allagamento", List.of("allagamento", "flood")),
            Map.entry("crollo", List.of("crollo", "cave-in")),
            Map.entry("gas", List.of("gas")),
            Map.entry("mostro", List.of("mostro", "monster")),
            Map.entry("assalto", List.of("assalto", "assault")));

    /**
     * Admin subcommand keys resolved by onCommand; their order is also the order of tab
     * suggestions.
     */
    private static final List<String> SOTTO = List.of(
            "info", "perche", "arma", "avv", "ritira", "zona", "tempi", "pulisci", "ricarica");
    /**
     * Keys open to any sender, checked before the permission test.
     */
    private static final List<String> SOTTO_TUTTI = List.of("ricetta", "ok");
    /**
     * Event keys accepted as the second word of the arma subcommand.
     */
    private static final List<String> EVENTI = List.of("allagamento", "crollo", "gas", "mostro", "assalto");
    /**
     * Keys carry a prefix, but PAROLE maps them to the plain words add, remove and list, while the
     * translation is looked up under parole.zona-add and similar.
     */
    private static final List<String> ZONA = List.of("zona-add", "zona-remove", "zona-list");
    /**
     * Cooldown types queried by info, shown in this order; lava and sepolto appear only here, not
     * as command words.
     */
    private static final String[] COOLDOWN = {"crollo", "allagamento", "lava", "gas", "sepolto"};

    /**
     * Owning plugin, through which every handler reaches the shared modules and configuration.
     */
    private final Mms plugin;

    Comandi(Mms plugin) {
        this.plugin = plugin;
    }

    // Riconoscimento del sottocomando accettando il sinonimo, nell'altra lingua e nella propria
    static String voce(String input, List<String> chiavi) {
        // A missing argument, such as tempi with no second word, gives null, which callers treat
        // like an unknown word.
        if (input == null) return null;
        // Lower-casing with Locale.ROOT keeps matching independent of the server's default locale.
        String s = input.toLowerCase(Locale.ROOT);
        // Keys are tried in list order, so the first key whose synonyms or translation match wins;
        // a key absent from PAROLE would accept only itself. Example: "Why" becomes "why" and
        // resolves to perche.
        for (String chiave : chiavi) {
            if (PAROLE.getOrDefault(chiave, List.of(chiave)).contains(s)
                    || s.equals(Lang.t(null, "parole." + chiave).toLowerCase(Locale.ROOT)))
                return chiave;
        }
        return null;
    }

    // Nome di un sottocomando nella lingua del mittente
    static String parola(CommandSender s, String chiave) {
        return Lang.t(s, "parole." + chiave);
    }

    // Indice dell'avvenimento dal nome interno, italiano o tradotto; negativo se sconosciuto
    static int avvenimento(String nome) {
        // The name must not be null. Internal names are tried first, then the Italian ones, then
        // the translated labels from nomeAvv; the result is an index that avv uses with AVV_NOMI,
        // or -1 when nothing matches.
        String s = nome.toLowerCase(Locale.ROOT);
        int i = Arrays.asList(Impostazioni.AVV_NOMI).indexOf(s);
        if (i < 0) i = Arrays.asList(Impostazioni.AVV_NOMI_IT).indexOf(s);
        if (i < 0) {
            for (int k = 0; k < Impostazioni.AVV_NOMI.length; k++)
                if (s.equals(Impostazioni.nomeAvv(k).toLowerCase(Locale.ROOT))) return k;
        }
        return i;
    }

    private void uso(CommandSender s) {
        // Each usage line comes from the sender's language and is coloured separately.
        for (String r : Lang.righe(s, "comandi.uso")) s.sendMessage(Lang.colori(r));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] a) {
        // La ricetta e l'ok a chiunque, il resto solo all'amministratore
        String perTutti = cmd.getName().equalsIgnoreCase("mms") && a.length > 0 ? voce(a[0], SOTTO_TUTTI) : null;
        if (perTutti != null) {
            // Both public actions act on a player, so the console only gets a message.
            if (!(sender instanceof Player p)) {
                sender.sendMessage(Lang.c(sender, "comandi.solo-giocatore"));
                return true;
            }
            // The boolean from avvisi.segna picks between the "now silenced" and "already
            // silenced" messages.
            if (perTutti.equals("ricetta")) plugin.bombola.daiLibro(p);
            else sender.sendMessage(Lang.c(sender,
                    plugin.avvisi.segna(p, Bombola.ZITTO) ? "bombola.zitto" : "bombola.gia-zitto"));
            return true;
        }
        // Non-admins get the unknown-command message, not a permission error, for every other
        // input.
        if (!sender.hasPermission("mms.admin")) {
            sender.sendMessage(Lang.c(sender, "comandi.sconosciuto"));
            return true;
        }
        // These shortcuts take the player name as the first argument instead of the second.
        if (cmd.getName().equalsIgnoreCase("mmi")) { info(sender, a.length > 0 ? a[0] : null); return true; }
        if (cmd.getName().equalsIgnoreCase("mmp")) { perche(sender, a.length > 0 ? a[0] : null); return true; }
        if (a.length == 0) { uso(sender); return true; }
        String z = voce(a[0], SOTTO);
        // An unrecognised word becomes the empty string so the switch falls to default, because
        // switching on a null String throws NullPointerException.
        if (z == null) z = "";
        switch (z) {
            case "info" -> info(sender, a.length > 1 ? a[1] : null);
            case "perche" -> perche(sender, a.length > 1 ? a[1] : null);
            case "arma" -> arma(sender, a);
            case "avv" -> avv(sender, a);
            case "ritira" -> ritira(sender, a);
            case "zona" -> zona(sender, a);
            case "tempi" -> tempi(sender, a.length > 1 ? a[1] : null);
            case "pulisci" -> pulisci(sender);
            case "ricarica" -> ricarica(sender);
            default -> uso(sender);
        }
        return true;
    }

    // Senza nome il bersaglio e il mittente, altrimenti un giocatore online
    private Player bersaglio(CommandSender s, String nome) {
        // With no name the sender is the target, so the console must always name a player. A name
        // must match an online player exactly. On failure the sender is told and null is returned,
        // and callers simply stop.
        if (nome == null) {
            if (s instanceof Player p) return p;
            s.sendMessage(Lang.c(s, "comandi.solo-giocatore"));
            return null;
        }
        Player p = Bukkit.getPlayerExact(nome);
        if (p == null) s.sendMessage(Lang.c(s, "comandi.giocatore-assente", "nome", nome));
        return p;
    }

    private void info(CommandSender s, String target) {
        Player p = bersaglio(s, target);
        if (p == null) return;
        Minatore m = plugin.minatore(p);
        // A player with no miner record gets no report at all.
        if (m == null) return;
        // Mine evaluation happens only in worlds ril accepts; otherwise e stays null and the
        // report shows "not in a mine" with score 0.
        Rilevamento.Esito e = plugin.ril.mondoValido(p.getWorld()) ? plugin.ril.valuta(p.getLocation(), true) : null;
        s.sendMessage(Lang.c(s, "info.intestazione", "giocatore", p.getName()));
        String si = Lang.t(s, "si");
        String no = Lang.t(s, "no");
        if (e == null) {
            s.sendMessage(Lang.c(s, "info.miniera", "sino", no, "punteggio", 0, "soglia",
                    plugin.cfg.soglia));
        } else {
            // In the nether the height value is shown as rock thickness, elsewhere as a Y level.
            String quota = e.nether() ? Lang.t(s, "info.quota-roccia", "spessore", e.quota())
                    : Lang.t(s, "info.quota-y", "y", e.quota());
            s.sendMessage(Lang.c(s, "info.miniera", "sino", e.inMiniera() ? si : no, "punteggio",
                    e.punteggio().totale(), "soglia", plugin.cfg.soglia));
            // The zone named Dio is displayed with a translated label instead of its raw name.
            if (e.zona() != null)
                s.sendMessage(Lang.c(s, "info.zona", "zona",
                        e.zona().equals("Dio") ? Lang.t(s, "info.zona-dio") : e.zona()));
            // The factor breakdown is skipped only when the player has a zone and stands inside an
            // MMS zone. With open sky just the sky line is shown.
            if (e.zona() == null || !plugin.zone.inZonaMms(p.getLocation())) {
                if (e.vedeCielo())
                    s.sendMessage(Lang.c(s, "info.cielo", "quota", quota));
                else {
                    Regole.Punteggio pt = e.punteggio();
                    // Using at least 1 avoids division by zero with no solid blocks. Example: 30
                    // natural blocks out of 40 solids gives pnat 75.
                    int tot = Math.max(1, e.solidi());
                    s.sendMessage(Lang.c(s, "info.fattori", "profondita", segno(pt.profondita()), "quota", quota,
                            "cielo", segno(pt.cielo()),
                            "naturali", segno(pt.naturali()), "pnat", Math.round(100.0 * e.naturali() / tot),
                            "lavorati", segno(pt.lavorati()), "plav", Math.round(100.0 * e.lavorati() / tot),
                            "luci", segno(pt.luci()), "nluci", e.luci()));
                }
            }
            s.sendMessage(Lang.c(s, "info.fascia", "fascia", nomeFascia(s, e.fascia())));
            // The rock-above note applies only in the overworld, under cover, with montagna on,
            // when fasciaY places the Y below band 1.
            if (!e.nether() && !e.vedeCielo() && plugin.cfg.montagna
                    && Regole.fasciaY(e.quota(), plugin.cfg.ow1, plugin.cfg.ow2, plugin.cfg.ow3) < 1)
                s.sendMessage(Lang.c(s, "info.roccia-sopra", "roccia", e.roccia(),
                        "minimo", plugin.cfg.mo1));
        }
        // Misura l'aria sul momento per il bersaglio
        plugin.aria.misura(p, m, true);
        s.sendMessage(Lang.c(s, "info.aria", "sino", m.ventilato ? si : no, "celle", m.visitate,
                "budget", plugin.cfg.ariaCelle, "aria", Math.round(m.aria),
                "sezione", Lang.t(s, "sezioni." + (m.sezione == Regole.STRETTA ? "stretta" : m.sezione == Regole.LARGA ? "larga" : "media")),
                "csez", m.sezioneCelle));
        s.sendMessage(Lang.c(s, "info.buio", "sino", m.alBuio ? si : no,
                "luce", plugin.buio.luce(p)));
        Location pl = p.getLocation();
        Crolli.Soffitto sof = plugin.crolli.soffitto(pl.getWorld(), pl.getBlockX(), pl.getBlockY(),
                pl.getBlockZ(), Long.MIN_VALUE, Long.MIN_VALUE);
        s.sendMessage(Lang.c(s, "info.soffitto", "scoperte", sof.scoperte.size(), "instabili", sof.instabili.size(),
                "raggio", plugin.cfg.raggioSoffitto));
        List<String> cd = new ArrayList<>();
        for (String t : COOLDOWN) {
            // Remaining time is rounded up to whole seconds: 1500 shows 2 and 1000 shows 1; zero
            // or less shows ready.
            long r = plugin.cooldown(p, t);
            cd.add(Lang.t(s, "info.tipi." + t) + " " + (r <= 0 ? Lang.t(s, "info.pronto")
                    : Lang.t(s, "info.secondi", "n", (r + 999) / 1000)));
        }
        s.sendMessage(Lang.c(s, "info.cooldown", "lista", String.join(", ", cd)));
        s.sendMessage(Lang.c(s, "info.sepolto", "stato", plugin.sepolto.stato(p)));
        s.sendMessage(Lang.c(s, "info.arma", "arma",
                m.arma == null ? Lang.t(s, "info.nessuno") : parola(s, m.arma)));
    }

    private static String segno(int n) {
        // Only positive values get an explicit sign: 3 gives "+3", while 0 and -2 stay "0" and
        // "-2".
        return n > 0 ? "+" + n : String.valueOf(n);
    }

    static String nomeFascia(CommandSender s, int fascia) {
        // Band 0 or below is the surface; band 2, for example, reads the key fasce.livello-2.
        return fascia <= 0 ? Lang.t(s, "fasce.superficie") : Lang.t(s, "fasce.livello-" + fascia);
    }

    private void arma(CommandSender s, String[] a) {
        // The event is a[1] and the target a[2]; unlike info, there is no fallback to the sender
        // here.
        if (a.length < 3) {
            uso(s);
            return;
        }
        String evento = voce(a[1], EVENTI);
        if (evento == null) {
            s.sendMessage(Lang.c(s, "comandi.arma-evento"));
            return;
        }
        Player p = bersaglio(s, a[2]);
        if (p == null) return;
        Minatore m = plugin.minatore(p);
        if (m == null) return;
        // Con un incontro gia in corso, armare mostro o assalto lo richiama
        if ((evento.equals("mostro") || evento.equals("assalto")) && plugin.sepolto.incontro(p) != null) {
            plugin.sepolto.richiama(p);
            s.sendMessage(Lang.c(s, "comandi.arma-richiamato", "giocatore", p.getName()));
            return;
        }
        // The armed event stays on the miner, and info shows it; armatoDa holds the arming admin's
        // UUID, or null when armed from the console.
        m.arma = evento;
        m.armatoDa = s instanceof Player sp ? sp.getUniqueId() : null;
        s.sendMessage(Lang.c(s, "comandi.arma-ok", "giocatore", p.getName(),
                "evento", parola(s, evento)));
    }

    private void perche(CommandSender s, String target) {
        Player p = bersaglio(s, target);
        if (p == null) return;
        // The lines come ready from sepolto and are only coloured here, not translated.
        for (String riga : plugin.sepolto.perche(p))
            s.sendMessage(Lang.colori(riga));
    }

    private void ritira(CommandSender s, String[] a) {
        Player p = null;
        // With no second word, or the word for all, p stays null and that null is what
        // sepolto.ritira receives; a count of 0 picks the "none" message.
        if (a.length > 1 && voce(a[1], List.of("tutti")) == null) {
            p = bersaglio(s, a[1]);
            if (p == null) return;
        }
        int quanti = plugin.sepolto.ritira(p);
        s.sendMessage(Lang.c(s, quanti == 0 ? "comandi.ritira-nessuno" : "comandi.ritira-ok", "numero", quanti));
    }

    private void avv(CommandSender s, String[] a) {
        // Expected form is player, event and an optional duration; the duration defaults to 0 when
        // omitted.
        if (a.length < 3) {
            s.sendMessage(Lang.c(s, "comandi.avv-uso", "nomi", String.join(", ", avvenimenti())));
            return;
        }
        Player vittima = bersaglio(s, a[1]);
        if (vittima == null) return;
        int durata = 0;
        if (a.length > 3) {
            try {
                // A non-numeric duration stops the command before any event is tried.
                durata = Integer.parseInt(a[3]);
            } catch (NumberFormatException e) {
                s.sendMessage(Lang.c(s, "comandi.numero", "valore", a[3]));
                return;
            }
        }
        // Il nome interno, italiano o tradotto, oppure blackout
        String richiesto = a[2].toLowerCase(Locale.ROOT);
        int forza = avvenimento(richiesto);
        // blackout is not in AVV_NOMI, so it is accepted by name while forza stays negative.
        if (forza < 0 && !richiesto.equals("blackout")) {
            s.sendMessage(Lang.c(s, "comandi.avv-uso", "nomi", String.join(", ", avvenimenti())));
            return;
        }
        // Past the check above, a negative forza can only mean blackout, so both fallbacks yield
        // "blackout". prova returns null on success or a reason that goes into the failure
        // message.
        String interno = richiesto.equals("blackout") ? "blackout"
                : (forza >= 0 ? Impostazioni.AVV_NOMI[forza] : richiesto);
        String etichetta = forza >= 0 ? Impostazioni.nomeAvv(forza) : richiesto;
        String motivo = plugin.sepolto.prova(vittima, interno, durata);
        s.sendMessage(motivo == null
                ? Lang.c(s, "comandi.avv-ok", "nome", etichetta, "giocatore", vittima.getName())
                : Lang.c(s, "comandi.avv-fallito", "nome", etichetta,
                        "giocatore", vittima.getName(), "motivo", motivo));
    }

    private static List<String> avvenimenti() {
        // Translated event names in index order, then blackout; used for the usage text and for
        // completion.
        List<String> l = new ArrayList<>();
        for (int i = 0; i < Impostazioni.AVV_NOMI.length; i++)
            l.add(Impostazioni.nomeAvv(i));
        l.add("blackout");
        return l;
    }

    private void zona(CommandSender s, String[] a) {
        // A missing or unknown second word becomes the empty string and reaches the usage message.
        String z = a.length > 1 ? voce(a[1], ZONA) : null;
        if (z == null) z = "";
        switch (z) {
            case "zona-add" -> {
                // Adding needs the sender's position plus a name and a radius: zona add <name>
                // <radius>.
                if (!(s instanceof Player p) || a.length < 4) {
                    s.sendMessage(Lang.c(s, "comandi.zona-uso"));
                    return;
                }
                String nome = a[2];
                // Names are 1 to 32 letters, digits, underscores or hyphens.
                if (!nome.matches("[A-Za-z0-9_-]{1,32}")) {
                    s.sendMessage(Lang.c(s, "comandi.zona-nome"));
                    return;
                }
                int raggio;
                try {
                    raggio = Integer.parseInt(a[3]);
                } catch (NumberFormatException e) {
                    s.sendMessage(Lang.c(s, "comandi.numero", "valore", a[3]));
                    return;
                }
                // A radius below 1 gets the same message as a parse failure.
                if (raggio < 1) {
                    s.sendMessage(Lang.c(s, "comandi.numero", "valore", a[3]));
                    return;
                }
                // The map key is lower-case, so "Cava" and "cava" collide, while the Zona keeps
                // the original case for display.
                String chiave = nome.toLowerCase(Locale.ROOT);
                if (plugin.zone.zone.containsKey(chiave)) {
                    s.sendMessage(Lang.c(s, "comandi.zona-esiste", "nome", nome));
                    return;
                }
                Location l = p.getLocation();
                // The zone is centred on the admin's block coordinates and saved at once, as is
                // every successful removal.
                plugin.zone.zone.put(chiave,
                        new Zone.Zona(nome, l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ(), raggio));
                plugin.zone.salva();
                s.sendMessage(Lang.c(s, "comandi.zona-aggiunta", "nome", nome,
                        "raggio", raggio, "posto", Mms.posto(l)));
            }
            case "zona-remove" -> {
                if (a.length < 3) {
                    s.sendMessage(Lang.c(s, "comandi.zona-uso"));
                    return;
                }
                // Removal uses the lower-cased key; a null result from remove means no such zone
                // existed.
                if (plugin.zone.zone.remove(a[2].toLowerCase(Locale.ROOT)) == null) {
                    s.sendMessage(Lang.c(s, "comandi.zona-assente", "nome", a[2]));
                    return;
                }
                plugin.zone.salva();
                s.sendMessage(Lang.c(s, "comandi.zona-tolta", "nome", a[2]));
            }
            case "zona-list" -> {
                // With no zones only the empty message is sent, since the loop then has nothing to
                // print.
                if (plugin.zone.zone.isEmpty())
                    s.sendMessage(Lang.c(s, "comandi.zona-vuota"));
                for (Zone.Zona z2 : plugin.zone.zone.values())
                    s.sendMessage(Lang.c(s, "comandi.zona-riga", "nome", z2.nome(),
                            "mondo", z2.mondo(), "posto", z2.x() + " " + z2.y() + " " + z2.z(), "raggio", z2.raggio()));
            }
            default -> s.sendMessage(Lang.c(s, "comandi.zona-uso"));
        }
    }

    private void tempi(CommandSender s, String arg) {
        // Reset is checked before acceso, so it works even while timing is off; a missing argument
        // gives null and skips it.
        if (voce(arg, List.of("azzera")) != null) {
            plugin.tempi.azzera();
            s.sendMessage(Lang.c(s, "comandi.tempi-azzerati"));
            return;
        }
        if (!plugin.tempi.acceso()) {
            s.sendMessage(Lang.c(s, "comandi.tempi-spenti"));
            return;
        }
        if (plugin.tempi.voci.isEmpty()) {
            s.sendMessage(Lang.c(s, "comandi.tempi-vuoti"));
            return;
        }
        s.sendMessage(Lang.c(s, "comandi.tempi-intestazione",
                "avviso", plugin.tempi.sogliaMs()));
        s.sendMessage(plugin.tempi.riassunto());
        // Queue figures come from the budget and the registro, next to the timing summary.
        s.sendMessage(Lang.c(s, "comandi.tempi-coda", "attesa", plugin.budget.inAttesa(),
                "smaltiti", plugin.budget.smaltiti(), "registro", plugin.registro.inAttesa()));
        // Voci ordinate per tempo totale decrescente
        plugin.tempi.voci.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Tempi.Voce>>comparingLong(e -> e.getValue().totale).reversed())
                .forEach(e -> s.sendMessage(Lang.c(s, "comandi.tempi-riga", "nome", e.getKey(),
                        "chiamate", e.getValue().chiamate,
                        "medio", String.format(Lang.locale(), "%.2f", e.getValue().totale / 1e6 / e.getValue().chiamate),
                        "peggiore", String.format(Lang.locale(), "%.1f", e.getValue().peggiore / 1e6))));
    }

    private void pulisci(CommandSender s) {
        // Warnings, pre-warnings, registro entries, gas and floods are all cleared. The array from
        // registro gives removed, changed and pending counts, reported to the sender and to the
        // log.
        plugin.avvisi.ferma();
        plugin.crolli.dimenticaPreavvisi();
        int[] c = plugin.registro.pulisci();
        plugin.gas.dimenticaTutto();
        plugin.allagamenti.fermaTutti();
        s.sendMessage(Lang.c(s, "comandi.pulisci", "tolti", c[0], "cambiati", c[1], "attesa", c[2]));
        plugin.getLogger().info(Lang.t(null, "console.pulisci", "tolti", c[0], "cambiati", c[1], "attesa", c[2]));
    }

    private void ricarica(CommandSender s) {
        // The configuration is read first, then torches, the house cache and the cylinder
        // registration follow; modules listed in cfg.spenti are reported as errors.
        plugin.leggiConfig();
        plugin.torce.ricarica();
        plugin.casa.svuota();
        plugin.bombola.registra();
        s.sendMessage(Lang.c(s, "comandi.ricarica"));
        if (!plugin.cfg.spenti.isEmpty())
            s.sendMessage(Lang.c(s, "comandi.ricarica-errori", "moduli", String.join(", ", plugin.cfg.spenti)));
        plugin.getLogger().info(plugin.descrizione());
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] a) {
        List<String> out = new ArrayList<>();
        // Without the permission only the two public words are offered, and only as the first /mms
        // argument.
        if (!s.hasPermission("mms.admin")) {
            if (cmd.getName().equalsIgnoreCase("mms") && a.length == 1)
                filtra(out, parole(s, SOTTO_TUTTI), a[0]);
            return out;
        }
        // /mmi and /mmp complete an online player name for their single argument.
        if (cmd.getName().equalsIgnoreCase("mmi") || cmd.getName().equalsIgnoreCase("mmp")) {
            if (a.length == 1) giocatori(out, a[0]);
            return out;
        }
        // The subcommand is resolved only from the second argument on; the first is completed from
        // the word lists.
        String z = a.length > 1 ? voce(a[0], SOTTO) : null;
        if (a.length == 1) {
            filtra(out, parole(s, SOTTO), a[0]);
            filtra(out, parole(s, SOTTO_TUTTI), a[0]);
        } else if (a.length == 2 && "arma".equals(z)) {
            filtra(out, parole(s, EVENTI), a[1]);
        } else if (a.length == 3 && "arma".equals(z)) {
            giocatori(out, a[2]);
        } else if (a.length == 2 && ("info".equals(z) || "perche".equals(z))) {
            giocatori(out, a[1]);
        } else if (a.length == 2 && "avv".equals(z)) {
            giocatori(out, a[1]);
        } else if (a.length == 3 && "avv".equals(z)) {
            filtra(out, avvenimenti(), a[2]);
        } else if (a.length == 4 && "avv".equals(z)) {
            // These durations are only suggestions; avv accepts any integer.
            filtra(out, List.of("1", "2", "3"), a[3]);
        } else if (a.length == 2 && "ritira".equals(z)) {
            // Offers the translated word for all plus the names of online players with an active
            // encounter; offline ones are skipped.
            List<String> nomi = new ArrayList<>(List.of(parola(s, "tutti")));
            for (UUID id : plugin.sepolto.incontri.keySet()) {
                Player sep = Bukkit.getPlayer(id);
                if (sep != null) nomi.add(sep.getName());
            }
            filtra(out, nomi, a[1]);
        } else if (a.length == 2 && "tempi".equals(z)) {
            filtra(out, List.of(parola(s, "azzera")), a[1]);
        } else if (a.length == 2 && "zona".equals(z)) {
            filtra(out, parole(s, ZONA), a[1]);
        } else if (a.length == 3 && "zona".equals(z) && "zona-remove".equals(voce(a[1], ZONA))) {
            List<String> nomi = new ArrayList<>();
            for (Zone.Zona z2 : plugin.zone.zone.values())
                nomi.add(z2.nome());
            filtra(out, nomi, a[2]);
        }
        return out;
    }

    // Chiavi tradotte nella lingua del mittente
    private static List<String> parole(CommandSender s, List<String> chiavi) {
        // Each key becomes its word in the sender's language, keeping the list order.
        List<String> out = new ArrayList<>();
        for (String k : chiavi)
            out.add(parola(s, k));
        return out;
    }

    private static void filtra(List<String> out, List<String> valori, String parziale) {
        // Prefix matching ignores case and appends to out, so repeated calls add up; an empty
        // partial matches every value.
        String p = parziale.toLowerCase(Locale.ROOT);
        for (String v : valori)
            if (v.toLowerCase(Locale.ROOT).startsWith(p)) out.add(v);
    }

    private static void giocatori(List<String> out, String parziale) {
        List<String> nomi = new ArrayList<>();
        // Every online player is a candidate, then filtered by the typed prefix.
        for (Player p : Bukkit.getOnlinePlayers()) nomi.add(p.getName());
        filtra(out, nomi, parziale);
    }
}
