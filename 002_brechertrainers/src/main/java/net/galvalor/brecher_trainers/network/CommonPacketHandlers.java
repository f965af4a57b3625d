/*
 * Validates and carries out requests that players send from the gym, badge, reward-dispenser, shop
 * and teleport screens, and passes packets from the server into client-side data holders or a
 * client handler dispatcher. Server handlers combine several guards in varying order: a
 * world-authority check, a per-action rate limiter keyed by the player's UUID, a check that the
 * open menu still targets the same block entity at the packet's position, and an owner or
 * permission test. Only after these guards do they change block entities, the saved gym registry
 * or the player's points. The six rate limiters are static state shared by all players.
 * cleanupPlayer drops one player's entries and clearRateLimits empties every limiter.
 */
package net.galvalor.brecher_trainers.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.block.GymRewardDispenserBlock;
import net.galvalor.brecher_trainers.block.entity.GymAnchorBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.TradeOffer;
import net.galvalor.brecher_trainers.trainer.GymTrainerSpawner;
import net.galvalor.brecher_trainers.trainer.PreviewedChallenges;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.PacketRateLimiter;
import net.galvalor.brecher_trainers.util.PermissionHelper;

/**
 * Shared packet handlers for server-bound and client-bound packets.
 */
public final class CommonPacketHandlers {
    
    /**
     * No instance is created anywhere in this class, and every member is static, so handlers are
     * called through the class name.
     */
    private CommonPacketHandlers() {}
    
    // ==================== Rate Limiters ====================
    
    private static final PacketRateLimiter GYM_RESET_RATE_LIMITER = new PacketRateLimiter(1000);
    /**
     * Each action has its own static limiter, so a player who is throttled on one action can still
     * use another. The constructor argument (1000, 250 or 100 here) differs per action, and
     * PacketRateLimiter decides how it is applied.
     */
    private static final PacketRateLimiter BADGE_BOX_RATE_LIMITER = new PacketRateLimiter(250);
    private static final PacketRateLimiter CHALLENGE_GYM_RATE_LIMITER = new PacketRateLimiter(1000);
    /**
     * Claim, config and decline dispenser packets all go through allowDispenserAction, so those
     * three actions share this one budget per player.
     */
    private static final PacketRateLimiter DISPENSER_ACTION_RATE_LIMITER = new PacketRateLimiter(100);
    private static final PacketRateLimiter SHOP_BUY_RATE_LIMITER = new PacketRateLimiter(250);
    private static final PacketRateLimiter GYM_BADGE_CONFIG_RATE_LIMITER = new PacketRateLimiter(250);
    
    /**
     * Clean up rate limiters for a player.
     */
    public static void cleanupPlayer(UUID playerUUID) {
        // This must name every limiter field above. A limiter that is added but not listed here
        // would keep entries for a player after that player is cleaned up.
        GYM_RESET_RATE_LIMITER.remove(playerUUID);
        BADGE_BOX_RATE_LIMITER.remove(playerUUID);
        CHALLENGE_GYM_RATE_LIMITER.remove(playerUUID);
        DISPENSER_ACTION_RATE_LIMITER.remove(playerUUID);
        SHOP_BUY_RATE_LIMITER.remove(playerUUID);
        GYM_BADGE_CONFIG_RATE_LIMITER.remove(playerUUID);
    }
    
    /**
     * Clear all rate limits.
     */
    public static void clearRateLimits() {
        // Like cleanupPlayer, this has to touch every limiter field. It does not reset the
        // separate teleport limit kept by TeleportRequestPacket.
        GYM_RESET_RATE_LIMITER.clear();
        BADGE_BOX_RATE_LIMITER.clear();
        CHALLENGE_GYM_RATE_LIMITER.clear();
        DISPENSER_ACTION_RATE_LIMITER.clear();
        SHOP_BUY_RATE_LIMITER.clear();
        GYM_BADGE_CONFIG_RATE_LIMITER.clear();
    }
    
    /**
     * Converts a logical reason key (which may be a translation key starting with
     * "error.brecher_trainers.") into a server-side translatable component.
     * Non-prefixed values are treated as literal chat strings and returned untranslated.
     */
    public static class_5250 reasonToComponent(String reason) {
        // For example, "error.brecher_trainers.tier_locked" becomes a translatable component,
        // while a plain message string is sent word for word. startsWith is called directly on the
        // argument, so the reason must not be null.
        if (reason.startsWith("error.brecher_trainers.")) {
            return class_2561.method_43471(reason);
        } else {
            return class_2561.method_43470(reason);
        }
    }
    
    // ==================== Badge Box ====================
    
    public static final String REASON_TIER_LOCKED = "error.brecher_trainers.tier_locked";
    /**
     * Both constants carry the translation prefix that reasonToComponent tests for, so they are
     * translated on display rather than shown as literal text.
     */
    public static final String REASON_SHOPS_DISABLED = "error.brecher_trainers.shops_disabled";
    
    public static void handleBadgeBoxRefresh(class_3222 player, BadgeBoxRefreshPacket packet) {
        // A throttled refresh is dropped with only a debug log. The client gets no reply for that
        // request.
        if (!BADGE_BOX_RATE_LIMITER.tryAction(player.method_5667())) {
            Constants.LOG.debug("Rate limited Badge Box refresh from {}", player.method_5477().getString());
            return;
        }
        Constants.LOG.debug("Badge Box refresh requested by {}", player.method_5477().getString());
        // Every refresh that passes the limiter is handed whole to
        // BadgeBoxDataHandler.handleRequest, which builds whatever answer is sent.
        BadgeBoxDataHandler.handleRequest(player, packet);
    }
    
    // ==================== Gym Challenge ====================
    
