// Stand-in for WorldGuard: a flag name already taken.
package com.sk89q.worldguard.protection.flags.registry;

public class FlagConflictException extends RuntimeException {
    public FlagConflictException(String messaggio) { super(messaggio); }
}
