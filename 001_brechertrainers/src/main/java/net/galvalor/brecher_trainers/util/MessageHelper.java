package net.galvalor.brecher_trainers.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Utility for sending styled messages to players.
 * Consolidates all message sending with consistent color conventions:
 * - GREEN for success
 * - RED for errors
 * - YELLOW for warnings
 * - GRAY for neutral/info
 */
public class MessageHelper {

    // =========================================================================
    // Core Message Sending
    // =========================================================================

    /**
     * Sends a success message (green).
     */
    public static void sendSuccess(ServerPlayer player, String translationKey, Object... args) {
        // A null player is silently ignored, so callers can pass a possibly absent player without
        // their own check. The same rule holds for every send method in this class.
        if (player == null) {
            return;
        }
        // Arguments fill the translation key's placeholders in order. A key with no placeholders
        // ignores them.
        MutableComponent message = Component.translatable(translationKey, formatArgs(args))
                .withStyle(ChatFormatting.GREEN);
        player.sendSystemMessage(message);
    }

    /**
     * Sends an error message (red).
     */
    public static void sendError(ServerPlayer player, String translationKey, Object... args) {
        if (player == null) {
            return;
        }
        MutableComponent message = Component.translatable(translationKey, formatArgs(args))
                .withStyle(ChatFormatting.RED);
        player.sendSystemMessage(message);
    }

    /**
     * Sends a warning message (yellow).
     */
    public static void sendWarning(ServerPlayer player, String translationKey, Object... args) {
        if (player == null) {
            return;
        }
        MutableComponent message = Component.translatable(translationKey, formatArgs(args))
                .withStyle(ChatFormatting.YELLOW);
        player.sendSystemMessage(message);
    }

    /**
     * Sends an info/neutral message (gray).
     */
    public static void sendInfo(ServerPlayer player, String translationKey, Object... args) {
        if (player == null) {
            return;
        }
        MutableComponent message = Component.translatable(translationKey, formatArgs(args))
                .withStyle(ChatFormatting.GRAY);
        player.sendSystemMessage(message);
    }

    // =========================================================================
    // Action Bar Messages (short-lived, above hotbar)
    // =========================================================================

    /**
     * Sends a message to the player's action bar (white text).
     * This is a thin wrapper around player.displayClientMessage(component, true).
     */
    public static void sendActionBar(ServerPlayer player, String translationKey, Object... args) {
        if (player == null) return;
        MutableComponent message = Component.translatable(translationKey, formatArgs(args))
                .withStyle(ChatFormatting.WHITE);
        // The true flag sends to the action bar instead of chat, so the text replaces any current
        // action-bar message and is not kept in chat history.
        player.displayClientMessage(message, true);
    }

    /**
     * Sends a success message to the action bar (green, above hotbar).
     * Use for quick confirmations that don't need to persist in chat.
     */
    public static void sendActionBarSuccess(ServerPlayer player, String translationKey, Object... args) {
        if (player == null) return;
        MutableComponent message = Component.translatable(translationKey, formatArgs(args))
                .withStyle(ChatFormatting.GREEN);
        player.displayClientMessage(message, true);
    }

    /**
     * Sends an error message to the action bar (red, above hotbar).
     * Use for quick errors that don't need to persist in chat.
     */
    public static void sendActionBarError(ServerPlayer player, String translationKey, Object... args) {
        if (player == null) return;
        MutableComponent message = Component.translatable(translationKey, formatArgs(args))
                .withStyle(ChatFormatting.RED);
        player.displayClientMessage(message, true);
    }

    // =========================================================================
    // Component-based Messages (for complex multi-part messages)
    // =========================================================================

    /**
     * Sends a pre-built Component to a player as an error (copied and styled red).
     * Use for pre-built complex messages.
     */
    public static void sendError(ServerPlayer player, Component message) {
        if (player == null) {
            return;
        }
        // Copying first puts the red style on a new component, so the caller's instance keeps its
        // own style and can be reused.
        player.sendSystemMessage(message.copy().withStyle(ChatFormatting.RED));
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static Object[] formatArgs(Object[] args) {
        // Only an explicit null array reaches this branch, since a call with no arguments already
        // passes an empty array. Replacing it keeps the translatable component from receiving null
        // arguments.
        return args == null ? new Object[0] : args;
    }
}
