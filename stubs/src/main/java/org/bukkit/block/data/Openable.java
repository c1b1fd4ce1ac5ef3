// Stand-in for the Paper API: Openable, a block that opens (doors, trapdoors, gates, barrels).
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();
    void setOpen(boolean open);
}
