// Stand-in for Mojang authlib's MinecraftProfileTextures: the skin, cape and elytra textures unpacked from a profile.
package com.mojang.authlib.minecraft;

public record MinecraftProfileTextures(MinecraftProfileTexture skin, MinecraftProfileTexture cape, MinecraftProfileTexture elytra) {
    public static final MinecraftProfileTextures EMPTY = new MinecraftProfileTextures(null, null, null);
}
