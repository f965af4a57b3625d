// Stand-in for Cobblemon's ElementalType: a Pokémon type such as Fire, known by its display name.
package com.cobblemon.mod.common.api.types;

import java.util.Locale;

public final class ElementalType {
    private final String name;

    public ElementalType(String name) { this.name = name; }

    public String getName() { return name; }

    public String getShowdownId() { return name.toLowerCase(Locale.ROOT); }

    @Override
    public String toString() { return name; }
}
