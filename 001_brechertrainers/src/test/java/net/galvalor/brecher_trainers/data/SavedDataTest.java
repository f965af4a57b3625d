/*
 * Round-trips the mod's saved data through NBT. GymRegistrySavedData is filled through a GymWorld
 * holding two gyms, then saved, given one extra broken gym entry and loaded back; its lookups by
 * owner, type, anchor, badge, cooldown, metrics and pending rewards must match the original.
 * LeaguePlayerData is saved and reloaded to an identical tag. A tampered copy of that tag then
 * shows loading repairs the point total and drops a bad badge entry instead of keeping them as
 * written, while a completion count without a first clear still adds to the total.
 */
package net.galvalor.brecher_trainers.data;

import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.league.GymWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class SavedDataTest {
    private static final RegistryAccess REGISTRIES = RegistryAccess.EMPTY;

    @Test
    void gymRegistryIsLoadedBackWithItsIndexesAndSkipsBrokenEntries() {
        GymWorld world = new GymWorld();
        ServerPlayer owner = world.player("Owner");
        UUID rock = world.gym(new BlockPos(0, 64, 0), GymType.REGISTERED, owner).getGymUUID();
        UUID cascade = world.gym(new BlockPos(200, 64, 0), GymType.SANCTIONED, world.player("Misty")).getGymUUID();
        UUID challenger = UUID.randomUUID();
        GymRegistrySavedData registry = GymRegistrySavedData.get(world.server);
        registry.registerAnchor(rock, new GymRegistrySavedData.AnchorInfo(
            ResourceLocation.parse("minecraft:overworld"), new BlockPos(5, 64, 5), 25));
        registry.setGymBadgeId(rock, ResourceLocation.parse("league:gyms/rock"));
        // The loaded generation of 2 shows this bump took the badge generation past 1.
        registry.tryBumpBadgeGeneration(rock, 1);
        registry.setCooldown(rock, challenger, 3_600_000L);
        registry.recordCompletion(cascade, challenger);
        registry.addPendingReward(owner.getUUID(), 40);

        CompoundTag tag = registry.save(new CompoundTag(), REGISTRIES);
        ListTag gyms = tag.getList("Gyms", Tag.TAG_COMPOUND);
        // A gym entry without a UUID is appended to the saved list. The load must skip it and
        // still produce the original set of gyms.
        CompoundTag broken = new CompoundTag();
        broken.putString("Name", "no uuid");
        gyms.add(broken);
        GymRegistrySavedData loaded = GymRegistrySavedData.load(tag, REGISTRIES);

        // The gyms are compared as sets, so their order after loading does not matter.
        assertEquals(new HashSet<>(registry.getRegisteredGyms()), new HashSet<>(loaded.getRegisteredGyms()));
        assertEquals(registry.getGymsByOwner(owner.getUUID()), loaded.getGymsByOwner(owner.getUUID()));
        assertEquals(1, loaded.getGymCountByType(GymType.SANCTIONED));
        assertEquals(registry.getAnchorForGym(rock), loaded.getAnchorForGym(rock));
        assertEquals(ResourceLocation.parse("league:gyms/rock"), loaded.getGymBadgeId(rock));
        assertEquals(2, loaded.getBadgeGeneration(rock));
        assertTrue(loaded.hasCooldown(rock, challenger));
        assertEquals(registry.getMetrics(cascade), loaded.getMetrics(cascade));
        assertEquals(40, loaded.claimPendingRewards(owner.getUUID()));
    }

    @Test
    void leagueDataIsLoadedBackAndRepairsInconsistentSaves() {
        UUID gym = UUID.randomUUID(), other = UUID.randomUUID();
        LeaguePlayerData data = new LeaguePlayerData();
        // 300 points less 120 spent leaves 180, so spending 500 fails and changes nothing.
        data.addPoints(300);
        assertTrue(data.spendPoints(120));
        assertFalse(data.spendPoints(500));
        data.recordCompletion(gym);
        data.markFirstClear(gym);
        // Two incomplete runs give the gym a penalty of 0.81, checked after reload.
        data.incrementIncompleteRuns(other);
        data.incrementIncompleteRuns(other);
        // recordBadge returns true when it stores a new badge for the gym.
        assertTrue(data.recordBadge(gym, new LeaguePlayerData.EarnedBadge("league:gyms/rock", 2, 1000L, "Rock Gym")));

        CompoundTag tag = data.serializeNBT(REGISTRIES);
        LeaguePlayerData loaded = new LeaguePlayerData();
        loaded.deserializeNBT(REGISTRIES, tag);
        // Saving the loaded data gives the same tag, so nothing is lost or added in the round
        // trip.
        assertEquals(tag, loaded.serializeNBT(REGISTRIES));
        assertEquals(0.81f, loaded.getIncompleteRunPenalty(other), 1e-6);
        // Once markFirstClear has run, the gym no longer counts as a first clear.
        assertFalse(loaded.isFirstClear(gym));

        // Earned below held + spent, a completion count without a first clear, and a bad badge id.
        tag.putInt("TotalEarned", 10);
        // This adds a count of 3 for a gym with no first clear. The total then reads 4, the first
        // gym's one completion plus these 3.
        CompoundTag count = new CompoundTag();
        count.putUUID("Gym", other);
        count.putInt("Count", 3);
        tag.getList("CompletionCounts", Tag.TAG_COMPOUND).add(count);
        // The copied badge is moved to the other gym with an id that cannot be parsed. Loading
        // drops only that entry, and the first gym keeps generation 2.
        CompoundTag badBadge = tag.getList("EarnedBadges", Tag.TAG_COMPOUND).getCompound(0).copy();
        badBadge.putUUID("Gym", other);
        badBadge.putString("BadgeId", "Not An Id");
        tag.getList("EarnedBadges", Tag.TAG_COMPOUND).add(badBadge);
        LeaguePlayerData repaired = new LeaguePlayerData();
        repaired.deserializeNBT(REGISTRIES, tag);

        assertEquals(300, repaired.getTotalPointsEarned());
        assertFalse(repaired.isFirstClear(other));
        assertEquals(4, repaired.getTotalGymsCompleted());
        assertNull(repaired.getEarnedBadge(other));
        assertEquals(2, repaired.getEarnedBadge(gym).generation());
    }
}
