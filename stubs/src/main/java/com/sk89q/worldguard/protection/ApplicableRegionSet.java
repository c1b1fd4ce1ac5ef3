// Stand-in for WorldGuard: the regions that apply to a point or a box, with the flag query.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;
import java.util.List;

public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regioni;
    public ApplicableRegionSet(List<ProtectedRegion> regioni) { this.regioni = regioni; }
    public int size() { return regioni.size(); }
    @Override public Iterator<ProtectedRegion> iterator() { return regioni.iterator(); }

    /** DENY in una regione vince su ALLOW; senza valori, il predefinito delle flag. Il soggetto non conta qui. */
    public StateFlag.State queryState(Object soggetto, StateFlag... flag) {
        StateFlag.State esito = null;
        for (StateFlag f : flag) {
            for (ProtectedRegion r : regioni) {
                StateFlag.State v = r.getFlag(f);
                if (v == StateFlag.State.DENY) return v;
                if (v != null) esito = v;
            }
        }
        if (esito != null) return esito;
        for (StateFlag f : flag) {
            if (f.getDefault() == StateFlag.State.DENY) return StateFlag.State.DENY;
            if (f.getDefault() != null) esito = f.getDefault();
        }
        return esito;
    }
}
