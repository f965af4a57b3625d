/*
 * Provides the shared server-side behaviour of trainer spawner blocks: useItemOn first requires
 * owner or operator rights for the reset wand, mask, paper and name tag, then handles each held
 * item in turn against the GymTrainerSpawnerBlockEntity at the clicked position. Block state
 * carries POWERED and LINKED flags, which only the static setters change, and only on the server
 * when DeploymentPolicy reports world authority. POWERED drives a full-strength redstone signal.
 * Removing the block despawns the trainer and unlinks the controller, completion triggers and
 * dispensers before the block entity is dropped. On the client, prismatic dust is drawn while the
 * trainer is defeated.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.galvalor.brecher_trainers.block.entity.ControllerLinkable;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.item.ConfigWandItem;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.SkinParser;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.PermissionHelper;
import net.galvalor.brecher_trainers.util.TrainerSkinMapper;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Abstract base class for gym trainer spawner blocks.
 *
 * <p>Subclasses must implement:
 * <ul>
 *   <li>{@link #codec()} - returns the block-specific codec</li>
 *   <li>{@link #useWithoutItem} - handles empty-hand interaction</li>
 * </ul>
 *
 * <p>Subclasses may override:
 * <ul>
 *   <li>{@link #animateTick} - for block-specific particle effects</li>
 * </ul>
 */
public abstract class AbstractGymSpawnerBlock extends BaseEntityBlock {

    /**
     * Vanilla powered flag, read by getSignal to decide between output 15 and 0; setPowered checks
     * hasProperty before writing it, while getSignal reads it directly whenever world authority is
     * granted.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * Spawner-specific flag, written only through setLinked; nothing in this class reads it back,
     * and changing it does not touch redstone output.
     */
    public static final BooleanProperty LINKED = BooleanProperty.create("linked");

    public AbstractGymSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends BaseEntityBlock> codec();

