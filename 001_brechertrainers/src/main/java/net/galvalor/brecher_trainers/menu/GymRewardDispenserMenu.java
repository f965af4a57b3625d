package net.galvalor.brecher_trainers.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_core.ui.screen.UiMenuLayout;
import net.galvalor.brecher_core.ui.screen.UiSlotDefinition;
import net.galvalor.brecher_core.ui.screen.UiSlotPosition;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.screen.TrainerMenuLayouts;
import net.galvalor.brecher_trainers.util.PermissionHelper;

/**
 * Container menu for the Gym Reward Dispenser configuration GUI.
 * 
 * Supports up to 3 Required Win Sets with 9 stock slots each.
 * Tab-based switching allows choosing which set to edit (only one at a time).
 */
public class GymRewardDispenserMenu extends AbstractContainerMenu {
    
    /** Number of reward sets. */
    private static final int NUM_SETS = 3;
    
    /** Stock slots per set (3x3 grid) */
    private static final int STOCK_SLOTS_PER_SET = 9;
    
    // Player inventory dimensions
    private static final int PLAYER_INVENTORY_ROWS = 3;
    private static final int HOTBAR_SLOTS = 9;
    /** Dispense slot positions in the player view. */
    private static final int[] PLAYER_DISPENSE_SLOT_X = {46, 120, 194};
    private static final int PLAYER_DISPENSE_SLOT_Y = 51;
    
    // Data slot count: 3 sets * 1 slot each (items per activation)
    // Plus infinite mode flag (0=per-item, 1=infinite)
    // Plus 3 set enable flags
    // Plus trigger mode
    private static final int DATA_SLOT_COUNT = 8;
    
    private final GymRewardDispenserBlockEntity dispenser;
    private final Player player;
    private final ContainerData data;
    private final ContainerLevelAccess levelAccess;
    private final boolean isOwner;
    private List<ItemStack> authoritativeOpenContents;
    private boolean openingSnapshotProtected;
    
    // Current tab selection (0-2)
    private int currentTab = 0;
    
    /**
     * Complete screen data sent as one opening payload: block position,
     * owner flag and the stock and dispense contents.
     */
    public record OpenData(BlockPos pos, boolean owner, List<ItemStack> contents) {
        private static final int CONTENT_SLOT_COUNT = NUM_SETS * STOCK_SLOTS_PER_SET + NUM_SETS;

        public OpenData {
            // The payload must hold exactly 27 stock entries followed by 3 dispense entries. Any
            // other size, including an empty list, is rejected.
            if (contents.size() != CONTENT_SLOT_COUNT) {
                throw new IllegalArgumentException("reward open data requires "
                        + CONTENT_SLOT_COUNT + " inventory slots");
            }
            // Copies are made so the payload does not change when the dispenser inventories change
            // after it is built.
            contents = contents.stream().map(ItemStack::copy).toList();
        }

        public static OpenData from(BlockPos pos, boolean owner,
                GymRewardDispenserBlockEntity dispenser) {
            // Stock is added before dispense so list indices match slot indices. The constructor
            // throws if the two inventories do not total 30.
            List<ItemStack> contents = new ArrayList<>(CONTENT_SLOT_COUNT);
            for (int slot = 0; slot < dispenser.getStockInventory().getContainerSize(); slot++) {
                contents.add(dispenser.getStockInventory().getItem(slot));
            }
            for (int slot = 0; slot < dispenser.getDispenseInventory().getContainerSize(); slot++) {
                contents.add(dispenser.getDispenseInventory().getItem(slot));
            }
            return new OpenData(pos, owner, contents);
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenData> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public OpenData decode(RegistryFriendlyByteBuf buf) {
                        // Decode order must match encode order: position, owner flag, then item
                        // list.
                        return new OpenData(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ItemStack.OPTIONAL_LIST_STREAM_CODEC.decode(buf));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, OpenData data) {
                        BlockPos.STREAM_CODEC.encode(buf, data.pos());
                        ByteBufCodecs.BOOL.encode(buf, data.owner());
                        ItemStack.OPTIONAL_LIST_STREAM_CODEC.encode(buf, data.contents());
                    }
                };
    }

