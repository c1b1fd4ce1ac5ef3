// Stand-in for WorldEdit: a world as WorldEdit sees it (only its name is kept).
package com.sk89q.worldedit.world;

public final class World {
    private final String nome;
    public World(String nome) { this.nome = nome; }
    public String getName() { return nome; }
}
