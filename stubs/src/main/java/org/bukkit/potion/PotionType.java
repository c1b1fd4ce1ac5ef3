// Stand-in for the Paper API: PotionType (base potion of a potion item).
package org.bukkit.potion;

public enum PotionType { WATER, MUNDANE, THICK, AWKWARD }
