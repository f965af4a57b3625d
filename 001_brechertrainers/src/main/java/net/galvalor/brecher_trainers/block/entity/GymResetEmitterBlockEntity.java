/*
 * Holds one optional controller position for a reset block and answers linker-tool clicks. The
 * position is read and written through the ControllerLinkable getter and setter, so shared linking
 * code owns when it changes. A link click only shows a hint, while an unlink click hands off to
 * GymLinkingOperations.unlinkChildFromController and reports the result. The link persists as a
 * packed long under "LinkedController" and is null whenever that key is absent.
 */
package net.galvalor.brecher_trainers.block.entity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for Gym Reset Block that links to controllers.
 */
public class GymResetEmitterBlockEntity extends BlockEntity implements ControllerLinkable, GymLinkerInteractable {
    
    // The controller we're linked to (null if not linked)
    private BlockPos linkedController = null;
    
    public GymResetEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.GYM_RESET_BLOCK_BE.get(), pos, state);
    }
    
    // Implement ControllerLinkable interface
    @Override
    public BlockPos getLinkedController() {
        return linkedController;
    }
    
    @Override
    public void setLinkedControllerInternal(BlockPos controller) {
        // Stores the position only; it neither calls setChanged nor touches the controller, so the
        // caller is responsible for both.
        this.linkedController = controller;
    }
    
    /**
     * Check if this reset block is linked to a controller.
     */
    public boolean isLinked() {
        return linkedController != null;
    }

    // --- GymLinkerInteractable ---

    @Override
    public String getLinkerBufferKey() { return "linker.brecher_trainers.added_reset_block"; }

    @Override
    public void handleLinkerLink(GymLinkerInteractable.LinkerContext ctx) {
        ctx.player().displayClientMessage(
            Component.translatable("linker.brecher_trainers.hint_link")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    @Override
    public void handleLinkerUnlink(GymLinkerInteractable.LinkerContext ctx) {
        // Checked first so the player gets a specific red message when there is nothing to unlink.
        if (!isLinked()) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.not_linked_reset_block")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The yellow confirmation appears only when the shared operation returns true; on false
        // this method shows nothing of its own.
        if (GymLinkingOperations.unlinkChildFromController(ctx.level(), this, ctx.player())) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.unlinked_reset_block")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    @Override
    @Nullable
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        // The type the controller uses to classify this child among its linked blocks.
        return GymLinkedBlock.BlockType.RESET_BLOCK;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (linkedController != null) {
            // asLong packs x, y and z into one long, and BlockPos.of reverses it on load; when
            // unlinked no key is written at all.
            tag.putLong("LinkedController", linkedController.asLong());
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Requiring the long tag type means a key stored under any other type loads as unlinked
        // (null).
        this.linkedController = tag.contains("LinkedController", Tag.TAG_LONG)
            ? BlockPos.of(tag.getLong("LinkedController")) 
            : null;
    }

    /**
     * This override and the two below only delegate to BlockEntity and add no behavior.
     */
    @Override
    public BlockPos getBlockPos() {
        return super.getBlockPos();
    }

    @Override
    @Nullable
    public Level getLevel() {
        return super.getLevel();
    }

    @Override
    public void setChanged() {
        super.setChanged();
    }
}
