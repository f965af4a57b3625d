// Stand-in for Cobblemon's Natures: the 25 natures, looked up by id.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Nature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public final class Natures {
    public static final Natures INSTANCE = new Natures();

    private static final Map<ResourceLocation, Nature> NATURES = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"hardy", "lonely", "brave", "adamant", "naughty", "bold", "docile", "relaxed",
                "impish", "lax", "timid", "hasty", "serious", "jolly", "naive", "modest", "mild", "quiet", "bashful",
                "rash", "calm", "gentle", "sassy", "careful", "quirky"}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", name);
            // Each nature here carries only its id, while Cobblemon's own natures also name the
            // stat they raise and the stat they lower.
            NATURES.put(id, new Nature(id));
        }
    }

    private Natures() {}

    public static Nature getNature(ResourceLocation name) { return NATURES.get(name); }

    /** A bare name means a Cobblemon nature. */
    public static Nature getNature(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name.indexOf(':') < 0 ? "cobblemon:" + name : name);
        return id == null ? null : getNature(id);
    }

    public static List<Nature> all() { return new ArrayList<>(NATURES.values()); }

    public static Nature getRandomNature() {
        List<Nature> all = all();
        return all.get(new Random().nextInt(all.size()));
    }
}
