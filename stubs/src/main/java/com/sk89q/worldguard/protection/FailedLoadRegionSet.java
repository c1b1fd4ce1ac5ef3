// Stand-in for WorldGuard: the answer for a world whose regions are not loaded.
package com.sk89q.worldguard.protection;

import java.util.List;

public final class FailedLoadRegionSet extends ApplicableRegionSet {
    private static final FailedLoadRegionSet ISTANZA = new FailedLoadRegionSet();
    private FailedLoadRegionSet() { super(List.of()); }
    public static FailedLoadRegionSet getInstance() { return ISTANZA; }
}
