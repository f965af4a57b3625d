// Stand-in for Minecraft's SkinManager: a profile's skin from its signed "textures" property (the session service unpacks it); no property or no skin gives the UUID's default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;
import net.minecraft.resources.ResourceLocation;

import java.util.concurrent.CompletableFuture;

public class SkinManager {
    private final MinecraftSessionService sessionService;

    public SkinManager(MinecraftSessionService sessionService) {
        this.sessionService = sessionService;
    }

    /** The skin, loaded at once (nothing is downloaded: the texture id is named after the texture's hash). */
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        Property textures = profile.getProperties().get("textures").stream().findFirst().orElse(null);
        if (textures == null) return CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile.getId()));
        MinecraftProfileTextures unpacked = sessionService.unpackTextures(textures);
        MinecraftProfileTexture skin = unpacked.skin();
        if (skin == null) return CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile.getId()));
        ResourceLocation texture = ResourceLocation.withDefaultNamespace("skins/" + skin.getHash());
        return CompletableFuture.completedFuture(new PlayerSkin(texture, skin.getUrl(), null, null,
            PlayerSkin.Model.byName(skin.getMetadata("model")), textures.hasSignature()));
    }
}
