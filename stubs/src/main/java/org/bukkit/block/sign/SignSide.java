// Stand-in for the Paper API: SignSide, the four lines of one face of a sign.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    void line(int index, Component line);
    void setGlowingText(boolean glowing);
}
