// Stand-in for Cobblemon's PokeBalls: the Poké Balls Cobblemon defines, looked up by id.
package com.cobblemon.mod.common.api.pokeball;

import com.cobblemon.mod.common.pokeball.PokeBall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PokeBalls {
    public static final PokeBalls INSTANCE = new PokeBalls();

    private static final Map<ResourceLocation, PokeBall> BALLS = new LinkedHashMap<>();

    static {
        // The table lacks the ancient balls that Cobblemon also defines, so getPokeBall gives null
        // for their ids in this stub.
        for (String name : new String[] {"poke_ball", "citrine_ball", "verdant_ball", "azure_ball", "roseate_ball",
                "slate_ball", "premier_ball", "great_ball", "ultra_ball", "safari_ball", "fast_ball", "level_ball",
                "lure_ball", "heavy_ball", "love_ball", "friend_ball", "moon_ball", "sport_ball", "park_ball",
                "net_ball", "dive_ball", "nest_ball", "repeat_ball", "timer_ball", "luxury_ball", "dusk_ball",
                "heal_ball", "quick_ball", "dream_ball", "beast_ball", "master_ball", "cherish_ball"}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", name);
            BALLS.put(id, new PokeBall(id));
        }
    }

    private PokeBalls() {}

    public static PokeBall getPokeBall(ResourceLocation name) { return BALLS.get(name); }

    public PokeBall getPOKE_BALL() { return getPokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball")); }

    public static List<PokeBall> all() { return new ArrayList<>(BALLS.values()); }
}
