package net.galvalor.brecher_trainers.league;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.registry.ModRegistries;

/**
 * Server-authority deployment gate. Decides whether this node may
 * author/mutate world state, based on {@link LeagueConfig#ownsWorldState()}.
 */
public final class DeploymentPolicy {

    /**
     * Localization key for the message shown when an action is allowed only
     * on the world authority.
     */
    public static final String AUTHORITY_ONLY_KEY =
            "error.brecher_trainers.proxy_authority_only";

    /**
     * Static helper; never instantiated.
     */
    private DeploymentPolicy() {}

    /**
     * Whether this node owns world state.
     */
    public static boolean isWorldAuthority() {
        // Read from config on every call; nothing is cached here.
        return LeagueConfig.get().ownsWorldState();
    }

    /**
     * @return {@code true} if this node owns world state; otherwise sends the
     *         authority-only message to the player and returns {@code false}
     */
    public static boolean requireWorldAuthority(ServerPlayer player) {
        if (isWorldAuthority()) {
            return true;
        }
        // With false the message goes to chat, not the action bar.
        player.displayClientMessage(Component.translatable(AUTHORITY_ONLY_KEY), false);
        return false;
    }

    /**
     * @return {@code true} if this node owns world state; otherwise sends the
     *         authority-only failure to the command source and returns {@code false}
     */
    public static boolean requireWorldAuthority(CommandSourceStack source) {
        if (isWorldAuthority()) {
            return true;
        }
        // Shown to the command source as a failure, so commands can stop on a false return.
        source.sendFailure(Component.translatable(AUTHORITY_ONLY_KEY));
        return false;
    }

    /**
     * {@code true} when {@code stack} is a gym block item or tool whose use is
     * reserved for the world authority.
     */
    public static boolean isAuthorityPlacementOrTool(ItemStack stack) {
        // Identity checks against the registered items. A gym item left off this list is not
        // restricted to the authority. Tools such as wands and the linker appear only here, since
        // they have no block.
        Item item = stack.getItem();
        return item == ModRegistries.TRAINER_SPAWNER_ITEM.get()
            || item == ModRegistries.GYM_TRAINER_SPAWNER_ITEM.get()
            || item == ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_ITEM.get()
            || item == ModRegistries.GYM_LEADER_SPAWNER_ITEM.get()
            || item == ModRegistries.GYM_CONTROLLER_ITEM.get()
            || item == ModRegistries.COMPLETION_TRIGGER_ITEM.get()
            || item == ModRegistries.GYM_RESET_BLOCK_ITEM.get()
            || item == ModRegistries.GYM_PUZZLE_BLOCK_ITEM.get()
            || item == ModRegistries.GYM_REWARD_DISPENSER_ITEM.get()
            || item == ModRegistries.GYM_RESET_TRIGGER_ITEM.get()
            || item == ModRegistries.GYM_ANCHOR_ITEM.get()
            || item == ModRegistries.GYM_LINKER.get()
            || item == ModRegistries.RESET_WAND.get()
            || item == ModRegistries.CONFIG_WAND.get()
            || item == ModRegistries.LEAGUE_WAND.get();
    }

    /**
     * {@code true} when {@code state} is a gym block whose mutation is
     * reserved for the world authority.
     */
    public static boolean isAuthorityWorldBlock(BlockState state) {
        Block block = state.getBlock();
        // Identity checks against the registered blocks; keep this list in step with the placeable
        // items above.
        return block == ModRegistries.TRAINER_SPAWNER_BLOCK.get()
            || block == ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get()
            || block == ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get()
            || block == ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get()
            || block == ModRegistries.GYM_CONTROLLER_BLOCK.get()
            || block == ModRegistries.COMPLETION_TRIGGER_BLOCK.get()
            || block == ModRegistries.GYM_RESET_BLOCK.get()
            || block == ModRegistries.GYM_PUZZLE_BLOCK.get()
            || block == ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get()
            || block == ModRegistries.GYM_RESET_TRIGGER_BLOCK.get()
            || block == ModRegistries.GYM_ANCHOR_BLOCK.get();
    }

}
