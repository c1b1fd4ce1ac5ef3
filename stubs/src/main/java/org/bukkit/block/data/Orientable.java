// Stand-in for the Paper API: Orientable, a block along an axis (logs, pillars, chains).
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {
    Axis getAxis();
}
