// Stand-in for Cobblemon's MoveActionResponse: use the named move.
package com.cobblemon.mod.common.battles;

public final class MoveActionResponse extends ShowdownActionResponse {
    private final String moveName;

    public MoveActionResponse(String moveName) { this.moveName = moveName; }

    public String getMoveName() { return moveName; }
}
