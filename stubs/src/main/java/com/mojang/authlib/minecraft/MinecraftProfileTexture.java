// Stand-in for Mojang authlib's MinecraftProfileTexture: one texture URL of a profile.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    private final String url;

    public MinecraftProfileTexture(String url) { this.url = url; }

    public String getUrl() { return url; }
}
