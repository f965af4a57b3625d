/*
 * Handles the mod's network packets on both sides: server handlers check a client request and then
 * change gyms, spawners, reward dispensers, shops or teleports, while the client handlers at the
 * end copy sync packets into client-side stores or pass them to ClientPacketInvoker. Most server
 * handlers run the same chain of early returns: DeploymentPolicy.requireWorldAuthority, a check
 * that the player's open menu really targets the packet's position, a per-player rate limit, an
 * owner or operator check, and only then the change. The shared state is six static
 * PacketRateLimiter instances keyed by player UUID, which cleanupPlayer and clearRateLimits empty.
 * Every refusal ends the handler without any partial change, usually with a log line and sometimes
 * with a message to the player.
 */
package net.galvalor.brecher_trainers.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.GymAnchorBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.trainer.GymTrainerSpawner;
import net.galvalor.brecher_trainers.trainer.PreviewedChallenges;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.PacketRateLimiter;
import net.galvalor.brecher_trainers.util.PermissionHelper;

/**
 * Holds only static handlers and limiters; the private constructor means it is never instantiated.
 */
public final class CommonPacketHandlers {

    private CommonPacketHandlers() {
    }

    /**
     * Each limiter guards its own kind of packet, so being limited on one kind never blocks
     * another. When tryAction returns false the packet is dropped with only a debug log and no
     * message to the player. The constructor arguments differ per limiter.
     */
    private static final PacketRateLimiter GYM_RESET_RATE_LIMITER = new PacketRateLimiter(1000);
    private static final PacketRateLimiter BADGE_BOX_RATE_LIMITER = new PacketRateLimiter(250);
    private static final PacketRateLimiter CHALLENGE_GYM_RATE_LIMITER = new PacketRateLimiter(1000);
    /**
     * This limiter is shared by the claim, config and decline dispenser handlers through
     * allowDispenserAction, so those three packet kinds draw on one per-player budget.
     */
    private static final PacketRateLimiter DISPENSER_ACTION_RATE_LIMITER = new PacketRateLimiter(100);
    private static final PacketRateLimiter SHOP_BUY_RATE_LIMITER = new PacketRateLimiter(250);
    private static final PacketRateLimiter GYM_BADGE_CONFIG_RATE_LIMITER = new PacketRateLimiter(250);

    // Reason tokens that reasonToComponent turns into translatable text.
    public static final String REASON_TIER_LOCKED = "error.brecher_trainers.tier_locked";
    public static final String REASON_SHOPS_DISABLED = "error.brecher_trainers.shops_disabled";

    /**
     * Drops this player's entries from all six limiters declared above. The teleport rate limit is
     * kept by TeleportRequestPacket.checkRateLimit and is not touched here.
     */
    public static void cleanupPlayer(UUID playerUUID) {
        GYM_RESET_RATE_LIMITER.remove(playerUUID);
        BADGE_BOX_RATE_LIMITER.remove(playerUUID);
        CHALLENGE_GYM_RATE_LIMITER.remove(playerUUID);
        DISPENSER_ACTION_RATE_LIMITER.remove(playerUUID);
        SHOP_BUY_RATE_LIMITER.remove(playerUUID);
        GYM_BADGE_CONFIG_RATE_LIMITER.remove(playerUUID);
    }

    /**
     * Empties all six limiters at once, so every player's next packet of any of these kinds passes
     * its rate check.
     */
    public static void clearRateLimits() {
        GYM_RESET_RATE_LIMITER.clear();
        BADGE_BOX_RATE_LIMITER.clear();
        CHALLENGE_GYM_RATE_LIMITER.clear();
        DISPENSER_ACTION_RATE_LIMITER.clear();
        SHOP_BUY_RATE_LIMITER.clear();
        GYM_BADGE_CONFIG_RATE_LIMITER.clear();
    }

    /**
     * Resolves a result reason carried in a packet to a displayable component.
     * Reasons with the mod's error prefix are translation keys; anything else
     * is shown as literal text.
     */
    public static net.minecraft.network.chat.MutableComponent reasonToComponent(String reason) {
        // For example "error.brecher_trainers.tier_locked" becomes translatable text, while a
        // plain message such as "Not enough points" is shown literally. A null reason is not
        // handled and would throw at startsWith.
        return reason.startsWith("error.brecher_trainers.")
            ? net.minecraft.network.chat.Component.translatable(reason)
            : net.minecraft.network.chat.Component.literal(reason);
    }

    public static void handleBadgeBoxRefresh(ServerPlayer player, BadgeBoxRefreshPacket packet) {
        // The rate check is the only guard here; any further checks are left to
        // BadgeBoxDataHandler.handleRequest.
        if (!BADGE_BOX_RATE_LIMITER.tryAction(player.getUUID())) {
            Constants.LOG.debug("Rate limited Badge Box refresh from {}", player.getName().getString());
            return;
        }

        Constants.LOG.debug("Badge Box refresh requested by {}", player.getName().getString());
        BadgeBoxDataHandler.handleRequest(player, packet);
    }

