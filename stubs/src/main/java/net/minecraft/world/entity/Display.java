// Stand-in for Minecraft's Display entities: a billboard setting and, for text displays, the text and background colour, all in synced data.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final EntityDataAccessor<Byte> DATA_BILLBOARD_RENDER_CONSTRAINTS_ID = SynchedEntityData.defineId(Display.class, EntityDataSerializers.BYTE);

    protected Display(EntityType<?> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Only the billboard is synced and saved here; the game's display also keeps
        // transformation, interpolation, brightness, view range, shadow and glow settings.
        builder.define(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID, BillboardConstraints.FIXED.getId());
    }

    public BillboardConstraints getBillboardConstraints() {
        byte id = entityData.get(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID);
        for (BillboardConstraints c : BillboardConstraints.values()) if (c.getId() == id) return c;
        return BillboardConstraints.FIXED;
    }

    /** Private in the game; the mod's platform code calls it through its loaders' access wideners. */
    public void setBillboardConstraints(BillboardConstraints constraints) {
        entityData.set(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID, constraints.getId());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("billboard", net.minecraft.nbt.Tag.TAG_STRING)) {
            String name = tag.getString("billboard");
            for (BillboardConstraints c : BillboardConstraints.values()) if (c.getSerializedName().equals(name)) setBillboardConstraints(c);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putString("billboard", getBillboardConstraints().getSerializedName()); }

    public enum BillboardConstraints implements StringRepresentable {
        FIXED((byte) 0, "fixed"), VERTICAL((byte) 1, "vertical"), HORIZONTAL((byte) 2, "horizontal"), CENTER((byte) 3, "center");

        private final byte id;
        private final String name;

        BillboardConstraints(byte id, String name) {
            this.id = id;
            this.name = name;
        }

        public byte getId() { return id; }

        @Override
        public String getSerializedName() { return name; }
    }

    public static class TextDisplay extends Display {
        private static final EntityDataAccessor<Component> DATA_TEXT_ID = SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.COMPONENT);
        private static final EntityDataAccessor<Integer> DATA_BACKGROUND_COLOR_ID = SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.INT);

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_TEXT_ID, Component.empty());
            builder.define(DATA_BACKGROUND_COLOR_ID, 0x40000000);
        }

        public Component getText() { return entityData.get(DATA_TEXT_ID); }

        /** Private in the game; the mod's platform code calls it through its loaders' access wideners. */
        public void setText(Component text) { entityData.set(DATA_TEXT_ID, text); }

        public int getBackgroundColor() { return entityData.get(DATA_BACKGROUND_COLOR_ID); }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            // Text is read as a plain literal here and written back with getString; the game
            // stores it as a JSON component, so formatting and non-literal parts survive there but
            // are lost here.
            if (tag.contains("text", net.minecraft.nbt.Tag.TAG_STRING)) setText(Component.literal(tag.getString("text")));
            if (tag.contains("background", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)) entityData.set(DATA_BACKGROUND_COLOR_ID, tag.getInt("background"));
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putString("text", getText().getString());
            tag.putInt("background", getBackgroundColor());
        }
    }
}
