// Stand-in for Cobblemon's TeraTypes: one Tera type per elemental type plus Stellar.
package com.cobblemon.mod.common.api.types.tera;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TeraTypes {
    public static final TeraTypes INSTANCE = new TeraTypes();

    private static final Map<ResourceLocation, TeraType> TYPES = new LinkedHashMap<>();

    static {
        for (ElementalType type : ElementalTypes.all()) register(type.getShowdownId());
        register("stellar");
    }

    private static void register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", name);
        TYPES.put(id, new TeraType(id));
    }

    private TeraTypes() {}

    public static TeraType get(ResourceLocation id) { return TYPES.get(id); }

    /** A bare name means a Cobblemon Tera type. */
    public static TeraType get(String id) {
        ResourceLocation parsed = ResourceLocation.tryParse(id.indexOf(':') < 0 ? "cobblemon:" + id : id);
        return parsed == null ? null : get(parsed);
    }

    public static TeraType forElementalType(ElementalType type) { return get(type.getShowdownId()); }

    public static Iterable<TeraType> all() { return TYPES.values(); }
}