    public static void handleChallengeGym(ServerPlayer player, ChallengeGymPacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        if (!player.isAlive() || player.isSpectator()) {
            Constants.LOG.debug("Rejected gym challenge from inactive player {}", player.getName().getString());
            return;
        }

        ServerLevel level = player.serverLevel();

        // A pending preview that matches this player, position and dimension goes straight to
        // challengePreviewedTrainer, ahead of the rate limiter and the range check below. It is
        // consumed here, so a second packet for the same preview falls through to the normal path.
        PreviewedChallenges.Pending previewed = PreviewedChallenges.consume(
            player.getUUID(), packet.blockPos(), level.dimension().location()
        );
        if (previewed != null) {
            GymTrainerSpawner.challengePreviewedTrainer(player, level, previewed);
            return;
        }

        // The rate check comes after the preview path, so confirming a preview does not use up the
        // player's challenge budget.
        if (!CHALLENGE_GYM_RATE_LIMITER.tryAction(player.getUUID())) {
            Constants.LOG.debug("Rate limited duplicate gym challenge from {}", player.getName().getString());
            return;
        }

        // 64.0 is a squared distance, about 8 blocks from the block's centre. A player 6 blocks
        // east and 5 blocks north of the centre gives 36 + 25 = 61 and passes; one 7 east and 5
        // north gives 74 and is rejected.
        if (player.distanceToSqr(packet.blockPos().getCenter()) > 64.0D) {
            Constants.LOG.warn("Player {} attempted to challenge gym at {} from out of range", player.getName().getString(), packet.blockPos());
            return;
        }

        // isLoaded is tested first so an unloaded position is rejected rather than looked up. The
        // block state must be a challenge target and the block entity must be a trainer spawner;
        // otherwise the player gets the invalid-spawner action-bar error.
        if (level.isLoaded(packet.blockPos())
            && GymTrainerSpawner.isChallengePacketTarget(level.getBlockState(packet.blockPos()))
            && level.getBlockEntity(packet.blockPos()) instanceof GymTrainerSpawnerBlockEntity spawner) {
            GymTrainerSpawner.attemptBattle(player, level, packet.blockPos(), spawner);
        } else {
            MessageHelper.sendActionBarError(player, "error.brecher_trainers.invalid_gym_spawner");
        }
    }

    /**
     * Applies a battle configuration edited in the gym config menu. The order is authority,
     * open-menu target, ownership, no active trainer, then bag-item validation. Only after every
     * check passes is the config stored, so a rejected packet leaves the spawner unchanged.
     */
    public static void handleGymConfigUpdate(ServerPlayer player, GymConfigUpdatePacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        GymTrainerSpawnerBlockEntity spawner = openGymConfigTarget(player, packet.pos());
        if (spawner == null) {
            return;
        }

        if (!spawner.isOwner(player)) {
            Constants.LOG.warn("Gym config update rejected: {} is not owner of spawner at {}",
                player.getName().getString(), packet.pos());
            player.displayClientMessage(Component.translatable("gui.brecher_trainers.gym_config.not_owner"), true);
            return;
        }

        // The config cannot change while a trainer is active, so a battle in progress keeps the
        // config it started with.
        if (spawner.hasActiveTrainer()) {
            MessageHelper.sendError(player, "message.brecher_trainers.spawner.trainer_active");
            return;
        }

        var bagItems = packet.config().bagItems();

        // The count is checked before the loop, so an oversized list is refused without inspecting
        // any entry.
        if (bagItems.size() > GymBattleConfig.MAX_BAG_ITEMS) {
            Constants.LOG.warn("Player {} attempted to set {} bag items (max {}) at {}",
                player.getName().getString(), bagItems.size(), GymBattleConfig.MAX_BAG_ITEMS,
                packet.pos());
            player.displayClientMessage(
                Component.translatable("error.brecher_trainers.too_many_bag_items"),
                true);
            return;
        }

        // The first bad entry rejects the whole packet. Each item id must start with "cobblemon:",
        // pass isValid, and have a quantity from 1 to 99; for example quantity 0 or 100 is refused
        // with the invalid-quantity message.
        for (var entry : bagItems) {
            if (!entry.itemId().startsWith("cobblemon:")) {
                Constants.LOG.warn("Player {} sent non-Cobblemon item: {} at {}",
                    player.getName().getString(), entry.itemId(), packet.pos());
                player.displayClientMessage(
                    Component.translatable("error.brecher_trainers.invalid_bag_item"),
                    true);
                return;
            }
            if (!entry.isValid()) {
                Constants.LOG.warn("Player {} sent invalid bag item: {} at {}",
                    player.getName().getString(), entry.itemId(), packet.pos());
                player.displayClientMessage(
                    Component.translatable("error.brecher_trainers.invalid_bag_item"),
                    true);
                return;
            }
            if (entry.quantity() < 1 || entry.quantity() > 99) {
                Constants.LOG.warn("Player {} sent invalid quantity {} for item {} at {}",
                    player.getName().getString(), entry.quantity(), entry.itemId(), packet.pos());
                player.displayClientMessage(
                    Component.translatable("error.brecher_trainers.invalid_quantity"),
                    true);
                return;
            }
        }

        // The loop above validates only bag items; the other fields (format, team size, level cap
        // and so on) are stored as sanitized() returns them.
        spawner.setBattleConfig(packet.config().sanitized());

        Constants.LOG.debug("Updated gym config at {} by {}: format={}, teamSize={}, type={}, levelCap={} ({}), ai={}, bagItems={}",
            packet.pos(), player.getName().getString(),
            packet.config().format(), packet.config().teamSize(),
            packet.config().typeRestriction(), packet.config().levelCap(),
            packet.config().levelCapEnabled() ? "enabled" : "disabled",
            packet.config().aiDifficulty(), bagItems.size());
    }

