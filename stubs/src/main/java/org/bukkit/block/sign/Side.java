// Stand-in for the Paper API: Side, the two faces of a sign.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
