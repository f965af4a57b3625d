/*
 * Runs a gym controller's reset, deciding between skipping, deferring, prompting nearby players or
 * resetting at once. initiate checks in that order and, when it waits, arms the auto-reset timer
 * in GymRegistrySavedData and shows the timer display. When the armed timer calls initiate again,
 * the prompts registered earlier in PendingTeleportManager are found and execute runs. execute
 * hands the controller a callback that moves players who accepted or were registered
 * automatically. Prompts are cleared only inside that callback, so a failed attempt keeps them for
 * the retry.
 */
package net.galvalor.brecher_trainers.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.teleport.PendingTeleportManager;
import net.galvalor.brecher_trainers.util.MessageHelper;

import org.jetbrains.annotations.Nullable;

final class ControllerResetLifecycle {

    /**
     * Owner of this helper; level, position and gym UUID are read from it, and the reset itself is
     * delegated to it.
     */
    private final GymControllerBlockEntity controller;

    ControllerResetLifecycle(GymControllerBlockEntity controller) {
        this.controller = controller;
    }

    /**
     * Does nothing off the server or for a controller with no gym UUID, so only server-side calls
     * on registered gyms can reset.
     */
    void initiate(String triggerType) {
        if (!(controller.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        UUID gymUUID = controller.getGymUUID();
        if (gymUUID == null) {
            return;
        }

        Constants.LOG.info("[AutoReset] Initiating {} reset for gym {} at {}", triggerType, gymUUID, controller.getBlockPos());

        // A gym that needs no reset is disarmed and has its idle activity cleared, so the armed
        // timer does not fire again for it.
        if (!controller.needsReset()) {
            Constants.LOG.info("[AutoReset] Gym {} is already pristine, skipping reset", gymUUID);
            GymRegistrySavedData registry = GymRegistrySavedData.get(serverLevel);
            registry.disarmAutoReset(gymUUID);
            registry.clearIdleActivity(gymUUID);
            controller.removeTimerDisplay();
            return;
        }

        PendingTeleportManager teleportManager = PendingTeleportManager.get();
        // Prompts already present mean an earlier call asked players and its waiting time has
        // passed. The reset runs now with whatever decisions are recorded.
        if (teleportManager.hasPromptsForGym(gymUUID)) {
            execute(serverLevel, gymUUID);
            return;
        }

        LeagueConfigSnapshot config = LeagueConfig.get();
        if (config.isAutoResetTeleportEnabled()) {
            boolean requireConsent = config.isTeleportRequireConsent();
            long timeoutMillis = config.getTeleportConsentTimeoutSeconds() * 1000L;
            int prepared = preparePlayers(serverLevel, gymUUID, requireConsent, timeoutMillis);
            // A negative count means no safe position was found, so the reset is put off by the
            // warning delay rather than leaving players stranded.
            if (prepared < 0) {
                long retryDelayMillis = config.getAutoResetWarningSeconds() * 1000L;
                GymRegistrySavedData.get(serverLevel).armAutoReset(gymUUID, retryDelayMillis);
                controller.spawnOrUpdateTimerDisplay(retryDelayMillis);
                return;
            } else if (prepared > 0 && requireConsent) {
                long resetDelayMillis = resetDelayMillis(config.getAutoResetWarningSeconds(), config.getTeleportConsentTimeoutSeconds());
                GymRegistrySavedData.get(serverLevel).armAutoReset(gymUUID, resetDelayMillis);
                controller.spawnOrUpdateTimerDisplay(resetDelayMillis);
                Constants.LOG.info("[AutoReset] Prompted {} players, reset scheduled in {} seconds", prepared, resetDelayMillis / 1000L);
                return;
            }
        }

        execute(serverLevel, gymUUID);
    }

    private void execute(ServerLevel serverLevel, UUID gymUUID) {
        Constants.LOG.info("[AutoReset] Executing reset for gym {}", gymUUID);
        // If the controller reports that the reset did not run, the retry is armed with the
        // warning delay and the prompts stay in place for it.
        if (!controller.resetGym(() -> {
            if (!processPendingTeleports(serverLevel, gymUUID)) {
                return false;
            }
            PendingTeleportManager.get().clearForGym(gymUUID);
            return true;
        })) {
            long retryDelayMillis = LeagueConfig.get().getAutoResetWarningSeconds() * 1000L;
            GymRegistrySavedData.get(serverLevel).armAutoReset(gymUUID, retryDelayMillis);
            controller.spawnOrUpdateTimerDisplay(retryDelayMillis);
            Constants.LOG.warn("[AutoReset] Reset did not run for gym {} (in flight or unavailable); preserving prompts and retrying in {} seconds",
                gymUUID, retryDelayMillis / 1000L);
            return;
        }
        // The reset that ran has removed and disarmed the timer.
        broadcastComplete(serverLevel);
    }

    /**
     * Works in two passes: it collects every teleport first and moves players afterwards. A single
     * missing safe position therefore returns false before anyone has been moved.
     */
    private boolean processPendingTeleports(ServerLevel serverLevel, UUID gymUUID) {
        PendingTeleportManager teleportManager = PendingTeleportManager.get();
        List<TeleportAction> actions = new ArrayList<>();
        for (UUID playerUUID : teleportManager.getPlayersWithPendingPrompts(gymUUID)) {
            PendingTeleportManager.PendingTeleport pending = teleportManager.get(playerUUID, gymUUID);
            if (pending == null) {
                continue;
            }

            PendingTeleportManager.TeleportDecision decision = pending.decision();
            // A player who never answered is treated as TIMEOUT, which is not a teleporting
            // decision.
            if (decision == null) {
                decision = PendingTeleportManager.TeleportDecision.TIMEOUT;
            }

            boolean shouldTeleport = decision == PendingTeleportManager.TeleportDecision.ACCEPTED
                || decision == PendingTeleportManager.TeleportDecision.AUTO;
            if (!shouldTeleport) {
                continue;
            }

            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(playerUUID);
            // Players who are offline or in another dimension are skipped rather than failing the
            // reset.
            if (player == null || player.serverLevel() != serverLevel) {
                continue;
            }

            // The position stored with the prompt is checked again because the blocks may have
            // changed since prompting. If it no longer passes, a new search is run.
            BlockPos safePos = isSafeTeleportPosition(serverLevel, pending.safePos())
                ? pending.safePos()
                : findSafePosition();
            if (safePos == null) {
                MessageHelper.sendError(player, "error.brecher_trainers.no_safe_teleport");
                Constants.LOG.warn("[AutoReset] Could not teleport {} - no safe position found", player.getName().getString());
                return false;
            }

            actions.add(new TeleportAction(player, safePos));
        }

        for (TeleportAction action : actions) {
            ServerPlayer player = action.player();
            BlockPos safePos = action.safePos();
            // Adding 0.5 on X and Z puts the player in the middle of the block column.
            player.teleportTo(safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5);
            Constants.LOG.info("[AutoReset] Teleported {} to safe position {}", player.getName().getString(), safePos);
        }
        return true;
    }

    private void broadcastComplete(ServerLevel serverLevel) {
        Component message = Component.translatable("message.brecher_trainers.auto_reset_complete")
            .withStyle(ChatFormatting.GREEN);
        BlockPos origin = controller.getBlockPos();

        for (ServerPlayer player : serverLevel.players()) {
            // 4096 is 64 squared, so only players within 64 blocks of the controller position get
            // the message.
            if (player.distanceToSqr(origin.getX(), origin.getY(), origin.getZ()) < 4096) {
                player.sendSystemMessage(message);
            }
        }
    }

    /**
     * Always asks for consent with the configured timeout. The -1 "no safe position" result is
     * clamped to 0, so callers only get a count.
     */
    int promptPlayers() {
        if (controller.getLevel() instanceof ServerLevel serverLevel) {
            UUID gymUUID = controller.getGymUUID();
            if (gymUUID == null) {
                return 0;
            }

            LeagueConfigSnapshot config = LeagueConfig.get();
            return Math.max(0, preparePlayers(serverLevel, gymUUID, true, config.getTeleportConsentTimeoutSeconds() * 1000L));
        }
        return 0;
    }

    /**
     * The first pass counts online players in this level. When there are none it returns 0 without
     * searching, so an empty gym never causes a deferral. The same safe position is shared by
     * every player prepared.
     */
    private int preparePlayers(ServerLevel serverLevel, UUID gymUUID, boolean promptForConsent, long timeoutMillis) {
        Set<UUID> gymPlayers = GymSessionManager.get().getPlayerUUIDsForGym(gymUUID);
        int onlineCount = 0;
        for (UUID playerId : gymPlayers) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(playerId);
            if (player != null && player.serverLevel() == serverLevel) {
                onlineCount++;
            }
        }
        if (onlineCount == 0) {
            return 0;
        }

        BlockPos safePos = findSafePosition();
        if (safePos == null) {
            Constants.LOG.warn("[TeleportConsent] Deferring reset - no safe position found for gym at {}", controller.getBlockPos());
            return -1;
        }

        PendingTeleportManager teleportManager = PendingTeleportManager.get();
        int prepared = 0;

        for (UUID playerId : gymPlayers) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(playerId);
            if (player == null || player.serverLevel() != serverLevel) {
                continue;
            }

            if (promptForConsent) {
                teleportManager.registerPrompt(playerId, gymUUID, safePos, timeoutMillis);
                sendPrompt(player);
            } else {
                teleportManager.registerAutomatic(playerId, gymUUID, safePos);
            }
            prepared++;
        }

        Constants.LOG.info(promptForConsent
            ? "[TeleportConsent] Sent {} teleport prompts for gym {}"
            : "[AutoReset] Prepared {} automatic teleports for gym {}",
            prepared, gymUUID);

        return prepared;
    }

