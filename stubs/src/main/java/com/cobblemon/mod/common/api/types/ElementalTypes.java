// Stand-in for Cobblemon's ElementalTypes: the eighteen types, looked up by name.
package com.cobblemon.mod.common.api.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ElementalTypes {
    public static final ElementalTypes INSTANCE = new ElementalTypes();

    private static final Map<String, ElementalType> TYPES = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"Normal", "Fire", "Water", "Grass", "Electric", "Ice", "Fighting", "Poison",
                "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"}) {
            TYPES.put(name.toLowerCase(Locale.ROOT), new ElementalType(name));
        }
    }

    private ElementalTypes() {}

    /** Case-insensitive; null for an unknown name. */
    public static ElementalType get(String name) { return TYPES.get(name.toLowerCase(Locale.ROOT)); }

    public static List<ElementalType> all() { return new ArrayList<>(TYPES.values()); }
}
