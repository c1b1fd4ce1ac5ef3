package it.f66.mms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.regex.Pattern;

/**
 * Tutta la matematica del mod, senza nessuna dipendenza da Minecraft.
 *
 * Qualunque cosa tocchi il gioco sta nei call-site, e qui passano solo interi,
 * booleani e predicati.
 */
final class Regole {

    /** Le tre sezioni di una galleria, come interi. */
    static final int STRETTA = 0;
    static final int MEDIA = 1;
    static final int LARGA = 2;

    private Regole() {
    }

    // ---------------------------------------------------------------------------------
    // Mondi esclusi
    // ---------------------------------------------------------------------------------

    /**
     * Mondi esclusi per prefisso; i mondi che iniziano con {@code bkrms_} sono sempre esclusi.
     *
     * Un prefisso vuoto non esclude mai niente, non e un jolly di "tutti i mondi".
     */
    static boolean mondoEscluso(Set<String> prefissi, String nomeMondo) {
        // The bkrms_ check comes first, so those worlds are excluded whatever the set holds.
        if (nomeMondo != null && nomeMondo.startsWith("bkrms_")) {
            return true;
        }
        for (String prefisso : prefissi) {
            // An empty prefix is skipped because every string starts with "", and it would
            // otherwise exclude every world.
            if (!prefisso.isEmpty() && nomeMondo.startsWith(prefisso)) {
                return true;
            }
        }
        return false;
    }

    /** Copia dei pesi con gli indici fissi del limbo azzerati. */
    static double[] pesiLimbo(double[] pesi) {
        // The caller's array is cloned, never changed. Indices past the end are simply ignored.
        double[] r = pesi.clone();
        for (int indice : new int[]{4, 6, 7, 9, 13, 21}) {
            if (indice < r.length) {
                r[indice] = 0.0;
            }
        }
        return r;
    }

    // ---------------------------------------------------------------------------------
    // Celle
    // ---------------------------------------------------------------------------------

    /** La cella in un long: x nei 26 bit alti, poi z in 26 bit, y nei 12 bassi. */
    static long cella(int x, int y, int z) {
        // The masks keep only the low bits of each coordinate, so x and z must fit in 26 signed
        // bits (-33554432 to 33554431) and y in 12 signed bits (-2048 to 2047); anything outside
        // wraps silently. Example: cella(1, -1, 0) stores 1 << 38 with 0xFFF in the low 12 bits.
        return ((x & 0x3FFFFFFL) << 38)
                | ((z & 0x3FFFFFFL) << 12)
                | (y & 0xFFFL);
    }

    /**
     * The arithmetic right shift carries the sign of the top bit down, so a negative x comes back
     * negative.
     */
    static int x(long c) {
        return (int) (c >> 38);
    }

    /**
     * Shifting left 52 puts the 12 y bits at the top, and the arithmetic shift back sign-extends
     * them: a stored 0xFFF reads as -1.
     */
    static int y(long c) {
        return (int) ((c << 52) >> 52);
    }

    /**
     * Shifting left 26 drops the x bits, and shifting right 38 keeps the 26 z bits with their
     * sign.
     */
    static int z(long c) {
        return (int) ((c << 26) >> 38);
    }

    /** Le sei vicine, in ordine fisso. */
    static long[] vicine(long c) {
        // The order is y+1, y-1, x+1, x-1, z+1, z-1, and flood visits neighbours in this order. A
        // y step past 2047 or below -2048 wraps to the other end.
        int x = x(c), y = y(c), z = z(c);
        return new long[]{
                cella(x, y + 1, z), cella(x, y - 1, z),
                cella(x + 1, y, z), cella(x - 1, y, z),
                cella(x, y, z + 1), cella(x, y, z - 1)
        };
    }

    /** Una voce come {@code 12,64,-3,x}. */
    static String voce(long cella, char lettera) {
        return x(cella) + "," + y(cella) + "," + z(cella) + "," + lettera;
    }

    /** La voce letta come {@code {cella, lettera}}, oppure {@code null} se non si legge. */
    static long[] leggiVoce(String voce) {
        // split drops trailing empty fields, so "1,2,3," yields three parts and is rejected by the
        // length check.
        String[] p = voce.split(",");
        if (p.length != 4 || p[3].length() != 1) {
            return null;
        }
        try {
            // The letter comes back as its char code in the second long. Coordinates outside the
            // packing range are accepted but wrap inside cella.
            return new long[]{cella(Integer.parseInt(p[0].trim()),
                    Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim())), p[3].charAt(0)};
        } catch (NumberFormatException nope) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------
    // Spessore e fascia Y
    // ---------------------------------------------------------------------------------

