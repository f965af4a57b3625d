/*
 * Exercises two parts of the reward dispenser. RewardInventoryPlanner.canFitAll decides whether a
 * list of reward stacks would fit a player's inventory. DispenseCycleState tracks who may claim,
 * who is viewing and when the owner may configure or open the dispenser. The planner tests show
 * that stacks are placed in order, each later stack seeing the space earlier ones took, without
 * changing the real inventory. The cycle test drives availability through a supplier flag and
 * checks the claim record after an NBT round trip, including a record saved under an older tag
 * name.
 */
package net.galvalor.brecher_trainers.block.entity.component;

import net.galvalor.brecher_trainers.league.GymWorld;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class RewardDispensingTest {
    /** A player's inventory with every main slot but the last holding 64 diamonds. */
    private static Inventory nearlyFull() {
        Inventory inventory = new GymWorld().player("Winner").getInventory();
        // The loop stops one short of the end, so the last main slot stays empty.
        for (int i = 0; i < inventory.items.size() - 1; i++) inventory.items.set(i, new ItemStack(Items.DIAMOND, 64));
        // Slot 0 is lowered to 60 so it has room for exactly 4 more diamonds.
        inventory.items.set(0, new ItemStack(Items.DIAMOND, 60));
        return inventory;
    }

    @Test
    void rewardsTopUpMatchingStacksThenTakeOneEmptyMainSlotEach() {
        Inventory inventory = nearlyFull();
        // 10 emeralds in the offhand leave room for exactly 54 more.
        inventory.offhand.set(0, new ItemStack(Items.EMERALD, 10));

        // 4 diamonds fill the partial stack, 54 emeralds the offhand, 64 papers the empty slot.
        assertTrue(RewardInventoryPlanner.canFitAll(inventory, List.of(
            new ItemStack(Items.DIAMOND, 4), new ItemStack(Items.EMERALD, 54), new ItemStack(Items.PAPER, 64))));
        // Earlier rewards use up the space later ones needed.
        assertFalse(RewardInventoryPlanner.canFitAll(inventory, List.of(
            new ItemStack(Items.PAPER, 1), new ItemStack(Items.DIAMOND, 5))));
        // 65 papers need more than the one empty 64-stack slot.
        assertFalse(RewardInventoryPlanner.canFitAll(inventory, List.of(new ItemStack(Items.PAPER, 65))));
        // Three planning calls later slot 0 still holds 60, so planning works on a copy or a
        // count, never on the inventory itself.
        assertEquals(60, inventory.items.get(0).getCount());
    }

    @Test
    void stacksWithOtherComponentsDoNotMergeAndAnEmptyOffhandIsNeverFilled() {
        Inventory inventory = nearlyFull();
        // Filling the last main slot leaves no empty main slot; only the offhand is empty.
        inventory.items.set(inventory.items.size() - 1, new ItemStack(Items.EMERALD, 64));
        ItemStack named = new ItemStack(Items.DIAMOND, 1);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Boulder Prize"));

        // Plain diamonds still top up the 60-stack in slot 0.
        assertTrue(RewardInventoryPlanner.canFitAll(inventory, List.of(new ItemStack(Items.DIAMOND, 4))));
        // A diamond with a custom name does not merge with the plain ones, and no empty main slot
        // is left for it.
        assertFalse(RewardInventoryPlanner.canFitAll(inventory, List.of(named)));
        // Paper fails even though the offhand is empty, so an empty offhand is never used as free
        // space.
        assertFalse(RewardInventoryPlanner.canFitAll(inventory, List.of(new ItemStack(Items.PAPER, 1))));
    }

    @Test
    void onceFinalisedOnlyTheFinaliserMayClaimAndTheRecordSurvivesSaving() {
        // One-element arrays let the callbacks and the supplier lambda change values the test then
        // reads.
        boolean[] available = {false};
        int[] dirty = {0};
        BlockEntityCallbacks callbacks = new BlockEntityCallbacks() {
            @Override public void markDirty() { dirty[0]++; }
            @Override public void syncToClients() { }
        };
        // The supplier is read on each check, so flipping available[0] changes the answers without
        // rebuilding the state.
        DispenseCycleState cycle = new DispenseCycleState(callbacks, () -> available[0]);
        UUID winner = UUID.randomUUID(), other = UUID.randomUUID(), owner = UUID.randomUUID();

        // While the gym is not cleared the owner configures and nobody claims.
        assertTrue(cycle.canConfigureRewards());
        // While the supplier reports unavailable, nobody can claim.
        assertFalse(cycle.canClaim(winner));
        available[0] = true;
        // Once available and not yet finalised, any player can claim.
        assertTrue(cycle.canClaim(other));
        // The true given here is read back as wasDeclined after the NBT round trip.
        cycle.finalize(winner, true);
        assertTrue(cycle.canClaim(winner));
        assertFalse(cycle.canClaim(other));
        assertTrue(cycle.isReservedForAnother(other));

        // The owner is kept out while someone views an available dispenser.
        cycle.setActiveViewer(winner, false);
        assertFalse(cycle.canOwnerAccess());
        // Clearing with a UUID that is not the viewer leaves the viewer in place.
        cycle.clearActiveViewer(other);
        assertTrue(cycle.hasActiveViewer());
        cycle.clearActiveViewer(winner);
        assertTrue(cycle.canOwnerAccess());

        CompoundTag tag = new CompoundTag();
        cycle.saveToNbt(tag);
        // This state starts available, so only the loaded record decides who can claim.
        DispenseCycleState loaded = new DispenseCycleState(callbacks, () -> true);
        loaded.loadFromNbt(tag);
        assertEquals(winner, loaded.getFinalizedByUUID());
        assertTrue(loaded.wasDeclined());

        // Saves from before the rename keep their claim record.
        CompoundTag legacy = new CompoundTag();
        // A record stored only under the older ClaimingPlayer key is read as the finaliser, so it
        // blocks every other player.
        legacy.putUUID("ClaimingPlayer", owner);
        loaded.loadFromNbt(legacy);
        assertFalse(loaded.canClaim(winner));
        // resetCycle drops the record, so anyone can claim again while the dispenser is available.
        loaded.resetCycle();
        assertTrue(loaded.canClaim(winner));
    }
}
