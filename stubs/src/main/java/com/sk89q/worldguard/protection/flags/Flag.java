// Stand-in for WorldGuard: a region flag, known by its name.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {
    private final String nome;
    protected Flag(String nome) { this.nome = nome; }
    public String getName() { return nome; }
}
