// Stand-in for NeoForge SPI's IModInfo: one mod's entry from neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    /** The namespace of the mod's resources, the mod id. */
    default String getNamespace() { return getModId(); }
}
