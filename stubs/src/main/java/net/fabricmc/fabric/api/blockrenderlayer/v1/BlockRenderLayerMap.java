// Stand-in for Fabric API's BlockRenderLayerMap: puts blocks on a render layer (the game's ItemBlockRenderTypes).
package net.fabricmc.fabric.api.blockrenderlayer.v1;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;

public interface BlockRenderLayerMap {
    BlockRenderLayerMap INSTANCE = new BlockRenderLayerMap() {
        @Override
        public void putBlock(Block block, RenderType renderType) { ItemBlockRenderTypes.setRenderLayer(block, renderType); }
    };

    void putBlock(Block block, RenderType renderType);
}
