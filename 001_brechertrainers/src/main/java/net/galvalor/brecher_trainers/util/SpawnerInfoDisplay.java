package net.galvalor.brecher_trainers.util;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.config.PokemonType;
import net.galvalor.brecher_trainers.config.TeamSize;

/**
 * Utility class for managing trainer spawner info text displays.
 * Uses TextDisplay entities to show battle rules above spawner blocks.
 */
public class SpawnerInfoDisplay {

    private static final float DISPLAY_SCALE = 1.2f;
    /**
     * The cleanup search reaches 5.5 blocks above the block's base, so this offset must stay below
     * that for orphaned displays to be found.
     */
    private static final double DISPLAY_HEIGHT_OFFSET = 3.5;

    // Entity data accessors from vanilla Display mixins
    private static net.minecraft.network.syncher.EntityDataAccessor<net.minecraft.network.chat.Component> DATA_TEXT_ID;
    /**
     * These accessors are read once from mixin accessors. If one is null, the matching property is
     * left at its default on spawned displays.
     */
    private static net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_BACKGROUND_COLOR_ID;
    private static net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_BILLBOARD_ID;

    /** Display modes for spawner info display */
    public enum DisplayMode {
        /** Show battle rules (configuration display) */
        RULES,
        /** Show DEFEATED status after trainer is beaten */
        DEFEATED
    }

    /** Whether we've attempted to initialize accessors. */
    private static boolean accessorsInitialized = false;

    /**
     * Initializes the Display entity data accessors from mixins.
     */
    private static void initializeAccessors() {
        // The flag is set only after all three lookups, so a lookup that throws leaves it false
        // and the next call tries again.
        if (accessorsInitialized) {
            return; // Only initialize once
        }

        // Initialize accessors from mixins
        DATA_TEXT_ID = net.galvalor.brecher_trainers.mixin.TextDisplayAccessor.getDataTextId();
        DATA_BACKGROUND_COLOR_ID = net.galvalor.brecher_trainers.mixin.TextDisplayAccessor.getDataBackgroundColorId();
        DATA_BILLBOARD_ID = net.galvalor.brecher_trainers.mixin.DisplayAccessor.getDataBillboardId();

        accessorsInitialized = true;
    }

    /**
     * Spawns an info text display above the spawner block.
     * Also initializes the accessors if they haven't been initialized yet.
     *
     * @param level    The server level
     * @param blockPos The spawner's block position
     * @param config   The current gym battle configuration
     * @param isDefeated Whether the trainer has been defeated (shows "DEFEATED" instead of rules)
     * @return The UUID of the created display
     */
    public static UUID spawnInfoDisplay(ServerLevel level, BlockPos blockPos, GymBattleConfig config, boolean isDefeated) {
        // Ensure accessors are initialized
        initializeAccessors();

        // Create the text display entity
        Display.TextDisplay display = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);

        // Position above the spawner block
        double x = blockPos.getX() + 0.5;
        // Example: a spawner at Y=64 puts the display at y=67.5, centered on the block's X and Z
        // by the 0.5 offsets.
        double y = blockPos.getY() + DISPLAY_HEIGHT_OFFSET;
        double z = blockPos.getZ() + 0.5;
        display.setPos(x, y, z);

        // Set the text content and behavior using accessors
        if (DATA_TEXT_ID != null) {
            display.getEntityData().set(DATA_TEXT_ID, formatDisplayText(config, isDefeated));
        }
        if (DATA_BILLBOARD_ID != null) {
            // Billboard mode: CENTER = 3 (always faces player)
            display.getEntityData().set(DATA_BILLBOARD_ID, (byte) 3);
        }
        if (DATA_BACKGROUND_COLOR_ID != null) {
            // Semi-transparent dark background
            display.getEntityData().set(DATA_BACKGROUND_COLOR_ID, 0x80000000);
        }

        // Add the entity to the level
        level.addFreshEntity(display);

