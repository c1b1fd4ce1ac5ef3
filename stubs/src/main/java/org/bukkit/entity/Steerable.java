// Stand-in for the Paper API: Steerable, the trait of entities ridden with a saddle.
package org.bukkit.entity;

public interface Steerable {
    boolean hasSaddle();
}
