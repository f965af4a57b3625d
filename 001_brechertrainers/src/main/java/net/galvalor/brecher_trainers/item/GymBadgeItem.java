/*
 * Builds and describes gym badge stacks. mint stamps a granted badge's id, gym, player, award time
 * and generation into custom data and raises rarity to RARE. preview stores at most the badge id,
 * so the stack stays unstamped. Both go through applyVisual, which sets custom model data and the
 * item name from the definition, or from a fallback when there is none. The tooltip reads these
 * keys back: first a description from client-side badge data looked up by id, then either an
 * "unstamped" line when GymUUID is absent or the gym, player, date and generation lines.
 */
package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;
import net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot;
import net.galvalor.brecher_trainers.network.ClientBadgeData;

/**
 * Physical differentiation between earned and preview-only badges plus
 * stamped metadata recording the gym, the player and the award date.
 */
public final class GymBadgeItem extends Item {

    public GymBadgeItem(Properties properties) {
        // Unstamped badges keep the base UNCOMMON rarity; mint overrides it per stack with RARE
        // through the rarity component.
        super(properties.stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    public static ItemStack mint(BadgeDefinition definition, BadgeGrantSnapshot grant) {
        ItemStack stack = new ItemStack(net.galvalor.brecher_trainers.registry.ModRegistries.GYM_BADGE.get());
        // A fresh tag is used, so a minted badge carries only the grant's fields.
        CompoundTag tag = new CompoundTag();
        tag.putString("BadgeId", grant.badgeId().toString());
        tag.putUUID("GymUUID", grant.gymUUID());
        tag.putString("GymName", grant.gymName());
        tag.putUUID("PlayerUUID", grant.playerUUID());
        tag.putString("PlayerName", grant.playerName());
        // AwardedAt holds epoch milliseconds, which the tooltip turns back into a date with
        // Instant.ofEpochMilli.
        tag.putLong("AwardedAt", grant.completedAtMs());
        tag.putInt("Generation", grant.generation());
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
        // The "<gym name> Badge" fallback is used only when the definition is null.
        applyVisual(stack, definition, grant.gymName() + " Badge");
        stack.set(net.minecraft.core.component.DataComponents.RARITY, Rarity.RARE);
        return stack;
    }

    public static ItemStack preview(BadgeDefinition definition, ResourceLocation badgeId) {
        ItemStack stack = new ItemStack(net.galvalor.brecher_trainers.registry.ModRegistries.GYM_BADGE.get());
        CompoundTag tag = new CompoundTag();
        // A null id leaves the tag empty, so the tooltip looks up a null id and later shows the
        // unstamped line.
        if (badgeId != null) {
            tag.putString("BadgeId", badgeId.toString());
        }
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
        // The fallback name is "Gym Badge" for a null id, otherwise the id's text.
        applyVisual(stack, definition, badgeId == null ? "Gym Badge" : badgeId.toString());
        return stack;
    }

    private static void applyVisual(ItemStack stack, BadgeDefinition definition, String fallbackName) {
        // A null definition falls back to model data 0.
        int customModelData = definition == null ? 0 : definition.customModelData();
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA,
                new net.minecraft.world.item.component.CustomModelData(customModelData));
        // ITEM_NAME sets the stack's base name rather than a custom name, so the definition's
        // display name wins over the fallback whenever a definition exists.
        stack.set(net.minecraft.core.component.DataComponents.ITEM_NAME,
                definition == null ? Component.literal(fallbackName)
                        : Component.literal(definition.displayName()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        // A missing or unparsable BadgeId gives null here, since tryParse returns null on bad
        // input.
        ResourceLocation badgeId = tag.contains("BadgeId")
                ? ResourceLocation.tryParse(tag.getString("BadgeId")) : null;
        // The description line appears only if client badge data has a view for this id and that
        // view has a description.
        ClientBadgeData.get(badgeId)
                .flatMap(ClientBadgeData.BadgeView::description)
                .ifPresent(d -> tooltip.add(Component.translatable(
                        "item.brecher_trainers.gym_badge.tooltip.description", d)
                        .withStyle(ChatFormatting.GRAY)));

        // GymUUID marks a stamped badge; preview stacks never carry it and stop after the
        // unstamped line.
        if (!tag.hasUUID("GymUUID")) {
            tooltip.add(Component.translatable("item.brecher_trainers.gym_badge.tooltip.unstamped")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // A blank line separates the description from the stamped details.
        tooltip.add(net.minecraft.network.chat.Component.empty());
        if (tag.contains("GymName")) {
            tooltip.add(Component.translatable(
                    "item.brecher_trainers.gym_badge.tooltip.gym", tag.getString("GymName"))
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        if (tag.contains("PlayerName")) {
            tooltip.add(Component.translatable(
                    "item.brecher_trainers.gym_badge.tooltip.earned_by", tag.getString("PlayerName"))
                    .withStyle(ChatFormatting.AQUA));
        }
        if (tag.contains("AwardedAt")) {
            // Formatting errors drop only the date line; the generation line still follows.
            try {
                java.time.Instant instant = java.time.Instant.ofEpochMilli(tag.getLong("AwardedAt"));
                // The date uses the medium localized style in the default time zone of the machine
                // drawing the tooltip, so different viewers may see different days.
                String date = java.time.format.DateTimeFormatter
                        .ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
                        .withZone(java.time.ZoneId.systemDefault())
                        .format(instant);
                tooltip.add(Component.translatable(
                        "item.brecher_trainers.gym_badge.tooltip.earned_on", date)
                        .withStyle(ChatFormatting.GRAY));
            } catch (RuntimeException ignored) {
            }
        }
        // A missing Generation counts as 1. The line shows only from 2 up: a value of 3 adds it,
        // and 1 hides it.
        int generation = tag.contains("Generation") ? tag.getInt("Generation") : 1;
        if (generation > 1) {
            tooltip.add(Component.translatable(
                    "item.brecher_trainers.gym_badge.tooltip.generation", generation)
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
