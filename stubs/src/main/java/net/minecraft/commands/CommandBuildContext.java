// Stand-in for Minecraft's CommandBuildContext: the registries command arguments may look things up in, handed to command registration.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
