/*
 * Turns block-position sets and position-to-boolean maps into NBT lists of compounds, each holding
 * a "Pos" long from BlockPos.asLong, and reads them back; it also reads enum ordinals and ints
 * with fallbacks. Each load clears its target collections first, then skips and logs any entry
 * without a long "Pos". Save and load of one collection must use the same key.
 */
package net.galvalor.brecher_trainers.util;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.galvalor.brecher_trainers.Constants;

public final class NbtHelper {

    private NbtHelper() {
    }

    // =========================================================================
    // Position Collection Helpers
    // =========================================================================

    public static void saveBlockPosSet(CompoundTag parent, String key, Set<BlockPos> positions) {
        // An empty set writes no key; loadBlockPosSet then finds no list and leaves the target
        // empty, so the round trip still holds.
        if (positions.isEmpty()) {
            return;
        }
        ListTag tag = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag posTag = new CompoundTag();
            posTag.putLong("Pos", pos.asLong());
            tag.add(posTag);
        }
        parent.put(key, tag);
    }

    public static void loadBlockPosSet(CompoundTag parent, String key, Set<BlockPos> target) {
        // Cleared before the key check, so a tag without the list gives an empty set, never stale
        // contents.
        target.clear();
        if (parent.contains(key, Tag.TAG_LIST)) {
            ListTag list = parent.getList(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag posTag = list.getCompound(i);
                if (!posTag.contains("Pos", Tag.TAG_LONG)) {
                    Constants.LOG.warn("Skipping malformed block-position entry {} in NBT list '{}'", i, key);
                    continue;
                }

                target.add(BlockPos.of(posTag.getLong("Pos")));
            }
        }
    }

    /**
     * Unlike saveBlockPosSet, this always writes the key, even as an empty list; only members of
     * positions are saved, so map entries for other positions are dropped.
     */
    public static void saveBlockPosStateMap(CompoundTag parent, String key, Set<BlockPos> positions, Map<BlockPos, Boolean> states) {
        ListTag tag = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag posTag = new CompoundTag();
            posTag.putLong("Pos", pos.asLong());
            // A position with no entry in states is stored as not completed.
            posTag.putBoolean("Completed", states.getOrDefault(pos, false));
            tag.add(posTag);
        }
        parent.put(key, tag);
    }

    public static void loadBlockPosStateMap(CompoundTag parent, String key, Set<BlockPos> positions, Map<BlockPos, Boolean> states) {
        positions.clear();
        states.clear();
        if (parent.contains(key, Tag.TAG_LIST)) {
            ListTag list = parent.getList(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag posTag = list.getCompound(i);
                if (!posTag.contains("Pos", Tag.TAG_LONG)) {
                    Constants.LOG.warn("Skipping malformed block-state entry {} in NBT list '{}'", i, key);
                    continue;
                }

                BlockPos pos = BlockPos.of(posTag.getLong("Pos"));
                // A missing or non-byte "Completed" reads as false; putBoolean stores a byte, so
                // saved entries pass this check.
                boolean completed = posTag.contains("Completed", Tag.TAG_BYTE) && posTag.getBoolean("Completed");
                positions.add(pos);
                states.put(pos, completed);
            }
        }
    }

    // =========================================================================
    // Enum Helpers
    // =========================================================================

    public static <E extends Enum<E>> E getEnumOrdinalOrDefault(CompoundTag tag, String key, E defaultValue) {
        // A missing key is only debug-logged, while a bad value below is warned about.
        if (!tag.contains(key, Tag.TAG_INT)) {
            Constants.LOG.debug("NBT key '{}' missing, defaulting to {}", key, defaultValue);
            return defaultValue;
        }

        int ordinal = tag.getInt(key);
        // getDeclaringClass still finds the enum's constants when defaultValue has its own body;
        // defaultValue must be non-null.
        E[] constants = defaultValue.getDeclaringClass().getEnumConstants();
        // With three constants, a stored 5 or -1 falls back to defaultValue.
        if (ordinal < 0 || ordinal >= constants.length) {
            Constants.LOG.warn("NBT key '{}' has out-of-range ordinal {}, defaulting to {}", key, ordinal, defaultValue);
            return defaultValue;
        }

        return constants[ordinal];
    }

    public static int getIntOrDefault(CompoundTag tag, String key, int defaultValue) {
        if (!tag.contains(key, Tag.TAG_INT)) {
            return defaultValue;
        }
        return tag.getInt(key);
    }
}
