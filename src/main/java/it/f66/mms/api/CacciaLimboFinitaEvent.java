/*
 * Bukkit event that hands listeners the player who finished CacciaLimbo and an int colpi value,
 * both fixed at construction.
 */
package it.f66.mms.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player finishes CacciaLimbo.
 */
public final class CacciaLimboFinitaEvent extends Event {

    /**
     * A single static list shared by all instances, so listeners registered for this event type
     * receive every firing.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final int colpi;

    public CacciaLimboFinitaEvent(Player player, int colpi) {
        this.player = player;
        this.colpi = colpi;
    }

    /** The player who finished CacciaLimbo. */
    public Player getPlayer() { return player; }

    public int getColpi() { return colpi; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Bukkit locates handlers through this static method when registering listeners.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
