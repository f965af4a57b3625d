// Stand-in for Minecraft's DefaultPlayerSkin: the 18 built-in skins, one picked per UUID.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.UUID;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] DEFAULT_SKINS = new PlayerSkin[NAMES.length * 2];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            DEFAULT_SKINS[i] = create("textures/entity/player/slim/" + NAMES[i] + ".png", PlayerSkin.Model.SLIM);
            DEFAULT_SKINS[NAMES.length + i] = create("textures/entity/player/wide/" + NAMES[i] + ".png", PlayerSkin.Model.WIDE);
        }
    }

    private DefaultPlayerSkin() {}

    private static PlayerSkin create(String path, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(path), null, null, null, model, true);
    }

    public static PlayerSkin get(UUID uuid) { return DEFAULT_SKINS[Math.floorMod(uuid.hashCode(), DEFAULT_SKINS.length)]; }
}
