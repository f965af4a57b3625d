/*
 * Registers eight block entity types in the "brecher_trainers" namespace through one deferred
 * register, pairing each block entity constructor with the blocks that may host it. Every type is
 * built lazily inside a supplier, so the ModBlocks holders are read only when this register runs
 * during block entity registration, after blocks are registered. Each holder resolves only from
 * that point on, and calling get() earlier fails.
 */
package net.galvalor.brecher_trainers.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymAnchorBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymPuzzleBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetEmitterBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;

public class ModBlockEntityTypes {

    /**
     * The register does nothing by itself; it must be attached to the mod event bus so the
     * suppliers below run and the holders bind.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "brecher_trainers");

    /**
     * One type serves four spawner blocks, so any of them can host a GymTrainerSpawnerBlockEntity;
     * another spawner block must be listed here too or this type will not accept its entity.
     * Passing null to build means no data-fixer type, and every entry below does the same.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymTrainerSpawnerBlockEntity>> GYM_TRAINER_SPAWNER =
            BLOCK_ENTITY_TYPES.register("gym_trainer_spawner", () -> BlockEntityType.Builder.of(
                            GymTrainerSpawnerBlockEntity::new,
                            ModBlocks.TRAINER_SPAWNER.get(),
                            ModBlocks.GYM_TRAINER_SPAWNER.get(),
                            ModBlocks.GYM_LEADER_SPAWNER.get(),
                            ModBlocks.LOCKED_GYM_TRAINER_SPAWNER.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymControllerBlockEntity>> GYM_CONTROLLER =
            BLOCK_ENTITY_TYPES.register("gym_controller", () -> BlockEntityType.Builder.of(
                            GymControllerBlockEntity::new,
                            ModBlocks.GYM_CONTROLLER.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CompletionTriggerBlockEntity>> COMPLETION_TRIGGER =
            BLOCK_ENTITY_TYPES.register("completion_trigger", () -> BlockEntityType.Builder.of(
                            CompletionTriggerBlockEntity::new,
                            ModBlocks.COMPLETION_TRIGGER.get())
                    .build(null));

    /**
     * The field and registry name follow the reset block, while the entity class is
     * GymResetEmitterBlockEntity, so code looking up this type must use GYM_RESET_BLOCK.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymResetEmitterBlockEntity>> GYM_RESET_BLOCK =
            BLOCK_ENTITY_TYPES.register("gym_reset_block", () -> BlockEntityType.Builder.of(
                            GymResetEmitterBlockEntity::new,
                            ModBlocks.GYM_RESET_BLOCK.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymPuzzleBlockEntity>> GYM_PUZZLE_BLOCK =
            BLOCK_ENTITY_TYPES.register("gym_puzzle_block", () -> BlockEntityType.Builder.of(
                            GymPuzzleBlockEntity::new,
                            ModBlocks.GYM_PUZZLE_BLOCK.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymRewardDispenserBlockEntity>> GYM_REWARD_DISPENSER =
            BLOCK_ENTITY_TYPES.register("gym_reward_dispenser", () -> BlockEntityType.Builder.of(
                            GymRewardDispenserBlockEntity::new,
                            ModBlocks.GYM_REWARD_DISPENSER.get())
                    .build(null));

    /**
     * This is kept apart from GYM_RESET_BLOCK: this type holds GymResetTriggerBlockEntity on its
     * own block, so the two reset entities never share a type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymResetTriggerBlockEntity>> GYM_RESET_TRIGGER =
            BLOCK_ENTITY_TYPES.register("gym_reset_trigger", () -> BlockEntityType.Builder.of(
                            GymResetTriggerBlockEntity::new,
                            ModBlocks.GYM_RESET_TRIGGER.get())
                    .build(null));

    /**
     * Registry names like "gym_anchor" are written into saved chunk data as the entity id, so
     * changing one stops existing entities of that type from loading.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymAnchorBlockEntity>> GYM_ANCHOR =
            BLOCK_ENTITY_TYPES.register("gym_anchor", () -> BlockEntityType.Builder.of(
                            GymAnchorBlockEntity::new,
                            ModBlocks.GYM_ANCHOR.get())
                    .build(null));
}
