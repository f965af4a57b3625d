/*
 * Turns right-clicks made while holding the gym linker on certain gym block entities into linking
 * actions, and cancels the block's own interaction. onBlockRightClick picks a handler by block
 * entity type. Each handler treats a sneaking click as "add this position to the tool's buffer"
 * and otherwise acts by the tool's LINK or unlink mode. The buffer is a "Buffer" list of packed
 * positions in the held stack's custom data, written by addToBuffer; the link steps read a buffer
 * from GymLinkerItem.getBuffer. The real link changes go through GymLinkingOperations, while this
 * class chooses targets, counts successes and reports results in the action bar, so the usual
 * order is shift-click the sources, then plain-click the target.
 */
package net.galvalor.brecher_trainers.event;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.galvalor.brecher_trainers.block.GymLeaderSpawnerBlock;
import net.galvalor.brecher_trainers.block.LockedGymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.TrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymAnchorBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity.LinkedBlock;
import net.galvalor.brecher_trainers.block.entity.GymPuzzleBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetEmitterBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.item.GymLinkerItem;
import net.galvalor.brecher_trainers.item.GymLinkerItem.LinkerMode;
import net.galvalor.brecher_trainers.registry.ModBlocks;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;

/**
 * Handles Gym Linker tool interactions with gym blocks.
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class GymLinkerEventHandler {
    
    /**
     * Intercept right-clicks on gym blocks when using the linker.
     * This prevents the normal block interaction and processes linker logic instead.
     */
    @SubscribeEvent
    public static void onBlockRightClick(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        ItemStack heldItem = event.getItemStack();
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        
        // Only handle if using gym linker
        if (heldItem.getItem() != ModBlocks.GYM_LINKER.get()) {
            // Returning without cancelling leaves right-clicks with any other item to normal
            // handling.
            return;
        }
        
        // This is null for blocks without a block entity, and then no branch below matches and the
        // event continues normally. Block entity types with no branch here, such as trainer
        // spawners and puzzle blocks, also keep their normal interaction on this path.
        BlockEntity be = level.getBlockEntity(pos);
        
        // Handle Gym Controller
        if (be instanceof GymControllerBlockEntity controller) {
            // Cancel the normal block interaction
            event.setCanceled(true);
            // Cancelling on both sides stops either side from running the block's own use action.
            // The linker work itself runs only on the server, so data changes and chat messages
            // happen once per click.
            event.setCancellationResult(InteractionResult.SUCCESS);
            
            if (!level.isClientSide) {
                // The mode is read from the stack on every click, so switching modes takes effect
                // on the next click with no other state to reset.
                LinkerMode mode = GymLinkerItem.getMode(heldItem);
                handleControllerInteraction(level, pos, player, heldItem, controller, mode);
            }
        }
        // Handle Completion Trigger
        else if (be instanceof CompletionTriggerBlockEntity trigger) {
            // Cancel the normal block interaction
            event.setCanceled(true);
            // Same pattern as the controller branch: cancel on both sides, act only server-side.
            event.setCancellationResult(InteractionResult.SUCCESS);
            
            if (!level.isClientSide) {
                LinkerMode mode = GymLinkerItem.getMode(heldItem);
                handleTriggerInteraction(level, pos, player, heldItem, trigger, mode);
            }
        }
        // Handle Gym Reset Trigger
        else if (be instanceof GymResetTriggerBlockEntity resetTrigger) {
            // Cancel the normal block interaction
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            
            if (!level.isClientSide) {
                LinkerMode mode = GymLinkerItem.getMode(heldItem);
                handleResetTriggerInteraction(level, pos, player, heldItem, resetTrigger, mode);
            }
        }
        // Handle Gym Reset Block
        else if (be instanceof GymResetEmitterBlockEntity resetBlock) {
            // Cancel the normal block interaction
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            
            if (!level.isClientSide) {
                LinkerMode mode = GymLinkerItem.getMode(heldItem);
                handleResetBlockInteraction(level, pos, player, heldItem, resetBlock, mode);
            }
        }
        // Handle Gym Anchor
        else if (be instanceof GymAnchorBlockEntity anchor) {
            // Cancel the normal block interaction
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            
            if (!level.isClientSide) {
                LinkerMode mode = GymLinkerItem.getMode(heldItem);
                handleAnchorInteraction(level, pos, player, heldItem, anchor, mode);
            }
        }
        // Handle Reward Dispenser
        else if (be instanceof GymRewardDispenserBlockEntity dispenser) {
            // Cancel the normal block interaction
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            
            if (!level.isClientSide) {
                LinkerMode mode = GymLinkerItem.getMode(heldItem);
                handleDispenserInteraction(level, pos, player, heldItem, dispenser, mode);
            }
        }
    }
    
    /**
     * Handle linker interactions with controller blocks.
     */
    private static void handleControllerInteraction(
        Level level, 
        BlockPos controllerPos, 
        Player player, 
        ItemStack stack,
        GymControllerBlockEntity controller,
        LinkerMode mode
    ) {
        // Sneaking is checked before the mode, so a shift-click always buffers the position
        // whatever the mode is.
        if (player.isShiftKeyDown()) {
            // Shift-click: Add controller to buffer
            addToBuffer(stack, controllerPos);
            // The final true sends the text to the action bar above the hotbar instead of the chat
            // log.
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.added_controller", formatPos(controllerPos))
                    .withStyle(ChatFormatting.AQUA), true);
        } else if (mode == LinkerMode.LINK) {
            // Link mode: Link all buffered blocks to this controller
            linkToController(level, controllerPos, player, stack);
        } else {
            // Unlink mode: Unlink all blocks from this controller
            GymLinkingOperations.unlinkAllFromController(level, controller, player);
            // This message is sent whatever unlinkAllFromController did, including when the
            // controller had nothing linked.
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.unlinked_all")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }
    
    /**
     * Handle linker interactions with completion trigger blocks.
     */
    private static void handleTriggerInteraction(
        Level level,
        BlockPos triggerPos,
        Player player,
        ItemStack stack,
        CompletionTriggerBlockEntity trigger,
        LinkerMode mode
    ) {
        // A buffered trigger position can later be linked to a controller or a dispenser, since
        // both link paths walk the same buffer.
        if (player.isShiftKeyDown()) {
            // Add to buffer
            addToBuffer(stack, triggerPos);
            // The message is shown even when addToBuffer skipped the position as a duplicate.
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.added_trigger", formatPos(triggerPos))
                    .withStyle(ChatFormatting.AQUA), true);
        } else if (mode == LinkerMode.LINK) {
            // Link mode: Link buffered sources to this trigger
            linkToTrigger(level, triggerPos, player, stack);
        } else {
            // Unlink mode: Remove all source links from this trigger
            GymLinkingOperations.unlinkAllSourcesFromTrigger(level, trigger, player);
            // Sent unconditionally after the unlink call, whatever the trigger held before.
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.unlinked_sources")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }
    
    /**
     * Handle linker interactions with gym reset trigger blocks.
     */
    private static void handleResetTriggerInteraction(
        Level level,
        BlockPos resetTriggerPos,
        Player player,
        ItemStack stack,
        GymResetTriggerBlockEntity resetTrigger,
        LinkerMode mode
    ) {
        // Unlike emitters, a reset trigger stores its controller itself, so linking is done by
        // clicking the trigger, not the controller.
        if (player.isShiftKeyDown()) {
            // Add to buffer
            addToBuffer(stack, resetTriggerPos);
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.added_reset_trigger", formatPos(resetTriggerPos))
                    .withStyle(ChatFormatting.AQUA), true);
        } else if (mode == LinkerMode.LINK) {
            // Link mode: Link reset trigger to controller in buffer
            List<BlockPos> buffer = GymLinkerItem.getBuffer(stack);
            // An empty buffer gets the same no_controller message as a buffer that holds no
            // controller.
            if (buffer.isEmpty()) {
                player.displayClientMessage(
                    Component.translatable("linker.brecher_trainers.no_controller")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            
            // Find a controller in the buffer
            BlockPos controllerPos = null;
            // The first controller in buffer order wins. For a buffer of [anchor, controller A,
            // controller B], A is chosen. Positions whose block entity is gone are skipped by the
            // instanceof test.
            for (BlockPos bufferedPos : buffer) {
                BlockEntity bufferedBe = level.getBlockEntity(bufferedPos);
                if (bufferedBe instanceof GymControllerBlockEntity) {
                    controllerPos = bufferedPos;
                    break;
                }
            }
            
            if (controllerPos != null) {
                // Set the linked controller position
                resetTrigger.setLinkedControllerPos(controllerPos);
                player.displayClientMessage(
                    Component.translatable("linker.brecher_trainers.linked_reset_trigger", formatPos(controllerPos))
                        .withStyle(ChatFormatting.GREEN), true);
            } else {
                player.displayClientMessage(
                    Component.translatable("linker.brecher_trainers.no_controller")
                        .withStyle(ChatFormatting.RED), true);
            }
        } else {
            // Unlink mode: Remove linked controller
            if (resetTrigger.isLinked()) {
                // Passing null is how the link is removed; the isLinked check above chooses
                // between the success and not-linked messages.
                resetTrigger.setLinkedControllerPos(null);
                player.displayClientMessage(
                    Component.translatable("linker.brecher_trainers.unlinked_reset_trigger")
                        .withStyle(ChatFormatting.YELLOW), true);
            } else {
                player.displayClientMessage(
                    Component.translatable("linker.brecher_trainers.not_linked_reset_trigger")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
    }
    
    
    /**
     * Handle linker interactions with gym reset blocks.
     */
    private static void handleResetBlockInteraction(
        Level level,
        BlockPos resetBlockPos,
        Player player,
        ItemStack stack,
        GymResetEmitterBlockEntity resetBlock,
        LinkerMode mode
    ) {
        // Emitters are linked from the controller side: buffer them here, then plain-click a
        // controller in LINK mode.
        if (player.isShiftKeyDown()) {
            // Shift-click: Add to buffer
            addToBuffer(stack, resetBlockPos);
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.added_reset_block", formatPos(resetBlockPos))
                    .withStyle(ChatFormatting.AQUA), true);
        } else if (mode == LinkerMode.LINK) {
            // Link mode: Show a usage hint
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.hint_link")
                    .withStyle(ChatFormatting.YELLOW), true);
        } else {
            // Unlink mode: Remove this block from the nearest controller
            boolean unlinked = unlinkFromNearestController(level, resetBlockPos, player);
            // The result depends on whether some controller within the search cube reported the
            // emitter as removed.
            if (unlinked) {
                player.displayClientMessage(
                    Component.translatable("linker.brecher_trainers.unlinked_reset_block")
                        .withStyle(ChatFormatting.YELLOW), true);
            } else {
                player.displayClientMessage(
                    Component.translatable("linker.brecher_trainers.not_linked_reset_block")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
    }
    
    /**
     * Handle linker interactions with gym anchor blocks.
     */
    private static void handleAnchorInteraction(
        Level level,
        BlockPos anchorPos,
        Player player,
        ItemStack stack,
        GymAnchorBlockEntity anchor,
        LinkerMode mode
    ) {
        // Like reset triggers, anchors hold their own link, so the anchor is the click target in
        // LINK mode.
        if (player.isShiftKeyDown()) {
            // Shift-click: Add to buffer
            addToBuffer(stack, anchorPos);
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.added_anchor", formatPos(anchorPos))
                    .withStyle(ChatFormatting.AQUA), true);
        } else {
            // Right-click behavior depends on mode
            if (mode == LinkerMode.LINK) {
                // Link mode: Link this anchor to the controller in the buffer
                List<BlockPos> buffer = GymLinkerItem.getBuffer(stack);
                // Checked first so the message matches the reset trigger path.
                if (buffer.isEmpty()) {
                    player.displayClientMessage(
                        Component.translatable("linker.brecher_trainers.no_controller")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                
                // Find a controller in the buffer
                BlockPos controllerPos = null;
                GymControllerBlockEntity controller = null;
                // Same first-controller-in-buffer rule as for reset triggers; both the position
                // and the entity are kept from the match.
                for (BlockPos bufferedPos : buffer) {
                    BlockEntity bufferedBe = level.getBlockEntity(bufferedPos);
                    if (bufferedBe instanceof GymControllerBlockEntity c) {
                        controllerPos = bufferedPos;
                        controller = c;
                        break;
                    }
                }
                
                // The anchor stores the controller's gym UUID and its current display name, not
                // the controller position.
                if (controller != null) {
                    // Link the anchor to this controller
                    anchor.setLinkedGymUUID(controller.getGymUUID());
                    anchor.setLinkedGymName(controller.getLeagueDisplayName());
                    player.displayClientMessage(
                        Component.translatable("linker.brecher_trainers.linked_anchor", controller.getLeagueDisplayName())
                            .withStyle(ChatFormatting.GREEN), true);
                } else {
                    player.displayClientMessage(
                        Component.translatable("linker.brecher_trainers.no_controller")
                            .withStyle(ChatFormatting.RED), true);
                }
            } else {
                // Unlink mode: Remove the gym link from this anchor
                if (anchor.getLinkedGymUUID() != null) {
                    // The name is read before clearing so the message can still show which gym was
                    // unlinked.
                    String gymName = anchor.getLinkedGymName();
                    anchor.setLinkedGymUUID(null);
                    // The name is reset to an empty string rather than null, while the UUID goes
                    // to null; the unlink branch tests only the UUID.
                    anchor.setLinkedGymName("");
                    player.displayClientMessage(
                        Component.translatable("linker.brecher_trainers.unlinked_anchor", gymName)
                            .withStyle(ChatFormatting.YELLOW), true);
                } else {
                    player.displayClientMessage(
                        Component.translatable("linker.brecher_trainers.not_linked_anchor")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
        }
    }
    
    /**
     * Helper method to find a nearby controller that holds this block and unlink from it.
     */
    private static boolean unlinkFromNearestController(Level level, BlockPos pos, Player player) {
        // The scan covers a cube from -128 to +128 on each axis around the block, that is 257 ×
        // 257 × 257 positions, each looked up for a block entity.
        int radius = 128;  // Search radius
        
        // Search for nearby controllers; the first one that unlinks the block is used
        for (BlockPos searchPos : BlockPos.betweenClosed(
            pos.offset(-radius, -radius, -radius),
            pos.offset(radius, radius, radius)
        )) {
            // The result comes from the first controller in scan order whose unlink call returns
            // true, which is not always the closest one.
            BlockEntity be = level.getBlockEntity(searchPos);
            if (be instanceof GymControllerBlockEntity controller
                    && GymLinkingOperations.unlinkBlockFromController(
                    level, controller, pos, player
                )) {
                // Stopping at the first success means a block held by two controllers is removed
                // from only one of them per click.
                return true;
            }
        }
        return false;
    }
    
    /**
     * Link all buffered blocks to the controller.
     */
    private static void linkToController(Level level, BlockPos controllerPos, Player player, ItemStack stack) {
        // Empty buffer: nothing is linked and the controller is not looked up.
        List<BlockPos> buffer = GymLinkerItem.getBuffer(stack);
        if (buffer.isEmpty()) {
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.no_blocks_to_link")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        
        // The controller is fetched again at this position instead of using the entity passed to
        // the caller; if it is absent, the controller_missing message is sent.
        BlockEntity be = level.getBlockEntity(controllerPos);
        if (!(be instanceof GymControllerBlockEntity controller)) {
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.controller_missing")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        
        // Counts only the calls that reported success; skipped and failed positions are not
        // included in the reported number.
        int linked = 0;
        for (BlockPos bufferedPos : buffer) {
            BlockEntity bufferedBe = level.getBlockEntity(bufferedPos);
            // A null type skips the position. That covers a missing block entity, a free-fight
            // trainer spawner block and any type getBlockType does not know.
            LinkedBlock.BlockType type = getBlockType(bufferedBe, level);
            
            // For example, a buffer of [spawner, anchor, removed block] gives two link attempts,
            // and the message reports how many of them succeeded.
            if (type != null) {
                boolean success = GymLinkingOperations.linkBlockToController(
                    level, controller, bufferedPos, type, player);
                if (success) {
                    linked++;
                }
            }
        }
        
        // The buffer is kept after linking
        player.displayClientMessage(
            Component.translatable("linker.brecher_trainers.linked_blocks", linked)
                .withStyle(ChatFormatting.GREEN), true);
    }
    
    /**
     * Link buffered sources to the trigger.
     */
    private static void linkToTrigger(Level level, BlockPos triggerPos, Player player, ItemStack stack) {
        // Same guards as linkToController: an empty buffer or a missing trigger ends the call with
        // a red message.
        List<BlockPos> buffer = GymLinkerItem.getBuffer(stack);
        if (buffer.isEmpty()) {
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.no_sources_to_link")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        
        BlockEntity be = level.getBlockEntity(triggerPos);
        if (!(be instanceof CompletionTriggerBlockEntity trigger)) {
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.trigger_missing")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        
        int linked = 0;
        // Unlike linkToController and linkToDispenser, no type filter is applied here; every
        // buffered position goes to linkSourceToTrigger, and only its boolean result counts.
        for (BlockPos bufferedPos : buffer) {
            boolean success = GymLinkingOperations.linkSourceToTrigger(
                level, trigger, bufferedPos, player);
            if (success) {
                linked++;
            }
        }
        
        // The buffer is kept after linking
        player.displayClientMessage(
            Component.translatable("linker.brecher_trainers.linked_sources", linked)
                .withStyle(ChatFormatting.GREEN), true);
    }
    
    /**
     * Determine block type from block entity.
     */
    private static LinkedBlock.BlockType getBlockType(BlockEntity be, Level level) {
        // One spawner block entity class serves several block classes, so the block at that
        // position decides the linked type.
        if (be instanceof GymTrainerSpawnerBlockEntity) {
            // Check the actual block type
            if (level != null) {
                // The checks run in this order, so a block matching more than one of these classes
                // takes the earliest result.
                Block block = level.getBlockState(be.getBlockPos()).getBlock();
                // Free-fight trainers are not linked to controllers
                if (block instanceof TrainerSpawnerBlock) {
                    // Null makes linkToController skip this position, so free-fight trainers are
                    // never linked to a controller this way.
                    return null;
                }
                else if (block instanceof GymLeaderSpawnerBlock) {
                    return LinkedBlock.BlockType.LEADER_SPAWNER;
                }
                else if (block instanceof LockedGymTrainerSpawnerBlock) {
                    return LinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER;
                }
                else {
                    // Any other block type is treated as a trainer spawner
                    return LinkedBlock.BlockType.TRAINER_SPAWNER;
                }
            }
            // Without a level the block cannot be inspected, so the plain trainer spawner type is
            // used.
            return LinkedBlock.BlockType.TRAINER_SPAWNER;
        } else if (be instanceof CompletionTriggerBlockEntity) {
            return LinkedBlock.BlockType.COMPLETION_TRIGGER;
        } else if (be instanceof GymControllerBlockEntity) {
            // A buffered controller is linked to another controller with the completion trigger
            // type.
            return LinkedBlock.BlockType.COMPLETION_TRIGGER;
        } else if (be instanceof GymResetTriggerBlockEntity) {
            return LinkedBlock.BlockType.RESET_TRIGGER;
        } else if (be instanceof GymResetEmitterBlockEntity) {
            return LinkedBlock.BlockType.RESET_BLOCK;
        } else if (be instanceof GymPuzzleBlockEntity) {
            return LinkedBlock.BlockType.PUZZLE_BLOCK;
        } else if (be instanceof GymRewardDispenserBlockEntity) {
            return LinkedBlock.BlockType.REWARD_DISPENSER;
        } else if (be instanceof GymAnchorBlockEntity) {
            return LinkedBlock.BlockType.GYM_ANCHOR;
        }
        // Reached for a null block entity and for any type not listed, which makes the caller skip
        // the position.
        return null;
    }
    
    /**
     * Handle linker interactions with reward dispenser blocks.
     */
    private static void handleDispenserInteraction(
        Level level,
        BlockPos dispenserPos,
        Player player,
        ItemStack stack,
        GymRewardDispenserBlockEntity dispenser,
        LinkerMode mode
    ) {
        // Shift-clicking a dispenser only buffers it; it does not link anything to it.
        if (player.isShiftKeyDown()) {
            // Shift-click: Add to buffer
            addToBuffer(stack, dispenserPos);
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.added_dispenser", formatPos(dispenserPos))
                    .withStyle(ChatFormatting.AQUA), true);
        } else if (mode == LinkerMode.LINK) {
            // Link mode: Link buffered sources to this dispenser
            linkToDispenser(level, dispenserPos, player, stack);
        } else {
            // Unlink mode: Remove all source links from this dispenser
            GymLinkingOperations.unlinkAllSourcesFromDispenser(level, dispenser, player);
            // Sent whatever unlinkAllSourcesFromDispenser did, including when no sources were
            // linked.
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.unlinked_dispenser_sources")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }
    
    /**
     * Link buffered sources (trainers, puzzles and completion triggers) to the dispenser.
     */
    private static void linkToDispenser(Level level, BlockPos dispenserPos, Player player, ItemStack stack) {
        // Same empty-buffer and missing-dispenser guards as the other link helpers, with
        // dispenser-specific messages.
        List<BlockPos> buffer = GymLinkerItem.getBuffer(stack);
        if (buffer.isEmpty()) {
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.no_sources_for_dispenser")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        
        BlockEntity be = level.getBlockEntity(dispenserPos);
        if (!(be instanceof GymRewardDispenserBlockEntity dispenser)) {
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.dispenser_missing")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        
        int linked = 0;
        for (BlockPos bufferedPos : buffer) {
            // Positions of any other type, or with no block entity, are skipped silently and do
            // not count.
            BlockEntity bufferedBe = level.getBlockEntity(bufferedPos);
            // Check if it's a valid source type for rewards (trainer spawners, puzzle blocks and completion triggers)
            if (bufferedBe instanceof GymTrainerSpawnerBlockEntity || 
                bufferedBe instanceof GymPuzzleBlockEntity ||
                bufferedBe instanceof CompletionTriggerBlockEntity) {
                
                // Only the boolean result is used; the reasons for any failure are left to
                // GymLinkingOperations.
                boolean success = GymLinkingOperations.linkSourceToDispenser(
                    level, dispenser, bufferedPos, player);
                if (success) {
                    linked++;
                }
            }
        }
        
        // Zero successes, whether every position was filtered out or every link call failed, gives
        // the red no_valid_sources message. For example, [anchor, spawner] with a failed spawner
        // link gives 0 and that message.
        if (linked > 0) {
            // The buffer is kept after linking
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.linked_dispenser_sources", linked)
                    .withStyle(ChatFormatting.GREEN), true);
        } else {
            player.displayClientMessage(
                Component.translatable("linker.brecher_trainers.no_valid_sources")
                    .withStyle(ChatFormatting.RED), true);
        }
    }
    
    /**
     * Helper to add position to buffer.
     */
    private static void addToBuffer(ItemStack stack, BlockPos pos) {
        // copyTag gives a copy, so edits below do not touch the stack until the component is set
        // again at the end. A missing component starts from CustomData.EMPTY.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // getList returns an empty list when the key is missing or holds a different tag type, so
        // the first buffered position starts a new list.
        ListTag list = tag.getList("Buffer", Tag.TAG_COMPOUND);
        
        // Check if already in buffer
        for (int i = 0; i < list.size(); i++) {
            // Duplicates are found by comparing packed longs, so each position is stored at most
            // once. The early return leaves the stack unchanged, but the caller still shows its
            // "added" message.
            if (list.getCompound(i).getLong("Pos") == pos.asLong()) {
                return;  // Already in buffer
            }
        }
        
        // Add to buffer
        CompoundTag posTag = new CompoundTag();
        // The position is stored as BlockPos.asLong inside a compound with the key "Pos", one
        // compound per buffered block.
        posTag.putLong("Pos", pos.asLong());
        list.add(posTag);
        
        // The list is put back under the same key because getList may have returned a new empty
        // list that is not yet part of the tag.
        tag.put("Buffer", list);
        // Setting a new CustomData replaces the whole component. This write is what saves the
        // buffer on the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    
    /**
     * Format position for display.
     */
    private static String formatPos(BlockPos pos) {
        // For example, x = 10, y = 64, z = -3 gives "(10, 64, -3)".
        return String.format("(%d, %d, %d)", pos.getX(), pos.getY(), pos.getZ());
    }
}
