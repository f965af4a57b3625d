/*
 * A concrete locked gym spawner that supplies leader-specific translation keys for the unlock,
 * reset and needs-power messages that AbstractLockedGymSpawnerBlock sends, and registers the
 * block-state properties that base class reads.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * GymLeaderSpawnerBlock - Gym Leader trainer spawner.
 *
 * Features:
 * - Redstone-locked spawning system
 * - Right-click to spawn once unlocked
 * - Unlocks when redstone power is received
 */
public class GymLeaderSpawnerBlock extends AbstractLockedGymSpawnerBlock {
    public static final MapCodec<GymLeaderSpawnerBlock> CODEC = simpleCodec(GymLeaderSpawnerBlock::new);
    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public GymLeaderSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts locked; UNLOCKED only becomes true through the base class, either on a fresh
        // redstone signal or when a controller powers it while external power is present.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(POWERED, false)
                .setValue(UNLOCKED, false)
                .setValue(LINKED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The base class reads all three properties with getValue, so each must be registered
        // here.
        builder.add(POWERED, UNLOCKED, LINKED);
    }

    @Override
    protected String getUnlockMessageKey() {
        return "message.brecher_trainers.spawner.leader.unlocked";
    }

    @Override
    protected String getControllerResetMessageKey() {
        // Used when a defeated trainer's spawner has a linked controller; the manual key below is
        // used when it has none.
        return "message.brecher_trainers.spawner.leader.reset_controller";
    }

    @Override
    protected String getManualResetMessageKey() {
        return "message.brecher_trainers.spawner.leader.reset_manual";
    }

    @Override
    protected String getNeedsPowerMessageKey() {
        return "message.brecher_trainers.spawner.leader.needs_power";
    }


}
