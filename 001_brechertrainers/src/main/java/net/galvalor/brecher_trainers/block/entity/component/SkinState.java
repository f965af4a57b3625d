/*
 * Holds one trainer's skin as a revision-stamped record: assign, clear and importConfig replace it
 * with the next revision. applyResolution then fills in a provider result only while that revision
 * and spec still match. Those paths call changed(), which marks the block entity dirty and syncs
 * clients; replaceFromNetwork only syncs. Saving writes one typed compound and strips the older
 * flat keys. Loading migrates those flat keys whenever the typed compound is absent or fails to
 * parse.
 */
package net.galvalor.brecher_trainers.block.entity.component;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.skin.RemoteSkinTypeKey;
import net.galvalor.brecher_trainers.skin.ResolutionStatus;
import net.galvalor.brecher_trainers.skin.SkinPaths;
import net.galvalor.brecher_trainers.skin.SkinProviderRegistry;
import net.galvalor.brecher_trainers.skin.SkinProviderResult;
import net.galvalor.brecher_trainers.skin.SkinSpec;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * Owns trainer skin state for one block entity and serializes it in NBT.
 */
public class SkinState {
    private static final String NBT_KEY = "TrainerSkin";

    private final BlockEntityCallbacks callbacks;
    private TrainerSkinData data = TrainerSkinData.empty();

