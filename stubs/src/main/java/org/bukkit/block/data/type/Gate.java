// Stand-in for the Paper API: Gate, a fence gate.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;

public interface Gate extends Directional, Openable {}
