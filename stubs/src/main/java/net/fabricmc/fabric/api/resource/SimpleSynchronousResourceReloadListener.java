// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener: an identified reload listener that does its work at once.
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, ResourceManagerReloadListener {
}