    /**
     * Sets the standalone cooldown of a spawner whose config menu is open. supportsCooldown is
     * checked before ownership, so a non-standalone spawner reports that error even to a
     * non-owner. cooldownMinutes is passed on without a range check here.
     */
    public static void handleGymCooldown(ServerPlayer player, GymCooldownPacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        GymTrainerSpawnerBlockEntity spawner = openGymConfigTarget(player, packet.controllerPos());
        if (spawner == null) {
            return;
        }

        if (!spawner.supportsCooldown()) {
            MessageHelper.sendError(player, "error.brecher_trainers.cooldown_not_standalone");
            Constants.LOG.debug("Rejected cooldown packet from {} - not a standalone spawner", player.getName().getString());
            return;
        }

        if (!spawner.isOwner(player)) {
            Constants.LOG.debug("Rejected cooldown packet from {} - not owner", player.getName().getString());
            MessageHelper.sendError(player, "error.brecher_trainers.not_owner");
            return;
        }

        if (spawner.hasActiveTrainer()) {
            MessageHelper.sendError(player, "message.brecher_trainers.spawner.trainer_active");
            return;
        }

        spawner.setStandaloneCooldownMinutes(packet.cooldownMinutes());
    }

    /**
     * Returns the spawner only when the player's open menu is a GymConfigMenu for exactly this
     * position, is still valid, the chunk is loaded, and the block entity there is the same object
     * the menu holds. The identity test with != rejects a packet aimed at a new block entity
     * placed at the same position after the menu opened. Any failure logs and returns null, and
     * callers then return at once.
     */
    private static GymTrainerSpawnerBlockEntity openGymConfigTarget(ServerPlayer player, net.minecraft.core.BlockPos pos) {
        if (!(player.containerMenu instanceof GymConfigMenu menu)
            || !menu.getBlockPos().equals(pos)
            || !menu.stillValid(player)
            || !player.level().isLoaded(pos)
            || !(player.level().getBlockEntity(pos) instanceof GymTrainerSpawnerBlockEntity spawner)
            || menu.getBlockEntity() != spawner) {
            Constants.LOG.warn("Rejected stale or remote gym config packet from {} for {}", player.getName().getString(), pos);
            return null;
        }
        return spawner;
    }

    /**
     * Only controller links with the UNLINK or UNLINK_ALL actions get past the type and action
     * check; any other type or action is logged and dropped. The controller menu must also be open
     * on the packet's controller position before handleControllerLink runs.
     */
    public static void handleGymLink(ServerPlayer player, GymLinkPacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        if (packet.linkType() != GymLinkPacket.LinkType.CONTROLLER_LINK
            || packet.action() == GymLinkPacket.Action.LINK) {
            Constants.LOG.warn("Rejected unsupported gym link packet from {}: {}/{}",
                player.getName().getString(), packet.linkType(), packet.action());
            return;
        }

        if (openGymControllerTarget(player, packet.controllerPos()) == null) {
            return;
        }

        handleControllerLink(packet, player);
    }

    /**
     * Checks range and loading again, resolves the controller block entity, and requires
     * PermissionHelper.canEditGymLinks before handing the chosen action to GymLinkingOperations. A
     * position that holds no GymControllerBlockEntity returns quietly with no message.
     */
    private static void handleControllerLink(GymLinkPacket packet, ServerPlayer serverPlayer) {

        if (!canResolveGymLinkEndpoint(serverPlayer, packet.controllerPos(), "controller")) {
            return;
        }
        BlockEntity blockEntity = serverPlayer.level().getBlockEntity(packet.controllerPos());
        if (!(blockEntity instanceof GymControllerBlockEntity controller)) {
            return;
        }

        if (!PermissionHelper.canEditGymLinks(serverPlayer, controller)) {
            MessageHelper.sendError(serverPlayer, "error.brecher_trainers.not_owner");
            Constants.LOG.warn("Unauthorized gym link attempt by {} on controller at {}",
                serverPlayer.getName().getString(), packet.controllerPos());
            return;
        }

        switch (packet.action()) {
            case LINK:
                GymLinkingOperations.linkBlockToController(serverPlayer.level(), controller,
                    packet.targetPos(), packet.blockType(), serverPlayer);
                break;
            case UNLINK:
                GymLinkingOperations.unlinkBlockFromController(serverPlayer.level(), controller,
                    packet.targetPos(), serverPlayer);
                break;
            case UNLINK_ALL:
                GymLinkingOperations.unlinkAllFromController(serverPlayer.level(), controller, serverPlayer);
                break;
        }
    }

    /**
     * Uses the same 64.0 squared radius (about 8 blocks) as the gym challenge check, then requires
     * the position to be loaded. endpointType is used only in the log text.
     */
    private static boolean canResolveGymLinkEndpoint(
        ServerPlayer player,
        net.minecraft.core.BlockPos pos,
        String endpointType
    ) {
        if (player.distanceToSqr(pos.getCenter()) > 64.0D) {
            Constants.LOG.warn("Rejected remote gym-link packet from {} for {} at {}",
                player.getName().getString(), endpointType, pos);
            return false;
        }
        if (!player.level().isLoaded(pos)) {
            Constants.LOG.warn("Rejected gym-link packet from {} for unloaded {} at {}",
                player.getName().getString(), endpointType, pos);
            return false;
        }
        return true;
    }

