// Stand-in for the Paper API: Lightable, a block that is lit or not.
package org.bukkit.block.data;

public interface Lightable extends BlockData {
    boolean isLit();
    void setLit(boolean lit);
}
