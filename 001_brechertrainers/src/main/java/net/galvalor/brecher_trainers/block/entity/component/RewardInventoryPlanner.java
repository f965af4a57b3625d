/*
 * Decides, without changing the real inventory, whether every reward stack would fit into a
 * player's inventory. canFitAll turns the main slots, offhand slots and rewards into StackState
 * values that share one group-number space, then canFitAllStates simulates on mutable copies. Each
 * reward first tops up matching partial stacks in the main slots, then in the offhand slots, and
 * only then takes empty main slots; empty offhand slots are never filled. Rewards are placed in
 * order and the copies carry over, so later rewards see the space used by earlier ones, and the
 * answer is false as soon as one reward has items left over.
 */
package net.galvalor.brecher_trainers.block.entity.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Simulates whether a set of reward stacks fits into a player inventory.
 */
public final class RewardInventoryPlanner {

    private RewardInventoryPlanner() {
    }

    public static boolean canFitAll(Inventory inventory, Collection<ItemStack> rewards) {
        List<ItemStack> prototypes = new ArrayList<>();
        // One prototype list is shared by all three conversions so that the same item in the
        // inventory and in the rewards gets the same group number.
        List<StackState> primary = toStates(inventory.items, prototypes);
        List<StackState> stackOnly = toStates(inventory.offhand, prototypes);
        List<StackState> rewardStates = toStates(rewards, prototypes);
        return canFitAllStates(primary, stackOnly, rewardStates);
    }

    static boolean canFitAllStates(List<StackState> primarySlots, List<StackState> stackOnlySlots,
                                   Collection<StackState> rewards) {
        // Copies keep the input lists unchanged and accumulate the simulated placements across
        // every reward.
        List<MutableStackState> simulatedPrimary = mutableCopy(primarySlots);
        List<MutableStackState> simulatedStackOnly = mutableCopy(stackOnlySlots);

        for (StackState reward : rewards) {
            if (reward.isEmpty()) {
                continue;
            }

            MutableStackState remaining = new MutableStackState(reward);
            mergeIntoExisting(simulatedPrimary, remaining);
            mergeIntoExisting(simulatedStackOnly, remaining);
            placeIntoEmptyPrimarySlots(simulatedPrimary, remaining);

            // Example: two 64-item rewards with one empty main slot and no partial stacks; the
            // first fills the slot and the second has nowhere to go, so the result is false.
            if (remaining.count > 0) {
                return false;
            }
        }
        return true;
    }

    // ItemStack has no value equality, so stacks with the same item and components are grouped
    // via a per-call prototype list. The list index is used as a compact group key.
    private static List<StackState> toStates(Collection<ItemStack> stacks, List<ItemStack> prototypes) {
        List<StackState> states = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                states.add(StackState.empty());
                continue;
            }

            int group = findOrAddGroup(stack, prototypes);
            states.add(new StackState(group, stack.getCount(), stack.getMaxStackSize()));
        }
        return states;
    }

    private static int findOrAddGroup(ItemStack stack, List<ItemStack> prototypes) {
        for (int i = 0; i < prototypes.size(); i++) {
            if (ItemStack.isSameItemSameComponents(prototypes.get(i), stack)) {
                return i;
            }
        }
        // The first stack of each kind becomes its prototype; indices stay stable because the list
        // only grows during one call.
        prototypes.add(stack);
        return prototypes.size() - 1;
    }

    private static List<MutableStackState> mutableCopy(List<StackState> stacks) {
        List<MutableStackState> copies = new ArrayList<>(stacks.size());
        for (StackState stack : stacks) {
            copies.add(new MutableStackState(stack));
        }
        return copies;
    }

    private static void mergeIntoExisting(List<MutableStackState> slots, MutableStackState remaining) {
        for (MutableStackState slot : slots) {
            if (remaining.count == 0) {
                return;
            }
            if (slot.isEmpty() || slot.group != remaining.group) {
                continue;
            }

            // Math.max keeps space at 0 for a slot whose count already exceeds its max stack size.
            int space = Math.max(0, slot.maxStackSize - slot.count);
            int amount = Math.min(space, remaining.count);
            if (amount > 0) {
                slot.count += amount;
                remaining.count -= amount;
            }
        }
    }

    private static void placeIntoEmptyPrimarySlots(List<MutableStackState> slots, MutableStackState remaining) {
        for (MutableStackState slot : slots) {
            if (remaining.count == 0) {
                return;
            }
            if (!slot.isEmpty()) {
                continue;
            }

            // Example: a remainder of 100 with max stack size 64 puts 64 in this slot and carries
            // 36 to the next empty slot.
            int amount = Math.min(remaining.count, remaining.maxStackSize);
            slot.group = remaining.group;
            slot.count = amount;
            slot.maxStackSize = remaining.maxStackSize;
            remaining.count -= amount;
        }
    }

    record StackState(int group, int count, int maxStackSize) {
        static StackState empty() {
            // Group -1 with count 0 marks an empty slot; isEmpty also treats any non-positive
            // count as empty.
            return new StackState(-1, 0, 0);
        }

        boolean isEmpty() {
            return group < 0 || count <= 0;
        }
    }

    private static final class MutableStackState {
        private int group;
        private int count;
        private int maxStackSize;

        private MutableStackState(StackState state) {
            this.group = state.group();
            this.count = state.count();
            this.maxStackSize = state.maxStackSize();
        }

        private boolean isEmpty() {
            return group < 0 || count <= 0;
        }
    }
}
