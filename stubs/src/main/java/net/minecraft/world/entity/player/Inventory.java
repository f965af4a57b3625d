// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    /** The saved slot number of each compartment's first stack (main slots, armour, off hand). */
    private static final int[] SLOT_OFFSETS = {0, 100, 150};

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return selected >= 0 && selected < SELECTION_SIZE ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Merges into matching stacks, then fills empty slots; returns whether everything fitted (the stack keeps what did not). */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Merges into the main slots in index order only, while Minecraft's Inventory tries the
        // selected slot and the off hand first and puts damaged stacks only into empty slots.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int move = Math.min(stack.getCount(), getMaxStackSize(slot) - slot.getCount());
                if (move > 0) {
                    slot.grow(move);
                    stack.shrink(move);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            int move = Math.min(stack.getCount(), getMaxStackSize(stack));
            items.set(free, stack.copyWithCount(move));
            stack.shrink(move);
        }
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    private NonNullList<ItemStack> compartmentOf(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() { return compartments.stream().flatMap(List::stream).allMatch(ItemStack::isEmpty); }

    @Override
    public ItemStack getItem(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> list = compartmentOf(s);
        return list == null ? ItemStack.EMPTY : list.get(s[0]);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int[] s = {slot};
        NonNullList<ItemStack> list = compartmentOf(s);
        return list == null || list.get(s[0]).isEmpty() ? ItemStack.EMPTY : list.get(s[0]).split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> list = compartmentOf(s);
        if (list == null) return ItemStack.EMPTY;
        ItemStack stack = list.get(s[0]);
        list.set(s[0], ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] s = {slot};
        NonNullList<ItemStack> list = compartmentOf(s);
        if (list != null) list.set(s[0], stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) { return !this.player.isRemoved(); }

    @Override
    public void clearContent() { compartments.forEach(List::clear); }

    /** Each non-empty stack as its saved form with a "Slot" byte: 0-35 the main slots, 100-103 the armour, 150 the off hand. */
    public ListTag save(ListTag list) {
        for (int compartment = 0; compartment < compartments.size(); compartment++) {
            NonNullList<ItemStack> stacks = compartments.get(compartment);
            for (int i = 0; i < stacks.size(); i++) {
                if (stacks.get(i).isEmpty()) continue;
                CompoundTag slot = new CompoundTag();
                slot.putByte("Slot", (byte) (SLOT_OFFSETS[compartment] + i));
                list.add(stacks.get(i).save(player.registryAccess(), slot));
            }
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            for (int compartment = 0; compartment < compartments.size(); compartment++) {
                int index = slot - SLOT_OFFSETS[compartment];
                if (index >= 0 && index < compartments.get(compartment).size()) compartments.get(compartment).set(index, stack);
            }
        }
    }
}
