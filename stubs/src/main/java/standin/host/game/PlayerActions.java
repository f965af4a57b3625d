// Host part: what a player's hands do in the stand-in game (the game's server-side interaction rules): place, use a block or an entity, use the held item, break, power with redstone.
package standin.host.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

public final class PlayerActions {
    private PlayerActions() {}

    private static BlockHitResult hitTop(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos).add(0.0, 0.5, 0.0), Direction.UP, pos, false);
    }

    /** Places the block at pos as the player would with its block item (a fresh one: the player's stacks are untouched). */
    public static InteractionResult place(ServerPlayer player, Block block, BlockPos pos) {
        ItemStack stack = new ItemStack(block.asItem());
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            // A block without an item: set it directly, as a command would.
            return player.level().setBlockAndUpdate(pos, block.defaultBlockState()) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        BlockPos below = pos.below();
        return blockItem.place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hitTop(below)));
    }

    /** Right-click on a block with the main hand: the loader's callback, the block's use with the item, its use without, then the item's use on it. */
    public static InteractionResult useBlock(ServerPlayer player, BlockPos pos) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ServerLevel level = player.serverLevel();
        BlockHitResult hit = hitTop(pos);
        InteractionResult hooked = Hooks.get().useBlock(player, level, hand, hit);
        if (hooked != InteractionResult.PASS) return hooked;
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        boolean bypassBlock = player.isShiftKeyDown() && !stack.isEmpty();
        if (!bypassBlock) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /** Right-click on an entity with the main hand: the loader's callback, then the entity's own interaction. */
    public static InteractionResult useEntity(ServerPlayer player, Entity entity) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        InteractionResult hooked = Hooks.get().useEntity(player, player.level(), hand, entity);
        if (hooked != InteractionResult.PASS) return hooked;
        return entity instanceof Mob mob ? mob.interact(player, hand) : InteractionResult.PASS;
    }

    /** Right-click in the air with the held item; the hand gets the stack the item hands back. */
    public static InteractionResult useItem(ServerPlayer player) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.getItem().use(player.level(), player, hand);
        player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** Breaks the block: the loader may refuse first; then the block's farewell, the removal and the loader's after-break event. */
    public static boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!Hooks.get().beforeBlockBreak(player, level, pos, state, blockEntity)) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        Hooks.get().afterBlockBreak(player, level, pos, state, blockEntity);
        return true;
    }

    /** Powers the block at pos: a block of redstone goes into its first empty neighbour (above first). Returns where, or null. */
    public static BlockPos power(ServerLevel level, BlockPos pos) {
        for (Direction direction : List.of(Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST)) {
            BlockPos side = pos.relative(direction);
            if (level.getBlockState(side).isAir()) {
                level.setBlockAndUpdate(side, Blocks.REDSTONE_BLOCK.defaultBlockState());
                return side;
            }
        }
        return null;
    }

    /** Takes away the blocks of redstone next to pos. Returns where they were. */
    public static List<BlockPos> unpower(ServerLevel level, BlockPos pos) {
        List<BlockPos> removed = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            BlockPos side = pos.relative(direction);
            if (level.getBlockState(side).is(Blocks.REDSTONE_BLOCK)) {
                level.removeBlock(side, false);
                removed.add(side);
            }
        }
        return removed;
    }
}