    /**
     * Resets a gym from its open controller menu. The rate limit is consumed before the permission
     * check, so an unauthorised attempt still uses up the player's budget. needsReset and resetGym
     * then decide between the "already reset", failure and success messages.
     */
    public static void handleGymReset(ServerPlayer player, GymResetPacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        GymControllerBlockEntity controller = openGymControllerTarget(player, packet.controllerPos());
        if (controller == null) {
            return;
        }

        if (!GYM_RESET_RATE_LIMITER.tryAction(player.getUUID())) {
            Constants.LOG.debug("Rate limited gym reset packet from {}", player.getName().getString());
            return;
        }

        if (!PermissionHelper.isOwnerOrOp(player, controller)) {
            MessageHelper.sendError(player, "error.brecher_trainers.not_owner");
            Constants.LOG.warn("Unauthorized gym reset attempt by {} at {}", player.getName().getString(), packet.controllerPos());
            return;
        }

        if (!controller.needsReset()) {
            MessageHelper.sendInfo(player, "message.brecher_trainers.gym_already_reset");
            Constants.LOG.info("Player {} tried to reset gym at {} but it's already pristine", player.getName().getString(), packet.controllerPos());
            return;
        }

        if (!controller.resetGym()) {
            MessageHelper.sendError(player, "error.brecher_trainers.gym_reset_failed");
            return;
        }

        MessageHelper.sendSuccess(player, "message.brecher_trainers.gym_reset");
        Constants.LOG.info("Player {} requested gym reset at {}", player.getName().getString(), packet.controllerPos());
    }

