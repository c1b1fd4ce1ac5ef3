// Stand-in for the Paper API: GameRule, a world rule with its default value.
package org.bukkit;

public final class GameRule<T> {
    private final String name;
    private final T predefinito;

    GameRule(String name, T predefinito) {
        this.name = name;
        this.predefinito = predefinito;
    }

    public T getDefault() { return predefinito; }
    @Override public String toString() { return name; }
}
