// Stand-in for the Paper API: Sign, the text of a sign on its two sides.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    SignSide getSide(Side side);
    void setWaxed(boolean waxed);
}
