/*
 * Loads plugin texts and serves them by dotted YAML key. carica builds a flat map: English texts
 * from the jar, then the chosen language's jar texts, then the user's lang/<lingua>.yml, with
 * later layers overwriting earlier ones key by key. It also refreshes each bundled language file
 * on disk through aggiornaFile. t, c and righe look up a key, fall back to the key name when it is
 * missing, and replace %name% placeholders. The static volatile fields lingua and testi hold the
 * state; mappa rebuilds a map from the jar alone when testi is null.
 */
package it.f66.mms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Testi del plugin, file lang/<lingua>.yml: segnaposto %nome%, colori & o &#RRGGBB.
 */
final class Lang {

    private Lang() {}

    /**
     * Fallback language, always merged first.
     */
    static final String BASE = "en";

    private static final LegacyComponentSerializer AMP = LegacyComponentSerializer.builder()
            .character('&').hexColors().build();

    private static volatile String lingua = BASE;
    /**
     * Null means not yet loaded or discarded by imposta; mappa then rebuilds it from the jar.
     */
    private static volatile Map<String, Object> testi;

    static String lingua() { return lingua; }

    // cambiando lingua i testi già caricati si scartano
    static void imposta(String l) {
        // Null or blank becomes "en"; otherwise the code is trimmed and lowercased with the root
        // locale, so " IT " becomes "it".
        var nuovo = l == null || l.isBlank() ? BASE : l.trim().toLowerCase(Locale.ROOT);
        var prima = lingua;
        lingua = nuovo;
        // The cached map is kept when the language does not change.
        if (!nuovo.equals(prima)) testi = null;
    }

    /** Carica i testi della lingua e aggiorna i file lang/ delle lingue del jar. */
    static void carica(Plugin plugin, String l) {
        imposta(l);
        var log = plugin.getLogger();
        var map = new HashMap<String, Object>();
        try {
            // Merge order sets precedence: the chosen language's jar texts override English, and
            // the user file read below overrides both.
            unisci(map, dalJar(BASE));
            if (!BASE.equals(lingua)) unisci(map, dalJar(lingua));

            // Every bundled language is refreshed, not just the current one; a failure on one is
            // logged and the loop continues.
            for (var codice : Config.LINGUE) {
                try {
                    aggiornaFile(plugin.getDataFolder(), codice, dalJarTesto(codice), log);
                } catch (Throwable e) {
                    log.log(Level.WARNING,
                            di("lang/" + codice + ".yml non aggiornato",
                                    "lang/" + codice + ".yml not updated"), e);
                }
            }

            // Warns only when the language is not bundled, has no jar resource and has no user
            // file; the texts then stay English.
            if (!Config.LINGUE.contains(lingua) && dalJarTesto(lingua) == null
                    && !new File(plugin.getDataFolder(), "lang/" + lingua + ".yml").isFile())
                log.warning(di("lingua '" + lingua + "' sconosciuta: manca"
                                + " lang/" + lingua + ".yml, uso l'inglese",
                        "unknown language '" + lingua + "': lang/" + lingua + ".yml"
                                + " is missing, using English"));

            var f = new File(plugin.getDataFolder(), "lang/" + lingua + ".yml");
            if (f.isFile()) unisci(map, leggi(Files.readString(f.toPath(), StandardCharsets.UTF_8)));
        } catch (Throwable e) {
            log.log(Level.WARNING,
                    di("lang/" + lingua + ".yml non letto, uso i testi del jar",
                            "lang/" + lingua + ".yml could not be read, using the built-in texts"),
                    e);
        }
        testi = map;
    }

    static String t(CommandSender sender, String chiave, Object... kv) {
        var v = mappa().get(chiave);
        // List values are joined with newlines; a missing key yields the key itself.
        var s = v instanceof List<?> l
                ? String.join("\n", l.stream().map(String::valueOf).toList())
                : v == null ? chiave : String.valueOf(v);
        return sostituisci(s, kv);
    }

    /** Testo singolo come componente colorato. */
    static Component c(CommandSender sender, String chiave, Object... kv) {
        return AMP.deserialize(t(sender, chiave, kv));
    }

    /** Testo multilinea (chiavi lista) a righe con i segnaposto sostituiti. */
    static List<String> righe(CommandSender sender, String chiave, Object... kv) {
        var v = mappa().get(chiave);
        var r = new ArrayList<String>();
        // Unlike t, each list element becomes its own line with placeholders replaced separately.
        if (v instanceof List<?> l)
            for (var e : l) r.add(sostituisci(String.valueOf(e), kv));
        else
            r.add(sostituisci(v == null ? chiave : String.valueOf(v), kv));
        return r;
    }

    /** Converte un testo con colori & in componente. */
    static Component colori(String s) { return AMP.deserialize(s); }

    /** Locale per le date e le cifre, secondo la lingua. */
    static Locale locale() { return "it".equals(lingua) ? Locale.ITALY : Locale.ROOT; }
    /**
     * Picks the Italian or English variant according to the current language; used for console
     * messages.
     */
    static String di(String it, String en) { return "it".equals(lingua) ? it : en; }

