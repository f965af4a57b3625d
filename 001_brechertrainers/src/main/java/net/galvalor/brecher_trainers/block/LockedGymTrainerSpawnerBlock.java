/*
 * A locked trainer spawner that registers LINKED, POWERED and UNLOCKED, all false at first, and
 * gives the parent locked-spawner logic the translation keys for its unlock, controller reset,
 * manual reset and needs-power messages.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A locked variant of the gym trainer spawner.
 */
public class LockedGymTrainerSpawnerBlock extends AbstractLockedGymSpawnerBlock {
    public static final MapCodec<LockedGymTrainerSpawnerBlock> CODEC = simpleCodec(LockedGymTrainerSpawnerBlock::new);

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public LockedGymTrainerSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts locked, unlinked and unpowered, and these three values must match the properties
        // registered in createBlockStateDefinition.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(LINKED, false)
                .setValue(POWERED, false)
                .setValue(UNLOCKED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LINKED, POWERED, UNLOCKED);
    }

    @Override
    protected String getUnlockMessageKey() {
        // Each key below follows the same trainer pattern under message.brecher_trainers.spawner,
        // so each key needs a matching entry in the language files.
        return "message.brecher_trainers.spawner.trainer.unlocked";
    }

    @Override
    protected String getControllerResetMessageKey() {
        return "message.brecher_trainers.spawner.trainer.reset_controller";
    }

    @Override
    protected String getManualResetMessageKey() {
        return "message.brecher_trainers.spawner.trainer.reset_manual";
    }

    @Override
    protected String getNeedsPowerMessageKey() {
        return "message.brecher_trainers.spawner.trainer.needs_power";
    }
}
