package net.galvalor.brecher_trainers.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.block.GymRewardDispenserBlock;
import net.galvalor.brecher_trainers.block.entity.component.BlockEntityCallbacks;
import net.galvalor.brecher_trainers.block.entity.component.DispenseCycleState;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.block.entity.component.RewardInventoryPlanner;
import net.galvalor.brecher_trainers.block.entity.component.RewardSetConfiguration;
import net.galvalor.brecher_trainers.block.entity.component.SourceTriggerManager;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.OwnableBlockEntity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block Entity for Gym Reward Dispenser.
 *
 * <p>The dispenser serves as the sole owner of the reward lifecycle:
 * <ul>
 *   <li>Owns the reward inventories and the DispenseCycleState</li>
 *   <li>Controllers reference the dispenser; the dispenser never calls controller
 *       methods during claim operations</li>
 * </ul>
 */
public class GymRewardDispenserBlockEntity extends SyncedBlockEntity implements MenuProvider, OwnableBlockEntity,
        ControllerLinkable, GymLinkerInteractable, BlockEntityCallbacks {

    private static final Logger LOGGER = LoggerFactory.getLogger(GymRewardDispenserBlockEntity.class);

    // Configuration constants
    private static final int NUM_SETS = 3;
    /**
     * Set i owns stock slots i*9 through i*9+8; set 2, for example, owns 18–26. Dispense slot i
     * belongs to set i.
     */
    private static final int STOCK_SLOTS_PER_SET = 9;
    private static final int TOTAL_STOCK_SLOTS = NUM_SETS * STOCK_SLOTS_PER_SET; // 27 total
    private static final int TOTAL_DISPENSE_SLOTS = NUM_SETS;               // 3 total

    // Inventories
    private final SimpleContainer stockInventory = new SimpleContainer(TOTAL_STOCK_SLOTS);
    private final SimpleContainer dispenseInventory = new SimpleContainer(TOTAL_DISPENSE_SLOTS);

    // Owner
    private UUID ownerUUID = null;
    private String ownerName = "";

    // Cycle tracking - dispenser owns this
    private final DispenseCycleState cycleState = new DispenseCycleState(this, new DispenseCycleState.CycleContext() {
        // Availability is read from the block state, and reports false while the entity has no
        // level.
        @Override
        public boolean isDispenserAvailable() {
            return level != null && getBlockState().getValue(GymRewardDispenserBlock.STATE)
                    == GymRewardDispenserBlock.DispenserState.AVAILABLE;
        }
    });

    // Reward economy configuration. One-time claims: dispense slots cleared after claim
    private final RewardSetConfiguration rewardConfig = new RewardSetConfiguration(NUM_SETS);

    // Linked controller - dispensers can only have one controller
    private BlockPos linkedController = null;

    /**
     * Serialized names are written to the client sync tag and matched on read. Renaming one makes
     * the client fall back to ANY.
     */
    public enum TriggerMode implements net.minecraft.util.StringRepresentable {
        ANY("any"),
        ALL("all");

        private final String name;

        TriggerMode(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /**
         * With two modes, cycling simply toggles between them.
         */
        public TriggerMode cycle() {
            return this == ANY ? ALL : ANY;
        }
    }

    /**
     * Passed to the source trigger manager as its distance limit for sources.
     */
    private static final int MAX_SOURCE_DISTANCE = 128;

    // Source trigger management - handles source tracking, completion states, and trigger mode
    private final SourceTriggerManager sourceTrigger = new SourceTriggerManager(this,
        new SourceTriggerManager.SourceContext() {
            @Override public BlockPos getBlockPos() { return GymRewardDispenserBlockEntity.this.getBlockPos(); }
            @Override public Level getLevel() { return GymRewardDispenserBlockEntity.this.level; }
            @Override public int getMaxSourceDistance() { return MAX_SOURCE_DISTANCE; }
        });

    /**
     * ContainerData for menu synchronization.
     * Indices 0-2 = per-set reward totals (shared by all players), index 3 = infinite mode,
     * indices 4-6 = per-set enabled flags, index 7 = trigger mode (0=ANY, 1=ALL)
     */
    private final ContainerData dataAccess = new ContainerData() {
        // Menus sync these values as plain ints. Sets use indices 0–2, infinite mode 3, enabled
        // flags 4–6 (set = index − 4) and trigger mode 7. Any other index reads as 0.
        @Override
        public int get(int index) {
            if (index >= 0 && index < NUM_SETS) {
                // Indices 0-2: Per-set reward totals
                return rewardConfig.getItemsPerActivation(index);
            } else if (index == NUM_SETS) {
                // Index 3 = infinite mode (after the reward totals)
                return rewardConfig.isInfiniteMode() ? 1 : 0;
            } else if (index > NUM_SETS && index < 7) {
                // Indices 4-6: Per-set enabled flags
                int setIndex = index - NUM_SETS - 1;
                return rewardConfig.isSetEnabled(setIndex) ? 1 : 0;
            } else if (index == 7) {
                // Index 7: Trigger mode (0=ANY, 1=ALL)
                return sourceTrigger.getTriggerMode().ordinal();
            }
            return 0;
        }

        @Override
        public void set(int index, int value) {
            if (index >= 0 && index < NUM_SETS) {
                // Indices 0-2: Per-set reward totals
                rewardConfig.setItemsPerActivation(index, value);
            } else if (index == NUM_SETS) {
                // Index 3 = infinite mode (after the reward totals)
                rewardConfig.setInfiniteMode(value == 1);
            } else if (index > NUM_SETS && index < 7) {
                // Indices 4-6: Per-set enabled flags
                int setIndex = index - NUM_SETS - 1;
                // Only the value 1 enables a set; any other value disables it.
                rewardConfig.setSetEnabled(setIndex, value == 1);
            } else if (index == 7) {
                // Index 7: Trigger mode, clamped to a valid ordinal
                TriggerMode[] modes = TriggerMode.values();
                // Out-of-range values are clamped, for example −3 becomes ANY and 9 becomes ALL,
                // so a bad packet cannot index past the enum.
                int ordinal = Math.max(0, Math.min(value, modes.length - 1));
                sourceTrigger.setTriggerMode(modes[ordinal]);
            }
        }

        @Override
        public int getCount() {
            // 3 + 1 + 3 + 1 = 8. This must match the index layout above.
            return NUM_SETS + 1 + NUM_SETS + 1; // 3 reward totals + 1 infinite + 3 enabled flags + 1 trigger mode = 8
        }
    };

    public GymRewardDispenserBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModRegistries.GYM_REWARD_DISPENSER_BE.get(), pos, blockState);

        // Register change listeners
        stockInventory.addListener(container -> setChanged());
        dispenseInventory.addListener(container -> setChanged());
    }

    @Override
    public void markDirty() {
        this.setChanged();
    }

    @Override
    public void syncToClients() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // ===== Inventory Access =====

    public SimpleContainer getStockInventory() {
        return stockInventory;
    }

    public SimpleContainer getDispenseInventory() {
        return dispenseInventory;
    }

    // ===== Owner Methods =====

    /** Returns null if no owner has been set. */
    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        setChanged();
        syncToClient();
    }

    @Override
    public void setOwner(Player player) {
        setOwner(player.getUUID(), player.getGameProfile().getName());
    }

    @Override
    public boolean isOwner(Player player) {
        // With no owner set, nobody counts as owner.
        return ownerUUID != null && ownerUUID.equals(player.getUUID());
    }

    @Override
    public boolean isOwner(UUID playerUUID) {
        return ownerUUID != null && ownerUUID.equals(playerUUID);
    }

    /**
     * Syncs full block entity data to clients.
     */
    public void syncToClient() {
        if (level != null && !level.isClientSide) {
            // This reads the current state from the level instead of the entity's cached state.
            BlockState state = level.getBlockState(getBlockPos());
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_ALL);
        }
    }

    // ===== Dispense Logic =====

    /**
     * Called when the source trigger fires.
     * Moves items from stock to dispense slots.
     */
    public void triggerDispense() {
        if (level == null || level.isClientSide) {
            return;
        }

        // Rewards from the last dispense are still waiting while the block is AVAILABLE.
        // Dispensing again now would overwrite the dispense slots, so the trigger is dropped
        // instead of queued.
        if (getBlockState().getValue(GymRewardDispenserBlock.STATE) == GymRewardDispenserBlock.DispenserState.AVAILABLE) {
            LOGGER.debug("Dispenser at {} ignored activation while rewards are pending", getBlockPos());
            return;
        }

        LOGGER.info("Gym Reward Dispenser at {} triggered", getBlockPos());

        // Every enabled set is checked before any stock moves. A set that fails therefore never
        // leaves the others half-dispensed; the block goes to ERROR and stock is untouched.
        if (!hasValidRewardConfiguration()) {
            GymRewardDispenserBlock.setState(level, getBlockPos(), GymRewardDispenserBlock.DispenserState.ERROR);
            return;
        }

        // Process each set (disabled sets are skipped inside dispenseSet)
        for (int setIndex = 0; setIndex < NUM_SETS; setIndex++) {
            dispenseSet(setIndex);
        }

        // This runs only after every slot has been filled. From here on, returns and removal drops
        // consult wasDispenseStockConsumed for this dispense.
        rewardConfig.markDispensePrepared();
        cycleState.resetCycle();
        // AVAILABLE is the state that blocks further triggers and source completions until the
        // cycle is claimed, declined or reset.
        GymRewardDispenserBlock.setState(level, getBlockPos(), GymRewardDispenserBlock.DispenserState.AVAILABLE);
        setChanged();
        LOGGER.info("Dispenser at {} dispensed rewards - mode: {}", getBlockPos(),
                rewardConfig.isInfiniteMode() ? "INFINITE" : "NORMAL");
    }

    /**
     * Dispenses items from a set's stock to its dispense slot.
     * Moves up to the configured count of the reward type from the stock to the dispense slot.
     */
    private void dispenseSet(int setIndex) {
        int stockStartSlot = setIndex * STOCK_SLOTS_PER_SET;
        int stockEndSlot = stockStartSlot + STOCK_SLOTS_PER_SET;
        int dispenseSlot = setIndex; // 1:1 mapping between set and dispense slot
        int targetCount = rewardConfig.getItemsPerActivation(setIndex);
        ItemStack existing = dispenseInventory.getItem(dispenseSlot);
        // A leftover stack goes back to stock only when it was taken from stock. Otherwise it is
        // discarded by the clear below, so nothing is created from nothing.
        if (!existing.isEmpty()) {
            LOGGER.warn("Dispense slot {} not empty during trigger at {} - recovering {} x{}",
                    dispenseSlot, getBlockPos(), existing.getDescriptionId(), existing.getCount());
            if (rewardConfig.wasDispenseStockConsumed()) {
                returnItemToStock(setIndex, existing);
            }
        }
        // The slot is cleared before the enabled check, so a disabled set never keeps a stale
        // reward from an earlier cycle.
        dispenseInventory.setItem(dispenseSlot, ItemStack.EMPTY);

        if (!rewardConfig.isSetEnabled(setIndex)) {
            LOGGER.debug("Set {} is disabled; skipping dispense", setIndex);
            return;
        }
        // The template is non-null here because hasValidRewardConfiguration rejects any enabled
        // set without one. Infinite mode still needs at least one item in the set's stock to act
        // as that template.
        if (rewardConfig.isInfiniteMode()) {
            // Reward economy mode grants synthetic copies without consuming stock.
            ItemStack template = getSetTemplateItem(setIndex);
            // The count comes from the configuration, not from stock, so no stock is touched.
            dispenseInventory.setItem(dispenseSlot, template.copyWithCount(targetCount));
            LOGGER.debug("Set {} dispensed {} items from its infinite template", setIndex, targetCount);
            return;
        }
        // Collect what we need from stock
        int remainingToDispense = targetCount;
        // Copy items from stock to dispense
        for (int stockSlot = stockStartSlot; stockSlot < stockEndSlot && remainingToDispense > 0; stockSlot++) {
            ItemStack stockItem = stockInventory.getItem(stockSlot);
            if (stockItem.isEmpty()) {
                continue;
            }

            // Check if we can add to dispense slot
            ItemStack dispenseStack = dispenseInventory.getItem(dispenseSlot);
            if (dispenseStack.isEmpty()) {
                // Copy the item to dispense
                int amountToTake = Math.min(remainingToDispense, stockItem.getCount());
                dispenseStack = stockItem.copy();
                dispenseStack.setCount(amountToTake);
                dispenseInventory.setItem(dispenseSlot, dispenseStack);

                // Remove from stock (only in normal mode)
                if (!rewardConfig.isInfiniteMode()) {
                    stockItem.shrink(amountToTake);
                    if (stockItem.isEmpty()) {
                        stockInventory.setItem(stockSlot, ItemStack.EMPTY);
                    }
                }
                remainingToDispense -= amountToTake;
            } else if (ItemStack.isSameItemSameComponents(dispenseStack, stockItem)) {
                // Add to existing dispense stack
                int spaceLeft = Math.min(remainingToDispense, dispenseStack.getMaxStackSize() - dispenseStack.getCount());
                int amountToTake = Math.min(spaceLeft, stockItem.getCount());

                if (amountToTake > 0) {
                    dispenseStack.grow(amountToTake);

                    // Remove from stock (only in normal mode)
                    if (!rewardConfig.isInfiniteMode()) {
                        stockItem.shrink(amountToTake);
                        if (stockItem.isEmpty()) {
                            stockInventory.setItem(stockSlot, ItemStack.EMPTY);
                        }
                    }

                    remainingToDispense -= amountToTake;
                }
            }
        }

        LOGGER.debug("Set {} dispensed {} items (target: {})", setIndex, targetCount - remainingToDispense, targetCount);
    }

    private boolean hasValidRewardConfiguration() {
        boolean hasEnabledSet = false;
        for (int setIndex = 0; setIndex < NUM_SETS; setIndex++) {
            if (!rewardConfig.isSetEnabled(setIndex)) {
                continue;
            }
            hasEnabledSet = true;
            ItemStack template = getSetTemplateItem(setIndex);
            if (template == null) {
                // Set numbers in these messages are 1-based, unlike setIndex.
                LOGGER.warn("Dispenser at {} cannot activate: enabled set {} has no reward template",
                        getBlockPos(), setIndex + 1);
                return false;
            }
            int targetCount = rewardConfig.getItemsPerActivation(setIndex);
            if (targetCount > template.getMaxStackSize()) {
                LOGGER.warn("Dispenser at {} cannot activate: set {} requests {} of {}, whose stack limit is {}",
                        getBlockPos(), setIndex + 1, targetCount, template.getDescriptionId(), template.getMaxStackSize());
                return false;
            }
            int available = getDispensableStockCount(setIndex, template);
            // Infinite mode skips the stock count because nothing is consumed. The template and
            // stack-size checks still apply.
            if (!rewardConfig.isInfiniteMode() && available < targetCount) {
                LOGGER.warn("Dispenser at {} cannot activate: set {} needs {} items but has {} compatible items",
                        getBlockPos(), setIndex + 1, targetCount, available);
                return false;
            }
        }
        // With every set disabled the configuration is invalid, and the caller switches the block
        // to ERROR.
        if (!hasEnabledSet) {
            LOGGER.warn("Dispenser at {} cannot activate: all reward sets are disabled", getBlockPos());
        }
        return hasEnabledSet;
    }

    private int getDispensableStockCount(int setIndex, ItemStack template) {
        int stockStartSlot = setIndex * STOCK_SLOTS_PER_SET;
        int stockEndSlot = stockStartSlot + STOCK_SLOTS_PER_SET;
        int total = 0;
        for (int stockSlot = stockStartSlot; stockSlot < stockEndSlot; stockSlot++) {
            ItemStack stockItem = stockInventory.getItem(stockSlot);
            // Only stacks that exactly match the template count, so foreign items in the set's
            // slots cannot satisfy the target.
            if (ItemStack.isSameItemSameComponents(template, stockItem)) {
                total += stockItem.getCount();
            }
        }
        return total;
    }

    /**
     * Claims a reward from a specific set.
     */
    public boolean claimSet(Player player, int setIndex) {
        if (level == null || level.isClientSide) {
            return false;
        }
        if (setIndex < 0 || setIndex >= NUM_SETS) {
            return false;
        }

        // Check claim authorization using centralized dispenser logic.
        if (!canClaim(player)) {
            return false;
        }
        ItemStack rewardItem = dispenseInventory.getItem(setIndex);
        // An already-claimed or disabled set has an empty slot, and the claim fails without
        // finalizing.
        if (rewardItem.isEmpty()) {
            return false;
        }
        // Space is checked before anything moves. On failure the reward stays in its slot and the
        // cycle is not finalized.
        if (!RewardInventoryPlanner.canFitAll(player.getInventory(), List.of(rewardItem))) {
            return false;
        }

        // Give item to player before clearing the dispenser slot.
        giveReward(player, rewardItem);
        dispenseInventory.setItem(setIndex, ItemStack.EMPTY);

        // Finalize cycle with decline=false
        cycleState.finalize(player.getUUID(), false);
        notifyControllerOfClaim(player);

        // Check if all rewards claimed
        boolean allClaimed = true;
        // The cycle completes only when no dispense slot still holds a reward.
        for (int i = 0; i < dispenseInventory.getContainerSize(); i++) {
            if (!dispenseInventory.getItem(i).isEmpty()) {
                allClaimed = false;
                break;
            }
        }

        if (allClaimed) {
            // Complete cycle
            completeCycle();
        }

        setChanged();
        LOGGER.info("Player {} claimed set {} from dispenser at {}. All claimed: {}",
                player.getGameProfile().getName(), setIndex, getBlockPos(), allClaimed);
        return true;
    }

    /**
     * Claims all available rewards from this dispenser.
     *
     * @param player The player claiming rewards
     * @return true if rewards were claimed
     */
    public boolean claimAllRewards(Player player) {
        if (level == null || level.isClientSide) {
            return false;
        }

        if (!canClaim(player)) {
            return false;
        }

        List<ItemStack> rewards = new ArrayList<>(NUM_SETS);
        for (int i = 0; i < dispenseInventory.getContainerSize(); i++) {
            ItemStack item = dispenseInventory.getItem(i);
            if (!item.isEmpty()) {
                rewards.add(item);
            }
        }

        // Nothing pending means no claim, and the cycle is left as it is.
        if (rewards.isEmpty()) {
            return false;
        }
        // This is all-or-nothing: either every pending reward fits together, or nothing is given.
        // The list holds the live slot stacks, not copies.
        if (!RewardInventoryPlanner.canFitAll(player.getInventory(), rewards)) {
            return false;
        }

        for (int i = 0; i < NUM_SETS; i++) {
            ItemStack rewardItem = dispenseInventory.getItem(i);
            if (!rewardItem.isEmpty()) {
                giveReward(player, rewardItem);
                dispenseInventory.setItem(i, ItemStack.EMPTY);
            }
        }

        // Finalize, notify and complete run once for the whole batch, not per set.
        cycleState.finalize(player.getUUID(), false);
        notifyControllerOfClaim(player);
        completeCycle();
        setChanged();
        LOGGER.info("Player {} claimed all rewards from dispenser at {}", player.getGameProfile().getName(), getBlockPos());
        return true;
    }

    private void giveReward(Player player, ItemStack reward) {
        // Inventory.add shrinks the stack it is given, so a copy is used. The dispenser's own
        // stack is left for the caller to clear. Anything that no longer fits is dropped at the
        // player rather than lost.
        ItemStack remainder = reward.copy();
        player.getInventory().add(remainder);
        if (!remainder.isEmpty()) {
            player.drop(remainder, false);
            LOGGER.warn("Player {} inventory changed during reward claim; dropped {} remaining item(s)",
                    player.getGameProfile().getName(), remainder.getCount());
        }
    }

    /**
     * Claims rewards from this dispenser.
     *
     * <p>Finalizes the cycle, notifies the controller, and completes the cycle
     * once every dispense slot is empty.
     *
     * @param player The player claiming rewards
     */
    public void claimRewards(Player player) {
        if (level == null || level.isClientSide) {
            return;
        }

        // Check claim authorization using centralized dispenser logic.
        if (!canClaim(player)) {
            return;
        }

        // This moves no items. It finalizes the cycle, and completes it only if every dispense
        // slot is already empty.
        cycleState.finalize(player.getUUID(), false);
        notifyControllerOfClaim(player);

        // Check if all rewards claimed
        boolean isEmpty = true;
        for (int i = 0; i < dispenseInventory.getContainerSize(); i++) {
            if (!dispenseInventory.getItem(i).isEmpty()) {
                isEmpty = false;
                break;
            }
        }

        if (isEmpty) {
            completeCycle();
        }

        setChanged();
        LOGGER.info("Player {} claimed item from dispenser at {}. Cycle finalized: {}",
                player.getGameProfile().getName(), getBlockPos(), isEmpty);
    }

    /**
     * Declines rewards from this dispenser.
     *
     * <p>Returns the dispensed items to stock, clears the dispense slots
     * and completes the cycle.
     *
     * @param player The player declining rewards
     */
    public void declineRewards(Player player) {
        if (level == null || level.isClientSide) {
            return;
        }

        // Check claim authorization using centralized dispenser logic.
        if (!canClaim(player)) {
            return;
        }

        // Decline is recorded before the items go back, and the cycle completes right away.
        // Nothing is given to the player.
        cycleState.finalize(player.getUUID(), true);
        returnItemsToStock();
        // returnItemsToStock has already emptied every slot; this also covers any slot it did not
        // touch.
        dispenseInventory.clearContent();

        // Complete the cycle immediately.
        completeCycle();
        setChanged();
        LOGGER.info("Player {} declined rewards at {}", player.getGameProfile().getName(), getBlockPos());
    }

    /**
     * Marks the dispenser as viewed by a player.
     */
    public void markViewed() {
        if (level == null || level.isClientSide) {
            return;
        }
        cycleState.markViewed();
    }

    /**
     * Checks if a player can claim rewards from this dispenser.
     * <p>Delegates to cycleState.
     */
    public boolean canClaim(Player player) {
        // No level means no claim; otherwise cycleState alone decides.
        if (level == null) {
            return false;
        }

        // Single source of truth for claim authorization.
        return cycleState.canClaim(player);
    }

    /**
     * Returns true if an active reservation for this dispenser belongs to another player.
     */
    public boolean isReservedForAnother(Player player) {
        return cycleState.isReservedForAnother(player.getUUID());
    }

    /**
     * Resets source completion states and marks the dispenser as claimed.
     */
    private void completeCycle() {
        // Source states are reset so the next cycle needs fresh completions. CLAIMED is not
        // AVAILABLE, so a later trigger is accepted.
        sourceTrigger.resetSourceStates();
        GymRewardDispenserBlock.setState(level, getBlockPos(), GymRewardDispenserBlock.DispenserState.CLAIMED);
    }

    /**
     * Resets the dispenser, returning any unclaimed items to stock.
     */
    public void reset() {
        if (level == null) {
            return;
        }
        LOGGER.info("Resetting dispenser at {}", getBlockPos());

        // Items must go back before resetTriggerState, because it clears the dispense slots
        // without returning them. Swapping the two calls would destroy unclaimed rewards.
        returnItemsToStock();
        resetTriggerState();
    }

    /**
     * Clears the dispense slots, returning their items to stock if they were taken from it.
     */
    public void returnItemsToStock() {
        // Return items from each set's dispense slot to its stock slots
        for (int setIndex = 0; setIndex < NUM_SETS; setIndex++) {
            ItemStack dispenseItem = dispenseInventory.getItem(setIndex);
            if (dispenseItem.isEmpty()) {
                continue;
            }
            // The slot is emptied even when nothing goes back to stock. Synthetic infinite-mode
            // copies are discarded this way.
            dispenseInventory.setItem(setIndex, ItemStack.EMPTY);
            if (!rewardConfig.wasDispenseStockConsumed()) {
                continue;
            }
            returnItemToStock(setIndex, dispenseItem);
        }
    }

    private void returnItemToStock(int setIndex, ItemStack item) {
        ItemStack remaining = item.copy();
        int stockStartSlot = setIndex * STOCK_SLOTS_PER_SET;
        int stockEndSlot = stockStartSlot + STOCK_SLOTS_PER_SET;
        ItemStack currentTemplate = getSetTemplateItem(setIndex);
        // If the set's stock now holds a different item type, merging would break the
        // one-type-per-set lock, so the returned items are dropped instead. An empty set has no
        // template and accepts them.
        if (currentTemplate != null && !ItemStack.isSameItemSameComponents(currentTemplate, remaining)) {
            dropReturnedItem(remaining);
            LOGGER.warn("Reward type for set {} at {} changed during an active cycle; returned items were dropped",
                    setIndex + 1, getBlockPos());
            return;
        }

        // First pass: try to add to existing stacks.
        for (int stockSlot = stockStartSlot; stockSlot < stockEndSlot && !remaining.isEmpty(); stockSlot++) {
            ItemStack existingStock = stockInventory.getItem(stockSlot);
            if (!existingStock.isEmpty() && ItemStack.isSameItemSameComponents(existingStock, remaining)) {
                int spaceLeft = Math.max(0, existingStock.getMaxStackSize() - existingStock.getCount());
                int toAdd = Math.min(spaceLeft, remaining.getCount());
                if (toAdd > 0) {
                    existingStock.grow(toAdd);
                    remaining.shrink(toAdd);
                }
            }
        }

        // Second pass: use empty slots.
        for (int stockSlot = stockStartSlot; stockSlot < stockEndSlot && !remaining.isEmpty(); stockSlot++) {
            if (stockInventory.getItem(stockSlot).isEmpty()) {
                int toAdd = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                stockInventory.setItem(stockSlot, remaining.copyWithCount(toAdd));
                remaining.shrink(toAdd);
            }
        }

        // Whatever the set's nine slots cannot hold is dropped into the world rather than lost.
        if (!remaining.isEmpty()) {
            int droppedCount = remaining.getCount();
            dropReturnedItem(remaining);
            LOGGER.warn("Stock full at dispenser {} - dropped {} items to world", getBlockPos(), droppedCount);
        }
    }

    private void dropReturnedItem(ItemStack item) {
        if (level == null || level.isClientSide || item.isEmpty()) {
            return;
        }
        // The item spawns at the block's horizontal centre, one block above its base.
        net.minecraft.world.Containers.dropItemStack(level,
                getBlockPos().getX() + 0.5,
                getBlockPos().getY() + 1.0,
                getBlockPos().getZ() + 0.5,
                item);
    }

    public void dropContentsOnRemoval() {
        if (level == null || level.isClientSide) {
            return;
        }

        net.minecraft.world.Containers.dropContents(level, getBlockPos(), stockInventory);
        // Stock-backed rewards are real items and drop with the block. Synthetic infinite-mode
        // copies are only counted and discarded.
        if (rewardConfig.wasDispenseStockConsumed()) {
            net.minecraft.world.Containers.dropContents(level, getBlockPos(), dispenseInventory);
            return;
        }

        int discardedCount = 0;
        for (int slot = 0; slot < dispenseInventory.getContainerSize(); slot++) {
            discardedCount += dispenseInventory.getItem(slot).getCount();
        }
        dispenseInventory.clearContent();
        if (discardedCount > 0) {
            LOGGER.debug("Discarded {} synthetic reward item(s) while removing infinite-mode dispenser at {}",
                    discardedCount, getBlockPos());
        }
    }

    /**
     * Resets the dispenser and source trigger state to READY.
     */
    public void resetTriggerState() {
        if (level == null) {
            return;
        }
        // Clear dispense slots only. Returned reward items are handled by reset().
        dispenseInventory.clearContent();
        rewardConfig.markDispensePrepared();

        // Reset cycle and source states
        cycleState.resetCycle();
        sourceTrigger.resetSourceStates();

        // Set dispenser to READY for the next cycle.
        GymRewardDispenserBlock.setState(level, getBlockPos(), GymRewardDispenserBlock.DispenserState.READY);
        setChanged();
    }

    // ===== Configuration =====

    public boolean isInfiniteMode() {
        return rewardConfig.isInfiniteMode();
    }

    public void setInfiniteMode(boolean infinite) {
        rewardConfig.setInfiniteMode(infinite);
        setChanged();
    }

    public int getItemsPerActivation(int setIndex) {
        return rewardConfig.getItemsPerActivation(setIndex);
    }

    /**
     * Sets the configured total reward per activation for a specific set.
     * Syncs immediately so clients see correct values.
     */
    public void setItemsPerActivation(int setIndex, int amount) {
        if (setIndex < 0 || setIndex >= NUM_SETS) {
            return;
        }
        // The index is bounds-checked here before the value is handed on.
        rewardConfig.setItemsPerActivation(setIndex, amount);
        setChanged();
        syncToClient();
    }

    /**
     * Gets the number of reward sets this dispenser supports.
     */
    public static int getNumSets() {
        return NUM_SETS;
    }

    /**
     * Gets the number of stock slots per set.
     */
    public static int getStockSlotsPerSet() {
        return STOCK_SLOTS_PER_SET;
    }

    /**
     * Checks if a specific set is enabled for dispensing.
     */
    public boolean isSetEnabled(int setIndex) {
        return rewardConfig.isSetEnabled(setIndex);
    }

    /**
     * Sets whether a specific set is enabled for dispensing.
     * Syncs immediately so clients see correct values.
     */
    public void setSetEnabled(int setIndex, boolean enabled) {
        if (setIndex < 0 || setIndex >= NUM_SETS) {
            return;
        }
        rewardConfig.setSetEnabled(setIndex, enabled);
        setChanged();
        syncToClient();
    }

    /**
     * Gets the template item for a specific set (first non-empty item in stock slots for that set).
     * Returns null if all slots in this set are empty (no lock).
     */
    @Nullable
    public ItemStack getSetTemplateItem(int setIndex) {
        if (setIndex < 0 || setIndex >= NUM_SETS) {
            return null;
        }
        int stockStartSlot = setIndex * STOCK_SLOTS_PER_SET;
        int stockEndSlot = stockStartSlot + STOCK_SLOTS_PER_SET;
        for (int i = stockStartSlot; i < stockEndSlot; i++) {
            ItemStack item = stockInventory.getItem(i);
            if (!item.isEmpty()) {
                // This returns the live stock stack, not a copy. Callers must not change its
                // count.
                return item;
            }
        }
        return null;
    }

    /**
     * Checks if an item can be placed in a specific set's stock slot.
     * Allowed if all slots in the set are empty (no lock) or the item matches.
     */
    public boolean canPlaceInSetStock(int setIndex, ItemStack itemToPlace) {
        if (itemToPlace.isEmpty()) {
            // Removing or placing nothing never conflicts with the set's lock.
            return true;
        }
        ItemStack template = getSetTemplateItem(setIndex);
        if (template == null) {
            // An empty set accepts any item, and that item becomes the set's type.
            return true;
        }
        return ItemStack.isSameItemSameComponents(template, itemToPlace);
    }

    /**
     * Gets the total count of items in a specific set's stock slots.
     */
    public int getSetStockCount(int setIndex) {
        if (setIndex < 0 || setIndex >= NUM_SETS) {
            return 0;
        }
        int stockStartSlot = setIndex * STOCK_SLOTS_PER_SET;
        int stockEndSlot = stockStartSlot + STOCK_SLOTS_PER_SET;
        int total = 0;
        for (int i = stockStartSlot; i < stockEndSlot; i++) {
            ItemStack item = stockInventory.getItem(i);
            if (!item.isEmpty()) {
                total += item.getCount();
            }
        }
        return total;
    }

    /**
     * Checks if a set has a configuration issue (count exceeds stock or exceeds stack size).
     */
    public boolean setHasIssue(int setIndex) {
        // Disabled sets are reported as issues so the menu can flag them like misconfigured ones.
        if (!isSetEnabled(setIndex)) {
            // Disabled sets are reported as having an issue
            return true;
        }
        ItemStack template = getSetTemplateItem(setIndex);
        int targetCount = getItemsPerActivation(setIndex);
        // These mirror the checks in hasValidRewardConfiguration, so the menu reports exactly the
        // sets that would block a dispense.
        if (template == null || targetCount > template.getMaxStackSize()) {
            return true;
        }
        return !isInfiniteMode() && getDispensableStockCount(setIndex, template) < targetCount;
    }

    /**
     * Checks if configuration access is allowed.
     * <p>Delegates to cycleState.
     */
    public boolean canConfigureRewards() {
        return cycleState.canConfigureRewards();
    }

    /**
     * Checks if owner access is allowed.
     * <p>Delegates to cycleState.
     */
    public boolean canOwnerAccess() {
        return cycleState.canOwnerAccess();
    }

    /**
     * Checks if a player can access (view/interact with) this dispenser.
     * <p>Delegates to cycleState.
     */
    public boolean canPlayerAccess(Player player) {
        return cycleState.canPlayerAccess(player);
    }

    /**
     * Sets the active viewer flags.
     * Called for both player viewers and owner.
     * <p>Delegates to cycleState.
     */
    public void setActiveViewer(UUID viewerUUID, boolean isOwner) {
        cycleState.setActiveViewer(viewerUUID, isOwner);
    }

    /**
     * Clears the active viewer if the given UUID matches.
     * Called when a player closes the container.
     */
    public void clearActiveViewer(UUID viewerUUID) {
        cycleState.clearActiveViewer(viewerUUID);
    }

    /**
     * Checks if there's an active viewer (player or owner).
     */
    public boolean hasActiveViewer() {
        return cycleState.hasActiveViewer();
    }

    /**
     * Gets the UUID of the active viewer, or null if there's no active viewer.
     */
    @Nullable
    public UUID getActiveViewerUUID() {
        return cycleState.getActiveViewerUUID();
    }

    // ===== Controller Link Management =====
    // Controllers call these during link/unlink operations.

    /**
     * Gets the linked controller position, or null if not linked.
     */
    @Override
    @Nullable
    public BlockPos getLinkedController() {
        return linkedController;
    }

    @Override
    public void setLinkedControllerInternal(@Nullable BlockPos pos) {
        linkedController = pos;
    }

    @Override
    public void onControllerLinked(BlockPos controllerPos) {
        // Sync block state
        GymRewardDispenserBlock.setLinked(level, getBlockPos(), true);
    }

    @Override
    public void onControllerUnlinked() {
        // Sync block state
        if (level != null) {
            GymRewardDispenserBlock.setLinked(level, getBlockPos(), false);
        }
    }

    /**
     * Checks if this dispenser is linked to a controller.
     */
    public boolean isLinked() {
        return linkedController != null;
    }

    // ===== Source Management =====
    // Delegated to SourceTriggerManager

    /**
     * Adds a source block to track.
     */
    public boolean addSource(BlockPos sourcePos) {
        return sourceTrigger.addSource(sourcePos);
    }

    /**
     * Removes a source block from tracking.
     */
    public boolean removeSource(BlockPos sourcePos) {
        return sourceTrigger.removeSource(sourcePos);
    }

    /**
     * Removes all source blocks from tracking.
     */
    public void removeAllSources() {
        sourceTrigger.removeAllSources();
    }

    /**
     * Gets all source block positions.
     */
    public Set<BlockPos> getSourceBlocks() {
        return sourceTrigger.getSourceBlocks();
    }

    /**
     * Gets the count of source blocks.
     */
    public int getSourceCount() {
        return sourceTrigger.getSourceCount();
    }

    /**
     * Called by a source block when it completes an encounter.
     * Ignored while the dispenser is AVAILABLE, since the previous rewards haven't been handled yet.
     */
    public void notifySourceCompleted(BlockPos sourcePos) {
        // While the dispenser is AVAILABLE, unclaimed rewards are still pending
        if (level != null && !level.isClientSide) {
            // The block type is checked first because getValue throws when the state lacks the
            // STATE property, for example after the block was replaced.
            if (level.getBlockState(getBlockPos()).getBlock() instanceof GymRewardDispenserBlock &&
                level.getBlockState(getBlockPos()).getValue(GymRewardDispenserBlock.STATE) == GymRewardDispenserBlock.DispenserState.AVAILABLE) {
                LOGGER.debug("Dispenser at {} ignoring source completion from {} \u2014 unclaimed rewards pending",
                        getBlockPos(), sourcePos);
                return;  // Ignore source completions while rewards are pending
            }
        }

        // Dispensing happens only when the trigger manager reports that the trigger condition is
        // now met.
        if (sourceTrigger.notifySourceCompleted(sourcePos)) {
            triggerDispense();
        }
    }

    /**
     * Gets the current trigger mode.
     */
    public TriggerMode getTriggerMode() {
        return sourceTrigger.getTriggerMode();
    }

    /**
     * Sets the trigger mode.
     */
    public void setTriggerMode(TriggerMode mode) {
        sourceTrigger.setTriggerMode(mode);
    }

    /**
     * Validates and removes stale source blocks.
     */
    public void validateSources() {
        sourceTrigger.validateSources();
    }

    /**
     * Resets all source completion states.
     */
    public void resetSourceStates() {
        sourceTrigger.resetSourceStates();
    }

    // ===== Controller Notifications =====

    /**
     * Notify the linked controller that a player claimed rewards.
     */
    public void notifyControllerOfClaim(Player player) {
        if (level == null || level.isClientSide) {
            return;
        }

        // Notify ONLY the linked controller (dispensers can only have one controller)
        if (linkedController != null) {
            BlockEntity controllerEntity = level.getBlockEntity(linkedController);
            // This only logs. No controller method is called, which keeps the rule that the
            // dispenser never calls into controllers during claims.
            if (controllerEntity instanceof GymControllerBlockEntity controller) {
                LOGGER.info("Reward dispenser at {} notified controller at {} of claim by {}",
                        getBlockPos(), linkedController, player.getName().getString());
            }
        }
    }

    // ===== MenuProvider Implementation =====

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.brecher_trainers.gym_reward_dispenser");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new GymRewardDispenserMenu(containerId, playerInventory, this, dataAccess);
    }

    // ===== GymLinkerInteractable Implementation =====

    @Override
    public String getLinkerBufferKey() {
        return "linker.brecher_trainers.added_dispenser";
    }

    @Override
    public void handleLinkerLink(LinkerContext ctx) {
        if (ctx.buffer().isEmpty()) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.no_sources_for_dispenser")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }

        int linked = 0;
        for (BlockPos bufferedPos : ctx.buffer()) {
            BlockEntity bufferedBe = ctx.level().getBlockEntity(bufferedPos);
            // Only spawner, puzzle and completion-trigger positions are linked; other buffered
            // positions are skipped silently. The message counts successful links only.
            if (bufferedBe instanceof GymTrainerSpawnerBlockEntity ||
                bufferedBe instanceof GymPuzzleBlockEntity ||
                bufferedBe instanceof CompletionTriggerBlockEntity) {
                boolean success = GymLinkingOperations.linkSourceToDispenser(ctx.level(), this, bufferedPos, ctx.player());
                if (success) {
                    linked++;
                }
            }
        }

        if (linked > 0) {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.linked_dispenser_sources", linked)
                    .withStyle(net.minecraft.ChatFormatting.GREEN), true);
        } else {
            ctx.player().displayClientMessage(
                Component.translatable("linker.brecher_trainers.no_valid_sources")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
        }
    }

    @Override
    public void handleLinkerUnlink(LinkerContext ctx) {
        GymLinkingOperations.unlinkAllSourcesFromDispenser(ctx.level(), this, ctx.player());
        ctx.player().displayClientMessage(
            Component.translatable("linker.brecher_trainers.unlinked_dispenser_sources")
                .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
    }

    // ===== GymLinkable Implementation =====

    /**
     * Returns REWARD_DISPENSER as this block's linkable type.
     */
    @Override
    @Nullable
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        return GymLinkedBlock.BlockType.REWARD_DISPENSER;
    }

    // ===== NBT Persistence =====

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // Save stock inventory
        NonNullList<ItemStack> stockItems = NonNullList.withSize(TOTAL_STOCK_SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < TOTAL_STOCK_SLOTS; i++) {
            stockItems.set(i, stockInventory.getItem(i));
        }
        // ContainerHelper writes under a fixed key. The dispense inventory therefore goes in its
        // own nested tag so the two lists don't collide.
        ContainerHelper.saveAllItems(tag, stockItems, registries);
        tag.putString("InventoryType", "stock");

        // Save dispense inventory
        NonNullList<ItemStack> dispenseItems = NonNullList.withSize(TOTAL_DISPENSE_SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < TOTAL_DISPENSE_SLOTS; i++) {
            dispenseItems.set(i, dispenseInventory.getItem(i));
        }
        CompoundTag dispenseTag = new CompoundTag();
        ContainerHelper.saveAllItems(dispenseTag, dispenseItems, registries);
        tag.put("DispenseInventory", dispenseTag);

        // Save owner info
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putString("OwnerName", ownerName);

        // Save cycle state
        cycleState.saveToNbt(tag);

        // Save reward configuration
        rewardConfig.saveToNbt(tag);

        // Save controller link
        if (linkedController != null) {
            tag.putLong("LinkedController", linkedController.asLong());
        }

        // Save source trigger state
        sourceTrigger.saveToNbt(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // Load stock inventory
        NonNullList<ItemStack> stockItems = NonNullList.withSize(TOTAL_STOCK_SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, stockItems, registries);
        for (int i = 0; i < TOTAL_STOCK_SLOTS; i++) {
            stockInventory.setItem(i, stockItems.get(i));
        }

        // Load dispense inventory
        dispenseInventory.clearContent();
        if (tag.contains("DispenseInventory")) {
            CompoundTag dispenseTag = tag.getCompound("DispenseInventory");
            NonNullList<ItemStack> dispenseItems = NonNullList.withSize(TOTAL_DISPENSE_SLOTS, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(dispenseTag, dispenseItems, registries);
            for (int i = 0; i < TOTAL_DISPENSE_SLOTS; i++) {
                dispenseInventory.setItem(i, dispenseItems.get(i));
            }
        }

        // Load owner info
        ownerUUID = null;
        // OwnerUUID is preferred; the Owner key is accepted when OwnerUUID is absent.
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        } else if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
        }
        ownerName = tag.getString("OwnerName");

        // Load cycle state
        cycleState.loadFromNbt(tag);

        // Load reward configuration
        rewardConfig.loadFromNbt(tag);

        // Load controller link
        linkedController = tag.contains("LinkedController") ? BlockPos.of(tag.getLong("LinkedController")) : null;

        // Load source trigger state
        sourceTrigger.loadFromNbt(tag);
    }

    // ===== Client Sync =====

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only owner, reward configuration and trigger mode are sent. Inventory contents reach
        // clients through the menu, not block updates.
        writeClientSyncTag(tag);

        // Inventory data is not sent during regular sync packets.

        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClientSyncTag(tag);
    }

    /**
     * Writes the client sync data (owner, reward configuration, trigger mode).
     * Syncs only scalar data to the client.
     */
    private void writeClientSyncTag(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putString("OwnerName", ownerName);

        // Save reward configuration using RewardSetConfiguration's own serialization
        rewardConfig.writeClientSync(tag);

        // Save trigger mode using TriggerMode's serialized name
        tag.putString("TriggerMode", sourceTrigger.getTriggerMode().getSerializedName());
    }

    private void readClientSyncTag(CompoundTag tag) {
        ownerUUID = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
        ownerName = tag.getString("OwnerName");

        // Load reward configuration using RewardSetConfiguration's own deserialization
        rewardConfig.readClientSync(tag);

        // Load trigger mode by its serialized name, defaulting to ANY
        TriggerMode loadedMode = TriggerMode.ANY;
        // The mode travels as its serialized name. A missing or unknown name falls back to ANY
        // rather than failing.
        String serializedMode = tag.getString("TriggerMode");
        for (TriggerMode mode : TriggerMode.values()) {
            if (mode.getSerializedName().equals(serializedMode)) {
                loadedMode = mode;
                break;
            }
        }
        sourceTrigger.setTriggerMode(loadedMode);
    }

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