    private static String sostituisci(String s, Object... kv) {
        // Arguments come in name and value pairs, and an unpaired last element is ignored: ("n",
        // 3) turns "%n% ore" into "3 ore".
        for (var i = 0; i + 1 < kv.length; i += 2)
            s = s.replace("%" + kv[i] + "%", String.valueOf(kv[i + 1]));
        return s;
    }

    private static Map<String, Object> mappa() {
        var m = testi;
        // Lazy fallback for calls made before carica or after a language change; parse errors are
        // swallowed and leave a partial map.
        if (m != null) return m;
        var map = new HashMap<String, Object>();
        try {
            unisci(map, dalJar(BASE));
            if (!BASE.equals(lingua)) unisci(map, dalJar(lingua));
        } catch (InvalidConfigurationException ignora) {}
        testi = map;
        return map;
    }

    private static void unisci(Map<String, Object> map, YamlConfiguration c) {
        if (c == null) return;
        // getKeys(true) yields full dotted paths; sections are skipped, so only leaf values land
        // in the flat map.
        for (var k : c.getKeys(true))
            if (!c.isConfigurationSection(k)) map.put(k, c.get(k));
    }

    /**
     * Aggiorna lang/<codice>.yml con i testi nuovi del jar, tenendo i valori
     * modificati a mano; .<codice>.jar.yml conserva la versione del jar vista
     * l'ultima volta.
     */
    static boolean aggiornaFile(File cartella, String codice, String jar, Logger log)
            throws IOException, InvalidConfigurationException {
        // Without a jar resource for this code there is nothing to refresh.
        if (jar == null) return false;
        var dir = new File(cartella, "lang");
        var f = new File(dir, codice + ".yml");
        var storico = new File(dir, "." + codice + ".jar.yml");
        dir.mkdirs();
        // First install: the jar text becomes both the live file and the snapshot.
        if (!f.isFile()) {
            Files.writeString(f.toPath(), jar, StandardCharsets.UTF_8);
            Files.writeString(storico.toPath(), jar, StandardCharsets.UTF_8);
            return true;
        }
        var installato = Files.readString(f.toPath(), StandardCharsets.UTF_8);
        var nuovo = leggi(jar);
        var vecchio = leggi(installato);
        var precedente = storico.isFile()
                ? leggi(Files.readString(storico.toPath(), StandardCharsets.UTF_8)) : null;
        // The result starts from the new jar text; the user's values are then laid on top.
        var sintesi = leggi(jar);
        for (var k : vecchio.getKeys(true)) {
            if (vecchio.isConfigurationSection(k)) continue;
            var tuo = vecchio.get(k);
            // A value counts as a user edit when it differs from the last seen jar text, or from
            // the new one if there is no snapshot. Example: snapshot "Ciao", file "Salve", jar
            // "Buongiorno" keeps "Salve"; with file "Ciao" the jar's "Buongiorno" wins.
            var modificata = !Objects.equals(tuo, (precedente == null ? nuovo : precedente).get(k));
            // Keys that the jar no longer has are kept too.
            if (!nuovo.contains(k) || modificata) sintesi.set(k, tuo);
        }
        // Flattened values are compared, so layout or comment differences alone do not cause a
        // rewrite.
        var cambiato = !valori(sintesi).equals(valori(vecchio));
        if (cambiato) {
            var testo = Config.fineRiga(sintesi.saveToString(), installato);
            // Writing to a sibling file and then moving it leaves the original untouched if the
            // write fails.
            var tmp = f.toPath().resolveSibling(codice + ".yml.nuovo");
            Files.writeString(tmp, testo, StandardCharsets.UTF_8);
            Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info(di("lang/" + codice + ".yml aggiornato con i testi nuovi del jar"
                            + " (i tuoi restano)",
                    "lang/" + codice + ".yml updated with the new built-in texts"
                            + " (yours are kept)"));
        }
        // The snapshot is refreshed only when the jar text differs, and it becomes the baseline
        // for the next comparison.
        if (!storico.isFile()
                || !Files.readString(storico.toPath(), StandardCharsets.UTF_8).equals(jar))
            Files.writeString(storico.toPath(), jar, StandardCharsets.UTF_8);
        return cambiato;
    }

    private static Map<String, Object> valori(YamlConfiguration c) {
        var m = new HashMap<String, Object>();
        unisci(m, c);
        return m;
    }

    static String dalJarTesto(String codice) {
        try (var in = Lang.class.getClassLoader().getResourceAsStream("lang/" + codice + ".yml")) {
            // Null both when the resource is absent and when reading it fails.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { return null; }
    }

    private static YamlConfiguration dalJar(String codice) throws InvalidConfigurationException {
        var s = dalJarTesto(codice);
        return s == null ? null : leggi(s);
    }

    private static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        return Config.leggi(testo);
    }
}