    /** 0 superficie, 1 sotto, 2 profondo, 3 oltre il fondo. */
    static int fasciaY(int y, int sotto, int profondo, int fondo) {
        // Checks run from the deepest band up, so the thresholds are expected as fondo <= profondo
        // <= sotto, and a y equal to a threshold falls in the deeper band.
        if (y <= fondo) {
            return 3;
        }
        if (y <= profondo) {
            return 2;
        }
        if (y <= sotto) {
            return 1;
        }
        return 0;
    }

    static int fasciaSpessore(int spessore, int m1, int m2, int m3) {
        // Checks run from the highest threshold down, so a thickness equal to a threshold takes
        // the higher band.
        if (spessore >= m3) {
            return 3;
        }
        if (spessore >= m2) {
            return 2;
        }
        if (spessore >= m1) {
            return 1;
        }
        return 0;
    }

    /**
     * Lo spessore misurato dal soffitto: trova il primo blocco naturale di {@code ancora}
     * sotto {@code alto}, poi conta i naturali di {@code sopra} per {@code soffitto} blocchi.
     * Senza soffitto trovato vale zero.
     */
    static int spessoreDaSoffitto(Colonna sopra, Colonna ancora, int alto, int soffitto) {
        int y0 = -1;
        // The anchor is the lowest natural y in [0, alto) of ancora. The count then covers [y0, y0
        // + soffitto) in sopra, so the result is at most soffitto, and 0 when soffitto <= 0.
        for (int y = 0; y < alto; y++) {
            if (ancora.naturale(y)) {
                y0 = y;
                break;
            }
        }
        if (y0 < 0) {
            return 0;
        }
        int n = 0;
        for (int y = y0; y < y0 + soffitto; y++) {
            if (sopra.naturale(y)) {
                n++;
            }
        }
        return n;
    }

    /** Una colonna di blocchi: dice se all'altezza data il blocco e naturale. */
    interface Colonna {
        boolean naturale(int y);
    }

    // ---------------------------------------------------------------------------------
    // Mondo aperto
    // ---------------------------------------------------------------------------------