    private void sendPrompt(ServerPlayer player) {
        Component yes = Component.literal("[Yes]").withStyle(style -> style
            .withColor(ChatFormatting.GREEN)
            .withBold(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/gym:accept"))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                Component.translatable("message.brecher_trainers.teleport_yes_hover"))));

        Component no = Component.literal("[No]").withStyle(style -> style
            .withColor(ChatFormatting.RED)
            .withBold(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/gym:decline"))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                Component.translatable("message.brecher_trainers.teleport_no_hover"))));

        Component message = Component.empty()
            .append(Component.translatable("message.brecher_trainers.teleport_prompt")
                .withStyle(ChatFormatting.YELLOW))
            .append(" ")
            .append(yes)
            .append(" ")
            .append(no);

        player.sendSystemMessage(message);
    }

    @Nullable
    BlockPos findSafePosition() {
        Level level = controller.getLevel();
        BlockPos controllerPos = controller.getBlockPos();

        if (level == null) {
            Constants.LOG.warn("Cannot find safe teleport position - level is null for controller at {}", controllerPos);
            return null;
        }

        for (int radius = 3; radius <= 10; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) == radius || Math.abs(z) == radius) {
                        for (int yOffset : new int[]{0, -1, -2, -3, 1, 2, 3}) {
                            BlockPos candidate = controllerPos.offset(x, yOffset, z);
                            if (isSafeTeleportPosition(level, candidate)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }

        Constants.LOG.warn("Could not find safe teleport position near {}", controllerPos);
        return null;
    }

    /**
     * Negative inputs are clamped to zero before the larger value is taken. For example, (30, 45)
     * gives 45000 ms and (-5, -1) gives 0.
     */
    static long resetDelayMillis(int warningSeconds, int timeoutSeconds) {
        return Math.max(Math.max(0, warningSeconds), Math.max(0, timeoutSeconds)) * 1000L;
    }

    /**
     * The feet and head cells must be free of collision and fluid, and the block below must have a
     * sturdy top face. Any unloaded cell, or a position outside the world border, counts as
     * unsafe, so chunks are never loaded by the check.
     */
    private static boolean isSafeTeleportPosition(Level level, @Nullable BlockPos pos) {
        if (pos == null || !level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }

        BlockPos above = pos.above();
        BlockPos below = pos.below();
        return level.isLoaded(above)
            && level.isLoaded(below)
            && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
            && level.getFluidState(pos).isEmpty()
            && level.getBlockState(above).getCollisionShape(level, above).isEmpty()
            && level.getFluidState(above).isEmpty()
            && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * Pairs a player with a checked destination for the second pass of processPendingTeleports.
     */
    private record TeleportAction(ServerPlayer player, BlockPos safePos) {}
}
