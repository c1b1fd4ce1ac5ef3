// Stand-in for the Paper API: Tameable, the trait of entities a player can tame.
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();
}
