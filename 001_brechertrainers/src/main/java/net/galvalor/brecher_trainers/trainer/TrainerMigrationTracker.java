/*
 * Keeps process-wide migration diagnostics in static holders built on AtomicInteger and
 * ConcurrentHashMap, so callers on any thread can update them: a count of migrated spawners, a set
 * of malformed roster sources, and a map from template source to failure reason. Callers add
 * entries and later remove them one at a time, or replace the whole template-failure map at once.
 * snapshot copies all three into a Report, and clearForServerStop resets them together.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-local migration diagnostics: migrated spawner count, malformed legacy rosters
 * and unresolved templates. Nothing here is persisted.
 */
public final class TrainerMigrationTracker {
    private static final AtomicInteger MIGRATED_SPAWNERS = new AtomicInteger();
    private static final Set<String> MALFORMED_ROSTERS = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> TEMPLATE_FAILURES = new ConcurrentHashMap<>();

    private TrainerMigrationTracker() {}

    public static void migratedSpawner() { MIGRATED_SPAWNERS.incrementAndGet(); }
    public static void malformedRoster(String source) { MALFORMED_ROSTERS.add(source); }
    public static void resolvedMalformedRoster(String source) { MALFORMED_ROSTERS.remove(source); }

    public static void unresolvedTemplate(String source) {
        TEMPLATE_FAILURES.put(source, "required template is not installed");
    }
    public static void resolvedTemplate(String source) { TEMPLATE_FAILURES.remove(source); }
    /**
     * Drops every earlier failure, including reasons recorded by unresolvedTemplate, and gives
     * each new source the same generic reason.
     */
    public static void replaceUnresolvedTemplates(Set<String> sources) {
        TEMPLATE_FAILURES.clear();
        sources.forEach(source -> TEMPLATE_FAILURES.put(source, "template failed validation"));
    }
    public static void replaceTemplateFailures(Map<String, String> failures) {
        TEMPLATE_FAILURES.clear();
        TEMPLATE_FAILURES.putAll(failures);
    }

    /**
     * Rosters and template keys are sorted, so repeated reports list them in a stable order; the
     * TreeMap is a copy, so later tracker updates do not appear in a report already taken.
     */
    public static Report snapshot() {
        return new Report(MIGRATED_SPAWNERS.get(),
                MALFORMED_ROSTERS.stream().sorted().toList(),
                Collections.unmodifiableMap(new TreeMap<>(TEMPLATE_FAILURES)));
    }

    /** Clears all process-local diagnostics. */
    public static void clearForServerStop() {
        MIGRATED_SPAWNERS.set(0);
        MALFORMED_ROSTERS.clear();
        TEMPLATE_FAILURES.clear();
    }

    /**
     * Package-private hook that reuses the full reset.
     */
    static void resetForTests() { clearForServerStop(); }

    public record Report(
            int migratedSpawners,
            List<String> malformedLegacyRosters,
            Map<String, String> unresolvedTemplates
    ) {}
}
