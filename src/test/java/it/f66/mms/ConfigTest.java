/*
 * Checks how settings are read. Impostazioni is built straight from the jar's config.yml with a
 * few paths overridden, and the whole plug-in is started through Banco when writing back, logging
 * or reload matter. The cases cover the old Italian-format file translated by
 * Impostazioni.TRADUZIONE, a bad value turning off only its own module, and values clamped or
 * replaced by defaults. After each test Lang is reset so later tests see the English texts.
 */
package it.f66.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir Path dir;

    @AfterEach void inglese() {
        // i testi tornano quelli del jar in inglese per chi segue
        Lang.imposta("it");
        Lang.imposta(Lang.BASE);
    }

    /**
     * With the shipped config nothing is turned off, no error is recorded, the installed file
     * stays byte-for-byte the jar's, and the log reports no modules off.
     */
    @Test void avvioConTuttoAcceso() throws Exception {
        try (var b = Banco.avvia(dir)) {
            assertEquals(Set.of(), b.mms().cfg.spenti);
            assertEquals(List.of(), b.mms().cfg.errori);
            assertEquals(jar(), Files.readString(file(b)));
            Banco.vede(b.uscita, "[log MMS] INFO", "modules off: none");
        }
    }

    @Test void configItalianaComeLaSuaGemellaInglese() throws Exception {
        // buried.name is set to "fuoco", which is also an old-format word for fire: italiana
        // leaves that path untouched and the translation must keep it too, while other string
        // values are turned into their old Italian words.
        var en = conf("detection.threshold", 70, "buried.name", "fuoco",
                "explosion.triggers", List.of("fire", "lava"), "air.teleport.commands", List.of("spawn"));
        Banco.scrivi(dir, "config.yml", italiana(en).saveToString());
        try (var b = Banco.avvia(dir)) {
            // The plug-in rewrites the file in the new format; the result must equal the English
            // source plus language: it, and must yield the same settings fingerprint.
            var scritta = Config.leggi(Files.readString(file(b)));
            assertEquals("it", scritta.getString("language"));
            assertEquals("it", Lang.lingua());
            en.set("language", "it");
            assertEquals(foglie(en), foglie(scritta));
            assertEquals(impronta(new Impostazioni(en)), impronta(b.mms().cfg));
            assertEquals(70, b.mms().cfg.soglia);
            Banco.vede(b.uscita, "[log MMS] INFO Lingua it; moduli spenti: niente;");
        }
    }

    @Test void nomeSbagliatoSpegneSoloIlSuoModulo() throws Exception {
        // One unknown effect name turns off darkness alone; the warning names both the path and
        // the bad value.
        try (var b = Banco.avvia(dir, "darkness.effect", "dimness")) {
            var c = b.mms().cfg;
            assertEquals(Set.of("darkness"), c.spenti);
            assertTrue(!c.buio && c.aria && c.torce && c.crolli && c.gas && c.sepolto && c.rilevamento);
            Banco.vede(b.uscita, "[log MMS] WARNING", "darkness.effect", "dimness");
            Banco.vede(b.uscita, "modules off: darkness;");
        }
    }

    @Test void ricaricaLeggeLaConfigCambiata() throws Exception {
        try (var b = Banco.avvia(dir)) {
            // Bob's mine score is 85 against the default threshold 55; after reload the same score
            // is judged against 90, and an unknown torch material turns off torches.
            Banco.vede(b.fa("join Bob op", "tp Bob 0 -20 0", "tick 20", "/mms info Bob"), "Mine: yes (score 85/55)");
            Banco.scrivi(dir, "config.yml", conf("detection.threshold", 90, "torches.materials", List.of("nonsense"))
                    .saveToString());
            var out = b.fa("/mms ricarica", "/mms info Bob");
            Banco.vede(out, "[console] Configuration reloaded.");
            Banco.vede(out, "[console] Modules off because of errors: torches");
            Banco.vede(out, "Mine: no (score 85/90)");
            assertFalse(b.mms().cfg.torce);
        }
    }

    @Test void fineRigaDelFileInstallato() {
        // Each row is the text, the installed file, the expected result: the text takes the
        // installed file's line ending, mixed endings included, and stays as it is when the
        // installed file is LF or empty.
        String[][] casi = {{"a\nb\n", "x\r\ny", "a\r\nb\r\n"}, {"a\r\nb\n", "x\r\n", "a\r\nb\r\n"},
            {"a\nb\n", "x\ny\n", "a\nb\n"}, {"a\nb", "", "a\nb"}};
        for (var c : casi) assertEquals(c[2], Config.fineRiga(c[0], c[1]), Arrays.toString(c));
        // Broken YAML must surface as an exception rather than as an empty configuration.
        assertThrows(InvalidConfigurationException.class, () -> Config.leggi("a: [1\nb: {"));
    }

    @Test void traduzioneDelFormatoVecchio() throws Exception {
        var t = Impostazioni.TRADUZIONE;
        var vecchia = Config.leggi("rilevamento:\n  soglia: 70\n  ignota-mia: 3\nsepolto:\n  nome: fuoco\n"
                + "  entita: zombie\nesplosione:\n  inneschi: [acciarino, fuoco, 4]\n  incendio: true\n"
                + "aria:\n  suono: fuoco\n");
        assertTrue(t.vecchia(vecchia));
        var n = t.traduci(vecchia);
        // Known keys are renamed, while ignota-mia keeps its name under the renamed section;
        // acciarino and fuoco in triggers become flint-and-steel and fire and the number 4 passes
        // through; buried.name stays fuoco while air.sound becomes fire; config-version 2 and
        // language it are added.
        var atteso = new TreeMap<String, Object>(Map.of("config-version", 2, "language", "it",
                "detection.threshold", 70, "detection.ignota-mia", 3, "buried.name", "fuoco",
                "buried.entity", "zombie", "explosion.triggers", List.of("flint-and-steel", "fire", 4),
                "explosion.fire", true, "air.sound", "fire"));
        assertEquals(atteso, foglie(n));
        // An old lingua key becomes language and is not carried over under its old name.
        vecchia.set("lingua", "en");
        assertEquals("en", t.traduci(vecchia).getString("language"));
        assertFalse(t.traduci(vecchia).contains("lingua"));
        // Only a config-version below 2 or an old-format layout counts as old; the current jar
        // config and an empty file do not.
        vecchia.set("config-version", 2);
        assertFalse(t.vecchia(vecchia));
        vecchia.set("config-version", 1);
        assertTrue(t.vecchia(vecchia));
        assertFalse(t.vecchia(conf()));
        assertFalse(t.vecchia(Config.leggi("")));
    }

    @Test void nomiSbagliatiPerTipo() throws Exception {
        // Each row sets one bad value: an unknown material or light, a sign pattern matching
        // nothing, a removed effect, an Italian word that is not a trigger, a player as entity, a
        // bucket as fluid.
        Object[][] casi = {
            caso("torches.materials", List.of("torch", "nonsense"), c -> c.torce, "torches"),
            caso("detection.natural-blocks", List.of("stone", "diamond"), c -> c.rilevamento, "detection"),
            caso("torches.allowed-lights", List.of("water"), c -> c.torce, "torches"),
            caso("home.signs", List.of("*_nothing"), c -> c.casa, "home"),
            caso("darkness.effect", null, c -> c.buio, "darkness"),
            caso("darkness.blindness.effect", "nope", c -> c.buio, "darkness"),
            caso("explosion.triggers", List.of("candela"), c -> c.esplosione, "explosion"),
            caso("buried.entity", "player", c -> c.sepolto, "buried"),
            caso("flood.fluid", "water_bucket", c -> c.acqua.abilitato, "flood"),
        };
        for (var k : casi) {
            var c = new Impostazioni(conf(k[0], k[1]));
            var acceso = (Boolean) campo(k, c);
            // Exactly that module must be off, with exactly one error naming the path, while lava
            // and air stay on and darkness stays on unless it is the module under test.
            assertEquals(Set.of(k[3]), c.spenti, k[0] + " " + c.errori);
            assertFalse(acceso, (String) k[0]);
            assertEquals(1, c.errori.size(), c.errori::toString);
            assertTrue(c.errori.get(0).contains((String) k[0]), c.errori::toString);
            assertTrue(c.lava.abilitato && c.aria && (k[3].equals("darkness") || c.buio));
        }
    }

    @Test void limitiEPredefiniti() throws Exception {
        Object[][] casi = {
            caso("darkness.every-ticks", 30, c -> c.buioOgniTick, 40),
            caso("darkness.every-ticks", 25, c -> c.buioOgniTick, 20),
            caso("darkness.duration-ticks", 30, c -> c.buioDurata, 45),
            caso("layers.overworld.mountain.level-2", 10, c -> c.mo2, 16),
            caso("air.min-level", 7, c -> c.ariaFascia, 3),
            caso("air.min-level", -1, c -> c.ariaFascia, 0),
            caso("air.min-sky-light", 0, c -> c.luceCieloMinima, 1),
            caso("air.min-sky-light", 20, c -> c.luceCieloMinima, 15),
            caso("layers.title-cooldown-seconds", 2.5, c -> c.titoloFasciaTick, 50),
            caso("layers.title-cooldown-seconds", -3, c -> c.titoloFasciaTick, 0),
            caso("timings.warn-ms", 0.5, c -> c.tempiAvviso, 1_000_000L),
            caso("registry.save-seconds", 1, c -> c.salvataggioTick, 200),
            caso("buried.speed", List.of(0.4, 0.3), c -> Arrays.toString(c.sepoltoVelocita), "[0.3, 0.4]"),
            caso("buried.speed", 0.5, c -> Arrays.toString(c.sepoltoVelocita), "[0.5, 0.5]"),
            caso("buried.speed", List.of(0.5), c -> Arrays.toString(c.sepoltoVelocita), "[0.26, 0.32]"),
            caso("buried.speed", List.of("x", 0.5), c -> Arrays.toString(c.sepoltoVelocita), "[0.26, 0.5]"),
            caso("air.teleport.commands", List.of(" /Spawn ", " "), c -> c.tpComandi, Set.of("spawn")),
            caso("air.teleport.commands", List.of(), c -> c.tpComandi, Set.of()),
            caso("explosion.triggers", List.of(" Acciarino", "lava"), c -> c.inneschi, Set.of("flint-and-steel", "lava")),
        };
        for (var k : casi) {
            var c = new Impostazioni(conf(k[0], k[1]));
            assertEquals(k[3], campo(k, c), k[0] + " = " + k[1]);
            // No clamped or defaulted value counts as an error, so no module is turned off.
            assertEquals(Set.of(), c.spenti, c.errori::toString);
        }
        var c = new Impostazioni(conf());
        assertTrue(c.tpComandi.containsAll(List.of("spawn", "home", "rtp")));
        assertEquals(55, c.soglia);
        // Removing the sign and furniture lists must give the same sets as the shipped lists.
        var senzaCasa = new Impostazioni(conf("home.signs", null, "home.furniture", null));
        assertEquals(c.casaSegni, senzaCasa.casaSegni, "the wildcard defaults match like the shipped list");
        assertEquals(c.casaArredi, senzaCasa.casaArredi);
    }

    // ----- aiuti -----

    /** Un caso: percorso, valore, il campo letto, l'atteso. */
    private static Object[] caso(String percorso, Object valore, Function<Impostazioni, Object> campo, Object atteso) {
        // The row layout that campo reads back: index 2 is the getter, index 3 the expected value.
        return new Object[] {percorso, valore, campo, atteso};
    }

    @SuppressWarnings("unchecked")
    private static Object campo(Object[] caso, Impostazioni c) {
        return ((Function<Impostazioni, Object>) caso[2]).apply(c);
    }

    private static String jar() throws Exception {
        try (InputStream in = ConfigTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** La config del jar con le coppie percorso, valore. */
    static YamlConfiguration conf(Object... kv) throws Exception {
        // Each call reparses the jar text, so overrides never leak between cases; an unpaired last
        // argument is ignored.
        var c = Config.leggi(jar());
        for (int i = 0; i + 1 < kv.length; i += 2) c.set((String) kv[i], kv[i + 1]);
        return c;
    }

    private static Path file(Banco b) {
        return b.mms().getDataFolder().toPath().resolve("config.yml");
    }

    /** I valori foglia, per percorso. */
    static TreeMap<String, Object> foglie(YamlConfiguration c) {
        // Sections are skipped and paths are sorted, so two configurations compare equal whatever
        // their key order.
        var m = new TreeMap<String, Object>();
        for (var k : c.getKeys(true)) if (!c.isConfigurationSection(k)) m.put(k, c.get(k));
        return m;
    }

    /** La config inglese scritta col formato vecchio: chiavi e valori all'indietro per le mappe di TRADUZIONE. */
    private static YamlConfiguration italiana(YamlConfiguration en) {
        // The Italian-to-English maps are inverted with putIfAbsent, keeping only one Italian word
        // for each English one.
        var t = Impostazioni.TRADUZIONE;
        var chiavi = new HashMap<String, String>();
        var valori = new HashMap<String, String>();
        t.chiavi().forEach((it, eng) -> chiavi.putIfAbsent(eng, it));
        t.valori().forEach((it, eng) -> valori.putIfAbsent(eng, it));
        Function<Object, Object> v = x -> x instanceof String s ? valori.getOrDefault(s, s) : x;
        var it = new YamlConfiguration();
        foglie(en).forEach((k, x) -> {
            // These keys are left out so that the result has the old layout with no version.
            if (k.equals("config-version") || k.equals("language")) return;
            var pezzi = k.split("\\.");
            for (int i = 0; i < pezzi.length; i++) pezzi[i] = chiavi.getOrDefault(pezzi[i], pezzi[i]);
            // buried.name is a free name and is never translated; list items are translated one by
            // one and non-strings pass unchanged.
            it.set(String.join(".", pezzi), k.equals("buried.name") ? x
                    : x instanceof List<?> l ? l.stream().map(v).toList() : v.apply(x));
        });
        return it;
    }

    /** Tutti i campi delle impostazioni (tranne la config e gli errori) come testo. */
    private static String impronta(Object o) throws Exception {
        // Fields are read by reflection, skipping the statics, the FileConfiguration and the error
        // list; a Fluido is fingerprinted recursively, sets are sorted as text so their order does
        // not matter, and arrays go through deepToString so their contents are compared rather
        // than their identities.
        var sb = new StringBuilder();
        for (var f : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() == FileConfiguration.class
                    || f.getName().equals("errori")) continue;
            f.setAccessible(true);
            var v = f.get(o);
            sb.append(f.getName()).append('=').append(v instanceof Impostazioni.Fluido ? impronta(v)
                    : v instanceof Set<?> s ? new TreeSet<>(s.stream().map(String::valueOf).toList())
                    : v instanceof List<?> l ? Arrays.deepToString(l.toArray())
                    : Arrays.deepToString(new Object[] {v})).append('\n');
        }
        return sb.toString();
    }
}
