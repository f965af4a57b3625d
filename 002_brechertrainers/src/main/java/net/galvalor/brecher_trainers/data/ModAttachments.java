package net.galvalor.brecher_trainers.data;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.galvalor.brecher_trainers.shop.PlayerShopHistoryData;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * NeoForge Data Attachments for Brecher's Trainers.
 * 
 * Current attachments:
 * - LEAGUE_DATA: Stores Pokemon League points and claims for each player
 * - SHOP_HISTORY: Tracks purchase history for skins and other items
 * - TRAINER_SKIN: Stores the player's selected trainer skin
 */
public class ModAttachments {

    /**
     * LEAGUE_DATA and SHOP_HISTORY are built with serializable(), so their data classes must be
     * NBT-serializable. TRAINER_SKIN is written through its codec and defaults to
     * TrainerSkinData.empty() when nothing is stored.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister
            .create(NeoForgeRegistries.ATTACHMENT_TYPES, "brecher_trainers");

    /**
     * Attachment for storing player's League progress data.
     * Includes: League Points, Claims array for weekly rewards
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<LeaguePlayerData>> LEAGUE_DATA = ATTACHMENT_TYPES
            .register("league_data", () -> AttachmentType.serializable(LeaguePlayerData::new).build());

    /**
     * Attachment for storing player's shop purchase history.
     * Used for tracking purchased trainer skins (to unlock cosmetics).
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PlayerShopHistoryData>> SHOP_HISTORY = ATTACHMENT_TYPES
            .register("shop_history", () -> AttachmentType.serializable(PlayerShopHistoryData::new).build());
    
    /**
     * Attachment for storing player's selected trainer skin.
     * Serialized through TrainerSkinData.CODEC.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TrainerSkinData>> TRAINER_SKIN = ATTACHMENT_TYPES
            .register("trainer_skin", () -> AttachmentType.builder(TrainerSkinData::empty)
                    .serialize(TrainerSkinData.CODEC)
                    .build());

    /**
     * Must run on the mod event bus during construction, before the attachment registry is frozen;
     * otherwise the holders never resolve.
     */
    public static void register(IEventBus eventBus) {
        ATTACHMENT_TYPES.register(eventBus);
    }
}