        // The caller must keep this UUID, because the update and remove methods find the display
        // only by it.
        return display.getUUID();
    }

    /**
     * Updates an existing info display with new configuration.
     *
     * @param level       The server level
     * @param displayUUID The UUID of the existing display
     * @param config      The new configuration to display
     * @param isDefeated  Whether the trainer has been defeated
     * @return true if the update was successful
     */
    public static boolean updateDisplay(ServerLevel level, UUID displayUUID, GymBattleConfig config, boolean isDefeated) {
        if (displayUUID == null) {
            return false;
        }

        initializeAccessors();

        // getEntity finds only entities currently loaded in this level, so an unloaded or removed
        // display returns false and nothing changes.
        Entity entity = level.getEntity(displayUUID);
        // A UUID that now belongs to another entity type is left untouched and reported as false.
        if (entity instanceof Display.TextDisplay display && DATA_TEXT_ID != null) {
            display.getEntityData().set(DATA_TEXT_ID, formatDisplayText(config, isDefeated));
            return true;
        }

        return false;
    }

    /**
     * Updates a standalone machine info display.
     *
     * @param level             The server level
     * @param displayUUID       The UUID of the existing display
     * @param config            The active battle configuration
     * @param remainingCooldownMs Remaining cooldown in milliseconds (0 if ready)
     * @return true if the update was successful
     */
    public static boolean updateStandaloneDisplay(ServerLevel level, UUID displayUUID, GymBattleConfig config, long remainingCooldownMs) {
        if (displayUUID == null) {
            return false;
        }

        initializeAccessors();

        Entity entity = level.getEntity(displayUUID);
        if (entity instanceof Display.TextDisplay display && DATA_TEXT_ID != null) {
            display.getEntityData().set(DATA_TEXT_ID, formatStandaloneDisplayText(config, remainingCooldownMs));
            return true;
        }

        return false;
    }

    /**
     * Formats the text display content for a standalone trainer spawner machine.
     */
    public static net.minecraft.network.chat.Component formatStandaloneDisplayText(GymBattleConfig config, long remainingCooldownMs) {
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();

        if (remainingCooldownMs > 0) {
            // Format remaining time
            long seconds = remainingCooldownMs / 1000;
            long minutes = seconds / 60;
            seconds %= 60;
            String timeStr = String.format("%d:%02d", minutes, seconds);

            lines.add(net.minecraft.network.chat.Component.literal(timeStr)
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
        } else {
            lines.add(net.minecraft.network.chat.Component.literal("READY")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        }

        lines.add(net.minecraft.network.chat.Component.literal("Trainer Battle")
                .withStyle(ChatFormatting.GRAY));

        // Show custom rules if configured
        if (config.hasRestrictions()) {
            java.util.List<net.minecraft.network.chat.Component> majorRules = new java.util.ArrayList<>();

            if (!config.typeRestriction().isAny()) {
                majorRules.add(net.minecraft.network.chat.Component.literal(config.typeRestriction().getDisplayName())
                        .withStyle(getTypeColor(config.typeRestriction())));
            }
            if (config.levelCapEnabled()) {
                majorRules.add(net.minecraft.network.chat.Component.literal("Lv" + config.levelCap())
                        .withStyle(ChatFormatting.YELLOW));
            }
            if (config.aiDifficulty() == AIDifficulty.HARD) {
                majorRules.add(net.minecraft.network.chat.Component.literal("Hard")
                        .withStyle(ChatFormatting.RED));
            }

            if (!majorRules.isEmpty()) {
                lines.add(joinChips(majorRules));
            }
        }

        return joinLines(lines);
    }

    /**
     * Removes an info display entity.
     *
     * @param level       The server level
     * @param displayUUID The UUID of the display to remove
     * @return true if the display was found and removed
     */
    public static boolean removeDisplay(ServerLevel level, UUID displayUUID) {
        if (displayUUID == null) {
            return false;
        }

        Entity entity = level.getEntity(displayUUID);
        // Any entity with this UUID is discarded, not only text displays.
        if (entity != null) {
            entity.discard();
            return true;
        }

        return false;
    }

    /**
     * Removes text display entities in the spawner's center column, except the one to keep.
     * Uses an AABB query around the spawner position.
     */
    public static void cleanupOrphanDisplays(ServerLevel level, BlockPos blockPos, UUID keepUUID) {
        // Search a tight bounding box around the spawner's column.
        // Range: 0.6 blocks horizontally (covers the spawner block X/Z) and 4.5 blocks vertically
        // in both directions (covers the display offset above the spawner)
        AABB searchBox = new AABB(blockPos).inflate(0.6, 4.5, 0.6);

        // Example: for a spawner at (10, 64, 20) the box spans x 9.4 to 11.6, y 59.5 to 69.5 and z
        // 19.4 to 21.6, which includes a display at y 67.5.
        List<Display.TextDisplay> displays = level.getEntitiesOfClass(
                Display.TextDisplay.class,
                searchBox
        );

        double expectedX = blockPos.getX() + 0.5;
        double expectedZ = blockPos.getZ() + 0.5;

        // A null keepUUID removes every matching display in the column.
        for (Display.TextDisplay display : displays) {
            // Skip if this is the display we want to keep
            if (keepUUID != null && display.getUUID().equals(keepUUID)) {
                continue;
            }

            // Remove if it's within X/Z tolerance of the spawner's center column.
            // The AABB query already restricted us to the vertical slice around the spawner.
            double dx = Math.abs(display.getX() - expectedX);
            double dz = Math.abs(display.getZ() - expectedZ);

            // Only displays within 0.1 of the block center on both X and Z are removed. Displays
            // of neighboring blocks, whose centers also fall inside the wider box, are kept.
            if (dx < 0.1 && dz < 0.1) {
                display.discard();
            }
        }
    }

    /**
     * Formats the text display content based on the configuration.
     * Uses styled Components for color highlighting.
     */
    public static net.minecraft.network.chat.Component formatDisplayText(GymBattleConfig config, boolean isDefeated) {
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();

        // Header
        boolean hasRestrictions = config.hasRestrictions();

        // DEFEATED replaces the rule headers, but the rule chips below are still shown under it.
        if (isDefeated) {
            lines.add(net.minecraft.network.chat.Component.literal("DEFEATED")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        } else if (!hasRestrictions) {
            lines.add(net.minecraft.network.chat.Component.literal("OPEN GYM")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        } else {
            lines.add(net.minecraft.network.chat.Component.literal("CUSTOM RULES")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
        }

        // Keep lines short to avoid wrapping - focus on major rules
        java.util.List<net.minecraft.network.chat.Component> majorRules = new java.util.ArrayList<>();

        // Type restriction with color
        if (!config.typeRestriction().isAny()) {
            majorRules.add(net.minecraft.network.chat.Component.literal(config.typeRestriction().getDisplayName())
                    .withStyle(getTypeColor(config.typeRestriction())));
        }

        // Format (only show if not singles)
        if (config.format() != GymBattleFormat.SINGLES) {
            majorRules.add(net.minecraft.network.chat.Component.literal(config.format().getDisplayName())
                    .withStyle(ChatFormatting.YELLOW));
        }

        // Team size (only show if not 6v6)
        if (config.teamSize() != TeamSize.SIX_V_SIX) {
            majorRules.add(net.minecraft.network.chat.Component.literal(config.teamSize().getDisplayName())
                    .withStyle(ChatFormatting.WHITE));
        }

        // Level restrictions (combined)
        if (config.minLevelEnabled() && config.levelCapEnabled()) {
            majorRules.add(net.minecraft.network.chat.Component.literal("Lv" + config.minLevel() + "-" + config.levelCap())
                    .withStyle(ChatFormatting.YELLOW));
        } else if (config.minLevelEnabled()) {
            majorRules.add(net.minecraft.network.chat.Component.literal("Lv" + config.minLevel() + "+")
                    .withStyle(ChatFormatting.YELLOW));
        } else if (config.levelCapEnabled()) {
            majorRules.add(net.minecraft.network.chat.Component.literal("Lv" + config.levelCap())
                    .withStyle(ChatFormatting.YELLOW));
        }

        // Bag items (only if disabled or limited to 3)
        if (config.bagItemMode() == BagItemMode.DISABLED) {
            majorRules.add(net.minecraft.network.chat.Component.literal("No Items")
                    .withStyle(ChatFormatting.RED));
        } else if (config.bagItemMode() == net.galvalor.brecher_trainers.config.BagItemMode.MAX_3) {
            majorRules.add(net.minecraft.network.chat.Component.literal("3 Items")
                    .withStyle(ChatFormatting.GOLD));
        }

        // AI difficulty (only if hard)
        if (config.aiDifficulty() == AIDifficulty.HARD) {
            majorRules.add(net.minecraft.network.chat.Component.literal("Hard")
                    .withStyle(ChatFormatting.RED));
        }

        // Team preview (only if enabled)
        if (config.teamPreview()) {
            majorRules.add(net.minecraft.network.chat.Component.literal("Preview")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }


        if (!majorRules.isEmpty()) {
            // At most seven chips can exist. More than four are split with the larger half first.
            // Example: five chips give lines of 3 and 2, and seven give 4 and 3.
            if (majorRules.size() > 4) {
                int midpoint = (majorRules.size() + 1) / 2;
                lines.add(joinChips(majorRules.subList(0, midpoint)));
                lines.add(joinChips(majorRules.subList(midpoint, majorRules.size())));
            } else {
                lines.add(joinChips(majorRules));
            }
        } else if (!hasRestrictions && !isDefeated) {
            // Show "No restrictions" for an open gym
            lines.add(net.minecraft.network.chat.Component.literal("No restrictions")
                    .withStyle(ChatFormatting.GRAY));
        }


        // Trainer items - displayed on one line
        if (config.bagItemMode() != BagItemMode.DISABLED && !config.bagItems().isEmpty()) {
            // Up to three entries are listed with quantities, for example "Items: 2x Potion, 1x
            // Full Heal". Longer lists collapse into a count so the line stays short.
            if (config.bagItems().size() <= 3) {
                // Show items compactly on one line with quantities
                java.util.List<String> itemStrs = new java.util.ArrayList<>();
                for (BagItemEntry entry : config.bagItems()) {
                    String name = simplifyItemName(entry.itemId());
                    itemStrs.add(entry.quantity() + "x " + name);
                }
                lines.add(net.minecraft.network.chat.Component.literal("Items: " + String.join(", ", itemStrs))
                        .withStyle(ChatFormatting.AQUA));
            } else {
                lines.add(net.minecraft.network.chat.Component.literal(config.bagItems().size() + " trainer items")
                        .withStyle(ChatFormatting.AQUA));
            }
        }

        // Clauses line (show enabled clauses as short names)
        if (!config.enabledClauses().isEmpty()) {
            java.util.List<String> clauseNames = new java.util.ArrayList<>();
            for (BattleClause clause : config.enabledClauses()) {
                clauseNames.add(clause.getShortName());
            }
            lines.add(net.minecraft.network.chat.Component.literal(String.join(", ", clauseNames))
                    .withStyle(ChatFormatting.GRAY));
        }

        return joinLines(lines);
    }

    /**
     * Gets the color for a Pokemon type
     */
    private static ChatFormatting getTypeColor(PokemonType type) {
        // Constants not listed fall back to white, the same as NORMAL.
        return switch (type) {
            case FIRE -> ChatFormatting.RED;
            case WATER -> ChatFormatting.AQUA;
            case GRASS -> ChatFormatting.GREEN;
            case ELECTRIC -> ChatFormatting.YELLOW;
            case ICE -> ChatFormatting.AQUA;
            case FIGHTING -> ChatFormatting.RED;
            case POISON -> ChatFormatting.DARK_PURPLE;
            case GROUND -> ChatFormatting.GOLD;
            case FLYING -> ChatFormatting.AQUA;
            case PSYCHIC -> ChatFormatting.LIGHT_PURPLE;
            case BUG -> ChatFormatting.GREEN;
            case ROCK -> ChatFormatting.GOLD;
            case GHOST -> ChatFormatting.DARK_PURPLE;
            case DRAGON -> ChatFormatting.BLUE;
            case DARK -> ChatFormatting.DARK_GRAY;
            case STEEL -> ChatFormatting.GRAY;
            case FAIRY -> ChatFormatting.LIGHT_PURPLE;
            case NORMAL -> ChatFormatting.WHITE;
            default -> ChatFormatting.WHITE;
        };
    }

    private static net.minecraft.network.chat.Component joinLines(List<net.minecraft.network.chat.Component> lines) {
        // Lines are joined with a literal newline, which text displays render as line breaks. An
        // empty list gives an empty component.
        net.minecraft.network.chat.MutableComponent root = net.minecraft.network.chat.Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                root.append(net.minecraft.network.chat.Component.literal("\n"));
            }
            root.append(lines.get(i));
        }
        return root;
    }

    private static net.minecraft.network.chat.Component joinChips(List<net.minecraft.network.chat.Component> chips) {
        net.minecraft.network.chat.MutableComponent line = net.minecraft.network.chat.Component.empty();
        for (int i = 0; i < chips.size(); i++) {
            if (i > 0) {
                // Example: three chips give "A | B | C", with the separators styled gray.
                line.append(net.minecraft.network.chat.Component.literal(" | ")
                        .withStyle(ChatFormatting.GRAY));
            }
            line.append(chips.get(i));
        }
        return line;
    }


    /**
     * Simplifies an item ID for display.
     * E.g., "minecraft:diamond_sword" -> "Diamond Sword"
     */
    private static String simplifyItemName(String itemId) {
        // Null or empty IDs show "Unknown" instead of an empty name.
        if (itemId == null || itemId.isEmpty()) {
            return "Unknown";
        }
        String path = itemId;
        int colonIndex = itemId.indexOf(':');
        if (colonIndex >= 0) {
            // Only the first colon splits the ID. A leading colon, as in ":stone", still gives
            // "Stone".
            if (colonIndex < itemId.length() - 1) {
                path = itemId.substring(colonIndex + 1);
            } else {
                // Malformed: trailing colon means nothing after it; use the part before the colon as fallback
                net.galvalor.brecher_trainers.Constants.LOG.warn("Malformed item ID with trailing colon: {}", itemId);
                path = itemId.substring(0, colonIndex);
            }
        }
        // Split on underscores and capitalize words
        String[] words = path.split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            // Empty pieces from doubled or edge underscores are skipped, so "a__b" gives "A B".
            // Only the first letter of each word changes case.
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1));
                }
                result.append(" ");
            }
        }
        return result.toString().trim();
    }

    /**
     * Builds a compact summary string of the battle configuration for the action bar.
     * Returns "Standard Rules" if nothing deviates from the defaults.
     */
    public static String buildActionBarSummary(GymBattleConfig config) {
        // Unlike formatDisplayText, this omits MAX_3 bag mode, hard AI, team preview, items and
        // clauses, so "Standard Rules" can appear for a configuration that uses them.
        java.util.List<String> parts = new java.util.ArrayList<>();

        // Format (only show if not singles)
        if (config.format() != GymBattleFormat.SINGLES) {
            parts.add(config.format().getDisplayName());
        }

        // Team size (only show if not 6v6)
        if (config.teamSize() != TeamSize.SIX_V_SIX) {
            parts.add(config.teamSize().getDisplayName());
        }

        // Type restriction
        if (!config.typeRestriction().isAny()) {
            parts.add(config.typeRestriction().getDisplayName() + " Type");
        }

        // Level restrictions (combined)
        if (config.minLevelEnabled() && config.levelCapEnabled()) {
            parts.add("Lv" + config.minLevel() + "-" + config.levelCap());
        } else if (config.minLevelEnabled()) {
            parts.add("Lv" + config.minLevel() + "+");
        } else if (config.levelCapEnabled()) {
            // A lone level cap gets " Cap" here to set it apart from a minimum, while the display
            // chip shows only "Lv" and the number.
            parts.add("Lv" + config.levelCap() + " Cap");
        }

        // Bag items note
        if (config.bagItemMode() == BagItemMode.DISABLED) {
            parts.add("No Items");
        }

        if (parts.isEmpty()) {
            return "Standard Rules";
        }

        return String.join(", ", parts);
    }
}
