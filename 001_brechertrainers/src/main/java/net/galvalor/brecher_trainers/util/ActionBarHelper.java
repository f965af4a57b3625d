package net.galvalor.brecher_trainers.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Helper class for sending short notifications to players.
 * Used for transient messages like LP gains, cap warnings, etc.
 */
public class ActionBarHelper {

    /**
     * Send an action bar notification showing LP gained and session total.
     *
     * @param player The player to notify
     * @param amount Amount of LP gained (not final LP)
     * @param source Source description
     * @param sessionTotal Total LP gained this session
     */
    public static void sendLPGainWithTotal(ServerPlayer player, int amount, String source, int sessionTotal) {
        // A null player or a gain of zero or less sends nothing, so the action bar never shows an
        // empty or negative gain.
        if (player == null || amount <= 0) {
            return;
        }

        // The arguments fill the key's placeholders in this order: amount, source, then session
        // total.
        Component message = Component.translatable("actionbar.brecher_trainers.lp_gain_total",
            amount, source, sessionTotal)
            .withStyle(ChatFormatting.GREEN);

        player.displayClientMessage(message, true); // true = action bar
    }

    /**
     * Send an action bar notification when LP cap is reached.
     *
     * @param player The player to notify
     */
    public static void sendLPCapWarning(ServerPlayer player) {
        if (player == null) {
            return;
        }

        Component message = Component.translatable("actionbar.brecher_trainers.lp_cap")
            .withStyle(ChatFormatting.YELLOW);

        player.displayClientMessage(message, true); // true = action bar
    }

    /**
     * Send a session completion notification in chat.
     *
     * @param player The player who completed the session
     * @param totalLP Total LP gained
     * @param gymName Name of the gym completed
     */
    public static void sendSessionComplete(ServerPlayer player, int totalLP, String gymName) {
        if (player == null) {
            return;
        }

        // This goes to chat rather than the action bar, so it stays in the chat history after the
        // action bar message is replaced.
        Component message = Component.translatable("actionbar.brecher_trainers.session_complete",
            totalLP, gymName)
            .withStyle(ChatFormatting.GREEN);

        player.displayClientMessage(message, false); // false = chat (not action bar)
    }

    /**
     * Send a warning that the player needs more engagement.
     *
     * @param player The player to notify
     * @param requiredPercent The required engagement percentage
     * @param requiredSeconds The required engagement time in seconds
     */
    public static void sendMinEngagementWarning(ServerPlayer player, int requiredPercent, long requiredSeconds) {
        if (player == null) {
            return;
        }

        // The arguments fill the key's placeholders in order: percent first, then seconds.
        Component message = Component.translatable("brecher_trainers.puzzle.min_engagement",
            requiredPercent, requiredSeconds)
            .withStyle(ChatFormatting.YELLOW);

        player.displayClientMessage(message, true); // true = action bar
    }
}
