// Stand-in for Cobblemon's PersistentStatusContainer: the status a Pokémon has and how long it lasts.
package com.cobblemon.mod.common.pokemon.status;

public final class PersistentStatusContainer {
    private final PersistentStatus status;
    private int secondsLeft;

    public PersistentStatusContainer(PersistentStatus status, int secondsLeft) {
        this.status = status;
        this.secondsLeft = secondsLeft;
    }

    public PersistentStatus getStatus() { return status; }

    public int getSecondsLeft() { return secondsLeft; }

    public void setSecondsLeft(int secondsLeft) { this.secondsLeft = secondsLeft; }
}
