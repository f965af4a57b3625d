/*
 * Defines an item that shows a guide-book tooltip and opens the guide screen when used. The use
 * method runs on both the logical client and the server; only the client side calls
 * openScreenClient. That method also checks the platform service before calling the client helper,
 * so the server only reports the result.
 */
package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.client.GuideBookClientHelper;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Guide Book item that opens the in-game documentation.
 * Uses a client helper to open the screen.
 */
public class GuideBookItem extends Item {

    public GuideBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.brecher_trainers.guide_book.description.1")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.brecher_trainers.guide_book.description.2")
            .withStyle(ChatFormatting.GRAY));
        // An empty component adds a blank line between the description and the usage hint.
        tooltip.add(Component.empty());
        // Builds one line in the form "input: action", with the input label in gold and the
        // separator and action in gray.
        tooltip.add(Component.translatable("tooltip.brecher_trainers.guide_book.open.input")
            .withStyle(ChatFormatting.GOLD)
            .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
            .append(Component.translatable("tooltip.brecher_trainers.guide_book.open.action")
                .withStyle(ChatFormatting.GRAY)));
    }
    
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The held stack is returned unchanged, so using the book never consumes it.
        ItemStack stack = player.getItemInHand(hand);
        
        if (level.isClientSide()) {
            // Open the guide book screen on client
            openScreenClient();
        }
        
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
    
    /**
     * Opens the guide book screen on the client side using a client helper.
     */
    private void openScreenClient() {
        // This check adds to the client-side level check in use: the client-only helper runs only
        // when the platform also reports a client environment.
        if (Services.platform().isClient()) {
            GuideBookClientHelper.openScreen();
        }
    }
}
