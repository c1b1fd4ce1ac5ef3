// Stand-in for the Paper API: SoundGroup, the sounds of a block material.
package org.bukkit;

public final class SoundGroup {
    private final Sound step;

    SoundGroup(Sound step) { this.step = step; }

    public Sound getStepSound() { return step; }
}
