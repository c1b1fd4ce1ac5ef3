// Stand-in for the Paper API: NumberConversions.
package org.bukkit.util;

public final class NumberConversions {
    private NumberConversions() {}

    public static int floor(double d) { return (int) Math.floor(d); }
}
