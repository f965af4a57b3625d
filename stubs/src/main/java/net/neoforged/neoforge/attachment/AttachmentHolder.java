// Stand-in for NeoForge's AttachmentHolder: the attachment map behind entities, saved under "neoforge:attachments" by each type's serializer.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";
    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentHolder.class);

    @Nullable
    private Map<AttachmentType<?>, Object> attachments;

    /** The holder handed to default-value constructors and serializers. */
    protected IAttachmentHolder getExposedHolder() { return this; }

    private Map<AttachmentType<?>, Object> attachments() {
        if (attachments == null) attachments = new IdentityHashMap<>(4);
        return attachments;
    }

    @Override
    public final boolean hasAttachments() { return attachments != null && !attachments.isEmpty(); }

    @Override
    public final boolean hasData(AttachmentType<?> type) { return attachments != null && attachments.containsKey(type); }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getData(AttachmentType<T> type) {
        // This stub never checks that the type is registered, unlike NeoForge, whose getData and
        // setData throw IllegalArgumentException for an unregistered type.
        T value = (T) attachments().get(type);
        if (value == null) {
            value = type.defaultValueSupplier.apply(getExposedHolder());
            Objects.requireNonNull(value, "Default value of an attachment cannot be null");
            attachments.put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(data);
        return (T) attachments().put(type, data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    /** The serializable attachments as one tag keyed by attachment id, or null when there are none. */
    @Nullable
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        if (attachments == null) return null;
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            AttachmentType<?> type = entry.getKey();
            if (type.serializer == null) continue;
            Tag written = ((IAttachmentSerializer) type.serializer).write(entry.getValue(), provider);
            if (written == null) continue;
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null) throw new IllegalStateException("Attachment type is not registered: " + type);
            if (tag == null) tag = new CompoundTag();
            tag.put(id.toString(), written);
        }
        return tag;
    }

    /** Loader side (entity loading): reads saved attachments back; unknown, unserializable or unreadable entries are logged and skipped. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null || type.serializer == null) {
                LOGGER.error("Encountered unknown or non-serializable data attachment {}. Skipping.", key);
                continue;
            }
            try {
                Object value = ((IAttachmentSerializer) type.serializer).read(getExposedHolder(), tag.get(key), provider);
                attachments().put(type, value);
            } catch (Exception e) {
                LOGGER.error("Failed to deserialize data attachment {}. Skipping.", key, e);
            }
        }
    }
}
