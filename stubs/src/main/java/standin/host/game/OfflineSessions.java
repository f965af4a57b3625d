// Host part: the session service of an offline game (server and client alike): it knows no profiles and trusts no signatures.
package standin.host.game;

import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

public final class OfflineSessions implements MinecraftSessionService {
    public static final MinecraftSessionService INSTANCE = new OfflineSessions();

    private OfflineSessions() {}

    @Override
    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) { return null; }

    @Override
    public String getSecurePropertyValue(Property property) { return property.value(); }

    @Override
    public MinecraftProfileTextures unpackTextures(Property packedTextures) { return MinecraftProfileTextures.EMPTY; }
}
