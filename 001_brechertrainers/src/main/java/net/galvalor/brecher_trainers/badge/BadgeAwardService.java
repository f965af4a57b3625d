/*
 * Grants gym badges to players from a BadgeGrantSnapshot. award checks that the recipient matches,
 * builds the badge item, and records it in the player's league ledger. Only a fresh record leads
 * to delivery and a success message; if the grant is already recorded or the ledger is full, award
 * returns false and delivers nothing. reissue skips the ledger and delivers a newly built item.
 * Delivery drops whatever the inventory could not hold at the player.
 */
package net.galvalor.brecher_trainers.badge;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.item.GymBadgeItem;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.MessageHelper;

public final class BadgeAwardService {
    private BadgeAwardService() {
    }

    public static boolean award(ServerPlayer player, BadgeGrantSnapshot grant) {
        if (!player.getUUID().equals(grant.playerUUID())) {
            throw new IllegalArgumentException("Badge grant player does not match recipient");
        }
        // The item is minted before the ledger claim; if the claim is refused, the stack is simply
        // never delivered.
        ItemStack badge = mint(grant);
        // The name is captured here because adding the stack to the inventory can shrink it to
        // empty.
        Component badgeName = badge.getHoverName().copy();

        LeaguePlayerData data = Services.playerData().getLeagueData(player);
        LeaguePlayerData.BadgeRecordResult claim = claimLedger(data, grant);
        // The ledger already holds this gym's record, so no duplicate item or message is sent.
        if (claim == LeaguePlayerData.BadgeRecordResult.ALREADY_RECORDED) {
            return false;
        }
        if (claim == LeaguePlayerData.BadgeRecordResult.LEDGER_FULL) {
            Constants.LOG.error("[BadgeAward] Refused badge for player {} at gym {} because the ledger reached {} entries",
                    player.getUUID(), grant.gymUUID(), LeaguePlayerData.MAX_EARNED_BADGES);
            MessageHelper.sendError(player, "error.brecher_trainers.badge.ledger_full",
                    LeaguePlayerData.MAX_EARNED_BADGES);
            return false;
        }
        deliver(player, badge);
        MessageHelper.sendSuccess(player, "message.brecher_trainers.badge_awarded", badgeName, grant.gymName());
        return true;
    }

    /**
     * Builds an EarnedBadge from the snapshot (badge id as a string, generation, completion time
     * and gym name) and records it under the gym UUID.
     */
    static LeaguePlayerData.BadgeRecordResult claimLedger(LeaguePlayerData data, BadgeGrantSnapshot grant) {
        LeaguePlayerData.EarnedBadge earned = new LeaguePlayerData.EarnedBadge(grant.badgeId().toString(),
                grant.generation(), grant.completedAtMs(), grant.gymName());
        return data.recordBadgeResult(grant.gymUUID(), earned);
    }

    /**
     * Never touches the ledger, so each call hands out another badge item.
     */
    public static void reissue(ServerPlayer player, BadgeGrantSnapshot grant) {
        deliver(player, mint(grant));
    }

    private static ItemStack mint(BadgeGrantSnapshot grant) {
        // An unknown badge id gives a null definition, which is passed on to GymBadgeItem.mint as
        // it is.
        BadgeDefinition definition = BadgeDefinitionRegistry.get(grant.badgeId()).orElse(null);
        return GymBadgeItem.mint(definition, grant);
    }

    private static void deliver(ServerPlayer player, ItemStack badge) {
        // When add cannot place everything, the unplaced remainder stays in the stack; the isEmpty
        // check makes sure only that remainder is dropped.
        if (!player.getInventory().add(badge) && !badge.isEmpty()) {
            player.drop(badge, false);
            MessageHelper.sendInfo(player, "message.brecher_trainers.badge_dropped");
        }
    }
}
