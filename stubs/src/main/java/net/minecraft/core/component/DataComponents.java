// Stand-in for Minecraft's DataComponents: the vanilla item data kinds the mod reads and writes.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

import java.util.function.Function;

public final class DataComponents {
    private DataComponents() {
    }

    /** Names are saved as their plain text in the stand-in. */
    private static final Codec<Component> TEXT = mapped(Codec.STRING, Component::literal, Component::getString);

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", TEXT);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", TEXT);
    /**
     * An unknown rarity name makes valueOf throw out of decode, where the game's enum codec
     * returns an error result instead.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity", mapped(Codec.STRING, name -> Rarity.valueOf(name.toUpperCase(java.util.Locale.ROOT)), rarity -> rarity.name().toLowerCase(java.util.Locale.ROOT)));
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", mapped(Codec.INT, CustomModelData::new, CustomModelData::value));

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), DataComponentType.<T>builder().persistent(codec).build());
    }

    private static <A, B> Codec<A> mapped(Codec<B> base, Function<B, A> to, Function<A, B> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).map(pair -> Pair.of(to.apply(pair.getFirst()), pair.getSecond()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return base.encode(from.apply(input), ops, prefix); }
        };
    }
}