    public static void handleChallengeGym(class_3222 player, ChallengeGymPacket packet) {
        // Two player-state checks reject the sender before anything else; the log calls such a
        // player inactive.
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        if (!player.method_5805() || player.method_7325()) {
            Constants.LOG.debug("Rejected gym challenge from inactive player {}", player.method_5477().getString());
            return;
        }

        class_3218 level = player.method_51469();
        // The lookup key is the sender's UUID, the packet's block position and the id of the
        // sender's current dimension. A match at the same coordinates in a different dimension
        // does not count.
        PreviewedChallenges.Pending previewed = PreviewedChallenges.consume(
                player.method_5667(), packet.blockPos(), level.method_27983().method_29177());
        // A pending preview starts the battle at once and returns before the rate limiter and the
        // range check below. Neither of those applies to a previewed challenge.
        if (previewed != null) {
            GymTrainerSpawner.challengePreviewedTrainer(player, level, previewed);
            return;
        }

        // Only challenges with no pending preview count against this limiter. A throttled packet
        // gets no message back, only a debug log.
        if (!CHALLENGE_GYM_RATE_LIMITER.tryAction(player.method_5667())) {
            Constants.LOG.debug("Rate limited duplicate gym challenge from {}", player.method_5477().getString());
            return;
        }

        // This is the range check named in the log message. An out-of-range request is dropped
        // with a warning in the log and no message to the player.
        if (player.method_5707(packet.blockPos().method_46558()) > 64.0) {
            Constants.LOG.warn("Player {} attempted to challenge gym at {} from out of range",
                player.method_5477().getString(), packet.blockPos());
            return;
        }

        // The position must be loaded before its block state and block entity are read. The block
        // state must also pass isChallengePacketTarget, and the block entity must be a
        // GymTrainerSpawnerBlockEntity. If any of the three fails, control falls through to the
        // invalid-spawner action-bar error.
        if (level.method_8477(packet.blockPos())
                && GymTrainerSpawner.isChallengePacketTarget(level.method_8320(packet.blockPos()))
                && level.method_8321(packet.blockPos()) instanceof GymTrainerSpawnerBlockEntity blockEntity) {
            GymTrainerSpawner.attemptBattle(player, level, packet.blockPos(), blockEntity);
            return;
        }

        MessageHelper.sendActionBarError(player, "error.brecher_trainers.invalid_gym_spawner");
    }
    
    // ==================== Gym Config ====================
    
    public static void handleGymConfigUpdate(class_3222 player, GymConfigUpdatePacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        // openGymConfigTarget returns null, after logging, unless the sender's open config menu is
        // still bound to this exact spawner. No player message is sent in that case.
        GymTrainerSpawnerBlockEntity spawner = openGymConfigTarget(player, packet.pos());
        if (spawner == null) return;

        // Ownership is checked before the active-trainer check. A non-owner therefore gets the
        // not-owner message even while a trainer is active.
        if (!spawner.isOwner(player)) {
            Constants.LOG.warn("Gym config update rejected: {} is not owner of spawner at {}",
                player.method_5477().getString(), packet.pos());
            player.method_7353(class_2561.method_43471("gui.brecher_trainers.gym_config.not_owner"), true);
            return;
        }

        // The config cannot change while the spawner's trainer is active. The request is refused
        // rather than queued.
        if (spawner.hasActiveTrainer()) {
            MessageHelper.sendError(player, "message.brecher_trainers.spawner.trainer_active");
            return;
        }

        List<BagItemEntry> bagItems = packet.config().bagItems();
        // The limit is ten entries. A packet with 11 entries is rejected as a whole before any
        // single entry is looked at.
        if (bagItems.size() > 10) {
            Constants.LOG.warn("Player {} attempted to set {} bag items (max {}) at {}",
                player.method_5477().getString(), bagItems.size(), 10, packet.pos());
            player.method_7353(class_2561.method_43471("error.brecher_trainers.too_many_bag_items"), true);
            return;
        }

        // Each entry passes three checks in order: the item-id prefix, entry.isValid(), then a
        // quantity from 1 to 99. The first failing entry ends the handler, so nothing from the
        // packet is applied. For example, one entry with quantity 100 discards the whole update.
        for (BagItemEntry entry : bagItems) {
            if (!entry.itemId().startsWith("cobblemon:")) {
                Constants.LOG.warn("Player {} sent non-Cobblemon item: {} at {}",
                    player.method_5477().getString(), entry.itemId(), packet.pos());
                player.method_7353(class_2561.method_43471("error.brecher_trainers.invalid_bag_item"), true);
                return;
            }
            if (!entry.isValid()) {
                Constants.LOG.warn("Player {} sent invalid bag item: {} at {}",
                    player.method_5477().getString(), entry.itemId(), packet.pos());
                player.method_7353(class_2561.method_43471("error.brecher_trainers.invalid_bag_item"), true);
                return;
            }
            if (entry.quantity() < 1 || entry.quantity() > 99) {
                Constants.LOG.warn("Player {} sent invalid quantity {} for item {} at {}",
                    player.method_5477().getString(), entry.quantity(), entry.itemId(), packet.pos());
                player.method_7353(class_2561.method_43471("error.brecher_trainers.invalid_quantity"), true);
                return;
            }
        }

        // The spawner stores packet.config().sanitized(), not the raw config checked above. The
        // debug line below prints the raw packet values.
        spawner.setBattleConfig(packet.config().sanitized());

        Constants.LOG.debug("Updated gym config at {} by {}: format={}, teamSize={}, type={}, levelCap={} ({}), ai={}, bagItems={}",
            packet.pos(), player.method_5477().getString(),
            packet.config().format(), packet.config().teamSize(), packet.config().typeRestriction(),
            packet.config().levelCap(), packet.config().levelCapEnabled() ? "enabled" : "disabled",
            packet.config().aiDifficulty(), bagItems.size());
    }
    
