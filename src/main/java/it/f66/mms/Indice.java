/*
 * Indexes areas of type T by world and by 16-block grid cell, so that a point query returns a
 * short list of candidates. The four functions given to the constructor supply the world name, the
 * centre x and z, and the radius. aggiungi puts an area in every cell that its square bounding box
 * touches, or in a per-world list when the radius exceeds GRANDE. It records the Zona it used so
 * that togli can remove exactly those entries. candidati joins the point's cell list with that
 * world's list of large areas.
 */
package it.f66.mms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Indice spaziale delle aree per celle di 16 blocchi.
 *
 * Ogni area è iscritta in tutte le celle coperte dal suo raggio; quelle con
 * raggio oltre GRANDE stanno in una lista a parte per mondo e sono sempre
 * candidate.
 */
final class Indice<T> {

    private final Function<T, String> mondo;
    private final ToIntFunction<T> cx;
    private final ToIntFunction<T> cz;
    private final ToIntFunction<T> raggioPrudente;

    /**
     * World name to packed cell key to the areas whose bounding square touches that cell.
     */
    private final Map<String, Map<Long, List<T>>> perMondo = new HashMap<>();
    /**
     * Areas with a radius above GRANDE, per world; candidati returns them for every point in that
     * world.
     */
    private final Map<String, List<T>> grandi = new HashMap<>();
    /**
     * Keyed by reference, not equals. The stored Zona lets togli clean the cells used at insertion
     * even if the functions now return other values.
     */
    private final Map<T, Zona> iscritte = new IdentityHashMap<>();

    Indice(Function<T, String> mondo, ToIntFunction<T> cx, ToIntFunction<T> cz,
           ToIntFunction<T> raggioPrudente) {
        this.mondo = mondo;
        this.cx = cx;
        this.cz = cz;
        this.raggioPrudente = raggioPrudente;
    }

    void aggiungi(T area) {
        // Removing first means re-adding an area that moved leaves no stale cells and no duplicate
        // entries.
        togli(area);

        var nome = mondo.apply(area);
        if (nome == null) return;

        // A negative radius is clamped to 0, so the area covers the single cell of its centre.
        var raggio = Math.max(0, raggioPrudente.applyAsInt(area));
        // Exactly 128 still goes into the grid, spanning up to 17 by 17 cells.
        if (raggio > GRANDE) {
            iscritte.put(area, new Zona(nome, 0, 0, 0, 0, true));
            grandi.computeIfAbsent(nome, k -> new ArrayList<>(1)).add(area);
            return;
        }

        int x = cx.applyAsInt(area), z = cz.applyAsInt(area);
        // The arithmetic shift floors toward negative infinity: x = -5 and radius 10 give cells
        // (-15 >> 4) = -1 through (5 >> 4) = 0.
        var zona = new Zona(nome, (x - raggio) >> 4, (z - raggio) >> 4,
                (x + raggio) >> 4, (z + raggio) >> 4, false);
        iscritte.put(area, zona);

        var griglia = perMondo.computeIfAbsent(nome, k -> new HashMap<>());
        for (var cellaX = zona.cx0(); cellaX <= zona.cx1(); cellaX++)
            for (var cellaZ = zona.cz0(); cellaZ <= zona.cz1(); cellaZ++)
                griglia.computeIfAbsent(chiave(cellaX, cellaZ), l -> new ArrayList<>(1)).add(area);
    }

    void togli(T area) {
        var zona = iscritte.remove(area);
        if (zona == null) return;

        if (zona.grande()) {
            var lista = grandi.get(zona.nomeMondo());
            if (lista == null) return;
            scarta(lista, area);
            // Empty lists and maps are dropped so that lookups find null rather than empty
            // entries.
            if (lista.isEmpty()) grandi.remove(zona.nomeMondo());
            return;
        }

        var griglia = perMondo.get(zona.nomeMondo());
        if (griglia == null) return;

        for (var cellaX = zona.cx0(); cellaX <= zona.cx1(); cellaX++)
            for (var cellaZ = zona.cz0(); cellaZ <= zona.cz1(); cellaZ++) {
                var k = chiave(cellaX, cellaZ);
                var lista = griglia.get(k);
                if (lista == null) continue;
                scarta(lista, area);
                if (lista.isEmpty()) griglia.remove(k);
            }

        if (griglia.isEmpty()) perMondo.remove(zona.nomeMondo());
    }

    /** Riscrive l'indice da zero. */
    void ricostruisci(Collection<T> tutte) {
        perMondo.clear();
        grandi.clear();
        iscritte.clear();
        for (var area : tutte) aggiungi(area);
    }

    /** Sempre prudente: la cella può contenere aree che non coprono il punto. */
    List<T> candidati(String nomeMondo, int x, int z) {
        var gr = grandi.get(nomeMondo);
        var griglia = perMondo.get(nomeMondo);
        // The same shift as in aggiungi, so a point maps to the cell its areas were filed under.
        var celle = griglia == null ? null : griglia.get(chiave(x >> 4, z >> 4));

        // With no large areas, the stored cell list itself is returned, not a copy.
        if (gr == null || gr.isEmpty()) return celle == null ? List.of() : celle;
        if (celle == null || celle.isEmpty()) return gr;

        // A new list is built only when both sources have entries.
        var tutti = new ArrayList<T>(celle.size() + gr.size());
        tutti.addAll(celle);
        tutti.addAll(gr);
        return tutti;
    }

    int aree() { return iscritte.size(); }

    private void scarta(List<T> lista, T area) {
        // Matches by reference and removes every occurrence.
        for (Iterator<T> it = lista.iterator(); it.hasNext();)
            if (it.next() == area) it.remove();
    }

    static final int GRANDE = 128;

    /**
     * Cell x goes in the high 32 bits and z in the low ones. The mask stops a negative z from
     * sign-extending over x: x = 1, z = -1 gives 0x00000001FFFFFFFF.
     */
    private static long chiave(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /**
     * Inclusive cell bounds; for large areas they are zero and unused.
     */
    private record Zona(String nomeMondo, int cx0, int cz0, int cx1, int cz1, boolean grande) {}
}