    /** Client constructor from the complete server-authored reward-screen payload. */
    public GymRewardDispenserMenu(int containerId, Inventory playerInventory,
            RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory, OpenData.STREAM_CODEC.decode(buf));
    }

    /** Resolve the local block only after the opening data arrives. */
    public GymRewardDispenserMenu(int containerId, Inventory playerInventory,
            OpenData openData) {
        this(containerId, playerInventory, openData,
            prepareClientContainers(playerInventory, openData));
    }

    private GymRewardDispenserMenu(int containerId, Inventory playerInventory,
            OpenData openData, ClientContainers containers) {
        this(containerId, playerInventory, containers.dispenser(),
            new SimpleContainerData(DATA_SLOT_COUNT), openData.owner(),
            openData.contents(), containers.stock(), containers.dispense());
    }

    /** Build standalone stock and surplus stores from the opening payload. */
    private static ClientContainers prepareClientContainers(Inventory playerInventory,
            OpenData openData) {
        // The block entity at the payload position must be a GymRewardDispenserBlockEntity; the
        // cast throws otherwise.
        GymRewardDispenserBlockEntity dispenser = (GymRewardDispenserBlockEntity)
            playerInventory.player.level().getBlockEntity(openData.pos());
        // Client slots work on these standalone copies, never on the local block entity's
        // inventories.
        SimpleContainer stock = new SimpleContainer(
            NUM_SETS * STOCK_SLOTS_PER_SET);
        for (int slot = 0; slot < stock.getContainerSize(); slot++) {
            stock.setItem(slot, openData.contents().get(slot).copy());
        }
        SimpleContainer dispense = new SimpleContainer(NUM_SETS);
        int dispenseStart = NUM_SETS * STOCK_SLOTS_PER_SET;
        for (int slot = 0; slot < dispense.getContainerSize(); slot++) {
            dispense.setItem(slot,
                openData.contents().get(dispenseStart + slot).copy());
        }
        return new ClientContainers(dispenser, stock, dispense);
    }

    private record ClientContainers(
            GymRewardDispenserBlockEntity dispenser,
            SimpleContainer stock,
            SimpleContainer dispense) {}
    
    /**
     * Server constructor.
     */
    public GymRewardDispenserMenu(int containerId, Inventory playerInventory, 
                                   GymRewardDispenserBlockEntity dispenser, ContainerData data) {
        // The owner flag is computed once here. Slots re-check permission on every call.
        this(containerId, playerInventory, dispenser, data,
            PermissionHelper.isOwnerOrOp(playerInventory.player, dispenser), List.of(),
            dispenser.getStockInventory(), dispenser.getDispenseInventory());
    }
    
    /**
     * Internal constructor with owner flag.
     */
    private GymRewardDispenserMenu(int containerId, Inventory playerInventory, 
                                    GymRewardDispenserBlockEntity dispenser, ContainerData data,
                                    boolean owner, List<ItemStack> authoritativeOpenContents,
                                    Container stockInventory, Container dispenseInventory) {
        super(ModRegistries.GYM_REWARD_DISPENSER_MENU.get(), containerId);
        this.dispenser = dispenser;
        this.player = playerInventory.player;
        this.data = data;
        this.levelAccess = ContainerLevelAccess.create(playerInventory.player.level(), dispenser.getBlockPos());
        this.isOwner = owner;
        this.authoritativeOpenContents = authoritativeOpenContents;
        // Protection is only on when a payload was supplied. The server constructor passes an
        // empty list, so on the server both initializeContents and setItem behave as the base
        // menu.
        this.openingSnapshotProtected = !authoritativeOpenContents.isEmpty();
        
        // Add container data for sync (items per activation, infinite mode, enable flags, trigger mode)
        addDataSlots(data);
        
        // Mark as viewed when menu opens
        if (!playerInventory.player.level().isClientSide) {
            // Server only; removed() clears the same viewer entry when the menu closes.
            dispenser.markViewed();
            dispenser.setActiveViewer(this.player.getUUID(), this.isOwner);
        }

        UiMenuLayout layout = getUiLayout();

        List<UiSlotDefinition> stockDefinitions =
            layout.group("stock").orElseThrow().slots();
        for (int slotIndex = 0; slotIndex < stockDefinitions.size(); slotIndex++) {
            UiSlotPosition position = stockDefinitions.get(slotIndex).position();
            // Slot order is fixed: stock 0-26, dispense 27-29, main inventory 30-56, hotbar 57-65.
            // quickMoveStack, getStockSlot and getDispenseSlot index by this order. The set index
            // is slotIndex / 9, so slot 13 belongs to set 1.
            addSlot(new StockSlot(stockInventory, slotIndex,
                position.x(), position.y(), dispenser, this.player,
                slotIndex / STOCK_SLOTS_PER_SET));
        }

        List<UiSlotDefinition> dispenseDefinitions =
            layout.group("dispense").orElseThrow().slots();
        for (int setIndex = 0; setIndex < dispenseDefinitions.size(); setIndex++) {
            UiSlotPosition position = dispenseDefinitions.get(setIndex).position();
            addSlot(new DispenseSlot(dispenseInventory, setIndex,
                position.x(), position.y(), dispenser, this.player));
        }

        List<UiSlotDefinition> inventoryDefinitions =
            layout.playerInventory().orElseThrow().slots();
        for (int slotIndex = 0; slotIndex < inventoryDefinitions.size(); slotIndex++) {
            UiSlotPosition position = inventoryDefinitions.get(slotIndex).position();
            // Main inventory rows use player inventory indices 9-35; the hotbar below uses indices
            // 0-8.
            addSlot(new OwnerOnlySlot(playerInventory, HOTBAR_SLOTS + slotIndex,
                position.x(), position.y(), dispenser, this.player));
        }

        List<UiSlotDefinition> hotbarDefinitions =
            layout.hotbar().orElseThrow().slots();
        for (int slotIndex = 0; slotIndex < hotbarDefinitions.size(); slotIndex++) {
            UiSlotPosition position = hotbarDefinitions.get(slotIndex).position();
            addSlot(new OwnerOnlySlot(playerInventory, slotIndex,
                position.x(), position.y(), dispenser, this.player));
        }

        // Runs after every slot is added, so the layout is checked against the complete slot list.
        layout.validateSlots(this.slots);
    }

    @Override
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        // On the client with an opening payload, the first 30 entries of the full sync (stock and
        // dispense) come from the payload, and the remaining player-inventory entries come from
        // the server sync. For example, with 66 synced entries, entries 0-29 are the payload and
        // 30-65 are the sync.
        if (!authoritativeOpenContents.isEmpty()) {
            List<ItemStack> merged = new ArrayList<>(items.size());
            for (ItemStack item : items) {
                merged.add(item.copy());
            }
            for (int slot = 0; slot < authoritativeOpenContents.size()
                    && slot < merged.size(); slot++) {
                merged.set(slot, authoritativeOpenContents.get(slot).copy());
            }
            super.initializeContents(stateId, merged, carried);
            return;
        }
        super.initializeContents(stateId, items, carried);
    }

    @Override
    public void setItem(int slotId, int stateId, ItemStack stack) {
        // While the snapshot is protected, an empty update for a slot the snapshot shows as filled
        // is replaced by the snapshot item. Non-empty updates, and updates to slots the snapshot
        // holds empty, pass through unchanged.
        if (openingSnapshotProtected && slotId >= 0
                && slotId < authoritativeOpenContents.size()
                && stack.isEmpty()
                && !authoritativeOpenContents.get(slotId).isEmpty()) {
            super.setItem(slotId, stateId,
                authoritativeOpenContents.get(slotId).copy());
            return;
        }
        super.setItem(slotId, stateId, stack);
    }

    /**
     * After release, setItem and initializeContents accept server updates as they are.
     */
    public void releaseOpeningSnapshot() {
        openingSnapshotProtected = false;
        authoritativeOpenContents = List.of();
    }
    
    /**
     * Stock slots, editable only by the owner while rewards can be configured.
     */
    public static class StockSlot extends Slot {
        private final GymRewardDispenserBlockEntity dispenser;
        private final Player player;
        private final int setIndex;
        
        public StockSlot(Container container, int slot, int x, int y, 
                        GymRewardDispenserBlockEntity dispenser, Player player, int setIndex) {
            super(container, slot, x, y);
            this.dispenser = dispenser;
            this.player = player;
            this.setIndex = setIndex;
        }
        
        public int getSetIndex() {
            return setIndex;
        }

        @Override
        public boolean isActive() {
            return canEditStock();
        }
        
        @Override
        public boolean mayPlace(ItemStack stack) {
            if (!canEditStock()) {
                return false;
            }
            // Let the dispenser decide what fits this set's stock
            return dispenser.canPlaceInSetStock(setIndex, stack);
        }
        
        @Override
        public boolean mayPickup(Player player) {
            return canEditStock();
        }

        /**
         * Checked live on each call, so a permission or config change takes effect without
         * reopening the menu.
         */
        private boolean canEditStock() {
            return PermissionHelper.isOwnerOrOp(player, dispenser)
                    && dispenser.canConfigureRewards();
        }
    }
    
    /**
     * Owner-only slots (hide player inventory for non-owners).
     */
    public static class OwnerOnlySlot extends Slot {
        private final GymRewardDispenserBlockEntity dispenser;
        private final Player player;
        
        public OwnerOnlySlot(Container container, int slot, int x, int y,
                            GymRewardDispenserBlockEntity dispenser, Player player) {
            super(container, slot, x, y);
            this.dispenser = dispenser;
            this.player = player;
        }
        
        @Override
        public boolean isActive() {
            // Non-owners get inactive inventory slots, which also makes quickMoveStack return
            // EMPTY for them, since it requires an active slot.
            return PermissionHelper.isOwnerOrOp(player, dispenser);
        }
    }
    
    /**
     * Extraction-only dispense slots for non-owners.
     * Players can take items but cannot deposit.
     */
    public static class DispenseSlot extends Slot {
        private final GymRewardDispenserBlockEntity dispenser;
        private final Player player;
        
        public DispenseSlot(Container container, int slot, int x, int y,
                           GymRewardDispenserBlockEntity dispenser, Player player) {
            super(container, slot, x, y);
            this.dispenser = dispenser;
            this.player = player;
        }
        
        @Override
        public boolean isActive() {
            // Only show for non-owners (players extracting rewards)
            return !PermissionHelper.isOwnerOrOp(player, dispenser);
        }
        
        @Override
        public boolean mayPlace(ItemStack stack) {
            return false; // Never allow placing items
        }
        
        /**
         * isActive is false for owners, so owners cannot take from dispense slots by clicking.
         */
        @Override
        public boolean mayPickup(Player player) {
            // Players can only pick up if they're able to claim
            return isActive() && dispenser.canClaim(player);
        }
        
        @Override
        public void onTake(Player player, ItemStack stack) {
            // Runs on every take, including partial stacks, so each take counts as a claim.
            super.onTake(player, stack);

            // Notify the dispenser that a claim occurred
            dispenser.claimRewards(player);
        }
    }
    
    /**
     * Shift-click handling for item transfer.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        
        if (slot != null && slot.hasItem() && slot.isActive()) {
            ItemStack slotStack = slot.getItem();
            result = slotStack.copy();
            
            // With 3 sets of 9: stock is 0-26, dispense is 27-29, main inventory is 30-56, and
            // hotbar is 57-65 (hotbarEnd 66 is exclusive).
            int stockSlotsEnd = NUM_SETS * STOCK_SLOTS_PER_SET;
            int dispenseSlotsEnd = stockSlotsEnd + NUM_SETS;
            int playerInvStart = dispenseSlotsEnd;
            int hotbarStart = playerInvStart + PLAYER_INVENTORY_ROWS * 9;
            int hotbarEnd = hotbarStart + HOTBAR_SLOTS;
            
            if (index < stockSlotsEnd) {
                // From stock to player inventory (owner only)
                if (!PermissionHelper.isOwnerOrOp(player, dispenser)) {
                    return ItemStack.EMPTY;
                }
                // Fills the player inventory from the hotbar end backwards. Non-owners never reach
                // this, because they get EMPTY above.
                if (!moveItemStackTo(slotStack, playerInvStart, hotbarEnd, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < dispenseSlotsEnd) {
                if (!moveItemStackTo(slotStack, playerInvStart, hotbarEnd, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < hotbarStart) {
                // Owners try the stock first, where each StockSlot's mayPlace decides per set,
                // then fall back to the hotbar. Non-owners can only move between their own
                // inventory sections.
                if (PermissionHelper.isOwnerOrOp(player, dispenser)) {
                    if (!moveItemStackTo(slotStack, 0, stockSlotsEnd, false)
                            && !moveItemStackTo(slotStack, hotbarStart, hotbarEnd, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (!moveItemStackTo(slotStack, hotbarStart, hotbarEnd, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                if (PermissionHelper.isOwnerOrOp(player, dispenser)) {
                    if (!moveItemStackTo(slotStack, 0, stockSlotsEnd, false)
                            && !moveItemStackTo(slotStack, playerInvStart, hotbarStart, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (!moveItemStackTo(slotStack, playerInvStart, hotbarStart, false)) {
                    return ItemStack.EMPTY;
                }
            }
            
            if (slotStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            
            // Returning EMPTY when nothing moved stops the base shift-click loop from calling this
            // again.
            if (slotStack.getCount() == result.getCount()) {
                return ItemStack.EMPTY;
            }
            
            // For a DispenseSlot this triggers claimRewards, the same as a normal take.
            slot.onTake(player, slotStack);
        }
        
        return result;
    }

    /**
     * Release the opening snapshot on the first client click in the stock or
     * dispense slots.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // The snapshot is released before the click is handled, so the click's own results in
        // slots 0-29 are not overwritten by the protection in setItem.
        if (player.level().isClientSide && slotId >= 0
                && slotId < OpenData.CONTENT_SLOT_COUNT) {
            releaseOpeningSnapshot();
        }
        // CLONE is blocked only for stock and dispense slots; player inventory slots keep normal
        // behaviour.
        if (clickType == ClickType.CLONE && slotId >= 0 && slotId < slots.size()
                && (slots.get(slotId) instanceof StockSlot
                || slots.get(slotId) instanceof DispenseSlot)) {
            // Clone would copy a stack into the cursor. Creative middle-click
            // must not duplicate reward or surplus items.
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }
    
    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the position is no longer the dispenser block or the
        // player is out of reach.
        return stillValid(levelAccess, player, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get());
    }
    
    public GymRewardDispenserBlockEntity getDispenser() {
        return dispenser;
    }
    
    public Player getPlayer() {
        return player;
    }
    
    /**
     * Get items per activation for a specific set index (0-2).
     */
    public int getItemsPerActivation(int setIndex) {
        // Out-of-range indices report 1 rather than reading data slots 3-7.
        if (setIndex < 0 || setIndex >= NUM_SETS) return 1;
        return this.data.get(setIndex);
    }
    
    /**
     * Check if infinite mode is enabled.
     */
    public boolean isInfiniteMode() {
        // Data layout: 0-2 items per activation, 3 infinite mode, 4-6 set enable flags, 7 trigger
        // mode.
        return this.data.get(3) == 1;
    }
    
    /**
     * Get the number of sets (constant).
     */
    public static int getNumSets() {
        return NUM_SETS;
    }
    
    /**
     * Check if the player is the owner (can see full GUI).
     */
    public boolean isOwner() {
        return isOwner;
    }

    /** Return the audience-specific typed layout for this menu instance. */
    public UiMenuLayout getUiLayout() {
        // The layout is chosen once from the owner flag fixed at construction. The slot groups it
        // defines decide how many slots are built.
        return isOwner
            ? TrainerMenuLayouts.REWARD_OWNER
            : TrainerMenuLayouts.REWARD_PLAYER;
    }
    
    /**
     * Get the current tab (set index 0-2).
     */
    public int getCurrentTab() {
        return currentTab;
    }
    
    /**
     * Set the current tab.
     */
    public void setCurrentTab(int tab) {
        // Out-of-range values are ignored. The tab is local menu state and is not in the synced
        // data.
        if (tab >= 0 && tab < NUM_SETS) {
            this.currentTab = tab;
        }
    }
    
    /**
     * Check if a set is enabled.
     */
    public boolean isSetEnabled(int setIndex) {
        if (setIndex < 0 || setIndex >= NUM_SETS) return false;
        // Only a value of exactly 1 counts as enabled.
        return this.data.get(4 + setIndex) == 1;
    }
    
    /**
     * Get the current trigger mode.
     */
    public GymRewardDispenserBlockEntity.TriggerMode getTriggerMode() {
        int modeOrdinal = this.data.get(7);
        GymRewardDispenserBlockEntity.TriggerMode[] modes = GymRewardDispenserBlockEntity.TriggerMode.values();
        // Clamp out-of-range values to the nearest valid mode
        modeOrdinal = Math.max(0, Math.min(modeOrdinal, modes.length - 1));
        // For example, with three modes a synced value of 9 gives modes[2], and -1 gives modes[0].
        return modes[modeOrdinal];
    }
    
    /**
     * Get a stock slot for a specific set.
     * @param setIndex The set index (0-2)
     * @param slotInSet The slot within the set (0-8)
     * @return The slot, or null if invalid
     */
    public Slot getStockSlot(int setIndex, int slotInSet) {
        if (setIndex < 0 || setIndex >= NUM_SETS) return null;
        if (slotInSet < 0 || slotInSet >= STOCK_SLOTS_PER_SET) return null;
        
        // Slots are ordered: set 0 slots 0-8, set 1 slots 9-17, etc.
        int slotIndex = (setIndex * STOCK_SLOTS_PER_SET) + slotInSet;
        // Only valid for the slot order set in the constructor.
        return this.slots.get(slotIndex);
    }
    
    /**
     * Get a dispense slot for a specific set.
     * @param setIndex The set index (0-2)
     * @return The slot, or null if invalid
     */
    public Slot getDispenseSlot(int setIndex) {
        if (setIndex < 0 || setIndex >= NUM_SETS) return null;
        
        // Dispense slots start after stock slots
        int stockSlotsEnd = NUM_SETS * STOCK_SLOTS_PER_SET;  // 27
        int slotIndex = stockSlotsEnd + setIndex;
        return this.slots.get(slotIndex);
    }
    
    /**
     * Get total stock count for a set.
     */
    public int getSetStockCount(int setIndex) {
        if (setIndex < 0 || setIndex >= NUM_SETS) return 0;
        
        int count = 0;
        for (int i = 0; i < STOCK_SLOTS_PER_SET; i++) {
            var slot = getStockSlot(setIndex, i);
            // Counts every item in the set, whatever its type.
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                count += stack.getCount();
            }
        }
        return count;
    }
    
    /**
     * Check if a set has stock issues (insufficient items for the configured amount).
     */
    public boolean setHasIssue(int setIndex) {
        if (setIndex < 0 || setIndex >= NUM_SETS) return true;
        if (!isSetEnabled(setIndex)) return true;
        
        // Get the item in the set and configured amount
        ItemStack templateItem = ItemStack.EMPTY;
        for (int i = 0; i < STOCK_SLOTS_PER_SET; i++) {
            var slot = getStockSlot(setIndex, i);
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                // The first non-empty slot is the template. Only stacks matching it in item and
                // components count toward stock below.
                templateItem = stack;
                break;
            }
        }
        
        int configured = getItemsPerActivation(setIndex);

        // An empty set or an amount above the stack size is an issue even
        // when infinite mode would otherwise suppress low-stock warnings.
        if (templateItem.isEmpty() || configured > templateItem.getMaxStackSize()) {
            // Infinite mode only suppresses the low-stock check below.
            return true;
        }
        if (isInfiniteMode()) return false;

        int totalStock = 0;
        for (int i = 0; i < STOCK_SLOTS_PER_SET; i++) {
            var slot = getStockSlot(setIndex, i);
            ItemStack stack = slot.getItem();
            // For example, with 5 configured and slots holding 3 and 1 of the template plus 64 of
            // another item, the total is 4, which is below 5, so this is an issue.
            if (ItemStack.isSameItemSameComponents(templateItem, stack)) {
                totalStock += stack.getCount();
            }
        }
        
        return totalStock < configured;
    }
    
    /**
     * Clear the active viewer status when the menu is closed.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // Server only, matching setActiveViewer in the constructor.
        if (!player.level().isClientSide) {
            dispenser.clearActiveViewer(player.getUUID());
        }
    }
}
