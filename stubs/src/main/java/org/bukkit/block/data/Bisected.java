// Stand-in for the Paper API: Bisected, a block of two halves.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }

    Half getHalf();
}