    public static void handleGymCooldown(class_3222 player, GymCooldownPacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        // The cooldown packet names its position controllerPos, but it is resolved through the
        // same spawner config-menu check as the config update.
        GymTrainerSpawnerBlockEntity spawner = openGymConfigTarget(player, packet.controllerPos());
        if (spawner == null) return;

        // This check comes before ownership. Anyone targeting a spawner that does not support
        // cooldowns gets this error first.
        if (!spawner.supportsCooldown()) {
            MessageHelper.sendError(player, "error.brecher_trainers.cooldown_not_standalone");
            Constants.LOG.debug("Rejected cooldown packet from {} - not a standalone spawner",
                player.method_5477().getString());
            return;
        }

        if (!spawner.isOwner(player)) {
            Constants.LOG.debug("Rejected cooldown packet from {} - not owner",
                player.method_5477().getString());
            MessageHelper.sendError(player, "error.brecher_trainers.not_owner");
            return;
        }

        if (spawner.hasActiveTrainer()) {
            MessageHelper.sendError(player, "message.brecher_trainers.spawner.trainer_active");
            return;
        }

        // The minute value from the packet is passed unchanged; this method applies no range check
        // to it.
        spawner.setStandaloneCooldownMinutes(packet.cooldownMinutes());
    }

    private static GymTrainerSpawnerBlockEntity openGymConfigTarget(class_3222 player, class_2338 pos) {
        // All of the following must hold: the open menu is a GymConfigMenu for this exact
        // position, the menu's own validity check passes, the position is loaded, the block entity
        // there is a spawner, and it is the same instance the menu holds. The identity test
        // rejects a packet when the block at that position was replaced after the menu opened.
        if (!(player.field_7512 instanceof GymConfigMenu menu)
                || !menu.getBlockPos().equals(pos)
                || !menu.method_7597(player)
                || !player.method_37908().method_8477(pos)
                || !(player.method_37908().method_8321(pos) instanceof GymTrainerSpawnerBlockEntity current)
                || menu.getBlockEntity() != current) {
            Constants.LOG.warn("Rejected stale or remote gym config packet from {} for {}",
                player.method_5477().getString(), pos);
            return null;
        }
        return current;
    }
    
    // ==================== Gym Linking ====================
    
    public static void handleGymLink(class_3222 player, GymLinkPacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        // Only CONTROLLER_LINK packets whose action is not LINK get past this guard. In practice
        // UNLINK and UNLINK_ALL reach handleControllerLink from here.
        if (packet.linkType() != GymLinkPacket.LinkType.CONTROLLER_LINK
            || packet.action() == GymLinkPacket.Action.LINK) {
            Constants.LOG.warn("Rejected unsupported gym link packet from {}: {}/{}",
                player.method_5477().getString(), packet.linkType(), packet.action());
            return;
        }
        // The resolved controller is only tested for null. handleControllerLink reads the block
        // entity again at the same position.
        if (openGymControllerTarget(player, packet.controllerPos()) == null) return;
        handleControllerLink(packet, player);
    }
    
    private static void handleControllerLink(GymLinkPacket packet, class_3222 serverPlayer) {
        // The endpoint must pass the range and loaded checks before the block entity is read.
        if (!canResolveGymLinkEndpoint(serverPlayer, packet.controllerPos(), "controller")) return;

        class_2586 blockEntity = serverPlayer.method_37908().method_8321(packet.controllerPos());
        // If the block entity at the position is not a controller, the method ends with no message
        // and no log.
        if (blockEntity instanceof GymControllerBlockEntity controller) {
            // Link permission uses canEditGymLinks, not the isOwnerOrOp check that reset and badge
            // config use.
            if (!PermissionHelper.canEditGymLinks(serverPlayer, controller)) {
                MessageHelper.sendError(serverPlayer, "error.brecher_trainers.not_owner");
                Constants.LOG.warn("Unauthorized gym link attempt by {} on controller at {}",
                    serverPlayer.method_5477().getString(), packet.controllerPos());
                return;
            }

            // Each case hands the world, the controller and the sender to GymLinkingOperations.
            // Any other action value does nothing.
            switch (packet.action()) {
                case LINK -> GymLinkingOperations.linkBlockToController(
                    serverPlayer.method_37908(), controller, packet.targetPos(), packet.blockType(), serverPlayer);
                case UNLINK -> GymLinkingOperations.unlinkBlockFromController(
                    serverPlayer.method_37908(), controller, packet.targetPos(), serverPlayer);
                case UNLINK_ALL -> GymLinkingOperations.unlinkAllFromController(
                    serverPlayer.method_37908(), controller, serverPlayer);
                default -> {
                }
            }
        }
    }

    /**
     * The range check runs before the loaded check, so a far position is rejected as remote even
     * if it is loaded. endpointType only changes the log text.
     */
    private static boolean canResolveGymLinkEndpoint(class_3222 player, class_2338 pos, String endpointType) {
        if (player.method_5707(pos.method_46558()) > 64.0) {
            Constants.LOG.warn("Rejected remote gym-link packet from {} for {} at {}",
                player.method_5477().getString(), endpointType, pos);
            return false;
        }
        if (!player.method_37908().method_8477(pos)) {
            Constants.LOG.warn("Rejected gym-link packet from {} for unloaded {} at {}",
                player.method_5477().getString(), endpointType, pos);
            return false;
        }
        return true;
    }
    
    // ==================== Gym Reset ====================
    
