/*
 * Checks the language texts from three sides. Full runs in English and Italian must print no raw
 * key or leftover placeholder. The source is scanned for every key it asks for, and each key must
 * exist in both jar files with the same placeholders. Lang.aggiornaFile and Messaggi.migra must
 * keep what the user changed while adding or updating what the user did not touch; the unit test
 * on Lang covers trimming, fallback and placeholder filling.
 */
package it.f66.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangTest {

    @TempDir Path dir;

    @AfterEach void inglese() {
        // i testi tornano quelli del jar in inglese per chi segue
        Lang.imposta("it");
        Lang.imposta(Lang.BASE);
    }

    /**
     * Top-level sections of the text keys, shared by the raw-key pattern and the source scan.
     */
    private static final String PREFISSI = "comandi|info|motivi|perche|aria|bombola|preavvisi|eventi|console|fasce"
            + "|sezioni|nomi|parole|avvenimenti|prima-volta|morte|materiali";
    /**
     * Matches a key under one of these sections that is not preceded by a word character, dot,
     * colon, slash or hyphen, so file paths such as lang/it.yml do not count, or any %name% left
     * unfilled.
     */
    private static final Pattern NUDA = Pattern.compile("(?<![\\w.:/-])(?:" + PREFISSI + ")\\.[a-z0-9-]+|%[a-z]+%");

    @Test void nessunaChiaveNudaInIngleseEInItaliano() throws Exception {
        try (var b = Banco.avvia(dir)) {
            // The air strip runs to x 40 so that Bob's run at x 0 and Ann's at x 20 both happen
            // underground.
            b.fa("fill -2 -20 -2 40 -19 2 air");
            var en = giro(b, "Bob", 0);
            Banco.vede(en, "[title Bob] deep mine");
            // The config switches to Italian between the two runs; giro reloads first, so Ann's
            // run is in Italian.
            Banco.scrivi(dir, "config.yml", ConfigTest.conf("language", "it").saveToString());
            var it = giro(b, "Ann", 20);
            Banco.vede(it, "[title Ann] miniera profonda");
            Banco.vede(it, "[title Ann] Crollo!");
            // Every line printed since start-up is checked, the English run included.
            for (var r : b.uscita) assertFalse(NUDA.matcher(r).find(), r);
        }
    }

    @Test void ogniChiaveChiestaEInEntrambiIFile() throws Exception {
        var src = sorgenti();
        // Without the sources the test is skipped rather than failed.
        assumeTrue(src != null, "src/main/java not found from " + System.getProperty("user.dir"));
        var codice = new StringBuilder();
        try (var fs = Files.list(src)) {
            for (var f : fs.filter(f -> f.toString().endsWith(".java")).toList()) codice.append(Files.readString(f));
        }
        var c = codice.toString();
        // Keys built by joining text at run time are listed by hand, because the literal pattern
        // below needs a key ending in a letter or digit and so misses prefixes such as "fasce."
        // used for joining.
        var chieste = new TreeSet<>(List.of("si", "no", "cartelli", "fasce.superficie", "fasce.livello-1",
                "fasce.livello-2", "fasce.livello-3", "sezioni.stretta", "sezioni.media", "sezioni.larga"));
        tutte(c, "\"((?:" + PREFISSI + ")\\.[a-z0-9.-]*[a-z0-9])\"", "", chieste);
        tutte(c, "Map\\.entry\\(\"([a-z-]+)\", List\\.of", "parole.", chieste);
        for (var n : Impostazioni.AVV_NOMI_IT) chieste.add("avvenimenti." + n);
        for (var t : "ricetta crollo allagamento lava gas sepolto".split(" ")) chieste.add("info.tipi." + t);
        for (var t : "aria gas crollo sepolto sepolto-fuga".split(" ")) chieste.add("morte." + t);
        var temi = new TreeSet<String>();
        // The first pattern takes a plain topic or the first branch of a ternary, the second the
        // other branch; each topic needs a title, subtitle and chat text.
        tutte(c, "primaVolta\\([^,;]+, *(?:[a-z]+ \\? )?\"([a-z]+)\"", "", temi);
        tutte(c, "primaVolta\\([^,;]+, *[a-z]+ \\? \"[a-z]+\" : \"([a-z]+)\"", "", temi);
        for (var t : temi) for (var s : List.of("titolo", "sottotitolo", "chat")) chieste.add("prima-volta." + t + "." + s);
        var voci = Pattern.compile("String\\[\\] chiavi = \\{(.*?)\\};", Pattern.DOTALL).matcher(c);
        assertTrue(voci.find());
        tutte(voci.group(1), "\"([a-z]+)\"", "perche.voci.", chieste);
        // A lower bound on what was found, so a pattern that stops matching fails instead of
        // passing with too few keys.
        assertTrue(temi.containsAll(List.of("aria", "gas", "lava", "sepolto")) && chieste.size() > 300, temi::toString);
        var en = testi("en");
        var it = testi("it");
        for (var l : List.of(en, it)) assertEquals(Set.of(), sottrai(chieste, l.keySet()));
        assertEquals(en.keySet(), it.keySet());
        // The same placeholders per key, so a translation never drops or invents a value.
        for (var k : en.keySet()) assertEquals(segnaposto(en.get(k)), segnaposto(it.get(k)), k);
    }

    @Test void langTieneITestiDellUtenteEAggiungeINuovi() throws Exception {
        try (var b = Banco.avvia(dir)) {
            Banco.vede(b.fa("/mms ritira tutti"), "[console] No encounter to recall.");
        }
        // The first start has written lang/en.yml; the user rewrites one text and deletes another.
        var f = dir.resolve("plugins/MMS/lang/en.yml");
        var c = Config.leggi(Files.readString(f));
        c.set("comandi.ritira-nessuno", "&7Nobody to recall, mate.");
        c.set("comandi.ricarica", null);
        Files.writeString(f, c.saveToString());
        try (var b = Banco.avvia(dir)) {
            var out = b.fa("/mms ritira tutti", "/mms reload");
            Banco.vede(out, "[console] Nobody to recall, mate.");
            Banco.vede(out, "[console] Configuration reloaded.");
            Banco.vede(b.uscita, "[log MMS] INFO lang/en.yml updated");
            var dopo = Config.leggi(Files.readString(f));
            // The user's text survives the next start, while the deleted one comes back from the
            // jar.
            assertEquals("&7Nobody to recall, mate.", dopo.getString("comandi.ritira-nessuno"));
            assertEquals("&aConfiguration reloaded.", dopo.getString("comandi.ricarica"));
        }
    }

    @Test void vecchioMessaggiYmlPassaInLangIt() throws Exception {
        var vecchio = "comandi:\n  ritira-nessuno: \"&7Nessuno, amico.\"\n  ricarica: \"&aConfigurazione ricaricata.\"\n";
        Banco.scrivi(dir, "messaggi.yml", vecchio);
        try (var b = Banco.avvia(dir, "language", "it")) {
            Banco.vede(b.fa("/mms ritira tutti"), "[console] Nessuno, amico.");
            // The old file is moved into lang/it.yml and kept renamed, and the log names both
            // files.
            Banco.vede(b.uscita, "[log MMS] INFO", "messaggi.yml", "lang/it.yml", "1", "messaggi.yml.vecchio");
            var d = dir.resolve("plugins/MMS");
            assertFalse(Files.exists(d.resolve("messaggi.yml")));
            assertEquals(vecchio, Files.readString(d.resolve("messaggi.yml.vecchio")));
            assertEquals("&7Nessuno, amico.", Config.leggi(Files.readString(d.resolve("lang/it.yml")))
                    .getString("comandi.ritira-nessuno"));
        }
    }

    @Test void linguaSconosciutaEFileDellUtente() throws Exception {
        // An unknown language is warned about and falls back to English.
        try (var b = Banco.avvia(dir, "language", "fr")) {
            Banco.vede(b.uscita, "[log MMS] WARNING unknown language 'fr'");
            Banco.vede(b.fa("/mms ritira tutti"), "[console] No encounter to recall.");
            Banco.scrivi(dir, "lang/de.yml", "comandi:\n  ricarica: \"&aNeu geladen.\"\n");
            Banco.scrivi(dir, "config.yml", ConfigTest.conf("language", "de").saveToString());
            // After reload a user file for de is used: its one text replaces the English one, the
            // key it lacks still shows the English text, and no warning appears since the file
            // exists.
            var out = b.fa("/mms reload", "/mms ritira tutti");
            Banco.vede(out, "[console] Neu geladen.");
            Banco.vede(out, "[console] No encounter to recall.");
            assertFalse(Banco.c(out, "unknown language"));
            assertEquals("de", Lang.lingua());
        }
    }

    @Test void segnapostoListeEDi() {
        // Input is trimmed and lowercased; di returns its first argument only in Italian, and null
        // or blank selects English.
        Lang.imposta(" IT ");
        assertEquals("it", Lang.lingua());
        assertEquals("a", Lang.di("a", "b"));
        assertEquals(Locale.ITALY, Lang.locale());
        assertEquals("&aConfigurazione ricaricata.", Lang.t(null, "comandi.ricarica"));
        Lang.imposta(null);
        assertEquals("b", Lang.di("a", "b"));
        assertEquals("&aConfiguration reloaded.", Lang.t(null, "comandi.ricarica"));
        Lang.imposta("  ");
        assertEquals("en", Lang.lingua());
        assertEquals("&cPlayer &fZed &cis not online.", Lang.t(null, "comandi.giocatore-assente", "nome", "Zed"));
        // A name without a value leaves the placeholder as is, and an extra pair is ignored; c
        // gives a component whose plain text has no colour codes.
        assertEquals("&cPlayer &f%nome% &cis not online.", Lang.t(null, "comandi.giocatore-assente", "nome"));
        assertEquals("Player Zed is not online.", PlainTextComponentSerializer.plainText()
                .serialize(Lang.c(null, "comandi.giocatore-assente", "nome", "Zed", "x", 1)));
        // An unknown key comes back as the key itself, and righe gives it as one line with its
        // placeholder untouched.
        assertEquals("non.esiste", Lang.t(null, "non.esiste"));
        assertEquals(List.of("non.esiste %a%"), Lang.righe(null, "non.esiste %a%"));
        var uso = Lang.righe(null, "comandi.uso");
        assertEquals(7, uso.size());
        assertEquals(String.join("\n", uso), Lang.t(null, "comandi.uso"));
        assertEquals(List.of("&7Refills left: &f2"), Lang.righe(null, "bombola.lore", "ricariche", 2).subList(1, 2));
        assertEquals(List.of("&aConfiguration reloaded."), Lang.righe(null, "comandi.ricarica"));
    }

    @Test void aggiornaFileSoloCioCheLUtenteNonHaToccato() throws Exception {
        var d = dir.toFile();
        var f = dir.resolve("lang/xx.yml");
        var storico = dir.resolve("lang/.xx.jar.yml");
        var jar1 = "a: A1\nb: B\nc: C\n";
        var jar2 = "a: A2\nb: B\nc: C\nd: D\n";
        // Without jar text nothing is written and false is returned; the first call writes jar1
        // and keeps a copy as the hidden history file.
        assertFalse(Lang.aggiornaFile(d, "xx", null, log()));
        assertTrue(Lang.aggiornaFile(d, "xx", jar1, log()));
        assertEquals(jar1, Files.readString(f));
        // The user changes b and adds z, with CRLF endings.
        Files.writeString(f, "a: A1\r\nb: mine\r\nc: C\r\nz: own\r\n");
        assertTrue(Lang.aggiornaFile(d, "xx", jar2, log()));
        var scritto = Files.readString(f);
        // a was untouched, since it still equals the previous jar text, so it takes A2; b and z
        // are the user's and stay; d is new and added; CRLF is kept and the history now holds
        // jar2.
        assertEquals(Map.of("a", "A2", "b", "mine", "c", "C", "d", "D", "z", "own"), foglie(scritto));
        assertTrue(scritto.contains("\r\n") && !scritto.replace("\r\n", "").contains("\n"), scritto);
        assertEquals(jar2, Files.readString(storico));
        // The same jar text again changes nothing and returns false.
        assertFalse(Lang.aggiornaFile(d, "xx", jar2, log()));
        assertEquals(scritto, Files.readString(f));
        Files.delete(storico);
        Files.writeString(f, "a: A1\nb: B\n");
        // Without history no value can be told apart from a user edit, so a stays A1 and only the
        // missing c and d are added.
        assertTrue(Lang.aggiornaFile(d, "xx", jar2, log()));
        assertEquals(Map.of("a", "A1", "b", "B", "c", "C", "d", "D"), foglie(Files.readString(f)));
    }

    @Test void migraTieneSoloIValoriDellUtente() throws Exception {
        var d = dir.toFile();
        var vecchio = "a: A\nb: B\nc: C\nd: D\n";
        var storici = "b: [B0, B1]\n";
        var it = "a: A2\nb: B2\nc: C2\nd: D2\n";
        // No messaggi.yml gives -1. vecchio is the old default text, storici lists earlier
        // defaults per key, and it is the new Italian file.
        assertEquals(-1, Messaggi.migra(d, vecchio, storici, it, log()));
        scrivi("messaggi.yml", "a: A\nb: B1\nc: mine\nx: extra\n");
        // a equals the old default and b an earlier one, so both take the new texts; c is the
        // user's, and x only the user's; d is missing and comes from it; the result 2 counts the
        // two values kept from the user.
        assertEquals(2, Messaggi.migra(d, vecchio, storici, it, log()));
        assertEquals(Map.of("a", "A2", "b", "B2", "c", "mine", "d", "D2", "x", "extra"),
                foglie(Files.readString(dir.resolve("lang/it.yml"))));
        assertEquals(it, Files.readString(dir.resolve("lang/.it.jar.yml")));
        assertTrue(Files.exists(dir.resolve("messaggi.yml.vecchio")) && !Files.exists(dir.resolve("messaggi.yml")));
        scrivi("lang/it.yml", "a: mine2\r\n");
        scrivi("messaggi.yml", "a: A\nb: B0\n");
        // When lang/it.yml already exists and messaggi.yml holds only defaults, nothing is merged
        // and the file is left as it was, while the old file is still renamed, with -2 since
        // .vecchio is taken.
        assertEquals(0, Messaggi.migra(d, vecchio, storici, it, log()));
        assertEquals("a: mine2\r\n", Files.readString(dir.resolve("lang/it.yml")));
        assertTrue(Files.exists(dir.resolve("messaggi.yml.vecchio-2")));
        scrivi("messaggi.yml", "d: mine3\n");
        // With no earlier defaults, d is the user's own value and is appended in the existing CRLF
        // style.
        assertEquals(1, Messaggi.migra(d, vecchio, "", it, log()));
        assertEquals("a: mine2\r\nd: mine3\r\n", Files.readString(dir.resolve("lang/it.yml")));
        assertTrue(Files.exists(dir.resolve("messaggi.yml.vecchio-3")));
    }

    // ----- aiuti -----

    /** Il giro di un giocatore nella galleria: comandi, info, un crollo armato; la lingua si ricarica prima. */
    private static List<String> giro(Banco b, String n, int x) {
        // Runs as console and as the player: info, reasons, zones, recipe, an armed cave-in set
        // off by a break near the player, recall, the two short commands, timings, then quit.
        return b.fa("/mms ricarica", "join " + n + " op", "tp " + n + " " + x + " -20 0", "tick 40", "/mms",
                "/mms info " + n, "/mms perche " + n, "/mms zona list", n + ": /mms ricetta", n + ": /mms ok",
                "/mms arma crollo " + n, "break " + n + " " + x + " -18 0", "tick 100", "/mms ritira tutti",
                "/mmi " + n, "/mmp " + n, n + ": /mms zona add casa 5", "/mms zona list", "/mms zona remove casa",
                "/mms tempi", "quit " + n);
    }

    private static Path sorgenti() {
        // Walks up from the working directory, so the test works whether it runs from the project
        // or from a subfolder.
        for (var p = Path.of(System.getProperty("user.dir")).toAbsolutePath(); p != null; p = p.getParent()) {
            var s = p.resolve("src/main/java/it/f66/mms");
            if (Files.isDirectory(s)) return s;
        }
        return null;
    }

    private static void tutte(String testo, String regex, String prima, Set<String> dove) {
        // Adds group 1 of each match, after the prefix, into the target set.
        Matcher m = Pattern.compile(regex).matcher(testo);
        while (m.find()) dove.add(prima + m.group(1));
    }

    private static Set<String> sottrai(Set<String> a, Set<String> b) {
        var r = new TreeSet<>(a);
        r.removeAll(b);
        return r;
    }

    private static Set<String> segnaposto(Object testo) {
        var r = new TreeSet<String>();
        tutte(String.valueOf(testo), "%([a-z]+)%", "", r);
        return r;
    }

    private static Map<String, Object> testi(String lingua) throws Exception {
        return foglie(Lang.dalJarTesto(lingua));
    }

    private static Map<String, Object> foglie(String yaml) throws Exception {
        return ConfigTest.foglie(Config.leggi(yaml));
    }

    private void scrivi(String nome, String testo) throws IOException {
        Files.createDirectories(dir.resolve(nome).getParent());
        Files.writeString(dir.resolve(nome), testo, StandardCharsets.UTF_8);
    }

    private static Logger log() {
        // Messages are not passed to parent handlers, so the migration log lines are not printed
        // during tests.
        var l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        return l;
    }
}
