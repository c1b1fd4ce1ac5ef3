// Stand-in for the Paper API: DamageScaling.
package org.bukkit.damage;

public enum DamageScaling { NEVER, WHEN_CAUSED_BY_LIVING_NON_PLAYER, ALWAYS }
