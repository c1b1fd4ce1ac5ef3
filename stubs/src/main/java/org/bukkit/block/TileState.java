// Stand-in for the Paper API: TileState, a block entity state (chests, signs, skulls...) with persistent data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public interface TileState extends BlockState {
    PersistentDataContainer getPersistentDataContainer();
}
