/*
 * Stores a reset trigger's controller link and the wall-clock time of its last activation, and
 * keeps the block's linked look in step with the link. Link changes arrive through
 * onControllerLinked and onControllerUnlinked, which push the state to
 * GymResetTriggerBlock.updateLinkedState on the server only. The cooldown is derived from
 * lastTriggerTime and System.currentTimeMillis by two static helpers; canTrigger only reads, and a
 * new cooldown starts only when setLastTriggerTime records a time. Unlike the reset block, a link
 * click here performs the link, choosing a controller from the linker buffer.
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
import net.galvalor.brecher_trainers.block.GymResetTriggerBlock;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for Gym Reset Trigger — the linkable control side of the reset system.
 * Links to a controller and tracks an activation cooldown.
 */
public class GymResetTriggerBlockEntity extends BlockEntity implements ControllerLinkable, GymLinkerInteractable {

    /** Cooldown duration in milliseconds (5 seconds) */
    public static final long COOLDOWN_DURATION_MS = 5000L;

    // The controller we're linked to (null if not linked)
    private BlockPos linkedControllerPos;

    // Timestamp of last activation (for cooldown)
    private long lastTriggerTime = 0;

    public GymResetTriggerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.GYM_RESET_TRIGGER_BE.get(), pos, state);
    }
    
    @Override
    public BlockPos getLinkedController() { return linkedControllerPos; }
    
    @Override
    public void setLinkedControllerInternal(BlockPos controllerPos) { 
        this.linkedControllerPos = controllerPos; 
    }

    @Override
    public void onControllerLinked(BlockPos controllerPos) {
        updateLinkedVisual(true);
    }

    @Override
    public void onControllerUnlinked() {
        updateLinkedVisual(false);
    }

    private void updateLinkedVisual(boolean linked) {
        // Skipped on the client and before the entity has a level, so block state is only changed
        // server side.
        if (level != null && !level.isClientSide) {
            GymResetTriggerBlock.updateLinkedState(level, getBlockPos(), linked);
        }
    }
    
    /**
     * Check if this trigger is linked to a controller.
     */
    public boolean isLinked() { 
        return linkedControllerPos != null; 
    }
    
    /**
     * Get the last trigger time in milliseconds.
     */
    public long getLastTriggerTime() {
        return lastTriggerTime;
    }

    /**
     * Set the last trigger time.
     */
    public void setLastTriggerTime(long timestampMs) {
        // Expects milliseconds from the same clock as canTrigger; setChanged makes the time
        // persist, so a cooldown carries across save and load.
        this.lastTriggerTime = timestampMs;
        setChanged();
    }
    
    /**
     * Check if the trigger can be activated (not on cooldown).
     */
    public boolean canTrigger() {
        return remainingCooldownMillis(lastTriggerTime, System.currentTimeMillis()) == 0;
    }

    /**
     * Get remaining cooldown time in seconds.
     */
    public long getRemainingCooldownSeconds() {
        return remainingCooldownSeconds(lastTriggerTime, System.currentTimeMillis());
    }

    /**
     * A time of 0 or less means never triggered, and a current time earlier than the last trigger
     * returns 0 rather than a cooldown longer than five seconds. Example: last 10000, now 12000
     * gives elapsed 2000 and 3000 ms remaining.
     */
    static long remainingCooldownMillis(long lastTriggerTime, long currentTime) {
        if (lastTriggerTime <= 0 || currentTime < lastTriggerTime) {
            return 0;
        }
        long elapsedTime = currentTime - lastTriggerTime;
        if (elapsedTime >= COOLDOWN_DURATION_MS) {
            return 0;
        }
        return COOLDOWN_DURATION_MS - elapsedTime;
    }

    static long remainingCooldownSeconds(long lastTriggerTime, long currentTime) {
        long remainingMs = remainingCooldownMillis(lastTriggerTime, currentTime);
        // Rounds up to whole seconds, so any nonzero remainder shows at least 1: 3000 ms gives 3,
        // 3001 gives 4, 1 gives 1, 0 gives 0.
        return (remainingMs + 999) / 1000;
    }

    public void onBlockEntityLoad() {
        // The visual is set from isLinked() as it stands after reconciliation, not from the value
        // read from NBT.
        reconcileLoadedControllerLink(GymLinkedBlock.BlockType.RESET_TRIGGER);
        updateLinkedVisual(isLinked());
    }

    // --- GymLinkerInteractable ---

    @Override
    public String getLinkerBufferKey() { return "linker.brecher_trainers.added_reset_trigger"; }

    @Override
    public void handleLinkerLink(GymLinkerInteractable.LinkerContext ctx) {
        // Use the first loaded controller found in the linker buffer.
        BlockPos controllerPos = null;
        // Buffer order decides which controller wins; unloaded positions are skipped without
        // reading their block entity.
        for (BlockPos bufferedPos : ctx.buffer()) {
            if (!ctx.level().isLoaded(bufferedPos)) continue;
            BlockEntity bufferedBe = ctx.level().getBlockEntity(bufferedPos);
            if (bufferedBe instanceof GymControllerBlockEntity) {
                controllerPos = bufferedPos;
                break;
            }
        }

        if (controllerPos == null) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.no_controller")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        BlockEntity controllerBe = ctx.level().getBlockEntity(controllerPos);
        // Re-reads the block entity to bind it as a controller; if it no longer is one, the method
        // returns without a message.
        if (!(controllerBe instanceof GymControllerBlockEntity controller)) return;

        // On success the message includes the controller's coordinates formatted as "(x, y, z)".
        if (GymLinkingOperations.linkBlockToController(ctx.level(), controller,
                getBlockPos(), GymLinkedBlock.BlockType.RESET_TRIGGER, ctx.player())) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.linked_reset_trigger",
                        String.format("(%d, %d, %d)", controllerPos.getX(), controllerPos.getY(), controllerPos.getZ()))
                    .withStyle(ChatFormatting.GREEN), true);
        }
    }

    @Override
    public void handleLinkerUnlink(GymLinkerInteractable.LinkerContext ctx) {
        if (!isLinked()) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.not_linked_reset_trigger")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (GymLinkingOperations.unlinkChildFromController(ctx.level(), this, ctx.player())) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.unlinked_reset_trigger")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    @Override
    @Nullable
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        return GymLinkedBlock.BlockType.RESET_TRIGGER;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        if (linkedControllerPos != null) {
            // This class uses the key "LinkedControllerPos", not the "LinkedController" key used
            // by the reset block.
            tag.putLong("LinkedControllerPos", linkedControllerPos.asLong());
        }
        
        // Always written, including 0 for a trigger that has never fired.
        tag.putLong("LastTriggerTime", lastTriggerTime);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        linkedControllerPos = tag.contains("LinkedControllerPos", Tag.TAG_LONG)
            ? BlockPos.of(tag.getLong("LinkedControllerPos")) 
            : null;
        
        // Math.max clamps a negative stored time to 0, which the cooldown treats as never
        // triggered.
        lastTriggerTime = tag.contains("LastTriggerTime", Tag.TAG_LONG)
            ? Math.max(0, tag.getLong("LastTriggerTime")) 
            : 0;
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
