/*
 * Keeps the newest trainer skin data per entity id on the client, in a concurrent map capped at
 * 8192 entries. put takes new data only when its revision is higher, or when the revision is equal
 * and the data is either identical or an allowed step within the same provider and input; the
 * return value says whether the data is now current. get, remove and contains treat empty data as
 * absent. latest instead picks whichever of the cached and attached data has the higher revision.
 */
package net.galvalor.brecher_trainers.client;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galvalor.brecher_trainers.skin.ResolutionStatus;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

import org.jetbrains.annotations.Nullable;

public class SkinDataClientCache {
    private static final int MAX_TRACKED_ENTITIES = 8192;
    private static final Map<Integer, TrainerSkinData> CACHE = new ConcurrentHashMap<>();

    public static boolean put(int entityId, TrainerSkinData data) {
        if (data == null) {
            return false;
        }
        // When the map is full and the key is new, evicts whichever entry the iterator yields
        // first, which is not necessarily the oldest. The two-argument remove skips the entry if
        // it changed in the meantime.
        if (!CACHE.containsKey(entityId) && CACHE.size() >= MAX_TRACKED_ENTITIES) {
            Iterator<Map.Entry<Integer, TrainerSkinData>> entries = CACHE.entrySet().iterator();
            if (entries.hasNext()) {
                Map.Entry<Integer, TrainerSkinData> victim = entries.next();
                CACHE.remove(victim.getKey(), victim.getValue());
            }
        }

        // The array lets the lambda report its decision. compute runs atomically for this key.
        final boolean[] accepted = {false};
        CACHE.compute(entityId, (ignored, current) -> {
            if (current == null || data.revision() > current.revision()) {
                accepted[0] = true;
                return data;
            }
            if (data.revision() == current.revision()) {
                // Identical data counts as accepted, but the existing object is kept.
                if (data.equals(current)) {
                    accepted[0] = true;
                } else if (canAdvanceSameAssignment(current, data)) {
                    accepted[0] = true;
                    return data;
                }
            }
            return current;
        });
        return accepted[0];
    }

    /**
     * Same-revision replacement needs both specs present with the same provider id and input
     * value. Pending data can then be replaced by anything, a transient failure by anything that
     * is not pending, and ready data only by ready data. Every other status is refused.
     */
    private static boolean canAdvanceSameAssignment(TrainerSkinData current, TrainerSkinData replacement) {
        if (current.spec() == null || replacement.spec() == null) {
            return false;
        }
        if (!current.spec().providerId().equals(replacement.spec().providerId())
                || !current.spec().inputValue().equals(replacement.spec().inputValue())) {
            return false;
        }
        if (current.isPending()) {
            return true;
        }
        if (current.status() == ResolutionStatus.TRANSIENT_FAILURE) {
            return replacement.status() != ResolutionStatus.PENDING;
        }
        return current.isReady() && replacement.isReady();
    }

    @Nullable
    public static TrainerSkinData get(int entityId) {
        TrainerSkinData data = CACHE.get(entityId);
        return data == null || data.isEmpty() ? null : data;
    }

    @Nullable
    public static TrainerSkinData latest(int entityId, @Nullable TrainerSkinData attached) {
        TrainerSkinData cached = CACHE.get(entityId);
        if (cached == null) {
            return attached;
        }
        if (attached != null && cached.revision() < attached.revision()) {
            return attached;
        }
        return cached;
    }

    @Nullable
    public static TrainerSkinData remove(int entityId) {
        TrainerSkinData removed = CACHE.remove(entityId);
        // Empty entries are removed too, but reported as null.
        return removed == null || removed.isEmpty() ? null : removed;
    }

    public static boolean contains(int entityId) {
        return get(entityId) != null;
    }

    public static void clear() {
        CACHE.clear();
    }

    public static int size() {
        // Counts empty entries as well, unlike contains.
        return CACHE.size();
    }
}
