package net.galvalor.brecher_trainers.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;

import org.jetbrains.annotations.Nullable;

/**
 * All Block Entities that use the Gym Linker block's link/unlink interaction
 * should implement this interface.
 *
 * <p>Each implementation provides its own linking logic via
 * {@link #handleLinkerLink(LinkerContext)} / {@link #handleLinkerUnlink(LinkerContext)}.
 */
public interface GymLinkerInteractable {

    /** Block position of this block entity. */
    BlockPos getBlockPos();
    /** Level this block entity is in. */
    Level getLevel();

    /**
     * Key used for this block when it is added to the linker buffer.
     */
    String getLinkerBufferKey();

    /**
     * Handle a link interaction with the Gym Linker block.
     * Each implementation contains its own logic.
     */
    void handleLinkerLink(LinkerContext ctx);

    /**
     * Handle an unlink interaction with the Gym Linker block.
     * Each implementation contains its own logic.
     */
    void handleLinkerUnlink(LinkerContext ctx);

    /**
     * The {@link net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock.BlockType}
     * of this block, or null if it has none.
     */
    @Nullable
    GymLinkedBlock.BlockType getLinkableBlockType();

    // ─── Context ─────────────────────────────────────────────────────────

    record LinkerContext(Level level, Player player, List<BlockPos> buffer) {}

}
