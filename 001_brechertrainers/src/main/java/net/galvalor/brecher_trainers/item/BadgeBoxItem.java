/*
 * A handheld item whose use does work on both sides of the game. On the client it opens the Badge
 * Box screen through a client helper, guarded by a platform check. On the server it sends the
 * badge box data to the using player. The tooltip is fixed text with no per-stack state.
 */
package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.client.BadgeBoxClientHelper;
import net.galvalor.brecher_trainers.network.BadgeBoxDataHandler;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.TooltipHelper;

/**
 * Badge Box - tracks League Points, Gyms, and teleportation.
 * <p>
 * Right-click to open the Badge Box screen.
 * </p>
 */
public class BadgeBoxItem extends Item {

    public BadgeBoxItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Client and server each run their own branch for the same click, so a single use both
        // opens the screen locally and pushes data from the server.
        if (level.isClientSide()) {
            openScreenClient();
        } else if (player instanceof ServerPlayer sp) {
            // The pattern match limits the send to real server-side players; any other Player
            // subtype gets nothing.
            BadgeBoxDataHandler.sendToPlayer(sp);
        }

        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private void openScreenClient() {
        // The extra platform check keeps the client-only helper from being reached when the code
        // is not running on a client platform.
        if (Services.platform().isClient()) {
            BadgeBoxClientHelper.openScreen();
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        TooltipHelper.addDescription(tooltip, "Tracks League Points and Gym progression.");
        TooltipHelper.addDescription(tooltip, "View status, cooldowns, and teleport to Gyms.");
        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Right-Click", "Open Badge Box");
    }
}
