// Stand-in for the Paper API: Ageable, the trait of entities that can be babies.
package org.bukkit.entity;

public interface Ageable {
    void setAdult();
}
