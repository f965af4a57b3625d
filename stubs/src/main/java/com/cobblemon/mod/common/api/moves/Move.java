// Stand-in for Cobblemon's Move: a move a Pokémon knows, with its current PP and PP Up stages.
package com.cobblemon.mod.common.api.moves;

public final class Move {
    private final MoveTemplate template;
    private int currentPp;
    private int raisedPpStages;

    public Move(MoveTemplate template, int currentPp, int raisedPpStages) {
        this.template = template;
        this.currentPp = currentPp;
        this.raisedPpStages = raisedPpStages;
    }

    public MoveTemplate getTemplate() { return template; }

    public String getName() { return template.getName(); }

    public int getCurrentPp() { return currentPp; }

    public void setCurrentPp(int currentPp) { this.currentPp = Math.max(0, Math.min(getMaxPp(), currentPp)); }

    public int getRaisedPpStages() { return raisedPpStages; }

    public void setRaisedPpStages(int raisedPpStages) { this.raisedPpStages = raisedPpStages; }

    /** Each PP Up stage adds a fifth of the base PP. */
    public int getMaxPp() { return template.getPp() + raisedPpStages * template.getPp() / 5; }

    public Move copy() { return new Move(template, currentPp, raisedPpStages); }
}
