/*
 * Moves user-changed values from a legacy messaggi.yml into lang/it.yml. The plugin entry point
 * loads the bundled resources and hands them to the file-based migra, logging any failure. The
 * core keeps only values that differ from the old default and from any historical default listed
 * for that key. It writes them over lang/it.yml, or over the jar's Italian text when that file is
 * absent, and renames messaggi.yml so a later run finds nothing to migrate.
 */
package it.f66.mms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.plugin.Plugin;

/**
 * Migrazione una tantum di un vecchio messaggi.yml in lang/it.yml.
 */
final class Messaggi {

    private Messaggi() {}

    static final String FILE = "messaggi.yml";
    static final String RISORSA_VECCHIA = "lang/.messaggi-vecchio.yml";
    static final String RISORSA_STORICI = "lang/.messaggi-storici.yml";
    static final String LINGUA = "it";

    static void migra(Plugin plugin) {
        var log = plugin.getLogger();
        try {
            if (!new File(plugin.getDataFolder(), FILE).isFile()) return;
            var vecchio = risorsa(RISORSA_VECCHIA);
            var storici = risorsa(RISORSA_STORICI);
            var it = Lang.dalJarTesto(LINGUA);
            // The historical defaults are optional, but the old defaults and the Italian texts are
            // required.
            if (vecchio == null || it == null) {
                log.warning(Lang.t(null, "console.messaggi-senza-jar"));
                return;
            }
            migra(plugin.getDataFolder(), vecchio, storici == null ? "" : storici, it, log);
        } catch (Throwable e) {
            log.log(Level.WARNING, Lang.t(null, "console.messaggi-errore"), e);
        }
    }

    /** Il grosso, senza plugin attorno. */
    static int migra(File cartella, String vecchio, String storici, String it, Logger log)
            throws IOException, InvalidConfigurationException {
        var messaggi = new File(cartella, FILE);
        // -1 tells "no legacy file" apart from 0 values migrated.
        if (!messaggi.isFile()) return -1;

        var utente = Config.leggi(Files.readString(messaggi.toPath(), StandardCharsets.UTF_8));
        var jarVecchio = Config.leggi(vecchio);
        var jarStorici = Config.leggi(storici);

        var dir = new File(cartella, "lang");
        Files.createDirectories(dir.toPath());
        var f = new File(dir, "it.yml");
        var storico = new File(dir, ".it.jar.yml");

        var pregresso = f.isFile();
        // Existing user edits in lang/it.yml are the base; otherwise the jar's Italian text is.
        var installato = pregresso ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : it;
        var base = Config.leggi(installato);

        var migrati = 0;
        for (var k : utente.getKeys(true)) {
            if (utente.isConfigurationSection(k)) continue;
            var tuo = utente.get(k);

            // uguale al default del vecchio file: non è una modifica
            if (Objects.equals(tuo, jarVecchio.get(k))) continue;

            // uno dei valori storici della chiave: non è una modifica
            var altrove = jarStorici.getList(k);
            if (altrove != null && altrove.contains(tuo)) continue;

            base.set(k, tuo);
            migrati++;
        }

        // A new file is written even with zero values migrated; an existing one is rewritten only
        // if something changed.
        if (!pregresso || migrati > 0)
            scrivi(f.toPath(), Config.fineRiga(base.saveToString(), installato));

        // The snapshot is created only if missing. When created here it holds the jar text, so
        // Lang.aggiornaFile later sees the migrated values as user edits and keeps them.
        if (!storico.isFile())
            Files.writeString(storico.toPath(), it, StandardCharsets.UTF_8);

        var via = libero(cartella, "messaggi.yml.vecchio");
        // No replace option is given; libero has already picked a name that does not exist.
        Files.move(messaggi.toPath(), via.toPath());
        log.info(Lang.t(null, "console.messaggi-migrati", "numero", migrati, "file", via.getName()));
        return migrati;
    }

    private static File libero(File cartella, String nome) {
        var f = new File(cartella, nome);
        // If messaggi.yml.vecchio and messaggi.yml.vecchio-2 exist, the result is
        // messaggi.yml.vecchio-3.
        for (var n = 2; f.exists(); n++) f = new File(cartella, nome + "-" + n);
        return f;
    }

    /** Scrive su un file temporaneo e poi lo sposta al posto di quello vero. */
    private static void scrivi(Path path, String testo) throws IOException {
        var tmp = path.resolveSibling(path.getFileName() + ".nuovo");
        Files.writeString(tmp, testo, StandardCharsets.UTF_8);
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String risorsa(String nome) throws IOException {
        // Returns null for a missing resource; unlike Lang.dalJarTesto, read errors propagate.
        try (var in = Messaggi.class.getClassLoader().getResourceAsStream(nome)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
