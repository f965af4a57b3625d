/*
 * Checks saved gym, session and showcase state against the gym registry and collects each problem
 * into an immutable Report, without throwing or repairing anything. It flags a current showcase
 * gym that is missing or orphaned. It flags sessions that are filed under keys not matching their
 * own IDs, or whose gym is missing or orphaned. Report.valid() holds only when all three
 * collections are empty.
 */
package net.galvalor.brecher_trainers.league;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;

/** Pure diagnostics over persisted gym, session, and showcase state. */
public final class GymStateInvariantChecker {
    private GymStateInvariantChecker() {}

    public static Report check(
        GymRegistrySavedData registry, GymSessionSavedData sessions, ShowcaseSavedData showcases) {
        Set<UUID> invalidShowcaseIds = new HashSet<>();
        UUID current = showcases.getCurrentShowcaseGymUUID();
        // A null current showcase means none is set, so it is not flagged.
        if (current != null && (!registry.hasGym(current) || registry.isOrphaned(current))) {
            invalidShowcaseIds.add(current);
        }

        Set<SessionReference> invalidSessions = new HashSet<>();
        sessions.getSessions().forEach((playerUUID, playerSessions) ->
            playerSessions.forEach((gymUUID, session) -> {
                // A session stored under gym A's key but recording gym B is invalid even when both
                // gyms exist.
                if (!playerUUID.equals(session.getPlayerUUID()) || !gymUUID.equals(session.getGymUUID())
                    || !registry.hasGym(gymUUID) || registry.isOrphaned(gymUUID)) {
                    invalidSessions.add(new SessionReference(playerUUID, gymUUID));
                }
            }));

        // LinkedHashMap keeps the registry's name iteration order in the report.
        Map<String, List<UUID>> ambiguousNames = new LinkedHashMap<>();
        registry.getAmbiguousGymNames().forEach((name, entries) -> ambiguousNames.put(
            name,
            entries.stream().map(GymRegistrySavedData.GymEntry::gymUUID).toList()
        ));

        return new Report(
            Set.copyOf(invalidShowcaseIds),
            Set.copyOf(invalidSessions),
            Collections.unmodifiableMap(ambiguousNames)
        );
    }

    public record SessionReference(UUID playerUUID, UUID gymUUID) {}

    public record Report(
        Set<UUID> invalidShowcaseIds,
        Set<SessionReference> invalidSessionReferences,
        Map<String, List<UUID>> ambiguousGymNames) {
        public boolean valid() {
            return invalidShowcaseIds.isEmpty()
                && invalidSessionReferences.isEmpty()
                && ambiguousGymNames.isEmpty();
        }
    }
}
