/*
 * Lets a creative-mode or permission-level-2 player copy a gym trainer spawner's exportable
 * settings into the wand and paste them onto other spawners. All state lives on the stack's
 * custom-data component as a HasConfig flag plus a Config compound. Each helper reads a copy of
 * that data, edits it and writes it back with set. Block clicks go to useOn, which runs only on
 * the server and checks the block type, then permission, then copies or pastes. After a paste it
 * asks the skin assignment coordinator to resume the spawner. Air clicks go to use, which clears
 * the stored config or shows the first summary line, and the tooltip lists the whole summary.
 */
package net.galvalor.brecher_trainers.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;
import net.galvalor.brecher_trainers.util.TooltipHelper;

/**
 * Config Wand - copies spawner configuration to paste onto other spawners.
 * <p>
 * Shift+Right-click on a spawner to copy its configuration.
 * Right-click on another spawner to paste the copied configuration.
 * Shift+Right-click in the air to clear the stored configuration.
 * </p>
 */
public class ConfigWandItem extends Item {

    /**
     * The flag, not the presence of Config, decides whether a config is stored; every read path
     * checks it first.
     */
    private static final String KEY_HAS_CONFIG = "HasConfig";
    private static final String KEY_CONFIG = "Config";

    public ConfigWandItem(Properties properties) {
        // One wand per stack keeps each stored config tied to a single item.
        super(properties.stacksTo(1)); // Only 1 in stack
    }

    /**
     * Checks if this wand has a stored configuration.
     */
    public static boolean hasStoredConfig(ItemStack stack) {
        // copyTag returns a detached tag, so reading never alters the stack; a missing component
        // reads as EMPTY, and getBoolean then gives false.
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        return tag.getBoolean(KEY_HAS_CONFIG);
    }

    /**
     * Stores configuration from a spawner into the wand.
     */
    public static void storeConfig(ItemStack stack, GymTrainerSpawnerBlockEntity spawner) {
        // The current data is copied and extended, so unrelated keys on the stack survive a store.
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        
        tag.putBoolean(KEY_HAS_CONFIG, true);
        // Overwrites any earlier copied config; only one config is held at a time.
        tag.put(KEY_CONFIG, spawner.exportCopyableConfig());
        
        // The tag is a copy, so the edit only reaches the stack once it is set back as a new
        // CustomData.
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
    }

    /**
     * Applies stored configuration to a spawner.
     */
    public static void applyConfig(ItemStack stack, GymTrainerSpawnerBlockEntity spawner) {
        // With no stored config, this returns before touching the spawner, leaving it unchanged.
        if (!hasStoredConfig(stack)) {
            return;
        }

        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        
        // getCompound gives an empty compound if Config is absent, and that empty compound is what
        // gets imported.
        CompoundTag config = tag.getCompound(KEY_CONFIG);
        spawner.importCopyableConfig(config);
    }

    /**
     * Clears the stored configuration.
     */
    public static void clearConfig(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        
        // The flag is set false rather than removed; hasStoredConfig reads false either way, and
        // removing Config drops the copied data.
        tag.putBoolean(KEY_HAS_CONFIG, false);
        tag.remove(KEY_CONFIG);
        
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
    }

