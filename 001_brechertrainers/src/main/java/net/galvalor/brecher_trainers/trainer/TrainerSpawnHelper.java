package net.galvalor.brecher_trainers.trainer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.event.CommonEntityEvents;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.MessageHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Shared entity creation and configuration logic for trainer spawners.
 */
public final class TrainerSpawnHelper {

    private TrainerSpawnHelper() {}

    /**
     * Immutable context for spawn operations.
     */
    public record SpawnContext(
            ServerLevel level,
            BlockPos spawnPos,
            BlockPos homePos,
            String trainerId,
            String displayName,
            ServerPlayer triggeringPlayer
    ) {}

    /**
     * Configure a spawned trainer entity with position, persistence, and restriction data.
     *
     * @param ref The spawned trainer entity handle
     * @param ctx The spawn context
     * @param savePersistenceData Whether to save restriction data to persistent NBT
     */
    public static void configureMob(TrainerEntityRef ref, SpawnContext ctx,
                                    boolean savePersistenceData) {
        // The entity is centred on the spawn block: x and z get +0.5 and y stays at the block
        // floor. For example, spawnPos (10, 64, -3) puts the mob at (10.5, 64, -2.5).
        Mob mob = ref.asMob();

        // Position at spawn point
        mob.setPos(ctx.spawnPos().getX() + 0.5,
                ctx.spawnPos().getY(),
                ctx.spawnPos().getZ() + 0.5);

        // Set trainer ID and home
        ref.setTrainerId(ctx.trainerId());
        // Spawn and home positions may differ. The home position is what gets stored, and it is
        // the centre of the 6-block movement restriction below.
        ref.setHomePos(ctx.homePos());
        ref.setPersistent(true);

        // Set movement restriction
        mob.restrictTo(ctx.homePos(), 6);

        // Set display name
        mob.setCustomName(Component.literal(ctx.displayName()));
        mob.setCustomNameVisible(true);

        // Keep this radius equal to the one passed to restrictTo, so the persisted data describes
        // the same area the live entity is held to.
        if (savePersistenceData) {
            // Save restriction data to persistent NBT
            CommonEntityEvents.saveRestrictionData(ref, ctx.homePos(), 6);
        }
    }

    /**
     * Determine the display name for a trainer entity.
     *
     * @param hasCustomName Whether the spawner has a custom trainer name
     * @param customName The custom trainer name (nullable)
     * @param player The triggering player
     * @return The display name to use
     */
    public static String determineDisplayName(boolean hasCustomName,
                                              @Nullable String customName,
                                              ServerPlayer player) {
        // Only the flag decides. customName is not checked here and is returned unchanged, even
        // when null.
        if (hasCustomName) {
            return customName;
        }
        // Default name is the player's name followed by "'s Trainer".
        return player.getName().getString() + "'s Trainer";
    }

    /**
     * Send the "trainer appeared" message to the player.
     *
     * @param player The triggering player
     * @param customName The custom trainer name, or null for default
     */
    public static void sendAppearanceMessage(ServerPlayer player,
                                             @Nullable String customName) {
        // A null name selects the default message key, which takes no argument.
        if (customName != null) {
            MessageHelper.sendSuccess(player, "message.brecher_trainers.trainer_appeared", customName);
        } else {
            MessageHelper.sendSuccess(player, "message.brecher_trainers.trainer_appeared_default");
        }
    }

    /**
     * Configuration extracted from a battle config for team creation.
     */
    public record TrainerTeamConfig(
            GymBattleFormat format,
            BagItemMode bagItemMode,
            int maxItemUses,
            List<BagItemEntry> bagItems,
            AIDifficulty aiDifficulty
    ) {
        /**
         * Default team configuration: singles, no bag items, normal AI.
         */
        public static TrainerTeamConfig defaults() {
            return new TrainerTeamConfig(
                    GymBattleFormat.SINGLES,
                    BagItemMode.DISABLED,
                    0,
                    List.of(),
                    AIDifficulty.NORMAL
            );
        }
    }