    /**
     * Because every variant creates the same block entity type, the type check in getTicker
     * against GYM_TRAINER_SPAWNER_BE matches for all subclasses.
     */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // All variants use the same block entity
        return new GymTrainerSpawnerBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Returning true lets sky light pass down through the block instead of being stopped as by a
     * full cube.
     */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /**
     * Light occlusion is computed from the block's shape rather than treating it as a solid cube.
     */
    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return true;
    }

    /**
     * Tooltip lines are fixed English strings rather than translation keys, added as two
     * description lines, a spacer, then two control hints.
     */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        net.galvalor.brecher_trainers.util.TooltipHelper.addDescription(tooltip, "Spawns a Trainer NPC for Pokemon battles.");
        net.galvalor.brecher_trainers.util.TooltipHelper.addDescription(tooltip, "Defeat to earn LP and gym progress.");
        net.galvalor.brecher_trainers.util.TooltipHelper.addSpacer(tooltip);
        net.galvalor.brecher_trainers.util.TooltipHelper.addControl(tooltip, "Shift + Right-Click", "Configure Rules");
        net.galvalor.brecher_trainers.util.TooltipHelper.addControl(tooltip, "Right-Click", "Challenge Trainer");
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<T> blockEntityType) {
        // No ticker on the client, so GymTrainerSpawnerBlockEntity.tick only ever runs
        // server-side; createTickerHelper yields null when the requested type is not the spawner
        // type.
        if (level.isClientSide) {
            return null;
        }
        return createTickerHelper(
            blockEntityType,
            ModRegistries.GYM_TRAINER_SPAWNER_BE.get(),
            (lvl, pos, st, be) -> GymTrainerSpawnerBlockEntity.tick(lvl, pos, st, be)
        );
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        // Ownership is recorded only for a player placer on the server; placement by any other
        // entity or by no entity leaves the block entity's owner untouched.
        if (!level.isClientSide && placer instanceof ServerPlayer player) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                spawner.setOwner(player);
            }
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                               Player player, InteractionHand hand, BlockHitResult hit) {
        // The client reports success without acting, so it does not fall back to the empty-hand
        // interaction; all real changes happen in the server call that follows.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }

        // Owner/op check for modification items (reset, skin, name)
        if (stack.is(ModRegistries.RESET_WAND.get()) ||
            stack.is(ModRegistries.OGREPON_MASK.get()) ||
            stack.is(Items.PAPER) ||
            stack.is(Items.NAME_TAG)) {

            // Non-owners get CONSUME, which stops every later branch and keeps the item; if the
            // position holds no spawner entity the check is skipped. The config wand is not in
            // this list and uses its own creative-or-permission-level-2 test instead.
            BlockEntity ownerCheckBe = level.getBlockEntity(pos);
            if (ownerCheckBe instanceof GymTrainerSpawnerBlockEntity ownerCheckSpawner) {
                if (!PermissionHelper.isOwnerOrOp(player, ownerCheckSpawner)) {
                    if (player instanceof ServerPlayer sp) {
                        MessageHelper.sendError(sp, "error.brecher_trainers.not_owner");
                    }
                    return ItemInteractionResult.CONSUME;
                }
            }
        }

        // Handle Config Wand - apply stored config to this spawner
        if (stack.is(ModRegistries.CONFIG_WAND.get())) {
            BlockEntity cwBe = level.getBlockEntity(pos);
            if (cwBe instanceof GymTrainerSpawnerBlockEntity cwSpawner) {
                // Creative mode or permission level 2 is enough here; being the owner alone does
                // not allow pasting a config.
                if (!player.isCreative() && !player.hasPermissions(2)) {
                    player.displayClientMessage(
                        Component.translatable("message.brecher_trainers.config_wand.no_permission")
                            .withStyle(net.minecraft.ChatFormatting.RED), true);
                    return ItemInteractionResult.CONSUME;
                }
                // Pasting is refused while a trainer is out, so the config is never swapped under
                // a live trainer.
                if (cwSpawner.hasActiveTrainer()) {
                    if (player instanceof ServerPlayer sp) {
                        MessageHelper.sendError(sp, "message.brecher_trainers.spawner.trainer_active");
                    }
                    return ItemInteractionResult.CONSUME;
                }
                // After the stored config is copied in, resumeSpawner re-runs skin assignment for
                // the pasted settings; the acting player is passed only when it is a ServerPlayer,
                // otherwise null.
                if (ConfigWandItem.hasStoredConfig(stack)) {
                    ConfigWandItem.applyConfig(stack, cwSpawner);
                    if (level instanceof ServerLevel cwServerLevel) {
                        SkinAssignmentCoordinator.resumeSpawner(cwServerLevel, cwSpawner,
                            player instanceof ServerPlayer sp ? sp : null);
                    }
                    level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0f, 0.8f);
                    player.displayClientMessage(
                        Component.translatable("message.brecher_trainers.config_wand.pasted")
                            .withStyle(net.minecraft.ChatFormatting.GREEN), true);
                    return ItemInteractionResult.SUCCESS;
                }
                // A wand with no stored config still consumes the click and shows a yellow
                // action-bar notice instead of falling through.
                player.displayClientMessage(
                    Component.translatable("message.brecher_trainers.config_wand.empty")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
                return ItemInteractionResult.CONSUME;
            }
            // With no spawner entity at the position the click falls back to the block's default
            // interaction.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Handle Reset Wand - despawns active trainer and clears saved party
        if (stack.is(ModRegistries.RESET_WAND.get())) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                // Each of the three reset steps below runs independently of the others, so one
                // click can despawn the trainer, clear the party and run subclass extras together;
                // the flag only records whether any of them did something.
                boolean didSomething = false;

                // Despawn active trainer
                if (spawner.hasActiveTrainer()) {
                    despawnActiveTrainer(level, spawner);
                    if (player instanceof ServerPlayer sp) {
                        MessageHelper.sendSuccess(sp, "message.brecher_trainers.trainer_despawned");
                    }
                    didSomething = true;
                }

                // Clear saved party
                if (spawner.hasSavedParty()) {
                    spawner.clearSavedParty();
                    if (player instanceof ServerPlayer sp) {
                        MessageHelper.sendSuccess(sp, "message.brecher_trainers.spawner.party_reset");
                    }
                    didSomething = true;
                }

                // Let subclass handle additional reset logic
                if (handleResetWandExtras(level, pos, state, player)) {
                    didSomething = true;
                }

                // Feedback if nothing was reset
                if (!didSomething && player instanceof ServerPlayer sp) {
                    MessageHelper.sendWarning(sp, "message.brecher_trainers.spawner.nothing_to_reset");
                }
                // If the entity is not a spawner, control continues past the remaining item
                // checks, none of which match a reset wand, and ends at the final PASS.
                return ItemInteractionResult.CONSUME;
            }
        }

        // OgrePon Mask - unified skin API
        if (stack.is(ModRegistries.OGREPON_MASK.get())) {
            // The custom name component chooses the mode: absent means use the clicking player's
            // own skin, present means parse the name as a skin spec.
            var nameCustom = stack.get(DataComponents.CUSTOM_NAME);
            if (nameCustom == null) {
                // Unnamed mask = set skin to self
                var blockEntity = level.getBlockEntity(pos);
                if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                    // Set skin to player's own UUID (server-side only)
                    if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                        java.util.UUID playerUuid = player.getUUID();
                        net.galvalor.brecher_trainers.skin.SkinSpec selfSpec =
                            new net.galvalor.brecher_trainers.skin.SkinSpec(
                                net.galvalor.brecher_trainers.skin.SkinProviderRegistry.MOJANG_UUID,
                                playerUuid.toString(),
                                playerUuid);
                        net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator.assign(
                            serverLevel, spawner, selfSpec, serverPlayer);
                    }

                    // One mask is used up and the confirmation sent after the assignment attempt.
                    stack.consume(1, player);
                    player.sendSystemMessage(Component.translatable("message.brecher_trainers.skin.self_set"));
                    return ItemInteractionResult.CONSUME;
                }
                // Without a spawner entity an unnamed mask is still consumed as a click but the
                // item is kept.
                return ItemInteractionResult.CONSUME;
            }

            // Named mask = set skin from name
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                String userInput = nameCustom.getString();
                // Parsing validates the name; on failure the parser's own error text is shown and
                // the mask is kept.
                SkinParser.SpecParseResult parseResult = SkinParser.parseSpecWithValidation(userInput);

                if (!parseResult.success()) {
                    if (player instanceof ServerPlayer sp) {
                        MessageHelper.sendError(sp, "message.brecher_trainers.spawner.skin_invalid_format", parseResult.errorMessage());
                    }
                    return ItemInteractionResult.CONSUME;
                }

                if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                    // A reset result clears the skin instead of assigning one.
                    if (parseResult.reset()) {
                        net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator.clear(
                            serverLevel, spawner, serverPlayer);
                        player.sendSystemMessage(Component.translatable("message.brecher_trainers.skin.reset"));
                    } else {
                        net.galvalor.brecher_trainers.skin.SkinSpec skinSpec = parseResult.spec();
                        net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator.assign(
                            serverLevel, spawner, skinSpec, serverPlayer);

                        // Feedback is chosen by provider id: RCT, RESOURCE_LOCATION and
                        // MOJANG_NAME echo the input value, and any other provider gets the
                        // generic UUID message.
                        if (skinSpec.providerId().equals(net.galvalor.brecher_trainers.skin.SkinProviderRegistry.RCT)) {
                            player.sendSystemMessage(Component.translatable("message.brecher_trainers.skin.rct_set", skinSpec.inputValue()));
                        } else if (skinSpec.providerId().equals(net.galvalor.brecher_trainers.skin.SkinProviderRegistry.RESOURCE_LOCATION)) {
                            player.sendSystemMessage(Component.translatable("message.brecher_trainers.skin.texture_set", skinSpec.inputValue()));
                        } else if (skinSpec.providerId().equals(net.galvalor.brecher_trainers.skin.SkinProviderRegistry.MOJANG_NAME)) {
                            player.sendSystemMessage(Component.translatable("message.brecher_trainers.skin.player_lookup", skinSpec.inputValue()));
                        } else {
                            player.sendSystemMessage(Component.translatable("message.brecher_trainers.skin.uuid_set"));
                        }
                    }

                    // The named mask is used up only on this path, after a clear or assign; in
                    // every other outcome it is kept.
                    stack.consume(1, player);
                    return ItemInteractionResult.CONSUME;
                }
                return ItemInteractionResult.CONSUME;
            }
        }

        // Named Paper - sets skin (deprecated, use Ogrepon Mask)
        if (stack.is(Items.PAPER)) {
            var paperNameCustom = stack.get(DataComponents.CUSTOM_NAME);

            // Unnamed paper does nothing to the spawner, sends an error plus a hint toward the
            // mask, and is not consumed.
            if (paperNameCustom == null) {
                if (player instanceof ServerPlayer sp) {
                    MessageHelper.sendError(sp, "message.brecher_trainers.spawner.paper_needs_name");
                    MessageHelper.sendInfo(sp, "message.brecher_trainers.spawner.paper_use_mask_hint");
                }
                return ItemInteractionResult.CONSUME;
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                String userInput = paperNameCustom.getString();

                // TrainerSkinMapper decides which names mean "clear"; a clear uses up the paper
                // and returns SUCCESS, while the assign path below returns CONSUME.
                if (TrainerSkinMapper.shouldClearSkin(userInput)) {
                    net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator.clear(
                        (ServerLevel) level, spawner,
                        player instanceof ServerPlayer sp ? sp : null);

                    stack.consume(1, player);

                    if (player instanceof ServerPlayer sp) {
                        MessageHelper.sendSuccess(sp, "message.brecher_trainers.spawner.skin_appearance_reset");
                        MessageHelper.sendWarning(sp, "message.brecher_trainers.spawner.paper_deprecated");
                    }
                    return ItemInteractionResult.SUCCESS;
                }

                // Any other name is mapped to a skin id and always assigned through the RCT
                // provider with no UUID, unlike the mask, which can also take players, UUIDs or
                // resource locations.
                String mappedSkinId = TrainerSkinMapper.mapSkinName(userInput);
                net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator.assign(
                    (ServerLevel) level, spawner,
                    new net.galvalor.brecher_trainers.skin.SkinSpec(
                        net.galvalor.brecher_trainers.skin.SkinProviderRegistry.RCT, mappedSkinId, null),
                    player instanceof ServerPlayer sp ? sp : null);

                stack.consume(1, player);

                // The confirmation shows a display name derived from the mapped id, not the raw
                // text the player typed.
                String displayName = TrainerSkinMapper.getDisplayName(mappedSkinId);
                if (player instanceof ServerPlayer sp) {
                    MessageHelper.sendSuccess(sp, "message.brecher_trainers.spawner.skin_appearance_set", displayName);
                    MessageHelper.sendWarning(sp, "message.brecher_trainers.spawner.paper_deprecated_player");
                }
                return ItemInteractionResult.CONSUME;
            }
        }

        // Name Tag - sets custom trainer name
        if (stack.is(Items.NAME_TAG)) {
            var nameTagCustom = stack.get(DataComponents.CUSTOM_NAME);

            if (nameTagCustom == null) {
                if (player instanceof ServerPlayer sp) {
                    MessageHelper.sendError(sp, "message.brecher_trainers.spawner.name_tag_needs_name");
                    MessageHelper.sendInfo(sp, "message.brecher_trainers.spawner.name_tag_hint");
                }
                return ItemInteractionResult.CONSUME;
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                String name = nameTagCustom.getString();

                // Matching ignores case but needs the whole string, so "NONE" clears the name
                // while "None2" is stored as a name.
                if (name.equalsIgnoreCase("reset") || name.equalsIgnoreCase("clear") || name.equalsIgnoreCase("none")) {
                    spawner.clearCustomTrainerName();
                    stack.consume(1, player);
                    if (player instanceof ServerPlayer sp) {
                        MessageHelper.sendSuccess(sp, "message.brecher_trainers.spawner.name_reset");
                    }
                    return ItemInteractionResult.SUCCESS;
                }

                // Any other text, spaces included, is stored as given and one name tag is used up.
                spawner.setCustomTrainerName(name);
                stack.consume(1, player);

                if (player instanceof ServerPlayer sp) {
                    MessageHelper.sendSuccess(sp, "message.brecher_trainers.spawner.name_set", name);
                }
                return ItemInteractionResult.CONSUME;
            }
        }

        // Items not handled above pass to the default interaction, which reaches the subclass
        // useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Hook for subclasses to handle additional reset wand behavior.
     * Called when Reset Wand is right-clicked on this spawner.
     * Base class despawns the active trainer and clears the saved party - subclasses can add additional cleanup.
     *
     * @param level The world level
     * @param pos The spawner position
     * @param state The block state
     * @param player The player using the wand
     * @return True if any additional action was taken that counts as "something happened"
     */
    protected boolean handleResetWandExtras(Level level, BlockPos pos, BlockState state, Player player) {
        // The default adds nothing, so the base reset steps alone decide whether the "nothing to
        // reset" warning appears.
        return false;
    }

    /**
     * Hook for subclasses to handle trainer despawning.
     * Called when Reset Wand is right-clicked and the spawner has an active trainer,
     * and when the spawner block is removed.
     *
     * <p>Default behavior: calls {@link GymTrainerSpawnerBlockEntity#reset()}.
     * Subclasses can override to add additional cleanup if needed.
     *
     * @param level The world level
     * @param spawner The spawner block entity with the active trainer
     */
    protected void despawnActiveTrainer(Level level, GymTrainerSpawnerBlockEntity spawner) {
        // Shared by the reset wand and by onRemove, so an override changes both paths at once.
        spawner.reset();
    }

    /**
     * Empty-hand clicks, including the shift-click configure and plain-click challenge named in
     * the tooltip, are left to each subclass.
     */
    @Override
    public abstract InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                      Player player, BlockHitResult hit);

    /**
     * Always declared a signal source so redstone queries getSignal; whether power is actually
     * emitted depends on POWERED and world authority.
     */
    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Full strength 15 only when this instance holds world authority and POWERED is true; for
        // example, POWERED true without authority gives 0.
        return DeploymentPolicy.isWorldAuthority() && state.getValue(POWERED) ? 15 : 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Direct (strong) power equals weak power, so a solid block touching the spawner is
        // powered just like an adjacent wire.
        return getSignal(state, level, pos, direction);
    }

    /**
     * Returns without effect on the client, without world authority, for a block that is not a
     * spawner, a state lacking POWERED, or when the value already matches, so repeated calls cause
     * no block updates.
     */
    public static void setPowered(Level level, BlockPos pos, boolean powered) {
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) return;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof AbstractGymSpawnerBlock
            && state.hasProperty(POWERED)
            && state.getValue(POWERED) != powered) {
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_ALL);
            // Neighbours at the spawner's position are notified again explicitly so surrounding
            // redstone re-reads getSignal after the state change.
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }

    /**
     * Same guards as setPowered, but no extra neighbour notification follows because LINKED does
     * not change the redstone output.
     */
    public static void setLinked(Level level, BlockPos pos, boolean linked) {
        if (level.isClientSide || !DeploymentPolicy.isWorldAuthority()) return;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof AbstractGymSpawnerBlock
            && state.hasProperty(LINKED)
            && state.getValue(LINKED) != linked) {
            level.setBlock(pos, state.setValue(LINKED, linked), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Cleanup runs only when the block becomes a different block; state-only changes such as
        // setPowered or setLinked also pass through onRemove and must not despawn the trainer or
        // break links.
        if (!state.is(newState.getBlock())) {
            // Cleanup is limited to a server level with world authority; otherwise only the
            // superclass removal below runs.
            if (level instanceof ServerLevel && DeploymentPolicy.isWorldAuthority()) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                    despawnActiveTrainer(level, spawner);

                    // Unlink from controller
                    ControllerLinkable.unlinkFromControllerOnRemove(level, pos);

                    // Bidirectional unlinking for completion triggers
                    for (BlockPos triggerPos : spawner.getLinkedCompletionTriggers()) {
                        // Triggers in unloaded chunks are skipped, so their stored link to this
                        // position is not removed here.
                        if (level.isLoaded(triggerPos)) {
                            BlockEntity be = level.getBlockEntity(triggerPos);
                            if (be instanceof net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity trigger) {
                                GymLinkingOperations.unlinkSourceFromTrigger(level, trigger, pos, null);
                            }
                        }
                    }

                    // Bidirectional unlinking for dispensers
                    for (BlockPos dispenserPos : spawner.getLinkedDispensers()) {
                        // As with triggers, only dispensers in loaded chunks are unlinked from
                        // this spawner.
                        if (level.isLoaded(dispenserPos)) {
                            BlockEntity be = level.getBlockEntity(dispenserPos);
                            if (be instanceof net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity dispenser) {
                                GymLinkingOperations.unlinkSourceFromDispenser(level, dispenser, pos, null);
                            }
                        }
                    }
                }
            }
        }
        // The superclass removes the block entity, so all cleanup above that reads it has to run
        // first.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Runs on the client for display only; no spawner entity or an undefeated trainer means no
        // particles.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return;
        }

        // Only show particles when trainer is defeated
        if (!spawner.isTrainerDefeated()) {
            return;
        }

        // Particles are centred horizontally on the block and slightly below mid-height.
        double centerX = pos.getX() + 0.5;
        double centerY = pos.getY() + 0.4;
        double centerZ = pos.getZ() + 0.5;

        // Emit 2-4 particles per tick for a visible effect
        int particleCount = 2 + random.nextInt(3);
        for (int i = 0; i < particleCount; i++) {
            // Random offset around the block center
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = random.nextDouble() * 0.2;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = (random.nextDouble() - 0.5) * 0.4;

            // Particles drift outward and upward
            double velX = Math.cos(angle) * 0.005;
            double velY = 0.02 + random.nextDouble() * 0.01;
            double velZ = Math.sin(angle) * 0.005;

            // Create colored dust particle at the orb position
            // Cycle the hue for a prismatic effect
            float hue = (level.getGameTime() + random.nextInt(100)) % 100 / 100.0f;
            Vector3f color = hsvToRgb(hue, 1.0f, 1.0f);
            // Dust is drawn at scale 0.8 in the computed colour.
            DustParticleOptions particle = new DustParticleOptions(color, 0.8f);
            level.addParticle(
                particle,
                centerX + offsetX, centerY + offsetY, centerZ + offsetZ,
                velX, velY, velZ
            );
        }
    }

    /**
     * Convert HSV to RGB for particle coloring.
     */
    private static Vector3f hsvToRgb(float h, float s, float v) {
        // The hue picks one of six sextants by i, with f the position inside it; for h 0.44, s 1,
        // v 1: h*6 = 2.64, i = 2, f = 0.64, p = 0, q = 0.36, t = 0.64, and case 2 gives RGB (0, 1,
        // 0.64). Hues from animateTick lie in 0 to 0.99, so i is always 0 to 5.
        int i = (int) (h * 6);
        float f = h * 6 - i;
        float p = v * (1 - s);
        float q = v * (1 - f * s);
        float t = v * (1 - (1 - f) * s);

        return switch (i % 6) {
            case 0 -> new Vector3f(v, t, p);
            case 1 -> new Vector3f(q, v, p);
            case 2 -> new Vector3f(p, v, t);
            case 3 -> new Vector3f(p, q, v);
            case 4 -> new Vector3f(t, p, v);
            case 5 -> new Vector3f(v, p, q);
            default -> new Vector3f(v, v, v);
        };
    }
}
