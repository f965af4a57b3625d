// Stand-in for Mojang authlib's MinecraftSessionService: fetches profiles and reads their signed texture properties.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

public interface MinecraftSessionService {
    /** The profile with that id, or null when the service knows none. */
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);

    /** The property's value once its signature is trusted. */
    String getSecurePropertyValue(Property property);

    MinecraftProfileTextures unpackTextures(Property packedTextures);
}
