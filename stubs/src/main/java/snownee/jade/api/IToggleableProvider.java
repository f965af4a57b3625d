// Stand-in for Jade's IToggleableProvider: a provider with an id (its config toggle).
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IToggleableProvider {
    ResourceLocation getUid();
}
