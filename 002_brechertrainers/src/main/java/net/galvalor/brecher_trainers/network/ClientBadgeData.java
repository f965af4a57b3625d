/*
 * Keeps the server-synced badge catalog on the client as an immutable map of views and turns it
 * into badge names and item stacks. setData rebuilds the map from a sync packet and reset empties
 * it; both bump dataVersion so views can tell the catalog changed. Lookups, name expansion and
 * stack creation all read the current map, so an unsynced id yields a null definition or its raw
 * id text as a name.
 */
package net.galvalor.brecher_trainers.network;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot;
import net.galvalor.brecher_trainers.badge.BadgeLeagueNames;
import net.galvalor.brecher_trainers.item.GymBadgeItem;

/**
 * Client-side cache for the server-owned badge catalog. Renders badge labels and
 * preview stacks from the synced definitions.
 */
public final class ClientBadgeData {
    public record BadgeView(class_2960 id, String displayName, Optional<String> description, int customModelData) {}

    /**
     * Replaced whole rather than mutated, so a reader holding the old map keeps a consistent view.
     */
    private static volatile Map<class_2960, BadgeView> badges = Map.of();
    private static long dataVersion;
    private static boolean ready;

    private ClientBadgeData() {}

    public static void setData(BadgeDefinitionSyncPacket packet) {
        Map<class_2960, BadgeView> next = new LinkedHashMap<>();
        packet.definitions().stream()
                .sorted(Comparator.comparing(entry -> entry.id().toString()))
                .forEach(entry -> next.put(entry.id(), new BadgeView(entry.id(), entry.displayName(), entry.description(), entry.customModelData())));
        // Duplicate ids collapse to one entry; because the sort is stable, the packet's last entry
        // for an id wins.
        badges = Map.copyOf(next);
        ready = true;
        dataVersion++;
    }

    public static Optional<BadgeView> get(class_2960 id) {
        return id == null ? Optional.empty() : Optional.ofNullable(badges.get(id));
    }

    /**
     * Sorted by display name with ties broken by id text, so equal names still list in a fixed
     * order.
     */
    public static List<BadgeView> all() {
        return badges.values().stream()
                .sorted(Comparator.comparing(BadgeView::displayName).thenComparing(view -> view.id().toString()))
                .toList();
    }

    public static class_2960 defaultFor(GymType gymType) {
        return BadgeDefinitionRegistry.DEFAULT_IDS.get(gymType);
    }

    /**
     * Expands the view's display name with the league's name, using the league derived from the
     * badge id when leagueId is null; an unsynced id gives its own text, and a null id gives "Gym
     * Badge".
     */
    public static String name(class_2960 id, class_2960 leagueId) {
        return get(id).map(view -> BadgeLeagueNames.expand(
                view.displayName(), ClientLeagueCatalog.name(leagueId != null ? leagueId : BadgeLeagueNames.legacyLeague(id))))
                .orElse(id == null ? "Gym Badge" : id.toString());
    }

    public static class_1799 createPreviewStack(class_2960 id) {
        return createPreviewStack(id, BadgeLeagueNames.legacyLeague(id));
    }

    public static class_1799 createPreviewStack(class_2960 id, class_2960 leagueId) {
        return GymBadgeItem.preview(definition(id), id, leagueId);
    }

    /** Creates a display-only item from a ledger entry. */
    public static class_1799 createDisplayStack(BadgeLedgerSyncPacket.BadgeLedgerEntry entry, UUID playerUUID, String playerName) {
        BadgeGrantSnapshot grant = new BadgeGrantSnapshot(entry.gymUUID(), entry.gymName(), entry.badgeId(),
                entry.generation(), playerUUID, playerName, entry.awardedAtMs(), entry.leagueId());
        return GymBadgeItem.mint(definition(entry.badgeId()), grant);
    }

    /**
     * Rebuilds a definition from the view, passing the fixed value 1 as its second argument; a
     * null or unsynced id returns null, which preview and mint then receive.
     */
    private static BadgeDefinition definition(class_2960 id) {
        BadgeView view = id == null ? null : badges.get(id);
        return view == null
                ? null
                : new BadgeDefinition(view.id(), 1, view.displayName(), view.description(), view.customModelData());
    }

    public static long dataVersion() { return dataVersion; }
    public static boolean isReady() { return ready; }

    public static void reset() {
        badges = Map.of();
        ready = false;
        dataVersion++;
    }
}
