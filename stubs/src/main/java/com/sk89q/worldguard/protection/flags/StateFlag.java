// Stand-in for WorldGuard: a flag that is allowed or denied.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }
    private final State predefinito;
    public StateFlag(String nome, boolean predefinito) {
        super(nome);
        this.predefinito = predefinito ? State.ALLOW : null;
    }
    public State getDefault() { return predefinito; }
}
