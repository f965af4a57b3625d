package net.galvalor.brecher_trainers.badge;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.item.GymBadgeItem;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Item creation, delivery, and player notification for a durable badge grant.
 */
public final class BadgeAwardService {

    private BadgeAwardService() {}

    /**
     * Award a badge to a player if the grant is not yet recorded in their ledger.
     *
     * <p>Returns whether a new badge was actually awarded.
     */
    public static boolean award(class_3222 player, BadgeGrantSnapshot grant) {
        // The grant must belong to the recipient; already recorded grants are a no-op.
        if (!player.method_5667().equals(grant.playerUUID())) {
            throw new IllegalArgumentException("Badge grant player does not match recipient");
        }

        // Minting comes before the ledger claim. If building the item throws, nothing has been
        // recorded and the grant can be attempted again.
        class_1799 badge = mint(grant);
        class_2561 badgeName = badge.method_7964().method_27661();

        LeaguePlayerData playerData = Services.playerData().getLeagueData(player);
        // Only a fresh record leads to delivery. A repeated grant or a full ledger returns false
        // and no item is handed out.
        var result = claimLedger(playerData, grant);
        if (result == LeaguePlayerData.BadgeRecordResult.ALREADY_RECORDED) {
            return false;
        }
        if (result == LeaguePlayerData.BadgeRecordResult.LEDGER_FULL) {
            Constants.LOG.error("[BadgeAward] Refused badge for player {} at gym {} because the ledger reached {} entries",
                player.method_5667(), grant.gymUUID(), 1024);
            MessageHelper.sendError(player, "error.brecher_trainers.badge.ledger_full",
                1024);
            return false;
        }
        deliver(player, badge);

        MessageHelper.sendSuccess(player, "message.brecher_trainers.badge_awarded",
            badgeName, grant.gymName());
        return true;
    }

    static LeaguePlayerData.BadgeRecordResult claimLedger(
        LeaguePlayerData playerData,
        BadgeGrantSnapshot grant
    ) {
        return playerData.recordBadgeResult(grant.gymUUID(),
            new LeaguePlayerData.EarnedBadge(
                grant.badgeId().toString(),
                grant.generation(),
                grant.completedAtMs(),
                grant.gymName(),
                grant.leagueId()));
    }

    /**
     * Reissue the badge item for an already-recorded grant.
     * The ledger is deliberately not consulted (or mutated).
     */
    public static void reissue(class_3222 player, BadgeGrantSnapshot grant) {
        // Each call hands out one more item, since nothing here checks whether the player still
        // holds one.
        deliver(player, mint(grant));
    }

    private static class_1799 mint(BadgeGrantSnapshot grant) {
        BadgeDefinition definition = BadgeDefinitionRegistry.get(grant.badgeId())
            .orElse(null);
        return GymBadgeItem.mint(definition, grant);
    }

    private static void deliver(class_3222 player, class_1799 badge) {
        // Add to inventory or drop at the player's feet
        if (!player.method_31548().method_7394(badge) && !badge.method_7960()) {
            player.method_7328(badge, false);
            MessageHelper.sendInfo(player, "message.brecher_trainers.badge_dropped");
        }
    }
}
