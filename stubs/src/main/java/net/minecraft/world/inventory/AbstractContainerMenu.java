// Stand-in for Minecraft's AbstractContainerMenu (1.21.1 shape): slots, synced data, the carried stack and the basic click rules.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import java.util.ArrayList;
import java.util.List;

/**
 * Minecraft does this only for a server player, and drops the stack instead when that player is
 * dead or disconnected; this stub puts it back for any player.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private int[] remoteData = new int[0];
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }

    public void setData(int id, int value) {
        for (ContainerData data : dataSlots) {
            if (id < data.getCount()) {
                data.set(id, value);
                return;
            }
            id -= data.getCount();
        }
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** The menu now syncs through synchronizer, starting with all its slots and data. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        NonNullList<ItemStack> items = NonNullList.create();
        remoteSlots.clear();
        for (Slot slot : slots) {
            items.add(slot.getItem().copy());
            remoteSlots.add(slot.getItem().copy());
        }
        remoteData = dataValues();
        if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy(), remoteData.clone());
    }

    /** Sends the slots and data that changed since the last time to the client. */
    public void broadcastChanges() {
        // Minecraft's version also compares the carried stack with the last one sent and sends it
        // through sendCarriedChange; this stub never sends carried changes, so the client learns
        // the carried stack only from sendAllDataToRemote.
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (i >= remoteSlots.size()) remoteSlots.add(ItemStack.EMPTY);
            if (!ItemStack.matches(remoteSlots.get(i), current)) {
                remoteSlots.set(i, current.copy());
                synchronizer.sendSlotChange(this, i, current.copy());
            }
        }
        int[] data = dataValues();
        for (int i = 0; i < data.length; i++) {
            if (i >= remoteData.length || remoteData[i] != data[i]) synchronizer.sendDataChange(this, i, data[i]);
        }
        remoteData = data;
    }

    private int[] dataValues() {
        List<Integer> values = new ArrayList<>();
        for (ContainerData data : dataSlots) for (int i = 0; i < data.getCount(); i++) values.add(data.get(i));
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    public void slotsChanged(Container container) { broadcastChanges(); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    public int getStateId() { return stateId; }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * SWAP, QUICK_CRAFT and PICKUP_ALL clicks do nothing in this stub, and PICKUP never lets the
     * slot or carried item handle the click itself (as bundles do in Minecraft), so only plain
     * picking up, placing, merging and swapping happen.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0 || !getSlot(slotId).mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(getSlot(slotId).getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (clickType == ClickType.PICKUP) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    player.drop(button == 0 ? carried : carried.split(1), true);
                    if (button == 0) carried = ItemStack.EMPTY;
                }
                return;
            }
            if (slotId < 0) return;
            Slot slot = getSlot(slotId);
            ItemStack here = slot.getItem();
            if (here.isEmpty()) {
                if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int count = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    slot.tryRemove(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                        carried = taken;
                        slot.onTake(player, taken);
                    });
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(here, carried)) {
                        carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        slot.set(carried);
                        carried = here;
                    }
                }
            }
            slot.setChanged();
        } else if (clickType == ClickType.CLONE) {
            if (player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0 && getSlot(slotId).hasItem()) {
                ItemStack here = getSlot(slotId).getItem();
                carried = here.copyWithCount(here.getMaxStackSize());
            }
        } else if (clickType == ClickType.THROW) {
            if (carried.isEmpty() && slotId >= 0) {
                Slot slot = getSlot(slotId);
                slot.tryRemove(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player).ifPresent(taken -> {
                    player.drop(taken, true);
                    slot.onTake(player, taken);
                });
            }
        }
    }

    /** Moves as much of the stack as fits into slots start..end-1, merging first; returns whether anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int i = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int total = here.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(here);
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }
}
