package net.galvalor.brecher_trainers.api.trainer;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

/** Supplies the battle AI a trainer fights with. */
public interface BattleAiPolicy {
    /**
     * Returns a Cobblemon type directly, unlike the version-neutral trainer interfaces.
     */
    BattleAI battleAi();
}