    /**
     * Build team configuration from a battle config.
     *
     * @param config The battle configuration
     * @return Extracted team configuration
     */
    public static TrainerTeamConfig buildTeamConfig(GymBattleConfig config) {
        // The use limit comes from the bag mode alone, not from any per-config value.
        int maxItemUses = config.bagItemMode().getMaxUses();
        Constants.LOG.debug("[TeamConfig] bag mode {}: maxItemUses={}", config.bagItemMode(), maxItemUses);

        List<BagItemEntry> bagItems;
        // When bag items are disabled, configured items are dropped entirely. Otherwise only
        // entries passing isValid are kept, in an unmodifiable list.
        if (config.bagItemMode() == BagItemMode.DISABLED) {
            bagItems = List.of();
        } else {
            bagItems = config.bagItems().stream()
                    .filter(BagItemEntry::isValid)
                    .toList();
        }

        return new TrainerTeamConfig(
                config.format(),
                config.bagItemMode(),
                maxItemUses,
                bagItems,
                config.aiDifficulty()
        );
    }

    /**
     * Register a native trainer roster under the given trainer id.
     */
    public static void createAndRegisterTeam(
            String trainerId,
            String displayName,
            TrainerTeamConfig config,
            List<TrainerPokemon> team) {
        // Only format, bag mode, AI difficulty and bag items come from the team config. Team size,
        // type restriction, level cap, min level, preview and clauses always take the defaults.
        // maxItemUses is not carried over.
        GymBattleConfig defaults = GymBattleConfig.defaults();
        GymBattleConfig battleConfig = new GymBattleConfig(
                config.format(),
                defaults.teamSize(),
                defaults.typeRestriction(),
                defaults.levelCap(),
                defaults.levelCapEnabled(),
                defaults.minLevel(),
                defaults.minLevelEnabled(),
                config.bagItemMode(),
                config.aiDifficulty(),
                defaults.teamPreview(),
                defaults.enabledClauses(),
                config.bagItems());

        // Once this succeeds the id is live in the registry; a later spawn failure removes it
        // through cleanupFailedSpawn.
        Services.trainerRegistry().register(trainerId,
                new NativeTrainerRoster(Component.literal(displayName), battleConfig, team, Map.of()));
    }

    /**
     * Create and return a new native trainer entity.
     *
     * @param level The server level
     * @param triggeringPlayer Player to notify on failure
     * @return The created entity, or null on failure
     */
    @Nullable
    public static TrainerEntityRef createTrainerEntity(ServerLevel level,
                                                        ServerPlayer triggeringPlayer) {
        // The platform may return null. The failure is logged and the player told here, so callers
        // only need to return.
        var ref = Services.platform().createTrainerEntity(level);

        if (ref == null) {
            Constants.LOG.error("Failed to create native trainer entity");
            MessageHelper.sendError(triggeringPlayer, "error.brecher_trainers.spawn_failed");
            return null;
        }

        return ref;
    }

    /**
     * Remove or roll back the side effects of a spawn attempt that did not complete.
     */
    public static void cleanupFailedSpawn(@Nullable String trainerId, @Nullable TrainerEntityRef trainer) {
        // Skips an entity that is already removed, so repeated cleanup does not act on it twice.
        if (trainer != null && !trainer.isEntityRemoved()) {
            trainer.discardEntity();
        }

        // Unregister failures are logged and swallowed. This runs from a finally block, and
        // throwing here would replace the original failure.
        if (trainerId != null && !trainerId.isBlank()) {
            try {
                Services.trainerRegistry().unregister(trainerId);
            } catch (RuntimeException cleanupFailure) {
                Constants.LOG.warn("Failed to unregister trainer {} after spawn failure",
                        trainerId, cleanupFailure);
            }
        }
    }

    /**
     * Generate a unique trainer ID.
     *
     * @param prefix The prefix for the ID (e.g., "standalone_trainer")
     * @param pos The spawn position (for collision prevention), can be null
     * @return A unique trainer ID
     */
    public static String generateTrainerId(String prefix, @Nullable BlockPos pos) {
        // With a position, ids are unique per block only to the millisecond. Prefix
        // "standalone_trainer", pos (10, 64, -3) and time 123456789 give
        // "standalone_trainer_10_64_-3_123456789".
        long timestamp = System.currentTimeMillis();

        if (pos != null) {
            return prefix + "_" +
                    pos.getX() + "_" +
                    pos.getY() + "_" +
                    pos.getZ() + "_" +
                    timestamp;
        } else {
            // Without a position, a zero-padded random 0-9999 separates ids made in the same
            // millisecond, e.g. "p_123456789_0042".
            return String.format("%s_%d_%04d",
                    prefix,
                    timestamp,
                    ThreadLocalRandom.current().nextInt(10000));
        }
    }
}
