// Stand-in for Cobblemon's BattleMessage: one line of Showdown output.
package com.cobblemon.mod.common.api.battles.interpreter;

public final class BattleMessage {
    private final String rawMessage;

    public BattleMessage(String rawMessage) { this.rawMessage = rawMessage; }

    public String getRawMessage() { return rawMessage; }

    @Override
    public String toString() { return rawMessage; }
}
