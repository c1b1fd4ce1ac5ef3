// Stand-in for the Paper API: DataComponentType, a named component of an item.
package io.papermc.paper.datacomponent;

public class DataComponentType {
    private final String name;

    DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return "minecraft:" + name; }

    /** A component that carries a value of type T. */
    public static class Valued<T> extends DataComponentType {
        Valued(String name) { super(name); }
    }
}
