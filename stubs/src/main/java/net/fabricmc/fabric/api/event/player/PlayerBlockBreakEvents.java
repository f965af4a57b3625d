// Stand-in for Fabric API's PlayerBlockBreakEvents: before a player breaks a block (false cancels) and after.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    /**
     * Fabric also has a CANCELED event, fired when BEFORE returns false; this stub has none.
     */
    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class, listeners -> (world, player, pos, state, blockEntity) -> {
        for (Before l : listeners) {
            if (!l.beforeBlockBreak(world, player, pos, state, blockEntity)) return false;
        }
        return true;
    });
    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class, listeners -> (world, player, pos, state, blockEntity) -> {
        for (After l : listeners) l.afterBlockBreak(world, player, pos, state, blockEntity);
    });

    @FunctionalInterface
    public interface Before { boolean beforeBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }

    @FunctionalInterface
    public interface After { void afterBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }
}
