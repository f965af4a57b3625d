// Host part (Jade, on either loader): collects what Jade plugins register and builds the tooltip Jade would show for a block (the console's look verb).
package standin.host.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import standin.host.console.Console;

import java.util.ArrayList;
import java.util.List;

public final class JadeHost implements IWailaCommonRegistration, IWailaClientRegistration {
    private record Registration(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
    }

    private final List<Registration> blockProviders = new ArrayList<>();

    /** What Jade does with each plugin at start: common registration, then client registration on the client. */
    public void load(IWailaPlugin plugin, boolean client) {
        plugin.register(this);
        if (client) plugin.registerClient(this);
    }

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        blockProviders.add(new Registration(provider, blockClass));
    }

    public int blockProviderCount() { return blockProviders.size(); }

    /** The tooltip lines the providers of the block's class add for the block at pos (all providers enabled). */
    public List<String> tooltip(Level level, Player player, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockAccessor accessor = new BlockAccessor() {
            @Override public Level getLevel() { return level; }
            @Override public Player getPlayer() { return player; }
            @Override public BlockPos getPosition() { return pos; }
            @Override public BlockState getBlockState() { return state; }
            @Override public BlockEntity getBlockEntity() { return blockEntity; }
        };
        List<String> lines = new ArrayList<>();
        ITooltip tooltip = new ITooltip() {
            @Override public void add(Component component) { lines.add(component.getString()); }
            @Override public int size() { return lines.size(); }
            @Override public boolean isEmpty() { return lines.isEmpty(); }
        };
        for (Registration r : blockProviders) {
            if (r.blockClass().isInstance(state.getBlock())) r.provider().appendTooltip(tooltip, accessor, key -> true);
        }
        return lines;
    }

    /** The console verb look: what Jade shows for the block the player looks at. */
    public void addLookVerb(Console console, Game game) {
        console.addVerb("look", "look <x> <y> <z>           what Jade shows for the block", a -> {
            Console.need(a, 4);
            BlockPos pos = Console.pos(a, 1);
            if (game.player() == null) throw new IllegalStateException("No player has joined (join <name>)");
            List<String> lines = tooltip(game.player().level(), game.player(), pos);
            if (lines.isEmpty()) game.print("[jade] (nothing)");
            lines.forEach(line -> game.print("[jade] " + line));
        });
    }
}
