/*
 * Lists the four gym lifecycle states. Each has a lowercase serialized name, returned through
 * StringRepresentable for string serialization, and a separate human-readable display name.
 */
package net.galvalor.brecher_trainers.api;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

/**
 * State machine for gym lifecycle.
 */
public enum GymState implements StringRepresentable {
    PRISTINE("pristine", "Pristine"),
    ACTIVE("active", "Active"),
    RESET_PENDING("reset_pending", "Reset Pending"),
    COMPLETED("completed", "Completed");

    /**
     * This is the value getSerializedName returns, so renaming it changes the serialized form.
     */
    private final String serializedName;
    private final String displayName;

    GymState(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    @Override
    public @NotNull String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
