package net.galvalor.brecher_trainers.config;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.galvalor.brecher_trainers.Constants;

/**
 * Immutable configuration data for gym battle rules.
 */
public record GymBattleConfig(
    GymBattleFormat format,
    TeamSize teamSize,
    PokemonType typeRestriction,
    int levelCap,               // Maximum level
    boolean levelCapEnabled,    // Whether level cap is active
    int minLevel,               // Minimum level
    boolean minLevelEnabled,    // Whether minimum level is active
    BagItemMode bagItemMode,
    AIDifficulty aiDifficulty,
    boolean teamPreview,
    Set<BattleClause> enabledClauses,
    List<BagItemEntry> bagItems  // Items the gym trainer can use (0-10 items)
) {
    /** Maximum number of bag items allowed. */
    public static final int MAX_BAG_ITEMS = 10;
    private static final String KEY_FORMAT = "Format";
    private static final String KEY_TEAM_SIZE = "TeamSize";
    private static final String KEY_TYPE_RESTRICTION = "TypeRestriction";
    private static final String KEY_LEVEL_CAP = "LevelCap";
    private static final String KEY_LEVEL_CAP_ENABLED = "LevelCapEnabled";
    private static final String KEY_BAG_ITEM_MODE = "BagItemMode";
    private static final String KEY_AI_DIFFICULTY = "AIDifficulty";
    private static final String KEY_TEAM_PREVIEW = "TeamPreview";
    private static final String KEY_CLAUSES_BITMASK = "ClausesBitmask";
    private static final String KEY_MIN_LEVEL = "MinLevel";
    private static final String KEY_MIN_LEVEL_ENABLED = "MinLevelEnabled";
    private static final String KEY_BAG_ITEMS = "bagItems";
    private static final String KEY_BAG_ITEMS_COUNT = "bagItemsCount";

    /**
     * Compact constructor with validation.
     * <p>
     * Validates that level cap is in the range [5, 100], that the
     * minimum level fits below the cap, and that the bag item count
     * does not exceed {@link #MAX_BAG_ITEMS}.
     * </p>
     *
     * @param format battle format
     * @param teamSize team size rule
     * @param typeRestriction type restriction
     * @param levelCap maximum level
     * @param levelCapEnabled whether level cap is active
     * @param minLevel minimum level
     * @param minLevelEnabled whether minimum level is active
     * @param bagItemMode bag item mode
     * @param aiDifficulty AI difficulty
     * @param teamPreview whether team preview is enabled
     * @param enabledClauses set of enabled battle clauses
     * @param bagItems list of allowed battle items
     * @throws IllegalArgumentException if a value is out of range
     */
    public GymBattleConfig {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(
            teamSize, "teamSize");
        Objects.requireNonNull(
            typeRestriction, "typeRestriction");
        Objects.requireNonNull(
            bagItemMode, "bagItemMode");
        Objects.requireNonNull(
            aiDifficulty, "aiDifficulty");
        // Set.copyOf and List.copyOf make the record immutable even if the caller later changes
        // its own collections. They also reject null elements. The stored set is therefore not an
        // EnumSet and cannot be modified.
        enabledClauses = Set.copyOf(Objects.requireNonNull(
            enabledClauses, "enabledClauses"));
        bagItems = List.copyOf(Objects.requireNonNull(
            bagItems, "bagItems"));
        // The cap must be 5-100 even when levelCapEnabled is false, so every factory passes an
        // in-range value such as 50 for a disabled cap.
        if (levelCap < 5 || levelCap > 100) {
            throw new IllegalArgumentException(
                "Level cap must be 5-100");
        }
        // The minimum level is checked even when minLevelEnabled is false, and its upper bound
        // depends only on levelCapEnabled. With the cap enabled at 50, the minimum must be 1-49.
        // With the cap disabled, it may be 1-100 whatever levelCap holds.
        int maximumMinLevel = levelCapEnabled
            ? levelCap - 1 : 100;
        if (minLevel < 1 || minLevel > maximumMinLevel) {
            throw new IllegalArgumentException(
                "Minimum level must be 1-" + maximumMinLevel);
        }
        // This runs after the copy, so the list being checked is the one that is stored.
        if (bagItems.size() > MAX_BAG_ITEMS) {
            throw new IllegalArgumentException(
                "Bag item count must not exceed " + MAX_BAG_ITEMS
                    + ", got " + bagItems.size());
        }
    }

    // === STREAM CODEC ===

    /** StreamCodec for network synchronization. */
    public static final StreamCodec<ByteBuf, GymBattleConfig>
        STREAM_CODEC = StreamCodec.of(
            GymBattleConfig::encode, GymBattleConfig::decode);

    /**
     * Enums are sent by ordinal, so reordering or inserting enum constants changes the wire format
     * on both sides. The bag item count goes after the fixed fields and before the entries.
     */
    private static void encode(
            ByteBuf buf, GymBattleConfig config) {
        ByteBufCodecs.VAR_INT.encode(
            buf, config.format.ordinal());
        ByteBufCodecs.VAR_INT.encode(
            buf, config.teamSize.ordinal());
        ByteBufCodecs.VAR_INT.encode(
            buf, config.typeRestriction.ordinal());
        ByteBufCodecs.VAR_INT.encode(
            buf, config.levelCap);
        ByteBufCodecs.BOOL.encode(
            buf, config.levelCapEnabled);
        ByteBufCodecs.VAR_INT.encode(
            buf, config.minLevel);
        ByteBufCodecs.BOOL.encode(
            buf, config.minLevelEnabled);
        ByteBufCodecs.VAR_INT.encode(
            buf, config.bagItemMode.ordinal());
        ByteBufCodecs.VAR_INT.encode(
            buf, config.aiDifficulty.ordinal());
        ByteBufCodecs.BOOL.encode(
            buf, config.teamPreview);
        ByteBufCodecs.VAR_INT.encode(
            buf, BattleClause.toBitmask(
                config.enabledClauses));

        // Encode bag items list
        ByteBufCodecs.VAR_INT.encode(
            buf, config.bagItems.size());
        for (BagItemEntry item : config.bagItems) {
            BagItemEntry.STREAM_CODEC.encode(buf, item);
        }
    }

    /**
     * Fields must be read in exactly the order encode writes them, so any change to one method
     * needs the same change in the other. All ordinals and bounds are checked before any enum
     * lookup or constructor call, so bad input surfaces as a DecoderException and not a range or
     * argument error.
     */
    private static GymBattleConfig decode(
            ByteBuf buf) {
        int formatOrd =
            ByteBufCodecs.VAR_INT.decode(buf);
        int sizeOrd =
            ByteBufCodecs.VAR_INT.decode(buf);
        int typeOrd =
            ByteBufCodecs.VAR_INT.decode(buf);
        int levelCap =
            ByteBufCodecs.VAR_INT.decode(buf);
        boolean levelCapEn =
            ByteBufCodecs.BOOL.decode(buf);
        int minLvl =
            ByteBufCodecs.VAR_INT.decode(buf);
        boolean minLvlEn =
            ByteBufCodecs.BOOL.decode(buf);
        int bagOrd =
            ByteBufCodecs.VAR_INT.decode(buf);
        int aiOrd =
            ByteBufCodecs.VAR_INT.decode(buf);
        boolean preview =
            ByteBufCodecs.BOOL.decode(buf);
        int clausesMask =
            ByteBufCodecs.VAR_INT.decode(buf);
        requireNetworkOrdinal(
            "format", formatOrd, GymBattleFormat.values().length);
        requireNetworkOrdinal(
            "team size", sizeOrd, TeamSize.values().length);
        requireNetworkOrdinal("type restriction",
            typeOrd, PokemonType.values().length);
        requireNetworkOrdinal("bag item mode",
            bagOrd, BagItemMode.values().length);
        requireNetworkOrdinal("AI difficulty",
            aiOrd, AIDifficulty.values().length);
        if (levelCap < 5 || levelCap > 100) {
            throw new DecoderException(
                "Invalid gym level cap: " + levelCap);
        }
        int maximumMinLevel = levelCapEn
            ? levelCap - 1 : 100;
        if (minLvl < 1 || minLvl > maximumMinLevel) {
            throw new DecoderException(
                "Invalid gym minimum level: " + minLvl);
        }
        // Any bit outside the known clauses rejects the packet here, whereas fromNbt silently
        // masks such bits away.
        if ((clausesMask
                & ~BattleClause.getMaxBitmask()) != 0) {
            throw new DecoderException(
                "Unknown gym battle clause bits: "
                    + clausesMask);
        }
        // Decode bag items list
        int bagItemsCount =
            ByteBufCodecs.VAR_INT.decode(buf);
        // The count is bounded before the list is allocated, so a hostile or corrupt count cannot
        // reserve a large array.
        if (bagItemsCount < 0
                || bagItemsCount > MAX_BAG_ITEMS) {
            throw new DecoderException(
                "Invalid bag items count: "
                    + bagItemsCount + " (max "
                    + MAX_BAG_ITEMS + ")");
        }
        List<BagItemEntry> bagItems =
            new ArrayList<>(bagItemsCount);
        for (int i = 0; i < bagItemsCount; i++) {
            // An IllegalArgumentException from an entry is rethrown as a DecoderException with the
            // entry's index, keeping decode failures in the network layer's exception type.
            try {
                bagItems.add(BagItemEntry.STREAM_CODEC
                    .decode(buf));
            } catch (IllegalArgumentException e) {
                throw new DecoderException(
                    "Invalid bag item at index " + i
                        + ": " + e.getMessage());
            }
        }

        // sanitized() runs after construction, so a received doubles config with a team size below
        // 2 is raised to 2 and not rejected.
        return new GymBattleConfig(
            GymBattleFormat.fromOrdinal(formatOrd),
            TeamSize.fromOrdinal(sizeOrd),
            PokemonType.fromOrdinal(typeOrd),
            levelCap, levelCapEn,
            minLvl, minLvlEn,
            BagItemMode.fromOrdinal(bagOrd),
            AIDifficulty.fromOrdinal(aiOrd),
            preview,
            BattleClause.fromBitmask(clausesMask),
            bagItems).sanitized();
    }

    /**
     * This mirrors requireOrdinal but throws DecoderException for the network path.
     */
    private static void requireNetworkOrdinal(
            String field, int ordinal,
            int valueCount) {
        if (ordinal >= 0
                && ordinal < valueCount) {
            return;
        }
        throw new DecoderException(
            "Unknown gym " + field
                + " ordinal: " + ordinal);
    }

    // === DEFAULT CONFIGS ===

    /**
     * Returns default gym battle configuration (permissive).
     *
     * @return default configuration
     */
    public static GymBattleConfig defaults() {
        // The cap value of 50 is stored even though the cap is disabled, because the constructor
        // requires 5-100.
        return new GymBattleConfig(
            GymBattleFormat.SINGLES,
            TeamSize.SIX_V_SIX,
            PokemonType.ANY,
            50, false,  // Level cap disabled by default
            1, false,   // Min level disabled by default
            BagItemMode.UNLIMITED,
            AIDifficulty.NORMAL,
            false,  // teamPreview
            EnumSet.noneOf(BattleClause.class),
            List.of()  // Empty bag items by default
        );
    }

    /**
     * Returns competitive gym battle configuration:
     * <ul>
     *   <li>Level cap: 50</li>
     *   <li>Min level: 1</li>
     *   <li>Bag: NONE (no items allowed)</li>
     *   <li>Team size: 6v6</li>
     *   <li>Team preview: enabled</li>
     *   <li>AI: Hard</li>
     *   <li>All battle clauses except Item enabled</li>
     *   <li>Empty bag items (no competitive items)</li>
     * </ul>
     *
     * @return competitive configuration
     */
    public static GymBattleConfig competitive() {
        return new GymBattleConfig(
            GymBattleFormat.SINGLES,
            TeamSize.SIX_V_SIX,
            PokemonType.ANY,
            50, true,  // Level cap enabled (50)
            1, false,  // Min level disabled
            BagItemMode.DISABLED,
            AIDifficulty.HARD,
            true,  // teamPreview ENABLED
            EnumSet.of(
                BattleClause.SLEEP,
                BattleClause.SPECIES,
                BattleClause.EVASION,
                BattleClause.OHKO,
                BattleClause.ENDLESS
                // Item clause not enabled
            ),
            List.of()  // Empty bag items for competitive play
        );
    }

    // === SERIALIZATION ===

    /**
     * Serializes the configuration to an NBT tag.
     *
     * @return compound tag containing all settings
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // Enums are persisted by ordinal, so reordering enum constants changes the meaning of
        // saved tags.
        tag.putInt(KEY_FORMAT, format.ordinal());
        tag.putInt(KEY_TEAM_SIZE, teamSize.ordinal());
        tag.putInt(KEY_TYPE_RESTRICTION, typeRestriction.ordinal());
        tag.putInt(KEY_LEVEL_CAP, levelCap);
        tag.putBoolean(KEY_LEVEL_CAP_ENABLED, levelCapEnabled);
        tag.putInt(KEY_MIN_LEVEL, minLevel);
        tag.putBoolean(KEY_MIN_LEVEL_ENABLED, minLevelEnabled);
        tag.putInt(KEY_BAG_ITEM_MODE, bagItemMode.ordinal());
        tag.putInt(KEY_AI_DIFFICULTY, aiDifficulty.ordinal());
        tag.putBoolean(KEY_TEAM_PREVIEW, teamPreview);
        tag.putInt(KEY_CLAUSES_BITMASK, BattleClause.toBitmask(enabledClauses));

        // Serialize bag items as indexed compounds
        CompoundTag bagItemsTag = new CompoundTag();
        // Entries are keyed "item_0", "item_1" and so on. The separate count below tells the
        // readers how many keys to read.
        for (int i = 0; i < bagItems.size(); i++) {
            bagItems.get(i).toNbt(bagItemsTag, "item_" + i);
        }
        tag.putInt(KEY_BAG_ITEMS_COUNT, bagItems.size());
        tag.put(KEY_BAG_ITEMS, bagItemsTag);

        return tag;
    }

    /**
     * Deserializes a configuration from an NBT tag.
     * Falls back to defaults for a missing or empty tag.
     *
     * @param tag the NBT tag to read from
     * @return the deserialized configuration
     */
    public static GymBattleConfig fromNbt(CompoundTag tag) {
        // A null or empty tag yields the permissive defaults, not an error.
        if (tag == null || tag.isEmpty()) {
            return defaults();
        }
        // A missing key reads as 0 and becomes the default cap of 50. The cap is resolved before
        // the minimum level because the minimum's clamp depends on it.
        int loadedLevelCap = clampLevelCap(
            tag.getInt(KEY_LEVEL_CAP));
        boolean loadedLevelCapEnabled =
            tag.getBoolean(KEY_LEVEL_CAP_ENABLED);

        // Load bag items if present
        List<BagItemEntry> loadedBagItems = new ArrayList<>();
        // Bag items load only when the count key exists, so a tag without it yields an empty list.
        // A stored count of 15 is clamped to 10 with a warning, and a negative count becomes 0.
        if (tag.contains(KEY_BAG_ITEMS_COUNT)) {
            int storedCount =
                tag.getInt(KEY_BAG_ITEMS_COUNT);
            int count = Math.max(0, Math.min(
                MAX_BAG_ITEMS, storedCount));
            if (count != storedCount) {
                Constants.LOG.warn(
                    "Clamped persisted bag item count "
                        + "from {} to {}", storedCount, count);
            }
            CompoundTag bagItemsTag =
                tag.getCompound(KEY_BAG_ITEMS);
            // Invalid entries are skipped and not fatal, so the loaded list can be shorter than
            // the stored count.
            for (int i = 0; i < count; i++) {
                try {
                    BagItemEntry entry =
                        BagItemEntry.fromNbt(
                            bagItemsTag, "item_" + i);
                    loadedBagItems.add(entry);
                } catch (IllegalArgumentException e) {
                    // Skip invalid entries
                    Constants.LOG.warn(
                        "Skipping invalid bag item at "
                            + "index {}: {}", i,
                            e.getMessage());
                }
            }
        }

        // Unknown clause bits are masked off, not rejected. A missing minimum level reads as 0 and
        // becomes 1. sanitized() then normalizes the format and team size combination.
        return new GymBattleConfig(
            GymBattleFormat.fromOrdinal(
                tag.getInt(KEY_FORMAT)),
            TeamSize.fromOrdinal(
                tag.getInt(KEY_TEAM_SIZE)),
            PokemonType.fromOrdinal(
                tag.getInt(KEY_TYPE_RESTRICTION)),
            loadedLevelCap,
            loadedLevelCapEnabled,
            // Defaults to 1 when the stored value is missing
            clampMinLevel(tag.getInt(KEY_MIN_LEVEL),
                loadedLevelCap, loadedLevelCapEnabled),
            tag.contains(KEY_MIN_LEVEL_ENABLED)
                ? tag.getBoolean(KEY_MIN_LEVEL_ENABLED) : false,
            BagItemMode.fromOrdinal(
                tag.getInt(KEY_BAG_ITEM_MODE)),
            AIDifficulty.fromOrdinal(
                tag.getInt(KEY_AI_DIFFICULTY)),
            tag.getBoolean(KEY_TEAM_PREVIEW),
            BattleClause.fromBitmask(
                tag.getInt(KEY_CLAUSES_BITMASK)
                    & BattleClause.getMaxBitmask()),
            loadedBagItems
        ).sanitized();
    }

    /**
     * Deserializes a complete configuration tag.
     *
     * <p>Unlike {@link #fromNbt(CompoundTag)}, this strict factory
     * rejects missing, corrupt, out-of-range, and malformed fields
     * instead of clamping or defaulting them.</p>
     *
     * @param tag the complete configuration tag
     * @return the validated configuration
     */
    public static GymBattleConfig fromCompleteNbt(
            CompoundTag tag) {
        if (tag == null) {
            throw new IllegalArgumentException(
                "Complete battle configuration is required");
        }
        // Booleans are checked as TAG_BYTE because putBoolean stores them as byte tags. A missing
        // key or a key with another tag type fails the same check.
        requireType(
            tag, KEY_FORMAT, Tag.TAG_INT);
        requireType(
            tag, KEY_TEAM_SIZE, Tag.TAG_INT);
        requireType(
            tag, KEY_TYPE_RESTRICTION, Tag.TAG_INT);
        requireType(
            tag, KEY_LEVEL_CAP, Tag.TAG_INT);
        requireType(
            tag, KEY_LEVEL_CAP_ENABLED, Tag.TAG_BYTE);
        requireType(
            tag, KEY_MIN_LEVEL, Tag.TAG_INT);
        requireType(
            tag, KEY_MIN_LEVEL_ENABLED, Tag.TAG_BYTE);
        requireType(
            tag, KEY_BAG_ITEM_MODE, Tag.TAG_INT);
        requireType(
            tag, KEY_AI_DIFFICULTY, Tag.TAG_INT);
        requireType(
            tag, KEY_TEAM_PREVIEW, Tag.TAG_BYTE);
        requireType(
            tag, KEY_CLAUSES_BITMASK, Tag.TAG_INT);
        requireType(
            tag, KEY_BAG_ITEMS_COUNT, Tag.TAG_INT);
        requireType(
            tag, KEY_BAG_ITEMS, Tag.TAG_COMPOUND);

        int formatOrd = tag.getInt(KEY_FORMAT);
        int teamSizeOrd = tag.getInt(KEY_TEAM_SIZE);
        int typeOrd =
            tag.getInt(KEY_TYPE_RESTRICTION);
        int bagOrd = tag.getInt(KEY_BAG_ITEM_MODE);
        int aiOrd = tag.getInt(KEY_AI_DIFFICULTY);
        // Ordinals are range-checked here because the constructor call below indexes values()
        // directly.
        requireOrdinal(
            "format", formatOrd,
            GymBattleFormat.values().length);
        requireOrdinal(
            "team size", teamSizeOrd,
            TeamSize.values().length);
        requireOrdinal(
            "type restriction", typeOrd,
            PokemonType.values().length);
        requireOrdinal(
            "bag item mode", bagOrd,
            BagItemMode.values().length);
        requireOrdinal(
            "AI difficulty", aiOrd,
            AIDifficulty.values().length);

        int clausesMask =
            tag.getInt(KEY_CLAUSES_BITMASK);
        if ((clausesMask
                & ~BattleClause.getMaxBitmask()) != 0) {
            throw new IllegalArgumentException(
                "Complete battle configuration has "
                    + "unknown clause bits: "
                    + clausesMask);
        }

        // The count is bounded before allocation. Any entry beyond the count in the compound is
        // ignored.
        int count =
            tag.getInt(KEY_BAG_ITEMS_COUNT);
        if (count < 0 || count > MAX_BAG_ITEMS) {
            throw new IllegalArgumentException(
                "Complete battle configuration has "
                    + "invalid bag item count: "
                    + count);
        }
        CompoundTag itemsTag =
            tag.getCompound(KEY_BAG_ITEMS);
        List<BagItemEntry> items =
            new ArrayList<>(count);
        // Unlike fromNbt, an invalid entry here propagates its exception and rejects the whole
        // tag.
        for (int i = 0; i < count; i++) {
            items.add(BagItemEntry.fromNbt(
                itemsTag, "item_" + i));
        }

        // Level values are not pre-checked in this method. An out-of-range cap or minimum makes
        // the constructor throw IllegalArgumentException.
        return new GymBattleConfig(
            GymBattleFormat.values()[formatOrd],
            TeamSize.values()[teamSizeOrd],
            PokemonType.values()[typeOrd],
            tag.getInt(KEY_LEVEL_CAP),
            tag.getBoolean(KEY_LEVEL_CAP_ENABLED),
            tag.getInt(KEY_MIN_LEVEL),
            tag.getBoolean(KEY_MIN_LEVEL_ENABLED),
            BagItemMode.values()[bagOrd],
            AIDifficulty.values()[aiOrd],
            tag.getBoolean(KEY_TEAM_PREVIEW),
            BattleClause.fromBitmask(clausesMask),
            items
        ).sanitized();
    }

    private static void requireType(
            CompoundTag tag, String key,
            int expectedType) {
        // The type-aware contains check catches both a missing key and a key stored with another
        // tag type.
        if (!tag.contains(key, expectedType)) {
            throw new IllegalArgumentException(
                "Complete battle configuration is "
                    + "missing or has invalid field: "
                    + key);
        }
    }

    private static void requireOrdinal(
            String field, int ordinal,
            int valueCount) {
        if (ordinal >= 0
                && ordinal < valueCount) {
            return;
        }
        throw new IllegalArgumentException(
            "Complete battle configuration has "
                + "invalid " + field + " ordinal: "
                + ordinal);
    }

    /**
     * Clamps level cap to valid range.
     *
     * @param value the level cap value
     * @return clamped value between 5 and 100
     */
    private static int clampLevelCap(int value) {
        // Zero or negative means unset and gives 50. Otherwise the value is clamped: 3 becomes 5
        // and 150 becomes 100.
        if (value <= 0) {
            return 50;  // Default when unset
        }
        return Math.min(100, Math.max(5, value));
    }

    /**
     * Clamps minimum level to valid range.
     *
     * @param value the minimum level value
     * @param levelCap the maximum level
     * @param levelCapEnabled whether level cap is active
     * @return clamped value between 1 and max allowed
     */
    private static int clampMinLevel(
            int value, int levelCap, boolean levelCapEnabled) {
        // Zero or negative gives 1. With the cap enabled at 30, a value of 40 becomes 29. With the
        // cap disabled, the upper bound is 100.
        if (value <= 0) {
            return 1;  // Default when unset
        }
        int max = levelCapEnabled ? levelCap - 1 : 100;
        return Math.min(max, Math.max(1, value));
    }

    /**
     * Returns a new config with modified format.
     *
     * @param newFormat the new battle format
     * @return updated configuration
     */
    public GymBattleConfig withFormat(
            GymBattleFormat newFormat) {
        return new GymBattleConfig(
            newFormat, teamSize, typeRestriction,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            bagItemMode, aiDifficulty, teamPreview,
            enabledClauses, bagItems);
    }

    /**
     * Returns a new config with modified team size.
     *
     * @param newSize the new team size
     * @return updated configuration
     */
    public GymBattleConfig withTeamSize(
            TeamSize newSize) {
        return new GymBattleConfig(
            format, newSize, typeRestriction,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            bagItemMode, aiDifficulty, teamPreview,
            enabledClauses, bagItems);
    }

    /**
     * Returns a new config with modified type restriction.
     *
     * @param newType the new type restriction
     * @return updated configuration
     */
    public GymBattleConfig withTypeRestriction(
            PokemonType newType) {
        return new GymBattleConfig(
            format, teamSize, newType,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            bagItemMode, aiDifficulty, teamPreview,
            enabledClauses, bagItems);
    }

    /**
     * Returns a new config with modified level cap.
     * If the enabled cap is not above the current minimum, adjusts minimum down.
     *
     * @param newCap the new maximum level
     * @param enabled whether level cap is active
     * @return updated configuration
     */
    public GymBattleConfig withLevelCap(int newCap, boolean enabled) {
        // Out-of-range caps are clamped, not rejected, so this method does not throw for a bad
        // level.
        int clampedCap = clampLevelCap(newCap);
        int adjustedMinLevel = minLevel;
        // If new level cap would make minimum invalid, adjust min level down
        if (enabled && minLevel >= clampedCap) {
            // The minimum is moved 5 below the new cap, with a floor of 1. For example, minimum 40
            // with new cap 30 gives 25, and new cap 5 gives 1. This happens even when the minimum
            // level is disabled, because the constructor validates it regardless. A disabled cap
            // leaves the minimum untouched, since its bound is then 100.
            adjustedMinLevel = Math.max(1, clampedCap - 5);
        }
        return new GymBattleConfig(
            format, teamSize, typeRestriction,
            clampedCap, enabled,
            adjustedMinLevel, minLevelEnabled,
            bagItemMode, aiDifficulty, teamPreview,
            enabledClauses, bagItems);
    }

    /**
     * Returns a new config with modified bag item mode.
     *
     * @param newMode the new bag item mode
     * @return updated configuration
     */
    public GymBattleConfig withBagItemMode(
            BagItemMode newMode) {
        return new GymBattleConfig(
            format, teamSize, typeRestriction,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            newMode, aiDifficulty, teamPreview,
            enabledClauses, bagItems);
    }

    /**
     * Returns a new config with modified AI difficulty.
     *
     * @param newDifficulty the new AI difficulty
     * @return updated configuration
     */
    public GymBattleConfig withAIDifficulty(AIDifficulty newDifficulty) {
        return new GymBattleConfig(
            format, teamSize, typeRestriction,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            bagItemMode, newDifficulty, teamPreview,
            enabledClauses, bagItems);
    }

    /**
     * Returns a new config with modified team preview setting.
     *
     * @param enabled whether team preview is enabled
     * @return updated configuration
     */
    public GymBattleConfig withTeamPreview(boolean enabled) {
        return new GymBattleConfig(
            format, teamSize, typeRestriction,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            bagItemMode, aiDifficulty, enabled,
            enabledClauses, bagItems);
    }

    /**
     * Returns a new config with modified enabled clauses.
     *
     * @param newClauses the new set of enabled clauses
     * @return updated configuration
     */
    public GymBattleConfig withClauses(Set<BattleClause> newClauses) {
        return new GymBattleConfig(
            format, teamSize, typeRestriction,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            bagItemMode, aiDifficulty, teamPreview,
            newClauses, bagItems);
    }

    /**
     * Returns a new config with modified minimum level.
     * The new minimum is clamped to stay below the cap when the cap is enabled.
     *
     * @param newMin the new minimum level
     * @param enabled whether minimum level is active
     * @return updated configuration
     */
    public GymBattleConfig withMinLevel(int newMin, boolean enabled) {
        // The clamp uses the current cap and its enabled flag, so the constructor's minimum-level
        // check always passes. A value of 0 or below becomes 1.
        int clampedMin = clampMinLevel(newMin, levelCap, levelCapEnabled);
        return new GymBattleConfig(
            format, teamSize, typeRestriction,
            levelCap, levelCapEnabled,
            clampedMin, enabled,
            bagItemMode, aiDifficulty, teamPreview,
            enabledClauses, bagItems);
    }

    /**
     * Returns a new config with one clause toggled.
     *
     * @param clause the clause to toggle
     * @return updated configuration
     */
    public GymBattleConfig withClauseToggled(BattleClause clause) {
        // A fresh EnumSet is built because enabledClauses holds an unmodifiable copy.
        Set<BattleClause> newClauses = EnumSet.noneOf(BattleClause.class);
        newClauses.addAll(enabledClauses);
        if (newClauses.contains(clause)) {
            newClauses.remove(clause);
        } else {
            newClauses.add(clause);
        }
        return withClauses(newClauses);
    }

    /**
     * Returns a new config with modified bag items list.
     * The list is copied into an immutable list.
     *
     * @param newItems the new list of bag items (will be copied)
     * @return updated configuration
     */
    public GymBattleConfig withBagItems(List<BagItemEntry> newItems) {
        // The constructor throws IllegalArgumentException if newItems holds more than
        // MAX_BAG_ITEMS entries or any null.
        return new GymBattleConfig(
            format, teamSize, typeRestriction,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            bagItemMode, aiDifficulty, teamPreview,
            enabledClauses, newItems);
    }

    /**
     * Returns a new config with competitive preset applied.
     *
     * @return competitive configuration
     */
    public GymBattleConfig applyCompetitivePreset() {
        // Format, team size, type, levels and AI difficulty are kept. Unlike competitive(), this
        // method neither forces Hard AI nor sets a cap of 50.
        return new GymBattleConfig(
            format, teamSize, typeRestriction,
            levelCap, levelCapEnabled,
            minLevel, minLevelEnabled,
            BagItemMode.DISABLED,
            aiDifficulty,
            true,  // teamPreview ENABLED
            EnumSet.of(
                BattleClause.SLEEP,
                BattleClause.SPECIES,
                BattleClause.EVASION,
                BattleClause.OHKO,
                BattleClause.ENDLESS
                // Item clause not enabled
            ),
            List.of()  // Empty bag items for competitive play
        );
    }

    /**
     * Returns a copy with format-coupled combinations normalized:
     * doubles get a team size of at least 2.
     *
     * @return sanitized copy of this config
     */
    public GymBattleConfig sanitized() {
        // Doubles with a team size count below 2 are raised to a count of 2. Every other
        // combination returns this same instance.
        if (format == GymBattleFormat.DOUBLES
                && teamSize.getCount() < 2) {
            return withTeamSize(
                TeamSize.fromCount(2));
        }
        return this;
    }

    // === DISPLAY ===

    /**
     * Builds hover text lines for player-friendly display.
     * Shows format, type, level range, AI difficulty and active rules with colors.
     *
     * @return list of formatted components
     */
    public List<Component> buildHoverText() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Gym Settings")
            .withStyle(ChatFormatting.WHITE));

        // Line 1: Format - Team Size | Type
        MutableComponent line2 =
            Component.literal(format.getDisplayName()
                + " " + teamSize.getDisplayName())
                .withStyle(ChatFormatting.GRAY);
        line2.append(Component.literal(" | Type: ")
            .withStyle(ChatFormatting.DARK_GRAY));
        MutableComponent typeComponent =
            Component.literal(typeRestriction.getDisplayName());
        if (!typeRestriction.isAny()) {
            typeComponent.withStyle(Style.EMPTY
                .withColor(TextColor.fromRgb(
                    typeRestriction.getColor())));
        } else {
            typeComponent.withStyle(ChatFormatting.GRAY);
        }
        line2.append(typeComponent);
        lines.add(line2);

        // Line 2: Level Range | AI Difficulty
        MutableComponent line3 =
            Component.empty();
        // The level label reads "Lv 10-50" when both limits are on, "Lv 10+" for the minimum only,
        // and "Lv50 Cap" for the cap only.
        if (minLevelEnabled && levelCapEnabled) {
            line3.append(Component
                .literal("Lv " + minLevel + "-" + levelCap)
                .withStyle(ChatFormatting.YELLOW));
        } else if (minLevelEnabled) {
            line3.append(Component
                .literal("Lv " + minLevel + "+")
                .withStyle(ChatFormatting.YELLOW));
        } else if (levelCapEnabled) {
            line3.append(Component
                .literal("Lv" + levelCap + " Cap")
                .withStyle(ChatFormatting.YELLOW));
        } else {
            line3.append(Component
                .literal("No Level Limit")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        line3.append(Component.literal(" | AI: ")
            .withStyle(ChatFormatting.DARK_GRAY));
        line3.append(Component.literal(
            aiDifficulty.getDisplayName()).withStyle(
                aiDifficulty == AIDifficulty.HARD
                    ? ChatFormatting.RED
                    : (aiDifficulty == AIDifficulty.EASY
                        ? ChatFormatting.GREEN
                        : ChatFormatting.YELLOW)));
        lines.add(line3);

        // Line 3: Rules (bag, clauses, preview)
        List<String> activeRules = new ArrayList<>();
        if (teamPreview) {
            activeRules.add("Preview");
        }
        // UNLIMITED adds no rule text.
        if (bagItemMode == BagItemMode.DISABLED) {
            activeRules.add("No Items");
        } else if (bagItemMode == BagItemMode.MAX_3) {
            activeRules.add("3 Items");
        }
        if (enabledClauses.contains(BattleClause.SLEEP)) {
            activeRules.add("Slp");
        }
        if (enabledClauses.contains(BattleClause.SPECIES)) {
            activeRules.add("Spec");
        }
        if (enabledClauses.contains(BattleClause.EVASION)) {
            activeRules.add("Eva");
        }
        if (enabledClauses.contains(BattleClause.ITEM)) {
            activeRules.add("Item");
        }
        if (enabledClauses.contains(BattleClause.OHKO)) {
            activeRules.add("OHKO");
        }
        if (enabledClauses.contains(BattleClause.ENDLESS)) {
            activeRules.add("End");
        }

        // The rules line is left out entirely when no rule is active.
        if (!activeRules.isEmpty()) {
            MutableComponent line4 =
                Component.literal("Rules: ")
                    .withStyle(ChatFormatting.DARK_GRAY);
            line4.append(Component.literal(
                String.join(", ", activeRules))
                    .withStyle(ChatFormatting.AQUA));
            lines.add(line4);
        }

        return lines;
    }

    /**
     * Checks if any special rules are active.
     *
     * @return true if any non-default rules are enabled
     */
    public boolean hasRestrictions() {
        // AI difficulty and the bag items list do not count as restrictions here.
        return !typeRestriction.isAny()
            || levelCapEnabled
            || minLevelEnabled
            || teamPreview
            || bagItemMode != BagItemMode.UNLIMITED
            || !enabledClauses.isEmpty()
            || teamSize != TeamSize.SIX_V_SIX
            || format != GymBattleFormat.SINGLES;
    }
}
