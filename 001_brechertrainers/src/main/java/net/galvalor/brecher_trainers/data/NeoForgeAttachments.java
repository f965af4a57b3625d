/*
 * Declares three per-player attachment types under the "brecher_trainers" namespace (league
 * progress, shop history and a cosmetic trainer skin), each stored as a CompoundTag. The builders
 * sit inside suppliers, so nothing is built until register hooks the deferred register to the mod
 * event bus. League data and shop history carry copyOnDeath, so they survive respawn; the skin
 * does not. Each reader builds a fresh default value and fills it from the tag rather than
 * changing the value already attached.
 */
package net.galvalor.brecher_trainers.data;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.shop.PlayerShopHistoryData;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * NeoForge Attachment Types for persisted player data
 */
public class NeoForgeAttachments {
    /**
     * Holds the three lazy registrations below; the holders resolve only after register has run on
     * the mod bus.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "brecher_trainers");

    /**
     * League player data attachment
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<LeaguePlayerData>> LEAGUE_DATA =
        ATTACHMENT_TYPES.register("league_data", () -> AttachmentType.builder(() -> new LeaguePlayerData())
            .serialize(new IAttachmentSerializer<CompoundTag, LeaguePlayerData>() {
                // Delegates to the data class's own NBT form, so its tag layout is defined there.
                @Override
                public CompoundTag write(LeaguePlayerData data, HolderLookup.Provider provider) {
                    return data.serializeNBT(provider);
                }

                @Override
                public LeaguePlayerData read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
                    // The default object comes first because deserializeNBT fills an existing
                    // instance instead of returning a new one.
                    LeaguePlayerData d = new LeaguePlayerData();
                    // Arguments go as provider then tag, the reverse of the order read receives
                    // them.
                    d.deserializeNBT(provider, tag);
                    return d;
                }
            }).copyOnDeath() // Copy data when player dies and respawns
            .build());

    /**
     * Per-player shop history.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PlayerShopHistoryData>> SHOP_HISTORY =
        ATTACHMENT_TYPES.register("shop_history", () -> AttachmentType.builder(() -> new PlayerShopHistoryData())
            .serialize(new IAttachmentSerializer<CompoundTag, PlayerShopHistoryData>() {
                // Same write pattern as league data; the registry provider is passed through for
                // contents that need lookups.
                @Override
                public CompoundTag write(PlayerShopHistoryData data, HolderLookup.Provider provider) {
                    return data.serializeNBT(provider);
                }

                @Override
                public PlayerShopHistoryData read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
                    // As with league data, build the default and then overwrite it from the tag.
                    PlayerShopHistoryData d = new PlayerShopHistoryData();
                    d.deserializeNBT(provider, tag);
                    return d;
                }
            }).copyOnDeath()
            .build());

    /**
     * Cosmetic trainer skin.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TrainerSkinData>> TRAINER_SKIN =
        ATTACHMENT_TYPES.register("trainer_skin", () -> AttachmentType.builder(TrainerSkinData::empty)
            .serialize(new IAttachmentSerializer<CompoundTag, TrainerSkinData>() {
                @Override
                public CompoundTag write(TrainerSkinData data, HolderLookup.Provider provider) {
                    // Skin serialization needs no registry lookups, so the provider is ignored
                    // here.
                    return data.toNbt();
                }

                @Override
                public TrainerSkinData read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
                    // Only unchecked failures from fromNbt are caught; any other error still
                    // propagates to the caller.
                    try {
                        return TrainerSkinData.fromNbt(tag);
                    } catch (RuntimeException invalid) {
                        // Keep the rest of the profile loading and fall back to an empty skin.
                        Constants.LOG.warn("Discarding invalid persisted trainer skin: {}", invalid.getMessage());
                        // The fallback matches the attachment's default supplier, so a discarded
                        // skin looks the same as one never set.
                        return TrainerSkinData.empty();
                    }
                }
            }).build());

    /**
     * Register all attachment types
     */
    public static void register(IEventBus modEventBus) {
        // Must be called with the mod bus during startup, or reading any holder above has no
        // registered type to return.
        ATTACHMENT_TYPES.register(modEventBus);
    }
}
