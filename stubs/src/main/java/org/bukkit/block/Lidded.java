// Stand-in for the Paper API: Lidded, a block whose lid opens (chests, barrels, shulker boxes).
package org.bukkit.block;

public interface Lidded {
    void open();
    void close();
}
