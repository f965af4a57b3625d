package net.galvalor.brecher_trainers.league;

import java.util.function.Function;

import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;

/**
 * Centralized access to league configuration with a fallback when the config is not loaded.
 */
public final class LeagueConfigHelper {
    private LeagueConfigHelper() {}

    /**
     * When the config is not loaded the getter is never called and the default is returned.
     */
    public static <T> T getOrDefault(Function<LeagueConfigSnapshot, T> getter, T defaultValue) {
        if (!LeagueConfig.isLoaded()) return defaultValue;
        return getter.apply(LeagueConfig.get());
    }
}