    public static void handleGymReset(class_3222 player, GymResetPacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        // The menu and target check runs before the rate limiter. A stale or remote reset packet
        // therefore does not use up the sender's reset budget.
        GymControllerBlockEntity controller = openGymControllerTarget(player, packet.controllerPos());
        if (controller == null) return;
        if (!GYM_RESET_RATE_LIMITER.tryAction(player.method_5667())) {
            Constants.LOG.debug("Rate limited gym reset packet from {}", player.method_5477().getString());
            return;
        }
        
        // Only the owner or an op may reset. The decision comes from PermissionHelper with the
        // controller itself.
        if (!PermissionHelper.isOwnerOrOp(player, controller)) {
            MessageHelper.sendError(player, "error.brecher_trainers.not_owner");
            Constants.LOG.warn("Unauthorized gym reset attempt by {} at {}",
                player.method_5477().getString(), packet.controllerPos());
            return;
        }
        
        // Check if gym actually needs reset (idempotent - safe even if double-processed)
        if (!controller.needsReset()) {
            MessageHelper.sendInfo(player, "message.brecher_trainers.gym_already_reset");
            Constants.LOG.info("Player {} tried to reset gym at {} but it's already pristine",
                player.method_5477().getString(), packet.controllerPos());
            return;
        }
        
        // A false result from resetGym is reported as a failure. The success message and the info
        // log are sent only after resetGym returns true.
        if (!controller.resetGym()) {
            MessageHelper.sendError(player, "error.brecher_trainers.gym_reset_failed");
            return;
        }
        MessageHelper.sendSuccess(player, "message.brecher_trainers.gym_reset");
        
        Constants.LOG.info("Player {} requested gym reset at {}",
            player.method_5477().getString(), packet.controllerPos());
    }

    // ==================== Gym Badge Config ====================

