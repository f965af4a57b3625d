package net.galvalor.brecher_trainers.trainer;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks battles whose outcome has not yet been resolved.
 */
public final class BattleOutcomes {
    /**
     * Ids stay here until resolve, takeUnresolved or clearAll removes them. Nothing expires them.
     */
    private static final Set<UUID> UNRESOLVED = ConcurrentHashMap.newKeySet();

    private BattleOutcomes() {
    }

    public static void begin(UUID battleId) {
        UNRESOLVED.add(battleId);
    }

    public static void resolve(UUID battleId) {
        UNRESOLVED.remove(battleId);
    }

    /** @return true if the battle was still unresolved; it is removed either way. */
    public static boolean takeUnresolved(UUID battleId) {
        // Set.remove reports whether the id was present, so only one caller sees true for each
        // begin.
        return UNRESOLVED.remove(battleId);
    }

    public static void clearAll() {
        UNRESOLVED.clear();
    }
}
