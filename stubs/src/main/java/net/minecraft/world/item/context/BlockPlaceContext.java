// Stand-in for Minecraft's BlockPlaceContext: a use-on that places a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(player.level(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    /**
     * The position is always offset by the clicked face; vanilla keeps the clicked block itself
     * when it is replaceable.
     */
    public BlockPos getClickedPos() { return getHitResult().getBlockPos().relative(getHitResult().getDirection()); }
}
