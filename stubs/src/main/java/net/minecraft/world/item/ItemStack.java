// Stand-in for Minecraft's ItemStack: an item, a count and the data components set on this stack (over the item's defaults); saved as NBT and sent as bytes.
package net.minecraft.world.item;

import io.netty.handler.codec.DecoderException;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::writeOptional, ItemStack::readOptional);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        if (stack.isEmpty()) throw new io.netty.handler.codec.EncoderException("Empty ItemStack not allowed");
        writeOptional(buf, stack);
    }, buf -> {
        ItemStack stack = readOptional(buf);
        if (stack.isEmpty()) throw new DecoderException("Empty ItemStack not allowed");
        return stack;
    });
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC =
        OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list());

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /**
     * Minecraft reads the stack's max stack size component, so a stack can differ from its item;
     * here it is always the item's default.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int newCount) {
        ItemStack copy = copy();
        if (!copy.isEmpty()) copy.setCount(newCount);
        return copy;
    }

    public Component getHoverName() {
        Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(net.minecraft.core.component.DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /**
     * Minecraft also treats a damaged damageable stack as unstackable; this stub only looks at the
     * max stack size.
     */
    public boolean isStackable() { return getMaxStackSize() > 1; }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public void limitSize(int maxSize) {
        if (!isEmpty() && getCount() > maxSize) setCount(maxSize);
    }

    /** Uses up items unless the entity never runs out (a creative player). */
    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) shrink(amount);
    }

    // --- data components: this stack's own values first, then the item's defaults

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (components.containsKey(type)) return (T) components.get(type);
        return isEmpty() ? null : getItem().components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** The components set on this stack itself, over the item's defaults. */
    public DataComponentPatch getComponentsPatch() { return new DataComponentPatch(components); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        T old = (T) get(type);
        if (value == null) components.remove(type);
        else components.put(type, value);
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = (T) get(type);
        // Minecraft records the removal so the item's default value is hidden too; here only this
        // stack's own value goes, so get falls back to the default.
        components.remove(type);
        return old;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // --- NBT: {id, count, components}

    public Tag save(HolderLookup.Provider registries, Tag outputTag) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = outputTag instanceof CompoundTag c ? c : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag saved = new CompoundTag();
        components.forEach((type, value) -> encodeComponent(type, value, saved));
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag()); }

    @SuppressWarnings("unchecked")
    private static <T> void encodeComponent(DataComponentType<T> type, Object value, CompoundTag out) {
        if (type.codec() == null) return;
        type.codec().encodeStart(NbtOps.INSTANCE, (T) value).result()
            .ifPresent(tag -> out.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), tag));
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag saved = compound.getCompound("components");
        for (String key : saved.getAllKeys()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.tryParse(key));
            if (type != null && type.codec() != null) decodeComponent(type, saved.get(key), stack);
        }
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static <T> void decodeComponent(DataComponentType<T> type, Tag tag, ItemStack stack) {
        type.codec().parse(NbtOps.INSTANCE, tag).result().ifPresent(value -> stack.set(type, value));
    }

    // --- network: count (0 for empty), then the saved form

    private static void writeOptional(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.getCount());
        // Minecraft sends the item id and component patch with their own stream codecs, not an NBT
        // compound, so these bytes do not match its wire format.
        ByteBufCodecs.COMPOUND_TAG.encode(buf, (CompoundTag) stack.save(buf.registryAccess()));
    }

    private static ItemStack readOptional(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = parse(buf.registryAccess(), ByteBufCodecs.COMPOUND_TAG.decode(buf)).orElseThrow(() -> new DecoderException("Unknown item"));
        stack.setCount(count);
        return stack;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
