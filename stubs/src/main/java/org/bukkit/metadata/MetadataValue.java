// Stand-in for the Paper API: MetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    Plugin getOwningPlugin();

    default String asString() { Object v = value(); return v == null ? "" : v.toString(); }
    /**
     * Other non-null values give false, Bukkit true.
     */
    default boolean asBoolean() { Object v = value(); return v instanceof Boolean b ? b : v instanceof Number n ? n.intValue() != 0 : v instanceof String s && Boolean.parseBoolean(s); }
}
