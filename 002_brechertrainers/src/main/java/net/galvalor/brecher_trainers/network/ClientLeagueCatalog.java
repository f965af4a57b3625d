/*
 * Holds the client's league definitions, starting from and reset to the catalog defaults and
 * replaced by validated definitions from a sync packet; revision grows on every change so views
 * can refresh.
 */
package net.galvalor.brecher_trainers.network;

import java.util.Map;

import net.minecraft.class_2960;
import net.galvalor.brecher_trainers.client.BadgeBoxClientCache;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.league.LeagueDefinition;

/** Client-side league-id to league-definition mapping, used for display names. */
public final class ClientLeagueCatalog {
    private static Map<class_2960, LeagueDefinition> definitions = LeagueCatalog.defaults();
    private static long revision;

    private ClientLeagueCatalog() {}

    public static Map<class_2960, LeagueDefinition> all() { return definitions; }

    public static String name(class_2960 id) {
        return LeagueCatalog.name(definitions, id);
    }

    public static long revision() {
        return revision;
    }

    /**
     * Also tells the badge box cache to drop its catalog so it picks up the new league names;
     * reset does not do this.
     */
    public static void install(LeagueCatalogSyncPacket packet) {
        definitions = LeagueCatalog.validate(packet.definitions());
        revision++;
        BadgeBoxClientCache.get().invalidateCatalog();
    }

    public static void reset() {
        definitions = LeagueCatalog.defaults();
        revision++;
    }
}
