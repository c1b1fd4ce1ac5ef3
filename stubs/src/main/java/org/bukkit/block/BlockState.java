// Stand-in for the Paper API: BlockState, a copy of a block that update() writes back.
package org.bukkit.block;

public interface BlockState {
    /** Writes the copy back (force: even where the block has changed type meanwhile). */
    boolean update(boolean force, boolean applyPhysics);
}
