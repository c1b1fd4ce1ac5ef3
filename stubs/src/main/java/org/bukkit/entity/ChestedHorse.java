// Stand-in for the Paper API: ChestedHorse, the trait of horses that can carry a chest.
package org.bukkit.entity;

public interface ChestedHorse {
    boolean isCarryingChest();
}
