// Stand-in for the Paper API: Color, an RGB colour.
package org.bukkit;

public final class Color {
    public static final Color GRAY = fromRGB(0x808080), RED = fromRGB(0xFF0000), WHITE = fromRGB(0xFFFFFF), BLACK = fromRGB(0);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    /**
     * Extra high bits are dropped; Bukkit's fromRGB throws IllegalArgumentException instead.
     */
    public static Color fromRGB(int rgb) { return new Color(rgb); }
    public static Color fromRGB(int r, int g, int b) { return new Color((r & 255) << 16 | (g & 255) << 8 | (b & 255)); }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return String.format("#%06X", rgb); }
}