    public SkinState(BlockEntityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public TrainerSkinData assign(SkinSpec spec) {
        this.data = TrainerSkinData.assigned(spec, nextRevision());
        changed();
        return this.data;
    }

    public TrainerSkinData clear() {
        this.data = TrainerSkinData.empty(nextRevision());
        changed();
        return this.data;
    }

    /**
     * Returns false for a stale result: if a spec was assigned at revision 5 and clear then moved
     * to revision 6, a late result for revision 5 is dropped. Only providerId and inputValue are
     * compared, not the whole spec. A READY result keeps its texture key and profile property; any
     * other status becomes failed data with that status.
     */
    public boolean applyResolution(long revision, SkinProviderResult result) {
        if (this.data.revision() != revision || this.data.spec() == null
            || !this.data.spec().providerId().equals(result.spec().providerId())
            || !this.data.spec().inputValue().equals(result.spec().inputValue())) {
            return false;
        }

        TrainerSkinData resolved = result.status() == ResolutionStatus.READY
            ? new TrainerSkinData(result.spec(), ResolutionStatus.READY, revision,
                result.localTextureKey(), result.profileProperty())
            : TrainerSkinData.failed(result.spec(), revision, result.status());
        // Re-applying an identical result still reports success but skips the dirty mark and
        // client sync.
        if (resolved.equals(this.data)) {
            return true;
        }
        this.data = resolved;
        changed();
        return true;
    }

    public void replaceFromNetwork(TrainerSkinData replacement) {
        // A null replacement becomes empty data; unlike assign, this neither bumps the revision
        // nor marks the block entity dirty.
        this.data = replacement == null ? TrainerSkinData.empty() : replacement;
        callbacks.syncToClients();
    }

    public TrainerSkinData getData() {
        return data;
    }

    private long nextRevision() {
        // Caps at Long.MAX_VALUE instead of wrapping to Long.MIN_VALUE, so revisions never go
        // backwards.
        return data.revision() == Long.MAX_VALUE ? Long.MAX_VALUE : data.revision() + 1L;
    }

    private void changed() {
        callbacks.markDirty();
        callbacks.syncToClients();
    }

    public TrainerSkinData toSkinData() {
        return data;
    }

    public void saveToNbt(CompoundTag tag) {
        // Removing the flat keys leaves the saved tag with only the typed compound.
        tag.remove("TrainerSkinId");
        tag.remove("RemoteSkinType");
        tag.remove("RemoteSkinValue");
        tag.remove("ResolvedSkinUrl");
        tag.remove("ResolvedSlimModel");
        tag.remove("SkinResolutionFailed");
        tag.put(NBT_KEY, data.toNbt());
    }

    public void loadFromNbt(CompoundTag tag) {
        if (tag.contains(NBT_KEY, Tag.TAG_COMPOUND)) {
            try {
                data = TrainerSkinData.fromNbt(tag.getCompound(NBT_KEY));
                // A transient failure is reset to a plain assignment with the same revision, so
                // the skin can be resolved again after loading instead of staying failed.
                if (data.status() == ResolutionStatus.TRANSIENT_FAILURE) {
                    data = TrainerSkinData.assigned(data.spec(), data.revision());
                }
                return;
            } catch (RuntimeException invalid) {
                Constants.LOG.warn("Discarding invalid typed trainer skin data: {}", invalid.getMessage());
            }
        }
        // Reached when the typed compound is missing or fromNbt threw. A non-empty migration marks
        // dirty so the next save rewrites it in typed form and drops the flat keys.
        data = migrateLegacy(tag);
        if (!data.isEmpty()) {
            callbacks.markDirty();
        }
    }

    public void writeClientSync(CompoundTag tag) {
        tag.put(NBT_KEY, data.toNbt());
    }

    public void readClientSync(CompoundTag tag) {
        if (!tag.contains(NBT_KEY, Tag.TAG_COMPOUND)) {
            // Unlike loadFromNbt, client sync logs nothing and turns an unparseable compound into
            // empty data.
            data = migrateLegacy(tag);
            return;
        }
        try {
            data = TrainerSkinData.fromNbt(tag.getCompound(NBT_KEY));
        } catch (RuntimeException invalid) {
            data = TrainerSkinData.empty();
        }
    }

    public void exportConfig(CompoundTag tag) {
        tag.put(NBT_KEY, data.toNbt());
    }

    public void importConfig(CompoundTag tag) {
        TrainerSkinData imported;
        if (tag.contains(NBT_KEY, Tag.TAG_COMPOUND)) {
            try {
                imported = TrainerSkinData.fromNbt(tag.getCompound(NBT_KEY));
            } catch (RuntimeException invalid) {
                Constants.LOG.warn("Ignoring invalid Config Wand skin data: {}", invalid.getMessage());
                return;
            }
        } else if (hasLegacyFields(tag)) {
            imported = migrateLegacy(tag);
        } else {
            return;
        }

        // Only the imported spec is kept: its status and revision are dropped and the local
        // revision advances. Any resolution still pending for the old revision is therefore
        // rejected, and the skin resolves afresh.
        data = imported.isEmpty()
            ? TrainerSkinData.empty(nextRevision())
            : TrainerSkinData.assigned(imported.spec(), nextRevision());
        changed();
    }

    /**
     * RemoteSkinType with a non-empty RemoteSkinValue takes precedence over TrainerSkinId, which
     * is lower-cased into an RCT spec. Migrated data always starts at revision 1, and a parse
     * error is logged and yields empty data.
     */
    private TrainerSkinData migrateLegacy(CompoundTag tag) {
        String trainerSkinId = tag.contains("TrainerSkinId") ? tag.getString("TrainerSkinId") : null;
        String type = tag.contains("RemoteSkinType") ? tag.getString("RemoteSkinType") : null;
        String value = tag.contains("RemoteSkinValue") ? tag.getString("RemoteSkinValue") : null;
        try {
            if (type != null && value != null && !value.isEmpty()) {
                SkinSpec spec = fromLegacy(type, value);
                return TrainerSkinData.assigned(spec, 1L);
            }
            if (trainerSkinId != null && !trainerSkinId.isEmpty()) {
                return TrainerSkinData.assigned(new SkinSpec(
                    SkinProviderRegistry.RCT,
                    trainerSkinId.toLowerCase(Locale.ROOT),
                    null
                ), 1L);
            }
        } catch (RuntimeException invalid) {
            Constants.LOG.warn("Could not migrate legacy trainer skin: {}", invalid.getMessage());
        }
        return TrainerSkinData.empty();
    }

    /**
     * A "data" value without a colon is turned into a resource string first. A "texture" value
     * chooses RESOURCE_LOCATION when it contains a colon and RCT otherwise. Any type matching no
     * check is parsed as a Mojang name.
     */
    private static SkinSpec fromLegacy(String type, String value) {
        if (RemoteSkinTypeKey.isRct(type)) {
            return SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RCT).parse(value);
        }
        if (RemoteSkinTypeKey.isResourceLocation(type)) {
            return SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RESOURCE_LOCATION).parse(value);
        }
        if ("data".equalsIgnoreCase(type)) {
            return SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RESOURCE_LOCATION).parse(
                value.contains(":") ? value : SkinPaths.toResourceString(value));
        }
        if ("local".equalsIgnoreCase(type)) {
            return SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RCT).parse(value);
        }
        if ("texture".equalsIgnoreCase(type)) {
            return value.contains(":")
                ? SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RESOURCE_LOCATION).parse(value)
                : SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RCT).parse(value);
        }
        if (RemoteSkinTypeKey.isUuid(type)) {
            UUID uuid = SkinProviderRegistry.parseUuid(value);
            return new SkinSpec(SkinProviderRegistry.MOJANG_UUID, uuid.toString(), uuid);
        }
        return SkinProviderRegistry.builtIns().require(SkinProviderRegistry.MOJANG_NAME).parse(value);
    }

    /**
     * Checks only that the keys exist, not that they hold anything. Config with all three keys
     * empty therefore still counts as legacy, migrates to empty data, and importConfig clears the
     * skin.
     */
    private static boolean hasLegacyFields(CompoundTag tag) {
        return tag.contains("TrainerSkinId")
            || tag.contains("RemoteSkinType")
            || tag.contains("RemoteSkinValue");
    }
}
