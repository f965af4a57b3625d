package net.galvalor.brecher_trainers.impl.rct;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;
import com.gitlab.srcmc.rctapi.api.util.JTO;

import net.galvalor.brecher_trainers.api.trainer.BattleAiPolicy;
import net.galvalor.brecher_trainers.config.AIDifficulty;

/**
 * Supplies the {@link BattleAI} descriptors used for RCT trainer teams.
 */
final class RctBattleAiPolicy implements BattleAiPolicy {

    /**
     * One shared descriptor with the default RCT AI config; every call to descriptor() returns
     * this same instance.
     */
    private static final JTO<BattleAI> DESCRIPTOR = JTO.of(RCTBattleAI::new);

    /** The default RCT AI descriptor (for {@link RctTeamFactory}). */
    static JTO<BattleAI> descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public Object battleAiDescriptor() {
        return descriptor();
    }

    /**
     * RCT AI descriptor configured from the given {@link AIDifficulty}'s select margin, switch bias
     * and status-move bias.
     */
    static JTO<BattleAI> descriptor(AIDifficulty difficulty) {
        // The config is built once per call and captured by the supplier, so every AI the returned
        // descriptor creates gets the same config object.
        RCTBattleAIConfig cfg = new RCTBattleAIConfig.Builder()
                .withMaxSelectMargin(difficulty.getMaxSelectMargin())
                .withSwitchBias(difficulty.getSwitchBias())
                .withStatusMoveBias(difficulty.getStatusMoveBias())
                .build();
        return JTO.of(() -> new RCTBattleAI(cfg));
    }
}
