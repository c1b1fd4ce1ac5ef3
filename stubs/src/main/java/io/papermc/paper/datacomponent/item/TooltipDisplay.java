// Stand-in for the Paper API: TooltipDisplay, which components an item's tooltip hides.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TooltipDisplay {
    /**
     * Only hidden components are kept here; Paper's TooltipDisplay also has a flag that hides the
     * whole tooltip.
     */
    private final Set<DataComponentType> hidden;

    private TooltipDisplay(Set<DataComponentType> hidden) { this.hidden = Collections.unmodifiableSet(hidden); }

    public static Builder tooltipDisplay() { return new Builder(); }
    @Override public boolean equals(Object o) { return o instanceof TooltipDisplay t && t.hidden.equals(hidden); }
    @Override public int hashCode() { return hidden.hashCode(); }

    public static final class Builder {
        private final Set<DataComponentType> hidden = new LinkedHashSet<>();

        public Builder addHiddenComponents(DataComponentType... types) { Collections.addAll(hidden, types); return this; }
        public TooltipDisplay build() { return new TooltipDisplay(new LinkedHashSet<>(hidden)); }
    }
}
