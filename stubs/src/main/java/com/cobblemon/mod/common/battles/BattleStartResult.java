// Stand-in for Cobblemon's BattleStartResult: whether BattleRegistry.startBattle made a battle.
package com.cobblemon.mod.common.battles;

public abstract class BattleStartResult {
    BattleStartResult() {}
}
