/*
 * Loads the legacy global gym save under a fixed name and exposes its records read-only for
 * migration, counting entries it could not read. load rejects the whole payload when "Gyms" exists
 * but is not a list, or is a non-empty list of non-compounds. Otherwise it parses each compound on
 * its own, so one bad record only raises rejectedRecordCount. save writes the parsed records back
 * in the same list form.
 */
package net.galvalor.brecher_trainers.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.util.GlobalSavedDataHelper;

public final class LegacyGymStateSavedData extends SavedData {
    /**
     * Storage name passed to GlobalSavedDataHelper; changing it would stop the existing legacy
     * data from being found.
     */
    private static final String LEGACY_DATA_NAME = "brecher_trainers_gyms";

    private final List<LegacyGymRecord> records = new ArrayList<>();
    private int rejectedRecordCount;

    /**
     * Instances come only from get, through this empty constructor or load.
     */
    private LegacyGymStateSavedData() {
    }

    public List<LegacyGymRecord> records() {
        return List.copyOf(this.records);
    }

    public boolean hasRejectedRecords() {
        return this.rejectedRecordCount > 0;
    }

    public int rejectedRecordCount() {
        return this.rejectedRecordCount;
    }

    public static LegacyGymStateSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        LegacyGymStateSavedData data = new LegacyGymStateSavedData();
        Tag rawGyms = tag.get("Gyms");
        // A present but non-list value counts as one rejected record and yields no records; a
        // missing key falls through as an empty list with zero rejections.
        if (rawGyms != null && !(rawGyms instanceof ListTag)) {
            data.rejectedRecordCount = 1;
            Constants.LOG.warn("[GymRegistryMigration] Legacy Gyms payload is not a list; migration will remain incomplete");
            return data;
        }
        ListTag gyms = rawGyms instanceof ListTag list ? list : new ListTag();
        // When the list holds anything other than compounds, every element is counted as rejected
        // and none are parsed.
        if (!gyms.isEmpty() && gyms.getElementType() != Tag.TAG_COMPOUND) {
            data.rejectedRecordCount = gyms.size();
            Constants.LOG.warn(
                    "[GymRegistryMigration] Legacy Gyms list contains {} non-compound record(s); migration will remain incomplete",
                    gyms.size());
            return data;
        }
        for (int i = 0; i < gyms.size(); i++) {
            try {
                data.records.add(LegacyGymRecord.fromNbt(gyms.getCompound(i)));
            } catch (RuntimeException e) {
                // A record that fails to parse is counted and logged with its index and exception,
                // and the loop goes on.
                data.rejectedRecordCount++;
                Constants.LOG.warn("[GymRegistryMigration] Skipping malformed legacy gym entry {}", i, e);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag gyms = new ListTag();
        this.records.forEach(record -> gyms.add(record.toNbt()));
        tag.put("Gyms", gyms);
        return tag;
    }

    /**
     * Supplies the empty constructor and load to GlobalSavedDataHelper as factories under
     * LEGACY_DATA_NAME.
     */
    public static LegacyGymStateSavedData get(MinecraftServer server) {
        return GlobalSavedDataHelper.get(
                server,
                LEGACY_DATA_NAME,
                LegacyGymStateSavedData::new,
                LegacyGymStateSavedData::load);
    }
}
