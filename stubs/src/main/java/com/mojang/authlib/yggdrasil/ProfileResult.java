// Stand-in for Mojang authlib's ProfileResult: a fetched profile.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
