package net.galvalor.brecher_trainers.block.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.block.TrainerSpawnerBlock;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

/**
 * Sealed interface for spawner behavior polymorphism.
 *
 * <p>Encapsulates behavior differences between standalone and gym-linked spawners.
 *
 * <p>Behavior is determined by the block type:
 * <ul>
 *   <li>{@link TrainerSpawnerBlock} → {@link StandaloneSpawnerBehavior}</li>
 *   <li>any other spawner block → {@link GymSpawnerBehavior}</li>
 * </ul>
 */
public sealed interface SpawnerBehavior permits StandaloneSpawnerBehavior, GymSpawnerBehavior {

    /**
     * Called periodically from the block entity tick.
     * Handles timed behavior like standalone cooldown expiration.
     *
     * @param be The spawner block entity
     * @param level The server level
     */
    void onPeriodicTick(GymTrainerSpawnerBlockEntity be, ServerLevel level);

    /**
     * Updates the ground display based on spawner/battle state.
     *
     * @param level Server level
     * @param displayUUID The display entity UUID
     * @param config Battle configuration
     * @param trainerDefeated Whether the trainer is defeated
     * @return true if update succeeded (display entity found)
     */
    boolean updateDisplay(ServerLevel level, UUID displayUUID, GymBattleConfig config, boolean trainerDefeated);

    /**
     * Called when the block entity loads on the server.
     * Used for initialization that requires level access.
     *
     * @param be The spawner block entity
     * @param level The server level
     */
    void onLoadServer(GymTrainerSpawnerBlockEntity be, ServerLevel level);

    /**
     * Writes behavior-specific data to NBT.
     *
     * @param tag The compound tag to write to
     */
    void writeNbt(CompoundTag tag);

    /**
     * Reads behavior-specific data from NBT.
     *
     * @param tag The compound tag to read from
     */
    void readNbt(CompoundTag tag);

    /**
     * Returns true if this behavior involves defeat cooldown.
     * Standalone spawners use cooldown; gym spawners do not.
     *
     * @return true for standalone behavior
     */
    boolean supportsCooldown();

    /**
     * Returns true if this spawner can be linked to a gym controller.
     * Standalone spawners cannot be linked; gym spawners can.
     *
     * @return true for gym behavior
     */
    boolean canLinkToController();

    // ========================================
    // Cooldown methods (only meaningful for StandaloneSpawnerBehavior)
    // ========================================

    /**
     * Starts the defeat cooldown timer.
     * Only has effect on standalone spawners.
     */
    default void startCooldown() {}

    /**
     * Checks if cooldown is currently active.
     *
     * @return true if cooldown is active (standalone only)
     */
    default boolean isCooldownActive() {
        // Gym spawners have no cooldown, so by default the cooldown never reads as active.
        return false;
    }

    /**
     * Gets remaining cooldown in milliseconds.
     *
     * @return remaining cooldown (0 if none or not standalone)
     */
    default long getRemainingCooldownMs() {
        // Zero means no cooldown remains. Callers never see a negative value.
        return 0;
    }

    /**
     * Sets the cooldown duration in minutes.
     * Only has effect on standalone spawners.
     *
     * @param minutes cooldown duration (1-60)
     */
    default void setCooldownMinutes(int minutes) {}

    /**
     * Gets the configured cooldown duration in minutes.
     *
     * @return cooldown minutes (5 by default)
     */
    default int getCooldownMinutes() {
        // This matches the initial value in StandaloneSpawnerBehavior. The default setter ignores
        // its argument, so gym spawners always report 5.
        return 5;
    }

    /**
     * Clears the cooldown (for admin operations).
     * Only has effect on standalone spawners.
     */
    default void clearCooldown() {}

    /**
     * Factory method to create the appropriate behavior for a block state.
     *
     * @param state The block state of the spawner
     * @return The appropriate SpawnerBehavior implementation
     */
    static SpawnerBehavior fromBlockState(BlockState state) {
        // Only the block class decides behavior. Any block that is not a TrainerSpawnerBlock gets
        // gym behavior. Each call returns a new instance, so cooldown state does not carry over
        // from an earlier behavior object unless readNbt is called on the new one.
        if (state.getBlock() instanceof TrainerSpawnerBlock) {
            return new StandaloneSpawnerBehavior();
        }
        // All other spawner blocks use gym behavior
        return new GymSpawnerBehavior();
    }
}
