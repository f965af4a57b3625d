// Stand-in for NeoForge's IAttachmentHolder: an object (entity, block entity, level...) that carries data attachments.
package net.neoforged.neoforge.attachment;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public interface IAttachmentHolder {
    boolean hasAttachments();

    boolean hasData(AttachmentType<?> type);

    /** The attachment, created from the type's default (and kept) when absent. */
    <T> T getData(AttachmentType<T> type);

    /** The attachment if present; never creates one. */
    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return hasData(type) ? Optional.of(getData(type)) : Optional.empty();
    }

    /** Sets the attachment and returns the previous value, or null. */
    @Nullable
    <T> T setData(AttachmentType<T> type, T data);

    /** Removes the attachment and returns it, or null. */
    @Nullable
    <T> T removeData(AttachmentType<T> type);
}
