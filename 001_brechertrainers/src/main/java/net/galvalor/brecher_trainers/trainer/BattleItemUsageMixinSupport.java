package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Support methods called from the Cobblemon battle item mixin.
 */
public final class BattleItemUsageMixinSupport {
    private BattleItemUsageMixinSupport() {
    }

    /**
     * Attempts to claim one battle item. Returns false and sends the reason if the
     * battle's configured item-use limit is exhausted.
     */
    public static boolean tryClaim(BattleActor actor, ServerPlayer player) {
        BattleItemUsageTracker.ClaimResult claim =
            BattleItemUsageTracker.tryClaim(actor.getBattle().getBattleId(), player.getUUID(), 1);
        // A null claim is treated like an allowed one, so the item goes through.
        if (claim == null || claim.allowed()) {
            return true;
        }
        String message;
        // A limit of zero means items are off for the whole battle, so it gets its own message
        // rather than the exhausted-limit one.
        if (claim.maximumUses() == 0) {
            message = "Battle items are disabled for this battle.";
        } else {
            message = "This battle allows at most " + claim.maximumUses() + " battle item uses.";
        }
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * Submits an already-authorized item action and refunds its claim if the
     * battle rejects the action.
     */
    public static void forceChoose(BattleActor actor, ShowdownActionResponse response, UUID claimingPlayerId) {
        try {
            actor.forceChoose(response);
        } catch (RuntimeException rejected) {
            BattleItemUsageTracker.refund(actor.getBattle().getBattleId(), claimingPlayerId, 1);
            throw rejected;
        }
    }
}
