/*
 * Builds the Jade tooltip lines for a gym trainer spawner from the battle config stored on its
 * block entity. If the config reports no restrictions, the tooltip gets a single grey "Standard
 * Rules" line and nothing else, not even the trainer name. Otherwise each setting adds one
 * labelled line only when it differs from its default, and the order of the checks sets the line
 * order. The trainer line comes last and is added whenever the spawner has a custom name.
 */
package net.galvalor.brecher_trainers.compat;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.config.PokemonType;
import net.galvalor.brecher_trainers.config.TeamSize;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade tooltip for gym spawners - shows battle config info.
 * 
 * Displays relevant battle rules and trainer info when looking at gym spawners.
 */
public enum JadeGymSpawnerProvider implements IBlockComponentProvider {
    /**
     * Single shared provider instance, which JadePlugin registers for every
     * AbstractGymSpawnerBlock.
     */
    INSTANCE;

    /**
     * Key that getUid returns so Jade can identify this provider.
     */
    private static final ResourceLocation UID = 
        ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_spawner_provider");

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Any other kind of block entity, or none at all, adds no tooltip lines.
        if (!(accessor.getBlockEntity() instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return;
        }

        GymBattleConfig battleConfig = spawner.getBattleConfig();

        // Check if there are any restrictions
        if (!battleConfig.hasRestrictions()) {
            // This early return skips every later check, including the trainer name.
            tooltip.add(Component.literal("Standard Rules").withStyle(ChatFormatting.GRAY));
            return;
        }

        // Format
        if (battleConfig.format() != GymBattleFormat.SINGLES) {
            // Shown only when the format is not SINGLES.
            tooltip.add(Component.literal("Format: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(battleConfig.format().getDisplayName())
                            .withStyle(ChatFormatting.YELLOW)));
        }

        // Team size
        if (battleConfig.teamSize() != TeamSize.SIX_V_SIX) {
            // Shown only when the team size is not SIX_V_SIX.
            tooltip.add(Component.literal("Team Size: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(battleConfig.teamSize().getDisplayName())
                            .withStyle(ChatFormatting.WHITE)));
        }

        // Type restriction
        if (!battleConfig.typeRestriction().isAny()) {
            PokemonType type = battleConfig.typeRestriction();
            // The name is tinted with the colour the type itself supplies, not a fixed
            // ChatFormatting value.
            tooltip.add(Component.literal("Type: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(type.getDisplayName())
                            .withStyle(style -> style.withColor(type.getColor()))));
        }

        // Level cap
        if (battleConfig.levelCapEnabled()) {
            // The level cap is shown after an "Lv" prefix, so a cap of 50 reads "Lv50".
            tooltip.add(Component.literal("Level Cap: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Lv" + battleConfig.levelCap())
                            .withStyle(ChatFormatting.YELLOW)));
        }

        // Bag items mode
        if (battleConfig.bagItemMode() != BagItemMode.UNLIMITED) {
            // Any mode other than UNLIMITED and DISABLED is shown as "Max 3 Items".
            String itemsText = battleConfig.bagItemMode() == BagItemMode.DISABLED 
                ? "No Items" 
                : "Max 3 Items";
            tooltip.add(Component.literal("Items: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(itemsText)
                            .withStyle(ChatFormatting.RED)));
        }

        // AI difficulty
        if (battleConfig.aiDifficulty() != AIDifficulty.NORMAL) {
            // HARD is shown in red, and every other non-NORMAL difficulty in green.
            ChatFormatting diffColor = battleConfig.aiDifficulty() == AIDifficulty.HARD 
                ? ChatFormatting.RED 
                : ChatFormatting.GREEN;
            tooltip.add(Component.literal("Difficulty: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(battleConfig.aiDifficulty().getDisplayName())
                            .withStyle(diffColor)));
        }

        // Clauses
        if (!battleConfig.enabledClauses().isEmpty()) {
            Set<BattleClause> clauses = battleConfig.enabledClauses();
            // Show first few clauses, then count
            StringBuilder clauseStr = new StringBuilder();
            // At most three short names are joined with ", ", in the set's iteration order. With
            // five clauses, for example, the line shows three names followed by " +2".
            int maxDisplay = 3;
            int displayed = 0;
            for (BattleClause clause : clauses) {
                if (displayed >= maxDisplay) break;
                if (clauseStr.length() > 0) clauseStr.append(", ");
                clauseStr.append(clause.getShortName());
                displayed++;
            }
            // The suffix counts only the clauses that were not listed, which is size minus
            // maxDisplay.
            if (clauses.size() > maxDisplay) {
                clauseStr.append(" +").append(clauses.size() - maxDisplay);
            }
            tooltip.add(Component.literal("Clauses: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(clauseStr.toString())
                            .withStyle(ChatFormatting.AQUA)));
        }

        // Trainer name
        if (spawner.hasCustomTrainerName()) {
            // The custom trainer name is shown in gold.
            tooltip.add(Component.literal("Trainer: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(spawner.getCustomTrainerName())
                            .withStyle(ChatFormatting.GOLD)));
        }
    }

    @Override
    public ResourceLocation getUid() {
        // Returns the same constant on every call.
        return UID;
    }
}
