package it.f66.mms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Banco di prova: il plug-in avviato sull'host stand-in, come lo avvierebbe un server, e guidato
 * con le righe della console.
 */
final class Banco implements AutoCloseable {

    final Path radice;
    final Host host;
    /** Tutto quello che è stato stampato dall'avvio. */
    final List<String> uscita = new ArrayList<>();

    private Banco(Path radice) {
        this.radice = radice;
        this.host = Host.start(radice);
        uscita.addAll(host.run(""));
    }

    /** Avvia con la config del jar, cambiata dalle coppie percorso, valore. */
    static Banco avvia(Path radice, Object... config) throws Exception {
        if (config.length > 0) {
            var c = new YamlConfiguration();
            try (InputStream in = Banco.class.getClassLoader().getResourceAsStream("config.yml")) {
                c.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            for (int i = 0; i + 1 < config.length; i += 2) c.set((String) config[i], config[i + 1]);
            scrivi(radice, "config.yml", c.saveToString());
        }
        return new Banco(radice);
    }

    /** Scrive un file nella cartella dati del plug-in. */
    static void scrivi(Path radice, String nome, String testo) throws IOException {
        Path f = radice.resolve("plugins/MMS").resolve(nome);
        Files.createDirectories(f.getParent());
        Files.writeString(f, testo, StandardCharsets.UTF_8);
    }

    /** Esegue le righe e restituisce quello che hanno stampato. */
    List<String> fa(String... righe) {
        var r = new ArrayList<String>();
        for (String riga : righe) r.addAll(host.run(riga));
        uscita.addAll(r);
        return r;
    }

    /** Vero se una riga stampata contiene tutti i pezzi. */
    static boolean c(List<String> righe, String... pezzi) {
        return righe.stream().anyMatch(r -> List.of(pezzi).stream().allMatch(r::contains));
    }

    /** Le righe contengono una riga con tutti i pezzi, altrimenti fallisce mostrandole. */
    static void vede(List<String> righe, String... pezzi) {
        assertTrue(c(righe, pezzi), () -> "no line with " + List.of(pezzi) + " in:\n" + String.join("\n", righe));
    }

    Mms mms() { return (Mms) Bukkit.getPluginManager().getPlugin("MMS"); }

    Player giocatore(String nome) { return Bukkit.getPlayerExact(nome); }

    @Override
    public void close() { host.stop(); }
}