    /**
     * Il bordo e col cielo?
     *
     * Controlla solo le colonne al centro, agli angoli e a meta dei lati: per ognuna il
     * tratto dal centro deve essere libero e la colonna libera fino ad {@code altezzaNether}.
     */
    static boolean apertoNether(Griglia cielo, int bordo, int altezzaNether) {
        int raggio = Math.max(0, bordo);
        // With the step equal to the radius, x and z each take only -r, 0 and r, giving nine
        // columns. With radius 0 the step is 1 and only the centre is tested.
        int passo = Math.max(1, raggio);
        for (int x = -raggio; x <= raggio; x += passo) {
            for (int z = -raggio; z <= raggio; z += passo) {
                int sx = Integer.signum(x), sz = Integer.signum(z);
                boolean aperto = true;
                // The path runs from the centre along the column's sign direction at dy 0, for k =
                // 1..raggio-1. With raggio 4 that is three cells. For the centre column sx and sz
                // are 0, so it retests (0, 0, 0).
                for (int k = 1; k < raggio && aperto; k++) {
                    aperto = !cielo.solido(sx * k, 0, sz * k);
                }
                // The bound is inclusive. A negative altezzaNether skips this check, so only the
                // path decides.
                for (int y = 0; y <= altezzaNether && aperto; y++) {
                    aperto = !cielo.solido(x, y, z);
                }
                if (aperto) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Dice se la posizione relativa e solida. */
    interface Griglia {
        boolean solido(int x, int dy, int z);
    }

    // ---------------------------------------------------------------------------------
    // Punteggio e spawn
    // ---------------------------------------------------------------------------------

    /** I pesi, in un posto solo. */
    record Pesi(int profondita, int cieloCoperto, int naturali, double densitaMinima,
                int lavorati, int luce, int luciMassimo) {
    }

    record Punteggio(int totale, int profondita, int cielo, int naturali, int lavorati, int luci) {
    }

    /** Classifica e scompone: il record tiene ogni voce del totale. */
    static Punteggio punteggio(boolean skip, boolean inProtezione, int fascia, int naturali,
                               int lavorati, int esposti, int luci, Pesi p) {
        // Skipped or protected positions score zero in every component.
        if (skip || inProtezione) {
            return new Punteggio(0, 0, 0, 0, 0, 0);
        }
        int pProfondita = fascia >= 1 ? p.profondita() : 0;
        int pCielo = p.cieloCoperto();
        int pNaturali = esposti > 0 && (double) naturali / esposti >= p.densitaMinima() ? p.naturali() : 0;
        // Example: weight 10, 3 worked blocks out of 4 exposed gives 7.5, which rounds to 8.
        int pLavorati = esposti > 0 ? (int) Math.round((double) (p.lavorati() * lavorati) / esposti) : 0;
        int pLuci = Math.min(p.luciMassimo(), luci * p.luce());
        // The total is clamped at 0, while the parts are stored unclamped with the penalties
        // negated, so the parts can sum below the total.
        int totale = Math.max(0, pProfondita + pCielo + pNaturali - pLavorati - pLuci);
        return new Punteggio(totale, pProfondita, pCielo, pNaturali, -pLavorati, -pLuci);
    }

    /** In piedi la soglia si abbassa di {@code limboPiedi} (mai in negativo). */
    static boolean restaInMiniera(int footY, int cieliPiedi, int limboPiedi, boolean inPiedi) {
        // Standing lowers the threshold by limboPiedi. A negative limboPiedi counts as 0, so it
        // never raises the threshold.
        return footY >= (inPiedi ? cieliPiedi - Math.max(0, limboPiedi) : cieliPiedi);
    }

    /**
     * Punti per la scansione attorno a un centro. Dentro la sfera, deterministici dal
     * seme.
     */
    static List<int[]> campioni(int quanti, double raggio, long seme) {
        // The same seed always yields the same points.
        Random r = new Random(seme);
        List<int[]> pt = new ArrayList<>(quanti);
        int tentativi = 0;
        // This is rejection sampling from the cube, capped at quanti * 50 attempts, so the list
        // can come back shorter than quanti. quanti must not be negative, or the ArrayList
        // constructor throws.
        while (pt.size() < quanti && tentativi++ < quanti * 50) {
            double x = (r.nextDouble() * 2 - 1) * raggio;
            double y = (r.nextDouble() * 2 - 1) * raggio;
            double z = (r.nextDouble() * 2 - 1) * raggio;
            if (x * x + y * y + z * z <= raggio * raggio) {
                // Rounding happens after the sphere test, so a point can land slightly outside it.
                // With radius 1, (0.6, 0.6, 0.5) passes and becomes (1, 1, 0).
                pt.add(new int[]{(int) Math.round(x), (int) Math.round(y), (int) Math.round(z)});
            }
        }
        return pt;
    }

    /** Il risultato del riempimento. */
    record Esito(boolean uscita, boolean sforato, int visitate, long cellaUscita, int minY, Set<Long> volume) {
    }

    interface FasciaInDueTempi {
        int senzaCasa();

        boolean casaConta();

        boolean eCasa();
    }

    /** Celle fisiche, viste dal riempimento. */
    interface Celle {
        boolean passabile(long cella);

        boolean uscita(long cella);
    }

    /**
     * Riempie la grotta da {@code seme} in ampiezza, fermandosi alla prima uscita o
     * quando il numero di celle visitate raggiunge il budget.
     */
    static Esito flood(long seme, Celle celle, int budget) {
        Set<Long> visitate = new HashSet<>();
        ArrayDeque<Long> fronte = new ArrayDeque<>();
        // An impassable seed returns 0 visited, which motivoAllagamento reads as "chiuso".
        if (!celle.passabile(seme)) {
            return new Esito(false, false, 0, 0, y(seme), visitate);
        }
        visitate.add(seme);
        fronte.add(seme);
        int minY = y(seme);
        while (!fronte.isEmpty()) {
            long c = fronte.poll();
            // The exit test runs when a cell is polled, not when it is queued, so an exit is found
            // only if it is passable. cellaUscita is 0 whenever uscita is false, and 0 is also the
            // cell (0, 0, 0), so read the flag.
            if (celle.uscita(c)) {
                return new Esito(true, false, visitate.size(), c, minY, visitate);
            }
            for (long v : vicine(c)) {
                if (visitate.contains(v) || !celle.passabile(v)) {
                    continue;
                }
                // The budget is checked before each insert, so visitate never exceeds budget. With
                // budget <= 1, the first passable neighbour ends the fill as overrun.
                if (visitate.size() >= budget) {
                    return new Esito(false, true, visitate.size(), 0, minY, visitate);
                }
                visitate.add(v);
                fronte.add(v);
                minY = Math.min(minY, y(v));
            }
        }
        return new Esito(false, false, visitate.size(), 0, minY, visitate);
    }

    /** Il motivo per non allagare, oppure {@code null} se non ce n'e. */
    static String motivoAllagamento(Esito esito, int yPiedi, int pozzoMassimo) {
        // The order sets priority: closed, then sky, then budget, then shaft.
        if (esito.visitate() == 0) {
            return "chiuso";
        }
        if (esito.uscita()) {
            return "cielo";
        }
        if (esito.sforato()) {
            return "budget";
        }
        // Example: feet at 60 and lowest cell at 40 give a drop of 20, which exceeds a pozzoMassimo
        // of 15 and returns "pozzo".
        if (yPiedi - esito.minY() > pozzoMassimo) {
            return "pozzo";
        }
        return null;
    }

    // ---------------------------------------------------------------------------------
    // Crolli
    // ---------------------------------------------------------------------------------

    /** 0 fino a strettaMassimo celle, 2 da largaMinimo, 1 in mezzo. */
    static int sezione(int celle, int strettaMassimo, int largaMinimo) {
        // A count equal to strettaMassimo is still 0. This check runs first, so it wins if
        // strettaMassimo >= largaMinimo.
        if (celle <= strettaMassimo) {
            return STRETTA;
        }
        return celle >= largaMinimo ? LARGA : MEDIA;
    }

    /** Regge se lo scarto su ogni asse sta entro meta della misura corrispondente. */
    static boolean sostenuto(int distX, int distY, int distZ, int larghezza, int altezza, int profondita) {
        // The halves use integer division: a size of 5 allows offsets up to 2, and so does a size
        // of 4.
        return Math.abs(distX) <= larghezza / 2 && Math.abs(distY) <= altezza / 2
                && Math.abs(distZ) <= profondita / 2;
    }

    /** I punti del disco di raggio dato, ordinati per distanza dal centro. */
    static int[][] disco(int raggio) {
        List<int[]> p = new ArrayList<>();
        for (int dx = -raggio; dx <= raggio; dx++) {
            for (int dz = -raggio; dz <= raggio; dz++) {
                if (dx * dx + dz * dz <= raggio * raggio) {
                    p.add(new int[]{dx, dz});
                }
            }
        }
        // List.sort is stable, so points at the same distance keep their dx-then-dz order. The
        // centre comes first, and a negative radius gives an empty array.
        p.sort(Comparator.comparingInt(v -> v[0] * v[0] + v[1] * v[1]));
        return p.toArray(new int[0][]);
    }

    /** Interpola da {@code basso} ad {@code alto} con {@code t}. */
    static double instabilita(int alto, int basso, double t) {
        return basso + t * (alto - basso);
    }

    // ---------------------------------------------------------------------------------
    // Frane
    // ---------------------------------------------------------------------------------

    /** La probabilita che un pezzo ceda, in un giro. */
    static double probabilitaCrollo(double pBase, double cap, double volume, int diametro,
                                    double scalaVolume, double moltiplicatore) {
        if (volume <= 0 || diametro <= 0) {
            return 0.0;
        }
        // Example: volume 12 over diameter 3 gives 4, which is then capped at scalaVolume.
        return pBase * cap * Math.min(volume / diametro, scalaVolume) * moltiplicatore;
    }

    /** Il danno del crollo: sotto la probabilita di morte uccide, sopra una parte della salute fra minimo e massimo. */
    static double dannoCrollo(double salute, double assorbimento, double tiroMorte, double tiroDanno,
                              double probabilitaMorte, double dannoMinimo, double dannoMassimo) {
        if (tiroMorte < probabilitaMorte) {
            return salute + assorbimento + 1.0;
        }
        return salute * (dannoMinimo + (dannoMassimo - dannoMinimo) * tiroDanno);
    }

    // ---------------------------------------------------------------------------------
    // Acqua
    // ---------------------------------------------------------------------------------

    /** Compensa il valore per il livello di Resistenza, solo per livelli da 1 a 4. */
    static double compensaResistenza(double valore, int livelloResistenza) {
        // Level 5 and above is excluded, because 1 - 0.2 * 5 would divide by zero. Level 1
        // multiplies by 1.25 and level 4 by 5.
        if (livelloResistenza <= 0 || livelloResistenza >= 5) {
            return valore;
        }
        return valore / (1.0 - 0.2 * livelloResistenza);
    }

    /** Il giro compensato per la difficolta: easy allunga, hard accorcia. */
    static double compensaDifficolta(double valore, int difficolta) {
        return switch (difficolta) {
            // Example: 5 becomes (5 - 1) * 2 = 8, while values up to 2 stay as they are.
            case 1 -> valore <= 2.0 ? valore : (valore - 1.0) * 2.0;
            case 3 -> valore / 1.5;
            default -> valore;
        };
    }

    /**
     * L'altezza dell'acqua in proporzione a quanto della durata e trascorso, fra
     * {@code livelloAcqua} e {@code bersaglioAltezza}.
     */
    static int altezzaAcqua(long trascorsi, long durata, int livelloAcqua, int bersaglioAltezza) {
        // An empty duration or one fully elapsed jumps straight to the target.
        if (durata <= 0 || trascorsi >= durata) {
            return bersaglioAltezza;
        }
        double frazione = trascorsi / (double) durata;
        // Example: level 10, target 20, 3 ticks out of 4 give 17.5, which floors to 17. The clamp
        // returns livelloAcqua if the target lies below it.
        int alzata = (int) Math.floor(livelloAcqua + (bersaglioAltezza - livelloAcqua) * frazione);
        return Math.max(livelloAcqua, Math.min(bersaglioAltezza, alzata));
    }

    /** Stessa proporzione di {@link #altezzaAcqua}, fra 1 e {@code tetto}. */
    static int bersaglioGas(long trascorsi, long durata, int tetto) {
        if (durata <= 0 || trascorsi >= durata) {
            return tetto;
        }
        double frazione = trascorsi / (double) durata;
        // Ceil plus the lower clamp keep the result at least 1 even with nothing elapsed. Example:
        // a cap of 5 with 1 tick of 10 gives ceil(0.5) = 1.
        int quanti = (int) Math.ceil(tetto * frazione);
        return Math.max(1, Math.min(tetto, quanti));
    }

    // ---------------------------------------------------------------------------------
    // Aria
    // ---------------------------------------------------------------------------------

    /** La scorta misurata (0-100). */
    static double aria(double precedente, boolean ventilato, double perdita, double recupero) {
        // Ventilated adds recupero, not perdita. The result is clamped to 0..100.
        double n = ventilato ? precedente + recupero : precedente - perdita;
        return Math.max(0.0, Math.min(100.0, n));
    }

    /**
     * Il verbo di un comando, minuscolo, senza {@code /} iniziale, argomenti e
     * prefisso di spazio dei nomi.
     */
    static String comandoNudo(String comando) {
        // null counts as empty. Only one leading slash is removed, and only a space ends the verb.
        // Example: "/Minecraft:TP @s" gives "tp".
        String c = comando == null ? "" : comando.trim();
        if (c.startsWith("/")) {
            c = c.substring(1);
        }
        int spazio = c.indexOf(' ');
        String verbo = (spazio < 0 ? c : c.substring(0, spazio)).toLowerCase(Locale.ROOT);
        int due = verbo.indexOf(':');
        return due >= 0 ? verbo.substring(due + 1) : verbo;
    }

    /** A che stadio sta la scorta: 0 sopra tutte le soglie, 3 sotto la piu bassa. */
    static int stadioAria(double valore, double sogliaLentezza, double sogliaNausea, double sogliaDanno) {
        // The comparisons are strict, so a value exactly on a threshold takes the milder stage.
        // The thresholds are expected as sogliaDanno <= sogliaNausea <= sogliaLentezza.
        if (valore < sogliaDanno) {
            return 3;
        }
        if (valore < sogliaNausea) {
            return 2;
        }
        if (valore < sogliaLentezza) {
            return 1;
        }
        return 0;
    }

    /**
     * Sta guardando nella direzione data? Geometrico, non un raycast: la proiezione
     * della direzione sul verso normalizzato deve raggiungere la soglia.
     */
    static boolean inVista(double dx, double dy, double dz, double verX, double verY, double verZ,
                           double soglia) {
        double m = Math.sqrt(verX * verX + verY * verY + verZ * verZ);
        // A near-zero facing vector counts as looking.
        if (m < 1e-6D) {
            return true;
        }
        // Only the facing vector is normalized. The projection scales with the length of (dx, dy,
        // dz), so soglia is in the same units as that offset.
        return (dx * verX + dy * verY + dz * verZ) / m >= soglia;
    }

    /**
     * Una voce con peso opzionale: {@code test} pesa uno, {@code test:3} pesa tre.
     * Separa all'ultimo {@code :}.
     */
    static String[] voceProbabilita(String voce) {
        String v = voce.trim();
        int due = v.lastIndexOf(':');
        // The suffix must be digits with an optional decimal point. "a:b:2" gives {"a:b", "2"},
        // while "stone:x" or "x:3." keep the whole text with weight "1".
        if (due >= 0 && v.substring(due + 1).matches("[0-9]*\\.?[0-9]+")) {
            return new String[]{v.substring(0, due), v.substring(due + 1)};
        }
        return new String[]{v, "1"};
    }

    // ---------------------------------------------------------------------------------
    // Liste
    // ---------------------------------------------------------------------------------

    /**
     * Il jolly delle liste: {@code *} copre qualunque sequenza, anche vuota, e il
     * confronto ignora maiuscole e il prefisso {@code minecraft:}.
     */
    static boolean jolly(String modello, String nome) {
        // matches() requires the whole name to match. The name is upper-cased here, and only the
        // model has its prefix removed.
        return jolly(modello).matcher(nome.toUpperCase(Locale.ROOT)).matches();
    }

    /** La stessa, gia pronta all'uso: non si ricompila una regex per blocco in cella. */
    static Pattern jolly(String modello) {
        String m = modello.trim().toUpperCase(Locale.ROOT);
        if (m.startsWith("MINECRAFT:")) {
            m = m.substring("MINECRAFT:".length());
        }
        StringBuilder re = new StringBuilder();
        for (char c : m.toCharArray()) {
            if (c == '*') {
                re.append(".*");
            } else {
                // Each character is quoted on its own, so regex symbols in the model match
                // literally and only * is special.
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString());
    }

    /** Una lista scritta a virgole come set di voci, senza spazi e senza voci vuote. */
    static Set<String> visti(String sorgente) {
        Set<String> s = new HashSet<>();
        if (sorgente == null || sorgente.isBlank()) {
            return s;
        }
        for (String v : sorgente.split(",")) {
            if (!v.isBlank()) {
                // Entries are trimmed, and duplicates collapse in the set.
                s.add(v.trim());
            }
        }
        return s;
    }

    // ---------------------------------------------------------------------------------
    // Probabilita
    // ---------------------------------------------------------------------------------

    /** Interpola fra minimo e massimo con {@code t}; se il massimo non supera il minimo, il minimo. */
    static double fra(double minimo, double massimo, double t) {
        if (massimo <= minimo) {
            return minimo;
        }
        return minimo + t * (massimo - minimo);
    }

    static int fraInt(int minimo, int massimo, double t) {
        if (massimo <= minimo) {
            return minimo;
        }
        // The result includes massimo only while t < 1. Example: range 2..4 with t = 0.99 gives 2
        // + floor(2.97) = 4, while t = 1 would give 5.
        return minimo + (int) Math.floor(t * (massimo - minimo + 1));
    }

    /**
     * Pesca un indice in proporzione ai pesi positivi, saltando {@code escluso}.
     * Se solo l'escluso ha peso, torna quello; se nessuno, -1.
     */
    static int pescaPesato(double[] pesi, int escluso, double tiro) {
        double somma = 0;
        for (int i = 0; i < pesi.length; i++) {
            if (i != escluso && pesi[i] > 0) {
                somma += pesi[i];
            }
        }
        if (somma <= 0) {
            // When only the excluded index has weight, it is returned rather than nothing.
            return escluso >= 0 && escluso < pesi.length && pesi[escluso] > 0 ? escluso : -1;
        }
        // Example: weights {1, 0, 3} with tiro 0.5 give r = 2. Index 0 leaves 1 and index 2 leaves
        // -2, so 2 is picked.
        double r = tiro * somma;
        for (int i = 0; i < pesi.length; i++) {
            if (i == escluso || pesi[i] <= 0) {
                continue;
            }
            r -= pesi[i];
            if (r < 0) {
                return i;
            }
        }
        // If rounding leaves r >= 0 with tiro near 1, the last eligible index is taken.
        for (int i = pesi.length - 1; i >= 0; i--) {
            if (i != escluso && pesi[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------
    // Affluenza
    // ---------------------------------------------------------------------------------

    /** In che atto siete (1/2/3), secondo le due soglie. */
    static int atto(double progresso, double sogliaAtto2, double sogliaAtto3) {
        if (progresso < sogliaAtto2) {
            return 1;
        }
        return progresso < sogliaAtto3 ? 2 : 3;
    }

    /**
     * I pesi attivi in questo atto: solo quelli il cui atto d'inizio e gia arrivato. Con
     * {@code ultimoSoloSuono}, i soli suoni si azzerano se gli altri
     * hanno peso.
     */
    static double[] pesiAtto(double[] pesi, int[] attoInizio, boolean[] soloSuono,
                             int atto, boolean ultimoSoloSuono) {
        double[] uscita = new double[pesi.length];
        double pesoAltri = 0;
        for (int i = 0; i < pesi.length; i++) {
            // pesi, attoInizio and soloSuono must be the same length. Weights not yet started
            // stay 0 and do not count toward pesoAltri.
            if (attoInizio[i] <= atto) {
                uscita[i] = pesi[i];
                if (!soloSuono[i]) {
                    pesoAltri += pesi[i];
                }
            }
        }
        if (ultimoSoloSuono && pesoAltri > 0) {
            for (int i = 0; i < uscita.length; i++) {
                if (soloSuono[i]) {
                    uscita[i] = 0;
                }
            }
        }
        return uscita;
    }

    /** Azzera i pesi arrivati al loro massimo (se positivo) e quelli degli indici esclusi. */
    static double[] senzaRipetuti(double[] pesi, int[] usati, int[] massimi, int[] esclusi) {
        double[] r = pesi.clone();
        for (int i = 0; i < r.length; i++) {
            // A maximum of 0 or less means no limit.
            if (massimi[i] > 0 && usati[i] >= massimi[i]) {
                r[i] = 0.0;
            }
        }
        for (int indice : esclusi) {
            if (indice >= 0 && indice < r.length) {
                r[indice] = 0.0;
            }
        }
        return r;
    }

    /** Pesca il tipo di attesa; senza candidati vale 1. */
    static int tipoAttesa(double[] pesi, int conteggio, int limite, boolean bloccaTerzo, double tiro) {
        // pesi needs at least three entries, because index 2 is written.
        double[] p = pesi.clone();
        if (conteggio >= limite) {
            p[0] = 0.0;
        }
        if (bloccaTerzo) {
            p[2] = 0.0;
        }
        int scelto = pescaPesato(p, -1, tiro);
        return scelto < 0 ? 1 : scelto;
    }

    static boolean luceTiene(double valore, double soglia, int fallite, int garanzia, int vicine,
                             int vicineMassime) {
        // The cap on nearby lights is checked first, so it overrides the guarantee.
        if (vicineMassime > 0 && vicine >= vicineMassime) {
            return false;
        }
        if (garanzia > 0 && fallite >= garanzia) {
            return true;
        }
        return valore < soglia;
    }

    static boolean sparisce(boolean tenuta, boolean diScena, boolean protetta, boolean diQualcuno,
                            boolean attiva) {
        if (!tenuta && !diScena && !protetta) {
            return !diQualcuno || !attiva;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------
    // Stato
    // ---------------------------------------------------------------------------------

    static boolean inGioco(boolean modalitaValida, boolean invisibile) {
        return modalitaValida && !invisibile;
    }

    /** La protezione c'e? Il valore esplicito vince sul conteggio delle regioni. */
    static boolean protettaWg(Boolean consentito, int regioni) {
        // An explicit value wins over the region count, and true means not protected.
        return consentito != null ? !consentito : regioni > 0;
    }

    // ---------------------------------------------------------------------------------
    // Tempi
    // ---------------------------------------------------------------------------------

    /** L'ondata e dovuta da meta dell'atto in corso, se nell'atto non ce n'e gia stata una. */
    static boolean ondataDovuta(double progresso, double sogliaAtto2, double sogliaAtto3, int ondateFatte) {
        if (ondateFatte > 0) {
            return false;
        }
        int atto = atto(progresso, sogliaAtto2, sogliaAtto3);
        // The third act runs up to 1.0. Example: thresholds 0.3 and 0.6 with progress 0.45 are in
        // act 2, whose midpoint is 0.45, so the wave is due.
        double da = atto == 1 ? 0.0 : (atto == 2 ? sogliaAtto2 : sogliaAtto3);
        double a = atto == 1 ? sogliaAtto2 : (atto == 2 ? sogliaAtto3 : 1.0);
        return progresso >= da + (a - da) * 0.5;
    }

    static boolean fuocoFermato(double salute, double danno, double saluteMinima) {
        return salute - danno < saluteMinima;
    }

    // ---------------------------------------------------------------------------------
    // Esposizione
    // ---------------------------------------------------------------------------------

    /** Conta i giri all'aperto; si azzera se coperto o in deroga. */
    static int contaFuori(int fuoriPrima, boolean copertoSopra, boolean inDeroga) {
        return copertoSopra || inDeroga ? 0 : fuoriPrima + 1;
    }

    static boolean inRialzo(Byte stato) {
        return stato != null && stato.byteValue() == 2;
    }

    static int contoATerra(int secondi, boolean inRialzo) {
        return secondi > 0 && inRialzo ? secondi : secondi + 1;
    }

    static boolean alChiuso(boolean inMiniera, int luceCielo, int soglia) {
        return inMiniera || luceCielo < soglia;
    }

    // ---------------------------------------------------------------------------------
    // Luci
    // ---------------------------------------------------------------------------------

    /**
     * Quante luci mettere in questo giro: tutte dal terzo atto, altrimenti una frazione
     * con un minimo.
     */
    static int quotaLuci(int atto, int luci) {
        if (luci <= 0) {
            return 0;
        }
        if (atto >= 3) {
            return luci;
        }
        // Acts up to 1 take 35% with a floor of 3, and act 2 takes 70% with a floor of 1,
        // always capped at the number of lights. Example: 10 lights in act 1 give ceil(3.5) = 4.
        double frazione = atto <= 1 ? 0.35 : 0.7;
        int minimo = atto <= 1 ? 3 : 1;
        return Math.min(luci, Math.max(minimo, (int) Math.ceil(luci * frazione)));
    }

    static int livelloLuce(int livelloLuce, boolean conBlu, int atto) {
        if (atto >= 3 || livelloLuce >= 1) {
            return 2;
        }
        return conBlu ? 1 : (atto <= 1 ? 0 : 2);
    }

    /** L'avviso di bordo, in blocchi, convertito per lo smusso del bordo. */
    static int avvisoBordo(double bordoSmusso, double in) {
        if (bordoSmusso <= 0) {
            return 0;
        }
        // Capping the bevel at 0.95 keeps the divisor at least 0.05, so at most a 20x factor.
        // Example: bevel 0.5 turns 10 into 20.
        double effettivo = 1.0 - Math.min(0.95, bordoSmusso);
        return (int) Math.round(in / effettivo);
    }

    /** La direzione del compasso su 16 settori, dal vettore; il vettore nullo vale 0. */
    static int rosa16(double vx, double vz) {
        if (vx * vx + vz * vz < 1e-9D) {
            return 0;
        }
        // Positive z is 0 degrees. Example: (-1, 0) gives 90 degrees, sector 4; (1, 0) gives -90,
        // which wraps to 12.
        double deg = Math.toDegrees(Math.atan2(-vx, vz));
        // Rounding centres each 22.5-degree sector on its direction, and floorMod folds negative
        // values and 16 back into 0..15.
        return (int) Math.floorMod(Math.round(deg / 22.5), 16L);
    }

    /** La fascia in superficie: quella a terra se c'e, altrimenti dallo spessore. */
    static int fasciaOverworld(int fasciaTerra, int spessore, int m1, int m2, int m3,
                               boolean inOndate, boolean inCasa) {
        if (fasciaTerra >= 1) {
            return fasciaTerra;
        }
        if (inOndate || inCasa) {
            return 0;
        }
        return fasciaSpessore(spessore, m1, m2, m3);
    }

    // ---------------------------------------------------------------------------------
    // Piedi
    // ---------------------------------------------------------------------------------

    /** Casa: almeno {@code lavoratiMinimi} blocchi lavorati, con un segno o abbastanza arredi. */
    static boolean eCasa(int lavorati, int segni, int arredi, int lavoratiMinimi, int arrediMinimi) {
        return lavorati >= lavoratiMinimi && (segni >= 1 || arredi >= arrediMinimi);
    }

    /**
     * La fascia da equipaggiare, o -1. Il tiro deve stare sotto la soglia della fascia
     * senza casa; se la casa conta e si e in casa, niente.
     */
    static int fasciaDaEquipaggiare(boolean attivo, int fasciaMinima, double[] soglie, FasciaInDueTempi tempi,
                                    DoubleSupplier tiro) {
        if (!attivo) {
            return -1;
        }
        // Band 0 is never returned. If the roll meets every threshold from minima up, the result
        // is -1 before tempi is consulted.
        int minima = Math.max(1, fasciaMinima);
        double t = tiro.getAsDouble();
        double massimo = 0.0;
        for (int i = minima; i < soglie.length; i++) {
            massimo = Math.max(massimo, soglie[i]);
        }
        if (t >= massimo) {
            return -1;
        }
        int fascia = tempi.senzaCasa();
        if (fascia >= minima && fascia < soglie.length && !(t >= soglie[fascia])) {
            // The home check is consulted only after the band has passed its threshold.
            if (tempi.casaConta() && tempi.eCasa()) {
                return -1;
            }
            return fascia;
        }
        return -1;
    }

    /** L'indice del primo {@code false}, o -1. */
    static int primoNo(boolean[] campioni) {
        for (int i = 0; i < campioni.length; i++) {
            if (!campioni[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * La profondita continua: per fasce di Y sotto {@code mite}, altrimenti dal
     * soffitto misurato se non si e in ondata ne vicino all'acqua.
     */
    static double profondita(int y, int calda, int mite, int fredda, int gelida,
                             boolean inOndate, boolean acquaVicina, int soffittoCM, int soffittoMax) {
        if (y <= gelida) {
            // The deepest band is capped at 4. Each max(1, ...) avoids dividing by zero when two
            // thresholds are equal.
            return 3.0 + Math.min(1.0, (gelida - y) / (double) Math.max(1, gelida - calda));
        }
        if (y <= fredda) {
            return 2.0 + (fredda - y) / (double) Math.max(1, fredda - gelida);
        }
        if (y <= mite) {
            // Example: mite 40 and fredda 0 at y = 20 give 1.5.
            return 1.0 + (mite - y) / (double) Math.max(1, mite - fredda);
        }
        if (inOndate || acquaVicina || soffittoCM <= 0) {
            return 0.0;
        }
        return Math.min(1.0, soffittoCM / (double) Math.max(1, soffittoMax));
    }
}
