// Stand-in for Mojang authlib's MinecraftProfileTexture: one texture URL of a profile, with its metadata (a skin's "model").
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url) { this(url, Map.of()); }

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    public String getUrl() { return url; }

    public String getMetadata(String key) { return metadata.get(key); }

    /** The texture's hash: the last part of its URL. */
    public String getHash() { return url.substring(url.lastIndexOf('/') + 1); }
}
