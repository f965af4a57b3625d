package net.galvalor.brecher_trainers.badge;

import net.minecraft.class_2960;
import net.galvalor.brecher_trainers.league.LeagueCatalog;

/** Explicit league identity helpers for badge templates and durable player records. */
public final class BadgeLeagueNames {

    public static final String PLACEHOLDER = "{league_name}";

    private BadgeLeagueNames() {}

    /**
     * Map only the built-in badge IDs to their league; any other badge yields null.
     */
    public static class_2960 legacyLeague(class_2960 badgeId) {
        if (BadgeDefinitionRegistry.TINKER_BADGE.equals(badgeId)) return LeagueCatalog.OFFICIAL;
        if (BadgeDefinitionRegistry.FRONTIER_BADGE.equals(badgeId)) return LeagueCatalog.UNOFFICIAL;
        return null;
    }

    /**
     * Null passes through unchanged. Only IDs whose text form exceeds 128 characters are rejected.
     */
    public static class_2960 validate(class_2960 id) {
        if (id != null && id.toString().length() > 128) {
            throw new IllegalArgumentException("League ID too long");
        }
        return id;
    }

    public static String expand(String text, String leagueName) {
        // Replaces every occurrence of the placeholder as literal text, not as a pattern.
        return text.replace(PLACEHOLDER, leagueName);
    }
}
