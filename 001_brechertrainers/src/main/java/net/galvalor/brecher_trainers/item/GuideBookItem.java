package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.galvalor.brecher_trainers.client.GuideBookClientHelper;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Guide Book item that opens the in-game documentation.
 * Uses a client helper to open the screen.
 */
public class GuideBookItem extends class_1792 {

    public GuideBookItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(class_2561.method_43471("tooltip.brecher_trainers.guide_book.description.1")
            .method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43471("tooltip.brecher_trainers.guide_book.description.2")
            .method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43473());
        tooltip.add(class_2561.method_43471("tooltip.brecher_trainers.guide_book.open.input")
            .method_27692(class_124.field_1065)
            .method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1080))
            .method_10852(class_2561.method_43471("tooltip.brecher_trainers.guide_book.open.action")
                .method_27692(class_124.field_1080)));
    }
    
    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        
        // Only the client opens the screen. The server does no work for this item.
        if (level.method_8608()) {
            // Open the guide book screen on client
            openScreenClient();
        }
        
        // The success flag is true only on the client, so the hand swing plays once there.
        return class_1271.method_29237(stack, level.method_8608());
    }
    
    /**
     * Opens the guide book screen on the client side using a client helper.
     */
    private void openScreenClient() {
        // The client helper is only called in a client environment. A client-side level alone does
        // not reach it.
        if (Services.platform().isClient()) {
            GuideBookClientHelper.openScreen();
        }
    }
}
