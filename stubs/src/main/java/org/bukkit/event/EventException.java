// Stand-in for the Paper API: thrown by an executor whose handler failed.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
