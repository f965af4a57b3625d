/*
 * Keeps the client's copy of the badge definitions sent by the server and turns them into item
 * stacks for display. setData replaces the whole map from a BadgeDefinitionSyncPacket in one
 * volatile write, marks the cache ready and bumps dataVersion. reset empties the map and also
 * bumps the counter, so a screen that remembers the last version can tell when to rebuild.
 * Lookups, previews and ledger display stacks all read the same map, and definition rebuilds a
 * BadgeDefinition from a cached view.
 */
package net.galvalor.brecher_trainers.network;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot;
import net.galvalor.brecher_trainers.item.GymBadgeItem;

/**
 * Client-side cache of server-provided badge definitions.
 */
public final class ClientBadgeData {
    /**
     * Always replaced by a whole new immutable map and never edited in place, so a reader sees
     * either the old set of badges or the new one.
     */
    private static volatile Map<ResourceLocation, BadgeView> badges = Map.of();
    private static long dataVersion;
    private static boolean ready;

    private ClientBadgeData() { }

    public record BadgeView(
            ResourceLocation id, String displayName, java.util.Optional<String> description,
            int customModelData
    ) { }

    public static void setData(BadgeDefinitionSyncPacket packet) {
        Map<ResourceLocation, BadgeView> next = new LinkedHashMap<>();
        packet.definitions().stream()
                .sorted(Comparator.comparing(entry -> entry.id().toString()))
                .forEach(entry -> next.put(entry.id(), new BadgeView(
                        entry.id(), entry.displayName(), entry.description(), entry.customModelData()
                )));
        badges = Map.copyOf(next);
        ready = true;
        // Bumped on both load and reset, so any change in the value means the cached set has
        // changed.
        dataVersion += 1;
    }

    public static java.util.Optional<BadgeView> get(ResourceLocation id) {
        // A null id returns empty at once, because the immutable map built by Map.copyOf throws on
        // a null lookup.
        return id == null ? java.util.Optional.empty()
                : java.util.Optional.ofNullable(badges.get(id));
    }

    public static List<BadgeView> all() {
        // Sorted by display name, with the id string breaking ties, so two badges with the same
        // name still list in a fixed order.
        return badges.values().stream()
                .sorted(Comparator.comparing(BadgeView::displayName).thenComparing(view -> view.id().toString()))
                .toList();
    }

    public static ResourceLocation defaultFor(GymType gymType) {
        return BadgeDefinitionRegistry.DEFAULT_IDS.get(gymType);
    }

    public static ItemStack createPreviewStack(ResourceLocation id) {
        return GymBadgeItem.preview(definition(id), id);
    }

    public static ItemStack createDisplayStack(BadgeLedgerSyncPacket.BadgeLedgerEntry entry,
                                               UUID playerUUID, String playerName) {
        BadgeGrantSnapshot grant = new BadgeGrantSnapshot(
                entry.gymUUID(), entry.gymName(), entry.badgeId(), entry.generation(),
                playerUUID, playerName, entry.awardedAtMs());
        return GymBadgeItem.mint(definition(entry.badgeId()), grant);
    }

    private static BadgeDefinition definition(ResourceLocation id) {
        BadgeView view = id == null ? null : badges.get(id);
        // An unknown or null id yields null, and that null is passed straight on to GymBadgeItem.
        return view == null ? null : new BadgeDefinition(
                view.id(), 1, view.displayName(), view.description(), view.customModelData());
    }

    public static long dataVersion() { return dataVersion; }
    public static boolean isReady() { return ready; }

    public static void reset() {
        badges = Map.of();
        ready = false;
        dataVersion += 1;
    }
}
