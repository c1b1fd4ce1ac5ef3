// Stand-in for WorldGuard: the flags known by name (case-insensitive); closed once WorldGuard is enabled.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class FlagRegistry {
    private final Map<String, Flag<?>> flag = new LinkedHashMap<>();
    private boolean chiuso;

    public void register(Flag<?> f) {
        if (chiuso) throw new IllegalStateException("New flags cannot be registered at this time");
        String id = f.getName().toLowerCase(Locale.ROOT);
        if (flag.containsKey(id)) throw new FlagConflictException("A flag already exists by the name " + id);
        flag.put(id, f);
    }
    public Flag<?> get(String nome) { return flag.get(nome.toLowerCase(Locale.ROOT)); }
    public Iterable<Flag<?>> getAll() { return flag.values(); }
    public void chiudi() { chiuso = true; }
}