    /**
     * Gets a summary of the stored configuration for tooltips.
     */
    public static List<Component> getConfigSummary(ItemStack stack) {
        // An empty list means nothing is stored, and callers check isEmpty before using it.
        List<Component> summary = new ArrayList<>();
        
        if (!hasStoredConfig(stack)) {
            return summary;
        }

        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        CompoundTag config = tag.getCompound(KEY_CONFIG);

        // Battle format
        if (config.contains("BattleConfig")) {
            CompoundTag battleConfig = config.getCompound("BattleConfig");
            // The format is stored as a GymBattleFormat ordinal.
            String format = battleConfig.contains("Format")
                    ? GymBattleFormat.fromOrdinal(battleConfig.getInt("Format")).name() : "";
            // format is empty only when BattleConfig has no Format key, and in that case no Format
            // line is added.
            if (!format.isEmpty()) {
                // Title-cases the enum name: an enum name such as ABC prints as Abc.
                String displayFormat = format.substring(0, 1).toUpperCase() + format.substring(1).toLowerCase();
                summary.add(Component.literal("Format: ").withStyle(net.minecraft.ChatFormatting.DARK_AQUA)
                        .append(Component.literal(displayFormat).withStyle(net.minecraft.ChatFormatting.AQUA)));
            }
        }

        // Skin
        if (config.contains("TrainerSkin")) {
            // Any runtime failure while decoding the skin drops only the Skin line; the other
            // summary lines still appear.
            try {
                TrainerSkinData skin = TrainerSkinData.fromNbt(config.getCompound("TrainerSkin"));
                // An empty skin shows "default"; otherwise the display is the provider id path and
                // the input value joined by a colon.
                String display = skin.isEmpty() ? "default" : skin.spec().providerId().getPath() + ":" + skin.spec().inputValue();
                // Caps the text at 24 characters: 21 kept plus "..." makes 24, so a 30-character
                // display ends up as its first 21 characters and an ellipsis.
                if (display.length() > 24) {
                    display = display.substring(0, 21) + "...";
                }
                summary.add(Component.literal("Skin: ").withStyle(net.minecraft.ChatFormatting.DARK_AQUA)
                        .append(Component.literal(display).withStyle(net.minecraft.ChatFormatting.AQUA)));
            } catch (RuntimeException ignored) {
            }
        } else if (config.contains("TrainerSkinId")) {
            // This key is read only when TrainerSkin is absent, and RemoteSkinType only when both
            // are absent, so at most one Skin line is shown.
            String skinId = config.getString("TrainerSkinId");
            summary.add(Component.literal("Skin: ").withStyle(net.minecraft.ChatFormatting.DARK_AQUA)
                    .append(Component.literal("Local (" + skinId + ")").withStyle(net.minecraft.ChatFormatting.AQUA)));
        } else if (config.contains("RemoteSkinType")) {
            String skinType = config.getString("RemoteSkinType");
            String skinValue = config.getString("RemoteSkinValue");
            // Only the value is shortened: a value longer than 16 characters keeps 13 and gains
            // "..." to total 16, and the type is shown in full.
            String display = skinType + ":" + (skinValue.length() > 16 ? skinValue.substring(0, 13) + "..." : skinValue);
            summary.add(Component.literal("Skin: ").withStyle(net.minecraft.ChatFormatting.DARK_AQUA)
                    .append(Component.literal(display).withStyle(net.minecraft.ChatFormatting.AQUA)));
        }

        // Name
        if (config.contains("CustomTrainerName")) {
            String name = config.getString("CustomTrainerName");
            summary.add(Component.literal("Name: ").withStyle(net.minecraft.ChatFormatting.DARK_AQUA)
                    .append(Component.literal(name).withStyle(net.minecraft.ChatFormatting.AQUA)));
        }

        // Team size (saved party JSON)
        if (config.contains("SavedPartyJson")) {
            String partyJson = config.getString("SavedPartyJson");
            // Counts the objects directly inside the top-level array, outside JSON string literals,
            // as team members. A quote preceded by a backslash does not toggle string state.
            // Example: [{"n":"{x}","m":{}},{}] counts 2.
            int count = 0;
            // depth counts open braces and brackets seen outside strings. The top-level '[' takes
            // it from 0 to 1, so a '{' met at depth 1 is a direct array member, while nested
            // objects open at depth 2 or deeper.
            int depth = 0;
            boolean inString = false;
            for (int i = 0; i < partyJson.length(); i++) {
                char c = partyJson.charAt(i);
                if (c == '"' && (i == 0 || partyJson.charAt(i - 1) != '\\')) {
                    inString = !inString;
                } else if ((c == '{' || c == '[') && !inString) {
                    if (c == '{' && depth == 1) count++;
                    depth++;
                } else if ((c == '}' || c == ']') && !inString) {
                    depth--;
                }
            }
            summary.add(Component.literal("Team: ").withStyle(net.minecraft.ChatFormatting.DARK_AQUA)
                    .append(Component.literal(count + " Pokemon").withStyle(net.minecraft.ChatFormatting.AQUA)));
        }

        // The lines come out in a fixed order: format, skin, name, team. Any line whose key is
        // absent is left out.
        return summary;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client only reports success; all stack changes and messages happen on the server.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }

