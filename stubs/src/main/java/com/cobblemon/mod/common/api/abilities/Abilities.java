// Stand-in for Cobblemon's Abilities: the loaded abilities by Showdown id; a host registers them as data would.
package com.cobblemon.mod.common.api.abilities;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Abilities {
    public static final Abilities INSTANCE = new Abilities();

    private static final Map<String, AbilityTemplate> ABILITIES = new LinkedHashMap<>();

    private Abilities() {}

    public static AbilityTemplate register(AbilityTemplate ability) {
        ABILITIES.put(ability.getName().toLowerCase(Locale.ROOT), ability);
        return ability;
    }

    public static AbilityTemplate get(String name) { return ABILITIES.get(name.toLowerCase(Locale.ROOT)); }

    public static int count() { return ABILITIES.size(); }

    public static Iterable<AbilityTemplate> all() { return ABILITIES.values(); }
}
