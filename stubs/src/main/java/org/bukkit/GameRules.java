// Stand-in for the Paper API: GameRules, the world rules that the plug-in reads.
package org.bukkit;

public final class GameRules {
    public static final GameRule<Boolean> PVP = new GameRule<>("pvp", true);

    private GameRules() {}
}