    /**
     * Unlike the reset handler, this one takes the rate limit before checking the menu target, so
     * even stale-menu packets use up the budget.
     */
    public static void handleGymBadgeConfig(ServerPlayer player, GymBadgeConfigPacket packet) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }
        if (!GYM_BADGE_CONFIG_RATE_LIMITER.tryAction(player.getUUID())) {
            Constants.LOG.debug("Rate limited gym badge config packet from {}", player.getName().getString());
            return;
        }

        GymControllerBlockEntity controller = openGymControllerTarget(player, packet.controllerPos());
        if (controller == null) {
            return;
        }
        // A controller without a gym UUID has no registry entry to edit, so it gets the
        // missing-gym error.
        java.util.UUID gymUUID = controller.getGymUUID();
        if (gymUUID == null) {
            MessageHelper.sendError(player, "error.brecher_trainers.badge.missing_gym");
            return;
        }

        var registry = net.galvalor.brecher_trainers.data.GymRegistrySavedData.get(player.server);
        var registeredGym = registry.getGym(gymUUID);
        // The registry must record this exact dimension and position as the gym's controller. A
        // controller block that carries the same gym UUID at some other position is treated as
        // stale and refused.
        if (!isCanonicalGymController(
            registeredGym,
            player.serverLevel().dimension().location(),
            packet.controllerPos()
        )) {
            MessageHelper.sendError(player, "error.brecher_trainers.badge.missing_gym");
            Constants.LOG.warn("Rejected badge config for stale controller {} at {} from {}",
                gymUUID, packet.controllerPos(), player.getName().getString());
            return;
        }

        switch (packet.action()) {
            case SET_BADGE -> {
                // Ownership is checked against the registry entry's owner UUID, not against the
                // controller block entity.
                if (!PermissionHelper.isOwnerOrOp(player, registeredGym.ownerUUID())) {
                    MessageHelper.sendError(player, "error.brecher_trainers.not_owner");
                    return;
                }
                // An empty badge id becomes null, which sets the default badge; the success
                // message then names the gym type's display name instead of an id.
                net.minecraft.resources.ResourceLocation badgeId = packet.badgeId().isEmpty()
                    ? null
                    : net.minecraft.resources.ResourceLocation.tryParse(packet.badgeId());
                // A parsed id must exist in BadgeDefinitionRegistry, so only known badges can be
                // assigned.
                if (badgeId != null
                    && net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry.get(badgeId).isEmpty()) {
                    MessageHelper.sendError(player, "error.brecher_trainers.badge.unknown_id", packet.badgeId());
                    return;
                }
                registry.setGymBadgeId(gymUUID, badgeId);
                MessageHelper.sendSuccess(player,
                    badgeId == null
                        ? "message.brecher_trainers.badge.default_set"
                        : "message.brecher_trainers.badge.assignment_set",
                    badgeId == null ? controller.getGymType().getDisplayName() : badgeId.toString()
                );
            }
            case BUMP_GENERATION -> {
                // Bumping a generation needs permission level 2 in addition to the checks all
                // actions share.
                if (!player.hasPermissions(2)) {
                    MessageHelper.sendError(player, "error.brecher_trainers.badge.op_only");
                    return;
                }
                // The client's expectedGeneration is passed to the registry, and the returned
                // status picks the message; result.generation() is reported for both the bumped
                // and the stale case.
                var result = registry.tryBumpBadgeGeneration(gymUUID, packet.expectedGeneration());
                switch (result.status()) {
                    case BUMPED -> {
                        MessageHelper.sendSuccess(player,
                            "message.brecher_trainers.badge.generation_bumped",
                            result.generation());
                        // Each status branch pushes menu data to the client before returning, so
                        // the screen shows the current generation whatever the outcome.
                        player.containerMenu.broadcastChanges();
                        return;
                    }
                    case STALE -> {
                        MessageHelper.sendError(player,
                            "error.brecher_trainers.badge.stale_generation", result.generation());
                        player.containerMenu.broadcastChanges();
                        return;
                    }
                    case AT_MAX -> {
                        MessageHelper.sendError(player,
                            "error.brecher_trainers.badge.max_generation",
                            GymRegistrySavedData.MAX_BADGE_GENERATION);
                        player.containerMenu.broadcastChanges();
                        return;
                    }
                }
            }
        }
        // Reached after a successful SET_BADGE, so the open menu shows the new assignment.
        player.containerMenu.broadcastChanges();
    }

    /**
     * Package-private helper that returns false for a null entry. For example, if the registry
     * records the overworld at (10, 64, 10) and the packet names (10, 64, 11), the result is
     * false.
     */
    static boolean isCanonicalGymController(
        GymRegistrySavedData.GymEntry registeredGym,
        net.minecraft.resources.ResourceLocation dimension,
        net.minecraft.core.BlockPos controllerPos
    ) {
        return registeredGym != null
            && registeredGym.dimension().equals(dimension)
            && registeredGym.position().equals(controllerPos);
    }

    /**
     * Same checks as openGymConfigTarget but for a GymControllerMenu and a controller block
     * entity, including the identity check that rejects a block entity replaced at the same
     * position.
     */
    private static GymControllerBlockEntity openGymControllerTarget(ServerPlayer player, net.minecraft.core.BlockPos pos) {
        if (!(player.containerMenu instanceof GymControllerMenu menu)
            || !menu.getBlockPos().equals(pos)
            || !menu.stillValid(player)
            || !player.level().isLoaded(pos)
            || !(player.level().getBlockEntity(pos) instanceof GymControllerBlockEntity controller)
            || menu.getBlockEntity() != controller) {
            Constants.LOG.warn("Rejected stale or remote gym controller packet from {} for {}", player.getName().getString(), pos);
            return null;
        }
        return controller;
    }

    public static void handleGymRewardDispenserClaim(ServerPlayer player, GymRewardDispenserClaimPacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        // DispenserPacketValidator.validateAndHandle runs the callback only after its own checks
        // for the CHALLENGER role. The rate limit is applied inside the callback.
        DispenserPacketValidator.validateAndHandle(
            packet.pos(),
            player,
            DispenserPacketValidator.MenuRole.CHALLENGER,
            (dispenser, p) -> {
                if (!allowDispenserAction(p)) {
                    return;
                }
                if (dispenser.canClaim(p)) {
                    // setIndex -1 means claim every set, and 0 up to getNumSets() - 1 claims one
                    // set; any other index is only logged. A failed claim-all reports lack of
                    // space, while a failed single-set claim reports a general failure.
                    if (packet.setIndex() == -1) {

                        boolean success = dispenser.claimAllRewards(p);
                        if (!success) {
                            MessageHelper.sendActionBarError(p, "error.brecher_trainers.claim_no_space");
                        }
                    } else if (packet.setIndex() >= 0 && packet.setIndex() < net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity.getNumSets()) {

                        boolean success = dispenser.claimSet(p, packet.setIndex());
                        if (!success) {
                            MessageHelper.sendActionBarError(p, "error.brecher_trainers.claim_failed");
                        }
                    } else {
                        Constants.LOG.warn("Player {} sent invalid setIndex {} to dispenser at {}",
                            p.getName().getString(), packet.setIndex(), packet.pos());
                    }
                } else {
                    // The error tells a dispenser reserved for someone else apart from one that
                    // simply has nothing to claim.
                    MessageHelper.sendActionBarError(p,
                        dispenser.isReservedForAnother(p)
                            ? "error.brecher_trainers.reward_reserved"
                            : "error.brecher_trainers.rewards_unavailable");
                    Constants.LOG.warn("Player {} tried to claim but cannot at {}", p.getName().getString(), packet.pos());
                }
            }
        );
    }

    /**
     * Applies an owner's dispenser setting, with the kind of setting packed into setIndex. -1
     * toggles infinite mode (operators only), -2 to -4 enable or disable a set, -5 cycles the
     * trigger mode, and 0 to getNumSets() - 1 sets items per activation. Any other index is logged
     * as invalid.
     */
    public static void handleGymRewardDispenserConfig(ServerPlayer player, GymRewardDispenserConfigPacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        DispenserPacketValidator.validateAndHandle(
            packet.pos(),
            player,
            DispenserPacketValidator.MenuRole.OWNER,
            (dispenser, p) -> {
                if (!allowDispenserAction(p)) {
                    return;
                }
                if (PermissionHelper.isOwnerOrOp(p, dispenser)) {
                    // No setting can change while canConfigureRewards is false, which covers every
                    // setIndex branch below.
                    if (!dispenser.canConfigureRewards()) {
                        Constants.LOG.warn("Player {} attempted to reconfigure dispenser {} during an active reward cycle",
                            p.getName().getString(), packet.pos());
                        return;
                    }

                    if (packet.setIndex() == -1) {
                        if (!p.hasPermissions(2)) {
                            Constants.LOG.warn("Non-OP player {} attempted to toggle infinite mode on dispenser at {}",
                                p.getName().getString(), packet.pos());
                            return;
                        }
                        // Only 0 and 1 are accepted as booleans. Sending the value the dispenser
                        // already has returns early without a log line.
                        if (packet.value() != 0 && packet.value() != 1) {
                            Constants.LOG.warn("Player {} sent invalid infinite-mode value {} at {}",
                                p.getName().getString(), packet.value(), packet.pos());
                            return;
                        }
                        boolean infiniteMode = packet.value() == 1;
                        if (dispenser.isInfiniteMode() == infiniteMode) {
                            return;
                        }
                        dispenser.setInfiniteMode(infiniteMode);
                        Constants.LOG.info("Player {} updated dispenser at {} - infinite mode: {}",
                            p.getName().getString(), packet.pos(), infiniteMode);
                    } else if (packet.setIndex() >= -4 && packet.setIndex() <= -2) {

                        // Maps the packed index to a set number: -2 gives -(0) = 0, -3 gives 1,
                        // and -4 gives 2.
                        int actualSetIndex = -(packet.setIndex() + 2);
                        if (packet.value() != 0 && packet.value() != 1) {
                            Constants.LOG.warn("Player {} sent invalid set-enabled value {} at {}",
                                p.getName().getString(), packet.value(), packet.pos());
                            return;
                        }
                        boolean enabled = packet.value() == 1;
                        if (dispenser.isSetEnabled(actualSetIndex) == enabled) {
                            return;
                        }
                        dispenser.setSetEnabled(actualSetIndex, enabled);
                        Constants.LOG.info("Player {} updated dispenser at {} - set {} enabled: {}",
                            p.getName().getString(), packet.pos(), actualSetIndex, enabled);
                    } else if (packet.setIndex() == -5) {
                        // The trigger-mode packet carries no mode; value must be 0, and each
                        // accepted packet moves one step along cycle().
                        if (packet.value() != 0) {
                            Constants.LOG.warn("Player {} sent invalid trigger-mode value {} at {}",
                                p.getName().getString(), packet.value(), packet.pos());
                            return;
                        }
                        var currentMode = dispenser.getTriggerMode();
                        var newMode = currentMode.cycle();
                        // The new mode is written both to the block entity and, through
                        // GymRewardDispenserBlock.setMode, at the same position, so both are given
                        // the same mode.
                        dispenser.setTriggerMode(newMode);

                        net.galvalor.brecher_trainers.block.GymRewardDispenserBlock.setMode(
                            p.level(), packet.pos(), newMode);
                        Constants.LOG.info("Player {} toggled dispenser at {} to mode {}",
                            p.getName().getString(), packet.pos(), newMode.getSerializedName());
                    } else if (packet.setIndex() >= 0 && packet.setIndex() < net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity.getNumSets()) {
                        // The value must lie between the packet's MIN_ITEMS_PER_ACTIVATION and
                        // MAX_ITEMS_PER_ACTIVATION; an unchanged value returns without logging.
                        if (packet.value() < GymRewardDispenserConfigPacket.MIN_ITEMS_PER_ACTIVATION
                            || packet.value() > GymRewardDispenserConfigPacket.MAX_ITEMS_PER_ACTIVATION) {
                            Constants.LOG.warn("Player {} sent invalid item quantity {} at {}",
                                p.getName().getString(), packet.value(), packet.pos());
                            return;
                        }
                        if (dispenser.getItemsPerActivation(packet.setIndex()) == packet.value()) {
                            return;
                        }
                        dispenser.setItemsPerActivation(packet.setIndex(), packet.value());

                        Constants.LOG.info("Player {} updated dispenser at {} - set {}: {} items per activation",
                            p.getName().getString(), packet.pos(), packet.setIndex(), dispenser.getItemsPerActivation(packet.setIndex()));
                    } else {
                        Constants.LOG.warn("Player {} sent invalid setIndex {} to dispenser at {}",
                            p.getName().getString(), packet.setIndex(), packet.pos());
                    }
                } else {
                    Constants.LOG.warn("Player {} attempted to modify dispenser at {} without permission",
                        p.getName().getString(), packet.pos());
                }
            }
        );
    }

    /**
     * Declining uses the same canClaim test as claiming, so only a player who could claim may
     * decline, and the refusal message is the same.
     */
    public static void handleGymRewardDispenserDecline(ServerPlayer player, GymRewardDispenserDeclinePacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        DispenserPacketValidator.validateAndHandle(
            packet.pos(),
            player,
            DispenserPacketValidator.MenuRole.CHALLENGER,
            (dispenser, p) -> {
                if (!allowDispenserAction(p)) {
                    return;
                }
                if (dispenser.canClaim(p)) {
                    dispenser.declineRewards(p);
                    Constants.LOG.info("Player {} declined rewards at {}", p.getName().getString(), packet.pos());

                } else {
                    MessageHelper.sendActionBarError(p,
                        dispenser.isReservedForAnother(p)
                            ? "error.brecher_trainers.reward_reserved"
                            : "error.brecher_trainers.rewards_unavailable");
                    Constants.LOG.warn("Player {} tried to decline but cannot claim at {}", p.getName().getString(), packet.pos());
                }
            }
        );
    }

    /**
     * Shared rate check for the three dispenser handlers; it is called inside their callbacks,
     * after DispenserPacketValidator has accepted the packet.
     */
    private static boolean allowDispenserAction(ServerPlayer player) {
        if (DISPENSER_ACTION_RATE_LIMITER.tryAction(player.getUUID())) {
            return true;
        }
        Constants.LOG.debug("Rate limited reward dispenser action from {}", player.getName().getString());
        return false;
    }

    /**
     * Unlike most handlers here, this one does not call DeploymentPolicy.requireWorldAuthority; it
     * relies on the open LeagueShopMenu. A menu that is no longer valid is closed for the player
     * before the packet is dropped.
     */
    public static void handleShopBuy(ServerPlayer player, ShopBuyPacket packet) {

        if (player.containerMenu instanceof net.galvalor.brecher_trainers.menu.LeagueShopMenu shop) {

            if (!shop.stillValid(player)) {
                Constants.LOG.warn("Player {} tried to buy from a shop menu that is no longer valid", player.getName().getString());
                player.closeContainer();
                return;
            }

            if (!SHOP_BUY_RATE_LIMITER.tryAction(player.getUUID())) {
                Constants.LOG.debug("Rate limited duplicate shop purchase request from {}", player.getName().getString());
                return;
            }

            String tradeId = packet.tradeId();
            // A null or empty trade id is refused with a fixed red chat message instead of a
            // translation key.
            if (tradeId == null || tradeId.isEmpty()) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Invalid trade selection.")
                    .withStyle(net.minecraft.ChatFormatting.RED));
                return;
            }

            // The purchase is first validated and then executed, and each step's refusal is shown
            // in red through reasonToComponent. A refusal from executePurchaseById is reported on
            // its own, apart from the earlier validation.
            var validation = shop.canPurchaseById(tradeId);
            if (!validation.allowed()) {
                player.sendSystemMessage(reasonToComponent(validation.reason())
                    .withStyle(net.minecraft.ChatFormatting.RED));
                return;
            }

            var purchase = shop.executePurchaseById(tradeId);
            if (!purchase.allowed()) {
                player.sendSystemMessage(reasonToComponent(purchase.reason())
                    .withStyle(net.minecraft.ChatFormatting.RED));
                return;
            }

            // The success message and trade sound play only if the offer can still be found by id
            // after the purchase; if it cannot, nothing is shown.
            var offer = shop.getTradeById(tradeId);
            if (offer != null) {
                String itemName = offer.getItem().getDescription().getString();
                MessageHelper.sendSuccess(player, "message.brecher_trainers.shop_purchased",
                    offer.quantity(), itemName, offer.lpCost());

                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.VILLAGER_TRADE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                Constants.LOG.info("Player {} purchased trade {} from vendor", player.getName().getString(), tradeId);
            }

        } else {

            Constants.LOG.warn("Player {} tried to buy from shop but has no shop menu open", player.getName().getString());
        }
    }

    /**
     * Teleports the player to the anchor registered for a gym, checking rate limit, gym id, anchor
     * record, league points and target dimension first. The anchor block entity then decides
     * whether the teleport happens, and a registry entry whose anchor is gone or relinked is
     * removed.
     */
    public static void handleTeleportRequest(ServerPlayer player, TeleportRequestPacket packet) {

        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return;
        }

        UUID gymUUID = packet.gymUUID();

        UUID playerUUID = player.getUUID();

        // The rate check comes before the null check, so a request with no gym id still uses up
        // the player's budget.
        if (!TeleportRequestPacket.checkRateLimit(playerUUID)) {
            Constants.LOG.debug("Rate limited teleport request from {} for gym {}",
                player.getName().getString(), gymUUID);
            return;
        }

        if (gymUUID == null) {
            MessageHelper.sendError(player, "teleport.brecher_trainers.invalid_request");
            Constants.LOG.warn("Player {} sent teleport request with null gymUUID", player.getName().getString());
            return;
        }

        var registry = net.galvalor.brecher_trainers.data.GymRegistrySavedData.get(player.server);

        var anchorInfo = registry.getAnchorForGym(gymUUID);
        if (anchorInfo == null) {
            MessageHelper.sendError(player, "teleport.brecher_trainers.no_anchor");
            Constants.LOG.debug("Player {} tried to teleport to gym {} with no anchor", player.getName().getString(), gymUUID);
            return;
        }

        int teleportCost = anchorInfo.teleportCost();

        var playerData = net.galvalor.brecher_trainers.platform.Services.playerData()
            .getLeagueData(player);
        int currentLP = playerData.getLeaguePoints();

        // The comparison only checks the balance; no points are taken in this method. For example,
        // a cost of 50 with 30 points sends the insufficient-LP error with 50 and 30.
        if (currentLP < teleportCost) {
            MessageHelper.sendError(player, "teleport.brecher_trainers.insufficient_lp",
                teleportCost,
                currentLP);
            Constants.LOG.debug("Player {} denied teleport to gym {}: insufficient LP ({}/{})",
                player.getName().getString(), gymUUID, currentLP, teleportCost);
            return;
        }

        ResourceKey<Level> dimensionKey = ResourceKey.create(Registries.DIMENSION, anchorInfo.dimension());
        ServerLevel targetLevel = player.server.getLevel(dimensionKey);

        if (targetLevel == null) {
            MessageHelper.sendError(player, "teleport.brecher_trainers.dimension_not_loaded");
            Constants.LOG.warn("Player {} tried to teleport to unloaded dimension {}",
                player.getName().getString(), anchorInfo.dimension());
            return;
        }

        BlockPos anchorPos = anchorInfo.position();
        ChunkPos chunkPos = new ChunkPos(anchorPos);
        // Loading the anchor's chunk to FULL status with the create flag lets getBlockEntity below
        // see the anchor even when nobody is nearby.
        targetLevel.getChunkSource().getChunk(chunkPos.x, chunkPos.z, ChunkStatus.FULL, true);

        var be = targetLevel.getBlockEntity(anchorPos);
        if (be instanceof GymAnchorBlockEntity anchor) {

            UUID linkedGym = anchor.getLinkedGymUUID();
            // If the anchor now points at another gym, or no gym, the stale registry entry for
            // this gym is unregistered and the player is told the anchor was reconfigured.
            if (!gymUUID.equals(linkedGym)) {

                registry.unregisterAnchor(gymUUID, anchorInfo.dimension(), anchorInfo.position());
                MessageHelper.sendError(player, "teleport.brecher_trainers.anchor_reconfigured");
                Constants.LOG.warn("Anchor at {} was relinked, cleaning up old gym {} entry",
                    anchorPos, gymUUID);
                return;
            }

            boolean success = anchor.teleportPlayer(player);

            if (success) {
                Constants.LOG.info("Player {} teleported to gym {} anchor at {} (cost: {} LP)",
                    player.getName().getString(), gymUUID, anchorPos, teleportCost);

                // The player is looked up again by UUID from the server's player list, and the
                // league data and badge box syncs are sent only if that lookup finds someone.
                var currentPlayer = player.server.getPlayerList().getPlayer(player.getUUID());
                if (currentPlayer != null) {
                    LeagueDataSyncPacket.sendToPlayer(currentPlayer);
                    BadgeBoxDataHandler.sendToPlayer(currentPlayer);
                }
            } else {
                Constants.LOG.debug("Teleport failed for player {} to gym {}",
                    player.getName().getString(), gymUUID);
            }
        } else {

            // No anchor block entity at the recorded position means the anchor is gone, so the
            // registry entry is removed and the player is told.
            registry.unregisterAnchor(gymUUID, anchorInfo.dimension(), anchorInfo.position());
            MessageHelper.sendError(player, "teleport.brecher_trainers.anchor_removed");
            Constants.LOG.warn("Cleaned up stale anchor entry for gym {} at {}", gymUUID, anchorPos);
        }
    }

    /**
     * Client-side: copies the synced points, totals and cooldowns into ClientLeagueData one field
     * at a time.
     */
    public static void handleLeagueDataSync(LeagueDataSyncPacket packet) {
        ClientLeagueData.setPoints(packet.points());
        ClientLeagueData.setTotalEarned(packet.totalEarned());
        ClientLeagueData.setTotalSpent(packet.totalSpent());
        ClientLeagueData.setCooldowns(packet.cooldownsRemaining());
    }

    /**
     * Client-side: passes the whole packet to ClientBadgeData.setData.
     */
    public static void handleBadgeDefinitionSync(BadgeDefinitionSyncPacket packet) {
        ClientBadgeData.setData(packet);
    }

    /**
     * Client-side: only the earned-badge list goes into ClientLeagueData.
     */
    public static void handleBadgeLedgerSync(BadgeLedgerSyncPacket packet) {
        ClientLeagueData.setEarnedBadges(packet.badges());
    }

    /**
     * Client-side: stores the whole packet through ClientShopData.setData.
     */
    public static void handleShopDataSync(ShopDataSyncPacket packet) {
        ClientShopData.setData(packet);
    }

    public static void handleBadgeBoxSync(BadgeBoxSyncPacket packet) {
        // This and the handlers below pass the packet's fields to a method on the handler that
        // ClientPacketInvoker.dispatch supplies, instead of touching client state directly.
        ClientPacketInvoker.dispatch(h -> h.handleBadgeBoxSync(packet));
    }

    public static void handleTrainerSkinSync(S2CTrainerSkinPacket packet) {
        ClientPacketInvoker.dispatch(
            h -> h.handleTrainerSkinSync(packet.entityId(), packet.skinData()));
    }

    /**
     * Forwards every field the rules screen needs: position, config NBT, owner and eligibility
     * flags, eligibility messages, trainer name and team preview.
     */
    public static void handleOpenGymRulesScreen(OpenGymRulesScreenPacket packet) {
        ClientPacketInvoker.dispatch(
            h -> h.handleOpenGymRulesScreen(packet.blockPos(), packet.configNbt(), packet.isOwner(),
                packet.isEligible(), packet.eligibilityMessages(), packet.trainerName(),
                packet.teamPreview()));
    }

    public static void handleGymControllerSync(GymControllerSyncPacket packet) {
        ClientPacketInvoker.dispatch(
            h -> h.handleGymControllerSync(packet));
    }

    public static void handleGymConfigSync(GymConfigSyncPacket packet) {
        ClientPacketInvoker.dispatch(
            h -> h.handleGymConfigSync(packet));
    }

}