        // use handles clicks that don't hit a block; spawner clicks are handled in useOn.
        if (player.isShiftKeyDown()) {
            // Shift+Right-click in air to clear config
            if (hasStoredConfig(stack)) {
                clearConfig(stack);
                // Copy, paste and clear share one sound but use pitches 1.2, 0.8 and 0.5, so each
                // action sounds different.
                level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.5f);
                player.displayClientMessage(Component.translatable(
                        "message.brecher_trainers.config_wand.cleared"
                ).withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            } else {
                player.displayClientMessage(Component.translatable(
                        "message.brecher_trainers.config_wand.empty"
                ).withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            }
        } else {
            // Regular right-click in air - show stored config summary
            if (hasStoredConfig(stack)) {
                // Only the first summary line fits the action bar. That is the format line when
                // present; otherwise it is whichever of skin, name or team comes first.
                List<Component> summary = getConfigSummary(stack);
                if (!summary.isEmpty()) {
                    player.displayClientMessage(summary.get(0), true);
                }
            } else {
                player.displayClientMessage(Component.translatable(
                        "message.brecher_trainers.config_wand.empty"
                ).withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            }
        }

        // CONSUME on the server marks the click as handled without the client-side success path.
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();

        // The client returns SUCCESS without checks so the hand swings; a use with no player does
        // nothing.
        if (level.isClientSide || player == null) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.getBlockEntity(context.getClickedPos());
        // The block type is checked before permission, so a player without permission who clicks a
        // wrong block sees the wrong-block message, not the permission one.
        if (!(be instanceof GymTrainerSpawnerBlockEntity spawner)) {
            player.displayClientMessage(Component.translatable(
                    "message.brecher_trainers.config_wand.wrong_block"
            ).withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            return InteractionResult.PASS;
        }

        // Check permission
        if (!player.isCreative() && !player.hasPermissions(2)) {
            player.displayClientMessage(Component.translatable(
                    "message.brecher_trainers.config_wand.no_permission"
            ).withStyle(net.minecraft.ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        if (player.isShiftKeyDown()) {
            // Shift+Right-click to copy config
            storeConfig(stack, spawner);
            level.playSound(null, context.getClickedPos(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.2f);
            player.displayClientMessage(Component.translatable(
                    "message.brecher_trainers.config_wand.copied"
            ).withStyle(net.minecraft.ChatFormatting.GREEN), true);
            return InteractionResult.SUCCESS;
        } else {
            // Right-click to paste config
            if (hasStoredConfig(stack)) {
                applyConfig(stack, spawner);
                // The resume call receives the player only when it is a ServerPlayer and null
                // otherwise, and it runs only after the import.
                if (level instanceof ServerLevel serverLevel) {
                    net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator.resumeSpawner(
                            serverLevel,
                            spawner,
                            player instanceof ServerPlayer sp ? sp : null);
                }
                level.playSound(null, context.getClickedPos(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.8f);
                player.displayClientMessage(Component.translatable(
                        "message.brecher_trainers.config_wand.pasted"
                ).withStyle(net.minecraft.ChatFormatting.GREEN), true);
                return InteractionResult.SUCCESS;
            } else {
                player.displayClientMessage(Component.translatable(
                        "message.brecher_trainers.config_wand.empty"
                ).withStyle(net.minecraft.ChatFormatting.YELLOW), true);
                // Pasting with an empty wand returns FAIL and leaves the spawner untouched.
                return InteractionResult.FAIL;
            }
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Enchantment glow when config is stored
        return hasStoredConfig(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag tooltipFlag) {
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", net.minecraft.ChatFormatting.YELLOW);
        TooltipHelper.addDescription(tooltip, "Copies and pastes spawner configuration.");

        // Summary lines are added only when a config is stored, between the description and the
        // controls.
        if (hasStoredConfig(stack)) {
            TooltipHelper.addSpacer(tooltip);
            List<Component> summary = getConfigSummary(stack);
            for (Component line : summary) {
                tooltip.add(line);
            }
        }

        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Shift + Right-Click Spawner", "Copy");
        TooltipHelper.addControl(tooltip, "Right-Click Spawner", "Paste");
        TooltipHelper.addControl(tooltip, "Shift + Right-Click Air", "Clear");
    }
}
