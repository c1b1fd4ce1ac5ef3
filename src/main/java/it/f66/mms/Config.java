package it.f66.mms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * config.yml: lettura, lingua, e conversione di una config italiana del formato vecchio.
 */
final class Config {

    private Config() {}

    /** Le lingue che il jar porta in lang/. */
    static final List<String> LINGUE = List.of("en", "it");

    /** Chiave della versione del formato; manca nelle config del formato vecchio. */
    static final String VERSIONE = "config-version";
    static final String LINGUA = "language";
    /** La lingua col nome del formato vecchio. */
    static final String LINGUA_IT = "lingua";

    /** Il testo YAML come configurazione. */
    static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        var c = new YamlConfiguration();
        c.loadFromString(testo);
        return c;
    }

    /** Il testo generato con gli a capo del file installato (CRLF se li ha). */
    static String fineRiga(String generato, String installato) {
        return installato.contains("\r\n")
                ? generato.replace("\r\n", "\n").replace("\n", "\r\n") : generato;
    }

    /**
     * Salva la config del jar al primo avvio, converte quella italiana del formato vecchio e
     * ricarica la config del plugin. Restituisce la lingua scritta nella config.
     */
    static String prepara(JavaPlugin plugin) {
        plugin.saveDefaultConfig();
        var log = plugin.getLogger();
        var f = new File(plugin.getDataFolder(), "config.yml").toPath();
        String lingua = null;
        try {
            var installato = Files.readString(f, StandardCharsets.UTF_8);
            var vecchia = leggi(installato);
            var t = Impostazioni.TRADUZIONE;
            if (t.vecchia(vecchia)) {
                var nuova = t.traduci(vecchia);
                lingua = nuova.getString(LINGUA);
                // il messaggio esce gia' nella lingua della config
                Lang.imposta(lingua);
                // su un file temporaneo e poi al posto di quello vero: un errore lascia il vecchio
                var tmp = f.resolveSibling("config.yml.nuovo");
                Files.writeString(tmp, fineRiga(nuova.saveToString(), installato), StandardCharsets.UTF_8);
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
                log.info(Lang.t(null, "console.config-tradotta", "versione", t.versione()));
            }
        } catch (IOException | InvalidConfigurationException e) {
            log.log(Level.WARNING, Lang.t(null, "console.config-non-tradotta", "errore", e.getMessage()), e);
        }
        plugin.reloadConfig();
        // Se la riscrittura non e' riuscita vale comunque la lingua del formato vecchio.
        return plugin.getConfig().getString(LINGUA, lingua != null ? lingua : Lang.BASE);
    }

    /**
     * Chiavi italiane del formato vecchio verso quelle inglesi del formato {@code versione}:
     * ogni pezzo del percorso passa per {@code chiavi} (se non c'e' resta com'e'), i testi e le
     * voci delle liste per {@code valori}, tranne ai percorsi {@code liberi} (testo libero,
     * scritti con le chiavi italiane).
     */
    record Traduzione(int versione, Map<String, String> chiavi, Map<String, String> valori,
            List<String> liberi) {

        /** Una config senza versione recente e con almeno una chiave italiana. */
        boolean vecchia(ConfigurationSection c) {
            if (c.getInt(VERSIONE, 0) >= versione) return false;
            for (var k : c.getKeys(true)) {
                if (!percorso(k).equals(k)) return true;
            }
            return false;
        }

        String percorso(String italiano) {
            var pezzi = italiano.split("\\.");
            for (var i = 0; i < pezzi.length; i++) pezzi[i] = chiavi.getOrDefault(pezzi[i], pezzi[i]);
            return String.join(".", pezzi);
        }

        private Object valore(Object v) {
            if (v instanceof String s) return valori.getOrDefault(s, s);
            if (v instanceof List<?> l) {
                var r = new ArrayList<Object>(l.size());
                for (var e : l) r.add(e instanceof String s ? valori.getOrDefault(s, s) : e);
                return r;
            }
            return v;
        }

        /**
         * La config con le chiavi inglesi, i valori dell'utente e in testa versione e lingua
         * (l'italiano, se la vecchia non ne nomina un'altra).
         */
        YamlConfiguration traduci(ConfigurationSection vecchia) {
            var nuova = new YamlConfiguration();
            nuova.set(VERSIONE, versione);
            nuova.set(LINGUA, vecchia.getString(LINGUA, vecchia.getString(LINGUA_IT, "it")));
            for (var k : vecchia.getKeys(true)) {
                if (vecchia.isConfigurationSection(k) || k.equals(VERSIONE) || k.equals(LINGUA)
                        || k.equals(LINGUA_IT)) continue;
                var v = vecchia.get(k);
                nuova.set(percorso(k), liberi.contains(k) ? v : valore(v));
            }
            return nuova;
        }
    }
}
