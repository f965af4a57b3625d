// Stand-in for NeoForge's IAttachmentSerializer: writes an attachment to a tag and reads it back when its holder loads.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public interface IAttachmentSerializer<S extends Tag, T> {
    T read(IAttachmentHolder holder, S tag, HolderLookup.Provider provider);

    /** The tag to save, or null to save nothing for this attachment. */
    @Nullable
    S write(T attachment, HolderLookup.Provider provider);
}
