// Stand-in for the Paper API: LightningStrike, here the visual effect only, gone after a few ticks.
package org.bukkit.entity;

import org.bukkit.Location;

public class LightningStrike extends Entity {
    public LightningStrike(Location at) { super(at); }


    @Override
    public void tick() {
        super.tick();
        if (getTicksLived() >= 3) remove();
    }
}
