/*
 * A single-stack linking tool that keeps a mode, LINK or UNLINK, and a buffer of block positions
 * in the stack's custom data. On the server, clicking air toggles the mode, and sneak-clicking air
 * empties the buffer. Block clicks on either side are passed to
 * CommonEntityEvents.onBlockRightClickWithLinker, whose boolean decides the result. Each helper
 * reads a copy of the custom data and writes changes back with set. Buffer entries may carry a
 * dimension id, and the overload that takes a level filters out entries from other dimensions.
 */
package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.util.TooltipHelper;

public class GymLinkerItem extends Item {

    /**
     * Modes are stored by their lowercase name string, not by ordinal.
     */
    public enum LinkerMode {
        LINK("link", ChatFormatting.BLUE, "Link Mode"),
        UNLINK("unlink", ChatFormatting.RED, "Unlink Mode");

        private final String name;
        private final ChatFormatting color;
        private final String displayName;

        LinkerMode(String name, ChatFormatting color, String displayName) {
            this.name = name;
            this.color = color;
            this.displayName = displayName;
        }

        public String getName() {
            return name;
        }

        public ChatFormatting getColor() {
            return color;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * With two modes, cycling just flips between them.
         */
        public LinkerMode cycle() {
            return this == LINK ? UNLINK : LINK;
        }

        /**
         * Unknown stored names fall back to LINK instead of failing.
         */
        public static LinkerMode fromString(String name) {
            for (LinkerMode mode : values()) {
                if (mode.name.equals(name)) return mode;
            }
            return LINK;
        }
    }

    public GymLinkerItem(Properties properties) {
        super(properties.stacksTo(1)); // Only 1 in stack
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client only reports success; mode and buffer changes happen on the server.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }

        // Shift+Right-click in air to clear buffer
        if (player.isShiftKeyDown()) {
            // Clearing empties the buffer in either mode and leaves the mode unchanged.
            clearBuffer(stack);
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("Buffer cleared")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
        } else {
            // Toggle mode
            LinkerMode currentMode = getMode(stack);
            // For example, a stack in LINK moves to UNLINK and the action bar shows "Unlink Mode"
            // in red.
            LinkerMode newMode = currentMode.cycle();
            setMode(stack, newMode);
            
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("Gym Linker: ")
                            .append(net.minecraft.network.chat.Component.literal(newMode.getDisplayName())
                                    .withStyle(newMode.getColor())),
                    true);
        }

        return InteractionResultHolder.consume(stack);
    }

    @Override
    public InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        Player player = context.getPlayer();
        // A use with no player is passed on without calling the handler.
        if (player == null) {
            return InteractionResult.PASS;
        }
        
        Level level = context.getLevel();
        // The handler runs on both client and server, and the item only reports the outcome.
        boolean handled = net.galvalor.brecher_trainers.event.CommonEntityEvents.onBlockRightClickWithLinker(
            player, context.getItemInHand(), level, context.getClickedPos()
        );
        
        // A handled click gives SUCCESS on the client and CONSUME on the server; an unhandled one
        // returns PASS.
        return handled ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag tooltipFlag) {
        LinkerMode mode = getMode(stack);
        // The level-less overload counts buffered blocks from every dimension.
        List<BlockPos> buffer = getBuffer(stack);

        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", net.minecraft.ChatFormatting.YELLOW);
        TooltipHelper.addDescription(tooltip, "Links Spawners and Triggers to Gym Controllers.");

        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addState(tooltip, "Mode", mode.getDisplayName(), net.minecraft.ChatFormatting.AQUA);

        if (!buffer.isEmpty()) {
            // The Buffer line is shown only when at least one position is buffered.
            TooltipHelper.addState(tooltip, "Buffer", buffer.size() + " blocks", net.minecraft.ChatFormatting.GREEN);
        }

        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Right-Click Air", "Cycle Mode");
        TooltipHelper.addControl(tooltip, "Shift + Right-Click Block", "Add to Buffer");
        TooltipHelper.addControl(tooltip, "Right-Click Target", "Link Buffered Blocks");
    }

    // --- NBT Data Management ---

    public static LinkerMode getMode(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        // A missing Mode key reads as an empty string and maps to LINK.
        String modeName = tag.getString("Mode");
        return modeName.isEmpty() ? LinkerMode.LINK : LinkerMode.fromString(modeName);
    }

    /**
     * This is private and called only from use, so other code can read the mode but not set it
     * through this class.
     */
    private void setMode(ItemStack stack, LinkerMode mode) {
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        tag.putString("Mode", mode.getName());
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
    }

    public static List<BlockPos> getBuffer(ItemStack stack) {
        // Passing a null level turns off dimension filtering.
        return getBuffer(stack, null);
    }

    public static List<BlockPos> getBuffer(ItemStack stack, Level level) {
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        // Each entry holds a packed BlockPos long under Pos and an optional Dimension id.
        ListTag list = tag.getList("Buffer", Tag.TAG_COMPOUND);
        List<BlockPos> buffer = new java.util.ArrayList<>();
        // Dimension ids are compared as resource-location strings, such as a namespace:path pair.
        String dimension = level == null ? null : level.dimension().location().toString();
        
        for (int i = 0; i < list.size(); i++) {
            CompoundTag posTag = list.getCompound(i);
            String storedDimension = posTag.getString("Dimension");
            // Entries with no Dimension are kept for any level. For example, with an overworld
            // level, an entry tagged with another dimension is skipped, while an untagged one is
            // kept.
            if (dimension == null || storedDimension.isEmpty() || dimension.equals(storedDimension)) {
                // BlockPos.of unpacks the packed long back into coordinates.
                buffer.add(BlockPos.of(posTag.getLong("Pos")));
            }
        }
        
        return buffer;
    }

    public static void clearBuffer(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        // The buffer is replaced by an empty list rather than removed, and other keys such as Mode
        // are kept.
        tag.put("Buffer", new ListTag());
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
    }
}