    public static void handleGymBadgeConfig(class_3222 player, GymBadgeConfigPacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        // Unlike reset, the limiter runs before the menu check here. Even badge-config packets
        // rejected later as stale use up the sender's budget.
        if (!GYM_BADGE_CONFIG_RATE_LIMITER.tryAction(player.method_5667())) {
            Constants.LOG.debug("Rate limited gym badge config packet from {}", player.method_5477().getString());
            return;
        }

        GymControllerBlockEntity controller = openGymControllerTarget(player, packet.controllerPos());
        if (controller == null) return;

        // A controller without a gym UUID has no registry entry to change, so the same missing-gym
        // error is sent as for a stale controller.
        UUID gymUUID = controller.getGymUUID();
        if (gymUUID == null) {
            MessageHelper.sendError(player, "error.brecher_trainers.badge.missing_gym");
            return;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(player.field_13995);
        GymRegistrySavedData.GymEntry registeredGym = registry.getGym(gymUUID);
        // After the menu/world checks above, only an exact registry identity is
        // treated as the current controller's badge state.
        if (!isCanonicalGymController(registeredGym, player.method_51469().method_27983().method_29177(),
                packet.controllerPos())) {
            MessageHelper.sendError(player, "error.brecher_trainers.badge.missing_gym");
            Constants.LOG.warn("Rejected badge config for stale controller {} at {} from {}",
                gymUUID, packet.controllerPos(), player.method_5477().getString());
            return;
        }

        switch (packet.action()) {
            case SET_BADGE -> {
                // Owner rights come from the registry entry's ownerUUID, not from the controller
                // block entity.
                if (!PermissionHelper.isOwnerOrOp(player, registeredGym.ownerUUID())) {
                    MessageHelper.sendError(player, "error.brecher_trainers.not_owner");
                    return;
                }

                // An empty badge id becomes null. The null clears the assignment, and the
                // default-set message then names the gym type's display name instead of an id.
                class_2960 badgeId = packet.badgeId().isEmpty()
                    ? null
                    : class_2960.method_12829(packet.badgeId());
                // A non-empty id has to resolve to a known badge definition. An unknown id is
                // echoed back in the error and nothing is written.
                if (badgeId != null && BadgeDefinitionRegistry.get(badgeId).isEmpty()) {
                    MessageHelper.sendError(player, "error.brecher_trainers.badge.unknown_id", packet.badgeId());
                    return;
                }

                registry.setGymBadgeId(gymUUID, badgeId);
                MessageHelper.sendSuccess(player,
                    badgeId == null
                        ? "message.brecher_trainers.badge.default_set"
                        : "message.brecher_trainers.badge.assignment_set",
                    badgeId == null ? controller.getGymType().getDisplayName() : badgeId.toString());
            }
            case BUMP_GENERATION -> {
                // Bumping the badge generation needs the permission level-2 check that the op_only
                // error belongs to. Ownership alone is not enough.
                if (!player.method_5687(2)) {
                    MessageHelper.sendError(player, "error.brecher_trainers.badge.op_only");
                    return;
                }
                // The client sends the generation it last saw. The registry compares it and
                // returns BUMPED with the new generation, STALE with the current one, or AT_MAX,
                // and this switch turns each into a message.
                GymRegistrySavedData.BadgeGenerationBump result =
                    registry.tryBumpBadgeGeneration(gymUUID, packet.expectedGeneration());
                switch (result.status()) {
                    case BUMPED -> MessageHelper.sendSuccess(player, "message.brecher_trainers.badge.generation_bumped",
                            result.generation());
                    case STALE -> MessageHelper.sendError(player, "error.brecher_trainers.badge.stale_generation",
                            result.generation());
                    // The number 1000000 is passed as the cap shown in the max-generation error.
                    case AT_MAX -> MessageHelper.sendError(player, "error.brecher_trainers.badge.max_generation",
                            1000000);
                    // Any other bump status sends no message, but the handler still reaches the
                    // call after the switch.
                    default -> {
                    }
                }
            }
            default -> {
            }
        }

        // Every outcome that does not return early reaches this call, including STALE and AT_MAX.
        // Permission failures and unknown-id failures return before it.
        player.field_7512.method_7623();
    }

    /**
     * The gym entry is checked by dimension as well as position,
     * so a controller in another dimension cannot satisfy this authority check
     * merely by reusing the same block coordinates.
     */
    static boolean isCanonicalGymController(
            GymRegistrySavedData.GymEntry registeredGym,
            class_2960 dimension,
            class_2338 controllerPos) {
        // A null entry fails at once. For example, an entry registered in one dimension fails for
        // a controller at the same coordinates in another dimension, because both dimension and
        // position must match.
        return registeredGym != null
            && registeredGym.dimension().equals(dimension)
            && registeredGym.position().equals(controllerPos);
    }

    private static GymControllerBlockEntity openGymControllerTarget(class_3222 player, class_2338 pos) {
        // This mirrors openGymConfigTarget for GymControllerMenu. The identity test rejects a
        // controller that was replaced at the same position after the menu opened.
        if (!(player.field_7512 instanceof GymControllerMenu menu)
                || !menu.getBlockPos().equals(pos)
                || !menu.method_7597(player)
                || !player.method_37908().method_8477(pos)
                || !(player.method_37908().method_8321(pos) instanceof GymControllerBlockEntity current)
                || menu.getBlockEntity() != current) {
            Constants.LOG.warn("Rejected stale or remote gym controller packet from {} for {}",
                player.method_5477().getString(), pos);
            return null;
        }
        return current;
    }
    
    // ==================== Gym Reward Dispenser ====================
    
    public static void handleGymRewardDispenserClaim(class_3222 player, GymRewardDispenserClaimPacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        // The rate limit is applied inside the lambda. Only packets that DispenserPacketValidator
        // passes on, with the challenger role, count against the shared dispenser budget.
        DispenserPacketValidator.validateAndHandle(packet.pos(), player,
            DispenserPacketValidator.MenuRole.CHALLENGER, (dispenser, sender) -> {
                if (!allowDispenserAction(sender)) return;

                // A setIndex of -1 claims all sets, and 0 up to getNumSets() minus one claims a
                // single set. Any other index is only logged, and the player gets no message.
                if (dispenser.canClaim(sender)) {
                    if (packet.setIndex() == -1) {
                        boolean success = dispenser.claimAllRewards(sender);
                        // A failed claim-all is reported as a lack of space. A failed single-set
                        // claim below gets the general claim-failed error.
                        if (!success) {
                            MessageHelper.sendActionBarError(sender, "error.brecher_trainers.claim_no_space");
                        }
                    } else if (packet.setIndex() >= 0 && packet.setIndex() < GymRewardDispenserBlockEntity.getNumSets()) {
                        boolean success = dispenser.claimSet(sender, packet.setIndex());
                        if (!success) {
                            MessageHelper.sendActionBarError(sender, "error.brecher_trainers.claim_failed");
                        }
                    } else {
                        Constants.LOG.warn("Player {} sent invalid setIndex {} to dispenser at {}",
                            sender.method_5477().getString(), packet.setIndex(), packet.pos());
                    }
                } else {
                    // When the player cannot claim, the message depends on whether the rewards are
                    // reserved for someone else or simply not available.
                    MessageHelper.sendActionBarError(
                        sender,
                        dispenser.isReservedForAnother(sender)
                            ? "error.brecher_trainers.reward_reserved"
                            : "error.brecher_trainers.rewards_unavailable"
                    );
                    Constants.LOG.warn("Player {} tried to claim but cannot at {}",
                        sender.method_5477().getString(), packet.pos());
                }
            });
    }
    
    public static void handleGymRewardDispenserConfig(class_3222 player, GymRewardDispenserConfigPacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        // The owner menu role is required here. The isOwnerOrOp check below still applies on top
        // of it.
        DispenserPacketValidator.validateAndHandle(packet.pos(), player,
            DispenserPacketValidator.MenuRole.OWNER, (dispenser, sender) -> {
                if (!allowDispenserAction(sender)) return;

                if (PermissionHelper.isOwnerOrOp(sender, dispenser)) {
                    // While rewards cannot be configured, every sub-action below is refused with
                    // only a log line, including the op-only infinite-mode toggle.
                    if (!dispenser.canConfigureRewards()) {
                        Constants.LOG.warn("Player {} attempted to reconfigure dispenser {} during an active reward cycle",
                                sender.method_5477().getString(), packet.pos());
                        return;
                    }
                    // setIndex selects the operation: -1 sets infinite mode, -2 to -4 enable or
                    // disable a set, -5 cycles the trigger mode, and a non-negative index below
                    // getNumSets() sets that set's quantity.
                    if (packet.setIndex() == -1) {
                        // Toggle infinite mode
                        if (!sender.method_5687(2)) {
                            Constants.LOG.warn("Non-OP player {} attempted to toggle infinite mode on dispenser at {}",
                                sender.method_5477().getString(), packet.pos());
                            return;
                        }
                        // Infinite mode accepts only 0 or 1. A value such as 2 is rejected rather
                        // than read as true.
                        if (packet.value() != 0 && packet.value() != 1) {
                            Constants.LOG.warn("Player {} sent invalid infinite-mode value {} at {}",
                                    sender.method_5477().getString(), packet.value(), packet.pos());
                            return;
                        }
                        boolean infiniteMode = packet.value() == 1;
                        // If the requested mode is already set, the handler returns without
                        // writing and without logging.
                        if (dispenser.isInfiniteMode() == infiniteMode) return;
                        dispenser.setInfiniteMode(infiniteMode);
                        Constants.LOG.info("Player {} updated dispenser at {} - infinite mode: {}",
                            sender.method_5477().getString(), packet.pos(), infiniteMode);
                    } else if (packet.setIndex() >= -4 && packet.setIndex() <= -2) {
                        // Toggle set enabled/disabled (indices -2 to -4)
                        int actualSetIndex = -(packet.setIndex() + 2); // -2 becomes 0, -3 becomes 1, etc.
                        // For example, setIndex -4 gives actualSetIndex = -(-4 + 2) = 2. That is
                        // the highest index this branch can reach, whatever getNumSets() returns.
                        // The value must again be exactly 0 or 1.
                        if (packet.value() != 0 && packet.value() != 1) {
                            Constants.LOG.warn("Player {} sent invalid set-enabled value {} at {}",
                                    sender.method_5477().getString(), packet.value(), packet.pos());
                            return;
                        }
                        boolean enabled = packet.value() == 1;
                        // An unchanged enabled state returns early, so no write and no log happen.
                        if (dispenser.isSetEnabled(actualSetIndex) == enabled) return;
                        dispenser.setSetEnabled(actualSetIndex, enabled);
                        Constants.LOG.info("Player {} updated dispenser at {} - set {} enabled: {}",
                            sender.method_5477().getString(), packet.pos(), actualSetIndex, enabled);
                    } else if (packet.setIndex() == -5) {
                        // Cycle trigger mode
                        if (packet.value() != 0) {
                            // The cycle request carries no real value, and anything other than 0
                            // is rejected.
                            Constants.LOG.warn("Player {} sent invalid trigger-mode value {} at {}",
                                    sender.method_5477().getString(), packet.value(), packet.pos());
                            return;
                        }
                        // Each -5 packet moves one step through TriggerMode.cycle(). The new mode
                        // is stored in the block entity first and in the block through
                        // GymRewardDispenserBlock.setMode second, so both end up holding newMode.
                        GymRewardDispenserBlockEntity.TriggerMode currentMode = dispenser.getTriggerMode();
                        GymRewardDispenserBlockEntity.TriggerMode newMode = currentMode.cycle();
                        dispenser.setTriggerMode(newMode);
                        
                        // Update the block state to match the new mode
                        GymRewardDispenserBlock.setMode(
                            sender.method_37908(), packet.pos(), newMode
                        );
                        
                        Constants.LOG.info("Player {} toggled dispenser at {} to mode {}",
                            sender.method_5477().getString(), packet.pos(), newMode.method_15434());
                    } else if (packet.setIndex() >= 0 && packet.setIndex() < GymRewardDispenserBlockEntity.getNumSets()) {
                        // Update per-set quantity
                        if (packet.value() < 1 || packet.value() > 64) {
                            Constants.LOG.warn("Player {} sent invalid item quantity {} at {}",
                                sender.method_5477().getString(), packet.value(), packet.pos());
                            return;
                        }
                        // Values outside 1 to 64 were rejected just above. An unchanged quantity
                        // returns without a write, and the log line reads the stored value again
                        // after the write.
                        if (dispenser.getItemsPerActivation(packet.setIndex()) == packet.value()) return;
                        dispenser.setItemsPerActivation(packet.setIndex(), packet.value());
                        Constants.LOG.info("Player {} updated dispenser at {} - set {}: {} items per activation",
                            sender.method_5477().getString(), packet.pos(), packet.setIndex(), dispenser.getItemsPerActivation(packet.setIndex()));
                    } else {
                        // This catches indices below -5 and indices at or above getNumSets(). For
                        // example, -6 or getNumSets() itself ends up here with only a warning.
                        Constants.LOG.warn("Player {} sent invalid setIndex {} to dispenser at {}",
                            sender.method_5477().getString(), packet.setIndex(), packet.pos());
                    }
                } else {
                    Constants.LOG.warn("Player {} attempted to modify dispenser at {} without permission",
                        sender.method_5477().getString(), packet.pos());
                }
            });
    }
    
    public static void handleGymRewardDispenserDecline(class_3222 player, GymRewardDispenserDeclinePacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        DispenserPacketValidator.validateAndHandle(packet.pos(), player,
            DispenserPacketValidator.MenuRole.CHALLENGER, (dispenser, sender) -> {
                if (!allowDispenserAction(sender)) {
                    return;
                }

                // Decline only if this player could claim
                if (dispenser.canClaim(sender)) {
                    // Declining is allowed only when the sender could claim. Otherwise the same
                    // reserved or unavailable message as for claiming is sent.
                    dispenser.declineRewards(sender);
                    Constants.LOG.info("Player {} declined rewards at {}",
                        sender.method_5477().getString(), packet.pos());
                } else {
                    MessageHelper.sendActionBarError(
                        sender,
                        dispenser.isReservedForAnother(sender)
                            ? "error.brecher_trainers.reward_reserved"
                            : "error.brecher_trainers.rewards_unavailable"
                    );
                    Constants.LOG.warn("Player {} tried to decline but cannot claim at {}",
                        sender.method_5477().getString(), packet.pos());
                }
            });
    }

    /**
     * The claim, config and decline lambdas all call this, so they share one limiter entry per
     * player.
     */
    private static boolean allowDispenserAction(class_3222 player) {
        if (DISPENSER_ACTION_RATE_LIMITER.tryAction(player.method_5667())) {
            return true;
        }
        Constants.LOG.debug("Rate limited reward dispenser action from {}", player.method_5477().getString());
        return false;
    }
    
    // ==================== Shop Buy ====================
    
    /**
     * Handle shop buy request from client.
     * Purchases a trade from the open shop menu.
     */
    public static void handleShopBuy(class_3222 player, ShopBuyPacket packet) {
        // Get the player's open shop menu
        if (!(player.field_7512 instanceof LeagueShopMenu shopMenu)) {
            // Buying works only from an open LeagueShopMenu. Without one, the request is dropped
            // with a log line and no message to the player.
            Constants.LOG.warn("Player {} tried to buy from shop but has no shop menu open", 
                player.method_5477().getString());
            return;
        }

        // When the menu's validity check fails, the handler also calls method_7346 on the player
        // before returning. It does not do this when no shop menu is open.
        if (!shopMenu.method_7597(player)) {
            Constants.LOG.warn("Player {} tried to buy from a shop menu that is no longer valid",
                player.method_5477().getString());
            player.method_7346();
            return;
        }

        // The limiter runs only after both menu checks. Packets sent without a valid shop menu
        // never count against it.
        if (!SHOP_BUY_RATE_LIMITER.tryAction(player.method_5667())) {
            Constants.LOG.debug("Rate limited duplicate shop purchase request from {}", player.method_5477().getString());
            return;
        }

        // Trade ID is required
        String tradeId = packet.tradeId();
        // A null or empty trade id gets a fixed literal message, with the same formatting used for
        // the other failures below.
        if (tradeId == null || tradeId.isEmpty()) {
            player.method_43496(class_2561.method_43470("Invalid trade selection.")
                .method_27692(class_124.field_1061));
            return;
        }
        
        // Validate purchase by ID
        LeagueShopMenu.PurchaseResult validation = shopMenu.canPurchaseById(tradeId);
        // Checking and executing are two separate calls on the menu. A trade that passes
        // canPurchaseById can still be refused by executePurchaseById, so both results are
        // checked, and both reasons go through reasonToComponent.
        if (!validation.allowed()) {
            player.method_43496(reasonToComponent(validation.reason())
                .method_27692(class_124.field_1061));
            return;
        }
        
        // Execute purchase by ID
        LeagueShopMenu.PurchaseResult result = shopMenu.executePurchaseById(tradeId);
        if (!result.allowed()) {
            player.method_43496(reasonToComponent(result.reason())
                .method_27692(class_124.field_1061));
            return;
        }
        
        // Get trade info for success message
        TradeOffer tradeInfo = shopMenu.getTradeById(tradeId);
        // The trade is looked up again after the purchase has already gone through. If
        // getTradeById returns null, the purchase stands but no success message, sound or log
        // follows.
        if (tradeInfo != null) {
            String itemName = tradeInfo.getItem().method_7848().getString();
            
            MessageHelper.sendSuccess(player,
                "message.brecher_trainers.shop_purchased",
                tradeInfo.quantity(),
                itemName,
                tradeInfo.lpCost()
            );
            // The sound plays at the buyer's coordinates, and null is passed as the first
            // argument.
            player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), 
                class_3417.field_14933, class_3419.field_15248, 1.0f, 1.0f);
            
            Constants.LOG.info("Player {} purchased trade {} from vendor", 
                player.method_5477().getString(), tradeId);
        }
    }
    
    // ==================== Teleport ====================
    
    /**
     * Handle anchor teleport request from client.
     * Checks LP balance and teleports player to the gym's anchor.
     */
    public static void handleTeleportRequest(class_3222 player, TeleportRequestPacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return;
        UUID gymUUID = packet.gymUUID();
        UUID playerUUID = player.method_5667();
        
        // Rate limit using TeleportRequestPacket's utility method
        if (!TeleportRequestPacket.checkRateLimit(playerUUID)) {
            Constants.LOG.debug("Rate limited teleport request from {} for gym {}",
                player.method_5477().getString(), gymUUID);
            return;
        }
        
        // The null check comes after the rate limit, so even malformed requests use up the
        // sender's teleport budget.
        if (gymUUID == null) {
            MessageHelper.sendError(player, "teleport.brecher_trainers.invalid_request");
            Constants.LOG.warn("Player {} sent teleport request with null gymUUID",
                player.method_5477().getString());
            return;
        }
        
        // Get gym registry
        GymRegistrySavedData registry = GymRegistrySavedData.get(player.field_13995);
        
        // Get anchor info for this gym
        GymRegistrySavedData.AnchorInfo anchorInfo =
            registry.getAnchorForGym(gymUUID);
        
        // A gym with no registered anchor cannot be used as a teleport target. The player is told
        // so directly.
        if (anchorInfo == null) {
            MessageHelper.sendError(player, "teleport.brecher_trainers.no_anchor");
            Constants.LOG.debug("Player {} tried to teleport to gym {} with no anchor",
                player.method_5477().getString(), gymUUID);
            return;
        }
        
        // Check LP balance
        int teleportCost = anchorInfo.teleportCost();
        // The cost comes from the registry's anchor entry, and the balance comes from the
        // player-data service.
        LeaguePlayerData playerData = Services.playerData().getLeagueData(player);
        int currentLP = playerData.getLeaguePoints();
        
        // With a cost of 50, a balance of 49 is refused and 50 is allowed. The balance is only
        // compared here; this method subtracts no points.
        if (currentLP < teleportCost) {
            MessageHelper.sendError(player, "teleport.brecher_trainers.insufficient_lp",
                teleportCost, currentLP);
            Constants.LOG.debug("Player {} denied teleport to gym {}: insufficient LP ({}/{})",
                player.method_5477().getString(), gymUUID, currentLP, teleportCost);
            return;
        }
        
        // Verify anchor still exists (server-side revalidation)
        class_5321<class_1937> dimensionKey = class_5321.method_29179(
            class_7924.field_41223,
            anchorInfo.dimension()
        );
        // The anchor's stored dimension id is turned into a dimension key and looked up on the
        // server. A null result ends the request with the dimension-not-loaded error.
        class_3218 targetLevel = player.field_13995.method_3847(dimensionKey);
        
        if (targetLevel == null) {
            MessageHelper.sendError(player, "teleport.brecher_trainers.dimension_not_loaded");
            Constants.LOG.warn("Player {} tried to teleport to unloaded dimension {}",
                player.method_5477().getString(), anchorInfo.dimension());
            return;
        }
        
        // Check if anchor still exists with reconfiguration check
        class_2338 anchorPos = anchorInfo.position();
        // Load the chunk so we verify the anchor really exists
        // rather than silently skipping the check
        class_1923 chunkPos = new class_1923(anchorPos);
        targetLevel.method_14178().method_12121(chunkPos.field_9181, chunkPos.field_9180,
            class_2806.field_12803, true);
        class_2586 be = targetLevel.method_8321(anchorPos);
        // If the anchor block entity is gone, the registry entry is removed before the error is
        // sent. A later request then gets the no-anchor error instead of loading this chunk again.
        if (!(be instanceof GymAnchorBlockEntity anchor)) {
            registry.unregisterAnchor(gymUUID, anchorInfo.dimension(), anchorInfo.position());
            MessageHelper.sendError(player, "teleport.brecher_trainers.anchor_removed");
            Constants.LOG.warn("Cleaned up stale anchor entry for gym {} at {}", gymUUID, anchorPos);
            return;
        }
        
        // Confirm the anchor is still linked to the gym we're teleporting to
        UUID linkedGym = anchor.getLinkedGymUUID();
        // A null linkedGym also fails this test, because gymUUID is known to be non-null. A
        // cleared anchor is therefore handled the same way as one linked to another gym, and its
        // entry is unregistered.
        if (!gymUUID.equals(linkedGym)) {
            registry.unregisterAnchor(gymUUID, anchorInfo.dimension(), anchorInfo.position());
            MessageHelper.sendError(player, "teleport.brecher_trainers.anchor_reconfigured");
            Constants.LOG.warn("Anchor at {} was relinked, cleaning up old gym {} entry", anchorPos, gymUUID);
            return;
        }
        
        // All validation passed - teleport the player
        boolean success = anchor.teleportPlayer(player);
        
        // The teleport itself, and any effect it has on the player, is handled by
        // GymAnchorBlockEntity.teleportPlayer. This method only logs and syncs based on the
        // boolean it returns.
        if (success) {
            Constants.LOG.info("Player {} teleported to gym {} anchor at {} (cost: {} LP)",
                player.method_5477().getString(), gymUUID, anchorPos, teleportCost);
            
            // Re-fetch player reference after teleportation
            class_3222 currentPlayer = player.field_13995.method_3760()
                .method_14602(player.method_5667());
            // The player is looked up again by UUID through player.field_13995 instead of reusing
            // the parameter. Both the league-data and badge-box syncs are skipped if that lookup
            // returns null.
            if (currentPlayer != null) {
                // Push fresh data to client
                LeagueDataSyncPacket.sendToPlayer(currentPlayer);
                BadgeBoxDataHandler.sendToPlayer(currentPlayer);
            }
        } else {
            // A failed teleport is only logged at debug level, and this method sends the player no
            // message.
            Constants.LOG.debug("Teleport failed for player {} to gym {}",
                player.method_5477().getString(), gymUUID);
        }
    }
    
    // ==================== Client Sync Handlers ====================
    
    /**
     * Handle League data sync from server.
     * Updates client-side League state for UI display.
     */
    public static void handleLeagueDataSync(LeagueDataSyncPacket packet) {
        // Update client-side League data
        ClientLeagueData.setPoints(packet.points());
        // The four packet fields are copied into ClientLeagueData without any checks, and each
        // setter replaces the stored value.
        ClientLeagueData.setTotalEarned(packet.totalEarned());
        ClientLeagueData.setTotalSpent(packet.totalSpent());
        ClientLeagueData.setCooldowns(packet.cooldownsRemaining());
    }

    public static void handleBadgeDefinitionSync(BadgeDefinitionSyncPacket packet) {
        // The whole packet is handed to ClientBadgeData.setData, which reads its fields there.
        ClientBadgeData.setData(packet);
    }

    public static void handleBadgeLedgerSync(BadgeLedgerSyncPacket packet) {
        // Only the badge list is taken from this packet; the ledger replaces the earned badges
        // held in ClientLeagueData.
        ClientLeagueData.setEarnedBadges(packet.badges());
    }

    public static void handleShopDataSync(ShopDataSyncPacket packet) {
        // The whole shop packet is stored through ClientShopData.setData, as with the
        // badge-definition sync.
        ClientShopData.setData(packet);
    }
    
    /**
     * Handle badge box sync from server.
     * Passes the packet on to the client handler.
     */
    public static void handleBadgeBoxSync(BadgeBoxSyncPacket packet) {
        // Unlike the syncs above, which write straight into static client data, this one goes
        // through ClientPacketInvoker, and the handler gets the packet unchanged.
        ClientPacketInvoker.dispatch(
            h -> h.handleBadgeBoxSync(packet));
    }
    
    /**
     * Handle trainer skin sync from server.
     * Applies skin to the client-side trainer entity.
     */
    public static void handleTrainerSkinSync(S2CTrainerSkinPacket packet) {
        // Only the entity id and skin data are passed on to the handler, not the packet itself.
        ClientPacketInvoker.dispatch(
            h -> h.handleTrainerSkinSync(packet.entityId(), packet.skinData()));
    }
    
    /**
     * Handle open gym rules screen from server.
     */
    public static void handleOpenGymRulesScreen(OpenGymRulesScreenPacket packet) {
        // The seven packet fields are unpacked here and passed to the handler in this order, so
        // the handler's parameter order has to match.
        ClientPacketInvoker.dispatch(
            h -> h.handleOpenGymRulesScreen(
                packet.blockPos(), packet.configNbt(), packet.isOwner(),
                packet.isEligible(), packet.eligibilityMessages(),
                packet.trainerName(), packet.teamPreview()));
    }

    /**
     * Handle gym controller sync from server.
     */
    public static void handleGymControllerSync(GymControllerSyncPacket packet) {
        // The controller sync is passed to the dispatched handler unchanged.
        ClientPacketInvoker.dispatch((h) -> {
            h.handleGymControllerSync(packet);
        });
    }
    
    /**
     * Handle spawner config sync from server.
     */
    public static void handleGymConfigSync(GymConfigSyncPacket packet) {
        // The spawner config sync is passed to the dispatched handler unchanged, the same way as
        // the controller sync.
        ClientPacketInvoker.dispatch(
            h -> h.handleGymConfigSync(packet));
    }
}
