package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * UI policy helpers for the trainer screens: search filtering, pagination,
 * quantity clamping, draft transactions, double-press confirmation and
 * stable keys.
 *
 * <p>Callers pass ids, lists and primitives. Apart from the confirmation and
 * draft state holders, all logic is deterministic and side-effect-free.</p>
 */
public final class TrainerScreenPolicy {

    private TrainerScreenPolicy() {}

    /**
     * Sanitizes free-form search text: lower-cases it, turns whitespace runs into
     * underscores and drops every character outside {@code [a-z0-9_:.-]}.
     */
    public static String sanitizeSearch(String value) {
        // Null becomes an empty term. Whitespace turns into underscores before the filter, so "Oak
        // Log" becomes "oak_log", not "oaklog".
        return Objects.requireNonNullElse(value, "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "_")
                .replaceAll("[^a-z0-9_:.\\-]", "");
    }

    /**
     * Filters an ordered catalog of ids by a sanitized search term, preserving
     * catalog order.
     */
    public static List<String> filterCatalog(List<String> catalog, String search) {
        String term = sanitizeSearch(search);
        // List.copyOf rejects a null catalog or null ids with NullPointerException. A search that
        // sanitizes to nothing keeps every id.
        return List.copyOf(catalog).stream().filter(id -> id.contains(term)).toList();
    }

    /** Clamps a requested page into the valid range for {@code itemCount} entries. */
    public static int clampPage(int page, int itemCount, int pageSize) {
        if (pageSize < 1) {
            throw new IllegalArgumentException("pageSize must be positive");
        }
        // Ceiling division with at least one page, and a negative count counts as zero. With 25
        // items and size 10 there are 3 pages, so page 7 clamps to 2 and -1 to 0; an empty catalog
        // always gives page 0.
        int pages = Math.max(1, (Math.max(0, itemCount) + pageSize - 1) / pageSize);
        return Math.max(0, Math.min(page, pages - 1));
    }

    /** Bounds a numeric control value to its range. */
    public static int clampQuantity(int value, int minimum, int maximum) {
        if (maximum < minimum) {
            throw new IllegalArgumentException("invalid quantity range");
        }
        // When minimum equals maximum, every value is pinned to it.
        return Math.max(minimum, Math.min(value, maximum));
    }

    /** Runs the dispatch only when {@code ready} is true; returns whether it ran. */
    public static boolean dispatchIfReady(boolean ready, Runnable dispatch) {
        Objects.requireNonNull(dispatch, "dispatch");
        if (!ready) {
            return false;
        }
        dispatch.run();
        return true;
    }

    /**
     * Window for double-press confirmation, as a fixed wall-clock duration
     * (not tick-derived).
     */
    public static final long PURCHASE_CONFIRMATION_MS = 3_000L;

    /**
     * Double-press-to-confirm state. One fixed arm/confirm window; a timestamp
     * earlier than the arm time never confirms.
     */
    public static final class Confirmation {
        private String armedId;
        private long armedAt;

        /**
         * Activates {@code id}: arms the pending confirmation on first press and
         * returns true when a second press on the armed id lands inside the
         * confirm window.
         */
        public boolean activate(String id, long nowMs) {
            Objects.requireNonNull(id, "id");
            // A timestamp earlier than the arm time never confirms. A press exactly 3000 ms after
            // arming re-arms rather than confirms, and pressing a different id moves the arm to
            // that id.
            if (id.equals(armedId)
                    && nowMs >= armedAt
                    && nowMs - armedAt < PURCHASE_CONFIRMATION_MS) {
                // Clearing the arm means a third quick press starts a new arm instead of
                // confirming again.
                armedId = null;
                return true;
            }
            armedId = id;
            armedAt = nowMs;
            return false;
        }

        /** True while {@code id} is the armed action inside the window; an expired arm is cleared. */
        public boolean isArmed(String id, long nowMs) {
            if (armedId == null
                    || nowMs < armedAt
                    || nowMs - armedAt >= PURCHASE_CONFIRMATION_MS) {
                // An expired arm is cleared, but a timestamp earlier than the arm time only
                // reports false and leaves the arm in place.
                if (nowMs >= armedAt) {
                    armedId = null;
                }
                return false;
            }
            return armedId.equals(id);
        }
    }

    /**
     * Transactional draft for list-shaped values: edits accumulate in an isolated
     * working copy; only an explicit commit publishes back, and cancel discards
     * everything. A draft resolves at most once — after done or cancel both are
     * no-ops.
     */
    public static final class Draft<T> {
        private final List<T> values;
        private final Consumer<List<T>> commit;
        private boolean resolved;

        public Draft(List<T> initial, Consumer<List<T>> commit) {
            // Copying isolates edits from the caller's list. List.copyOf throws on a null list or
            // null elements.
            this.values = new ArrayList<>(List.copyOf(initial));
            this.commit = Objects.requireNonNull(commit, "commit");
        }

        /** Working copy; mutate it freely before committing. */
        public List<T> values() {
            return values;
        }

        /** Publishes the working copy as the canonical value. */
        public void done() {
            if (resolved) {
                return;
            }
            resolved = true;
            // The commit gets an unmodifiable snapshot, so later changes to values() do not reach
            // it.
            commit.accept(List.copyOf(values));
        }

        /** Discards every edit; no commit occurs. */
        public void cancel() {
            // Cancel after done leaves the committed value alone; cancel before done turns done
            // into a no-op.
            resolved = true;
        }

        /** True once done or cancel ran; further resolution is ignored. */
        public boolean resolved() {
            return resolved;
        }
    }

    /**
     * Builds a namespaced key {@code trainers:<surface>:<domainId>}, escaping
     * {@code %} and {@code :} in the domain id.
     */
    public static String stableDomainKey(String surface, String domainId) {
        if (surface == null || surface.isBlank() || domainId == null || domainId.isBlank()) {
            throw new IllegalArgumentException("stable key components must not be blank");
        }
        // Only domainId is escaped. "%" is replaced first so the "%" inside "%3A" is not escaped
        // again. Surface "shop" with domainId "a:b%" gives "trainers:shop:a%3Ab%25".
        return "trainers:" + surface + ":" + domainId
                .replace("%", "%25")
                .replace(":", "%3A");
    }
}
