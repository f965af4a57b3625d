package net.galvalor.brecher_trainers.registry;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_1299;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_3917;
import net.minecraft.class_4970;
import net.minecraft.class_7923;
import net.minecraft.class_9135;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.CompletionTriggerBlock;
import net.galvalor.brecher_trainers.block.GymAnchorBlock;
import net.galvalor.brecher_trainers.block.GymControllerBlock;
import net.galvalor.brecher_trainers.block.GymLeaderSpawnerBlock;
import net.galvalor.brecher_trainers.block.GymPuzzleBlock;
import net.galvalor.brecher_trainers.block.GymResetEmitterBlock;
import net.galvalor.brecher_trainers.block.GymResetTriggerBlock;
import net.galvalor.brecher_trainers.block.GymRewardDispenserBlock;
import net.galvalor.brecher_trainers.block.GymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.LockedGymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.TrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymAnchorBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymPuzzleBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetEmitterBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.item.BadgeBoxItem;
import net.galvalor.brecher_trainers.item.ConfigWandItem;
import net.galvalor.brecher_trainers.item.GuideBookItem;
import net.galvalor.brecher_trainers.item.GymBadgeItem;
import net.galvalor.brecher_trainers.item.GymLinkerItem;
import net.galvalor.brecher_trainers.item.LeagueVendorSpawnEggItem;
import net.galvalor.brecher_trainers.item.LeagueWandItem;
import net.galvalor.brecher_trainers.item.MasqueradeVisorItem;
import net.galvalor.brecher_trainers.item.OgreponMaskItem;
import net.galvalor.brecher_trainers.item.ResetWandItem;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;

/**
 * Registers all mod content on the Fabric loader.
 * All {@link ModRegistries} suppliers are populated here.
 */
public final class FabricRegistration {

    /**
     * Not instantiable. All state is static and is assigned only by init(), so every field below
     * stays null until init() has run.
     */
    private FabricRegistration() {
    }

    // ── Blocks ──

    private static class_2248 TRAINER_SPAWNER;
    private static class_2248 GYM_TRAINER_SPAWNER;
    private static class_2248 LOCKED_GYM_TRAINER_SPAWNER;
    private static class_2248 GYM_LEADER_SPAWNER;
    private static class_2248 GYM_CONTROLLER;
    private static class_2248 COMPLETION_TRIGGER;
    private static class_2248 GYM_RESET_BLOCK;
    private static class_2248 GYM_PUZZLE_BLOCK;
    private static class_2248 GYM_REWARD_DISPENSER;
    private static class_2248 GYM_RESET_TRIGGER;
    private static class_2248 GYM_ANCHOR;

    // ── Block Items ──

    private static class_1747 TRAINER_SPAWNER_ITEM;
    private static class_1747 GYM_TRAINER_SPAWNER_ITEM;
    private static class_1747 LOCKED_GYM_TRAINER_SPAWNER_ITEM;
    private static class_1747 GYM_LEADER_SPAWNER_ITEM;
    private static class_1747 GYM_CONTROLLER_ITEM;
    private static class_1747 COMPLETION_TRIGGER_ITEM;
    private static class_1747 GYM_RESET_BLOCK_ITEM;
    private static class_1747 GYM_PUZZLE_BLOCK_ITEM;
    private static class_1747 GYM_REWARD_DISPENSER_ITEM;
    private static class_1747 GYM_RESET_TRIGGER_ITEM;
    private static class_1747 GYM_ANCHOR_ITEM;

    // ── Items ──

    private static class_1792 GYM_LINKER;
    private static class_1792 RESET_WAND;
    private static class_1792 LEAGUE_WAND;
    private static class_1792 CONFIG_WAND;
    private static class_1792 MASQUERADE_VISOR;
    private static class_1792 OGREPON_MASK;
    private static class_1792 BADGE_BOX;
    private static class_1792 GYM_BADGE;
    private static class_1792 GUIDE_BOOK;
    private static class_1792 LEAGUE_VENDOR_SPAWN_EGG;

    // ── Entities ──

    private static class_1299<LeagueVendorEntity> LEAGUE_VENDOR_ENTITY;
    private static class_1299<BrecherTrainerEntity> BRECHER_TRAINER_ENTITY;

    // ── Block Entity Types ──

    private static class_2591<GymTrainerSpawnerBlockEntity> GYM_TRAINER_SPAWNER_BE;
    private static class_2591<GymControllerBlockEntity> GYM_CONTROLLER_BE;
    private static class_2591<CompletionTriggerBlockEntity> COMPLETION_TRIGGER_BE;
    private static class_2591<GymResetEmitterBlockEntity> GYM_RESET_BLOCK_BE;
    private static class_2591<GymPuzzleBlockEntity> GYM_PUZZLE_BLOCK_BE;
    private static class_2591<GymRewardDispenserBlockEntity> GYM_REWARD_DISPENSER_BE;
    private static class_2591<GymResetTriggerBlockEntity> GYM_RESET_TRIGGER_BE;
    private static class_2591<GymAnchorBlockEntity> GYM_ANCHOR_BE;

    // ── Menu Types ──

    private static class_3917<GymControllerMenu> GYM_CONTROLLER_MENU;
    private static class_3917<GymRewardDispenserMenu> GYM_REWARD_DISPENSER_MENU;
    private static class_3917<LeagueShopMenu> LEAGUE_SHOP_MENU;
    private static class_3917<GymConfigMenu> GYM_CONFIG_MENU;

    // ── Creative Tabs ──

    private static class_1761 CREATIVE_TAB;

    // ── Registration ──

    public static void init() {
        // ──── Blocks ────
        TRAINER_SPAWNER = registerBlock("trainer_spawner", new TrainerSpawnerBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16005)
                        .method_9632(3.5f).method_29292().method_9626(class_2498.field_23265)
                        .method_50012(class_3619.field_15972)));

        // Blocks are registered first because the block items, the block entity types and the
        // creative tab below read these fields directly. Moving the blocks later would hand null
        // to those calls.
        GYM_TRAINER_SPAWNER = registerBlock("gym_trainer_spawner", new GymTrainerSpawnerBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16023)
                        .method_9629(1.5f, 6.0f).method_29292().method_9626(class_2498.field_27202)
                        .method_50012(class_3619.field_15972).method_22488()));

        // The settings match GYM_TRAINER_SPAWNER exactly; only the block class differs. Both
        // blocks also share one block entity type further down.
        LOCKED_GYM_TRAINER_SPAWNER = registerBlock("locked_gym_trainer_spawner", new LockedGymTrainerSpawnerBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16023)
                        .method_9629(1.5f, 6.0f).method_29292().method_9626(class_2498.field_27202)
                        .method_50012(class_3619.field_15972).method_22488()));

        GYM_LEADER_SPAWNER = registerBlock("gym_leader_spawner", new GymLeaderSpawnerBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16023)
                        .method_9629(2.0f, 6.0f).method_29292().method_9626(class_2498.field_11544)
                        .method_50012(class_3619.field_15972).method_22488()));

        // The lambda ignores the block state, so every state of this block gets the same value,
        // 10. GYM_ANCHOR does the same with 8.
        GYM_CONTROLLER = registerBlock("gym_controller", new GymControllerBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_15983)
                        .method_9629(3.0f, 6.0f).method_29292().method_9626(class_2498.field_11533)
                        .method_50012(class_3619.field_15972).method_9631(state -> 10).method_22488()));

        // Only this block and GYM_RESET_TRIGGER add these three predicate settings, each returning
        // false for every state and position. The other blocks leave them unset.
        COMPLETION_TRIGGER = registerBlock("completion_trigger", new CompletionTriggerBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16023)
                        .method_9629(2.0f, 6.0f).method_29292().method_9626(class_2498.field_11544)
                        .method_50012(class_3619.field_15972).method_22488()
                        .method_26236((state, level, pos) -> false)
                        .method_26245((state, level, pos) -> false)
                        .method_26243((state, level, pos) -> false)));

        GYM_RESET_BLOCK = registerBlock("gym_reset_block", new GymResetEmitterBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16002)
                        .method_9629(2.0f, 6.0f).method_29292().method_9626(class_2498.field_11533)
                        .method_50012(class_3619.field_15972).method_22488()));

        GYM_PUZZLE_BLOCK = registerBlock("gym_puzzle_block", new GymPuzzleBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_15977)
                        .method_9629(2.0f, 6.0f).method_29292().method_9626(class_2498.field_11544)
                        .method_50012(class_3619.field_15972).method_22488()));

        GYM_REWARD_DISPENSER = registerBlock("gym_reward_dispenser", new GymRewardDispenserBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16023)
                        .method_9629(3.5f, 6.0f).method_29292().method_9626(class_2498.field_11544)
                        .method_50012(class_3619.field_15972).method_22488()));

        // Same settings as COMPLETION_TRIGGER, including the three always-false predicates. The
        // two blocks differ only in class and block entity.
        GYM_RESET_TRIGGER = registerBlock("gym_reset_trigger", new GymResetTriggerBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16023)
                        .method_9629(2.0f, 6.0f).method_29292().method_9626(class_2498.field_11544)
                        .method_50012(class_3619.field_15972).method_22488()
                        .method_26236((state, level, pos) -> false)
                        .method_26245((state, level, pos) -> false)
                        .method_26243((state, level, pos) -> false)));

        GYM_ANCHOR = registerBlock("gym_anchor", new GymAnchorBlock(
                class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_15983)
                        .method_9632(3.5f).method_29292().method_9626(class_2498.field_27197)
                        .method_50012(class_3619.field_15972).method_9631(state -> 8).method_22488()));

        // ──── Block Items ────
        TRAINER_SPAWNER_ITEM = registerBlockItem("trainer_spawner", TRAINER_SPAWNER);
        // Each block item is passed the same path as its block, but nothing checks this. A
        // mismatched string would register the item under a different id from its block. The three
        // registries are separate, so a block and its item sharing a path is expected.
        GYM_TRAINER_SPAWNER_ITEM = registerBlockItem("gym_trainer_spawner", GYM_TRAINER_SPAWNER);
        LOCKED_GYM_TRAINER_SPAWNER_ITEM = registerBlockItem("locked_gym_trainer_spawner", LOCKED_GYM_TRAINER_SPAWNER);
        GYM_LEADER_SPAWNER_ITEM = registerBlockItem("gym_leader_spawner", GYM_LEADER_SPAWNER);
        GYM_CONTROLLER_ITEM = registerBlockItem("gym_controller", GYM_CONTROLLER);
        COMPLETION_TRIGGER_ITEM = registerBlockItem("completion_trigger", COMPLETION_TRIGGER);
        GYM_RESET_BLOCK_ITEM = registerBlockItem("gym_reset_block", GYM_RESET_BLOCK);
        GYM_PUZZLE_BLOCK_ITEM = registerBlockItem("gym_puzzle_block", GYM_PUZZLE_BLOCK);
        GYM_REWARD_DISPENSER_ITEM = registerBlockItem("gym_reward_dispenser", GYM_REWARD_DISPENSER);
        GYM_RESET_TRIGGER_ITEM = registerBlockItem("gym_reset_trigger", GYM_RESET_TRIGGER);
        GYM_ANCHOR_ITEM = registerBlockItem("gym_anchor", GYM_ANCHOR);

        // ──── Entities ────
        LEAGUE_VENDOR_ENTITY = class_2378.method_10230(class_7923.field_41177,
                id("league_vendor"),
                class_1299.class_1300.method_5903(LeagueVendorEntity::new, net.minecraft.class_1311.field_17715)
                        .method_17687(0.6f, 1.95f).method_27299(10)
                        .method_5905(class_2960.method_60655("brecher_trainers", "league_vendor").toString()));

        // As with the vendor above, the string given to the final builder call repeats the
        // namespace and path literally instead of using id(). It is the same identifier as the
        // registry key, so renaming one without the other makes them differ.
        BRECHER_TRAINER_ENTITY = class_2378.method_10230(class_7923.field_41177,
                id("brecher_trainer"),
                class_1299.class_1300.method_5903(BrecherTrainerEntity::new, net.minecraft.class_1311.field_17715)
                        .method_17687(0.6f, 1.95f).method_27299(10)
                        .method_5905(class_2960.method_60655("brecher_trainers", "brecher_trainer").toString()));

        // Entity attribute registration (Fabric requires this separately)
        FabricDefaultAttributeRegistry.register(LEAGUE_VENDOR_ENTITY, LeagueVendorEntity.createAttributes());
        // Both attribute registrations read the entity type fields at once, so they must stay
        // after the two entity registrations above.
        FabricDefaultAttributeRegistry.register(BRECHER_TRAINER_ENTITY, BrecherTrainerEntity.createAttributes());

        // ──── Items ────
        GYM_LINKER = registerItem("gym_linker",
                new GymLinkerItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903)));
        RESET_WAND = registerItem("reset_wand",
                new ResetWandItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903)));
        LEAGUE_WAND = registerItem("league_wand",
                new LeagueWandItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903)));
        CONFIG_WAND = registerItem("config_wand",
                new ConfigWandItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903)));
        MASQUERADE_VISOR = registerItem("masquerade_visor",
                new MasqueradeVisorItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903)));
        OGREPON_MASK = registerItem("ogrepon_mask",
                new OgreponMaskItem(new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8903)));
        BADGE_BOX = registerItem("badge_box",
                new BadgeBoxItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907)));
        GYM_BADGE = registerItem("gym_badge",
                new GymBadgeItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907)));
        GUIDE_BOOK = registerItem("guide_book",
                new GuideBookItem(new class_1792.class_1793().method_7889(1)));

        // The entity type is passed as a supplier, so the field is read when the supplier is
        // called, not here. The entity is already registered above, so the supplier returns the
        // registered type.
        LEAGUE_VENDOR_SPAWN_EGG = registerItem("league_vendor_spawn_egg",
                new LeagueVendorSpawnEggItem(() -> LEAGUE_VENDOR_ENTITY,
                        new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8907)));

        // ──── Block Entity Types ────
        GYM_TRAINER_SPAWNER_BE = class_2378.method_10230(class_7923.field_41181, id("gym_trainer_spawner"),
                class_2591.class_2592.method_20528(GymTrainerSpawnerBlockEntity::new,
                        TRAINER_SPAWNER, GYM_TRAINER_SPAWNER, GYM_LEADER_SPAWNER, LOCKED_GYM_TRAINER_SPAWNER)
                        .method_11034(null));

        // The spawner type registered just above is the only one shared by several blocks:
        // TRAINER_SPAWNER, GYM_TRAINER_SPAWNER, GYM_LEADER_SPAWNER and LOCKED_GYM_TRAINER_SPAWNER
        // all use GymTrainerSpawnerBlockEntity. A new spawner variant needing that block entity
        // must be added to that list. Every other type serves exactly one block. All of them read
        // the block fields immediately, so they must follow the block registrations.
        GYM_CONTROLLER_BE = class_2378.method_10230(class_7923.field_41181, id("gym_controller"),
                class_2591.class_2592.method_20528(GymControllerBlockEntity::new, GYM_CONTROLLER)
                        .method_11034(null));

        COMPLETION_TRIGGER_BE = class_2378.method_10230(class_7923.field_41181, id("completion_trigger"),
                class_2591.class_2592.method_20528(CompletionTriggerBlockEntity::new, COMPLETION_TRIGGER)
                        .method_11034(null));

        GYM_RESET_BLOCK_BE = class_2378.method_10230(class_7923.field_41181, id("gym_reset_block"),
                class_2591.class_2592.method_20528(GymResetEmitterBlockEntity::new, GYM_RESET_BLOCK)
                        .method_11034(null));

        GYM_PUZZLE_BLOCK_BE = class_2378.method_10230(class_7923.field_41181, id("gym_puzzle_block"),
                class_2591.class_2592.method_20528(GymPuzzleBlockEntity::new, GYM_PUZZLE_BLOCK)
                        .method_11034(null));

        GYM_REWARD_DISPENSER_BE = class_2378.method_10230(class_7923.field_41181, id("gym_reward_dispenser"),
                class_2591.class_2592.method_20528(GymRewardDispenserBlockEntity::new, GYM_REWARD_DISPENSER)
                        .method_11034(null));

        GYM_RESET_TRIGGER_BE = class_2378.method_10230(class_7923.field_41181, id("gym_reset_trigger"),
                class_2591.class_2592.method_20528(GymResetTriggerBlockEntity::new, GYM_RESET_TRIGGER)
                        .method_11034(null));

        GYM_ANCHOR_BE = class_2378.method_10230(class_7923.field_41181, id("gym_anchor"),
                class_2591.class_2592.method_20528(GymAnchorBlockEntity::new, GYM_ANCHOR)
                        .method_11034(null));

        // ──── Menu Types ────
        GYM_CONTROLLER_MENU = class_2378.method_10230(class_7923.field_41187, id("gym_controller"),
                new ExtendedScreenHandlerType<>((syncId, inventory, data) ->
                        new GymControllerMenu(syncId, inventory, data),
                        class_2338.field_48404));

        // The codec given to each menu type carries the open data, and the factory lambda receives
        // that decoded value. The codec must decode the same type the menu's constructor or
        // factory takes in data. Changing one side without the other breaks opening that menu.
        GYM_REWARD_DISPENSER_MENU = class_2378.method_10230(class_7923.field_41187, id("gym_reward_dispenser"),
                new ExtendedScreenHandlerType<>((syncId, inventory, data) ->
                        new GymRewardDispenserMenu(syncId, inventory, data),
                        GymRewardDispenserMenu.OpenData.STREAM_CODEC));

        // This menu reuses the "league_shop" path, which no block or item uses. The other three
        // menu paths match block paths, which is allowed because menus have their own registry.
        LEAGUE_SHOP_MENU = class_2378.method_10230(class_7923.field_41187, id("league_shop"),
                new ExtendedScreenHandlerType<>((syncId, inventory, data) ->
                        new LeagueShopMenu(syncId, inventory, data),
                        class_9135.field_49675));

        // Unlike the other three, this menu type builds its menu through
        // GymConfigMenu.createClient rather than a constructor. A change to that factory's
        // parameters must still match the codec here.
        GYM_CONFIG_MENU = class_2378.method_10230(class_7923.field_41187, id("gym_config"),
                new ExtendedScreenHandlerType<>((syncId, inventory, data) ->
                        GymConfigMenu.createClient(syncId, inventory, data),
                        class_2338.field_48404));

        // ──── Creative Tab ────
        CREATIVE_TAB = class_2378.method_10230(class_7923.field_44687, id("brecher_trainers"),
                class_1761.method_47307(class_1761.class_7915.field_41049, 0)
                        .method_47321(class_2561.method_43471("itemGroup.brecher_trainers"))
                        .method_47320(() -> new class_1799(GYM_CONTROLLER))
                        .method_47317((parameters, output) -> {
                            // Display order in the tab comes from this list, not from registration
                            // order. For example, GYM_ANCHOR follows GYM_CONTROLLER here although
                            // it is registered last. Content appears in the tab only if it is
                            // added here. Blocks are passed directly, not their block item fields.
                            // The icon supplier above reads GYM_CONTROLLER only when the icon is
                            // built.
                            output.method_45421(TRAINER_SPAWNER);
                            output.method_45421(GYM_TRAINER_SPAWNER);
                            output.method_45421(LOCKED_GYM_TRAINER_SPAWNER);
                            output.method_45421(GYM_LEADER_SPAWNER);
                            output.method_45421(GYM_CONTROLLER);
                            output.method_45421(GYM_ANCHOR);
                            output.method_45421(COMPLETION_TRIGGER);
                            output.method_45421(GYM_RESET_BLOCK);
                            output.method_45421(GYM_RESET_TRIGGER);
                            output.method_45421(GYM_PUZZLE_BLOCK);
                            output.method_45421(GYM_REWARD_DISPENSER);
                            output.method_45421(GYM_LINKER);
                            output.method_45421(RESET_WAND);
                            output.method_45421(OGREPON_MASK);
                            output.method_45421(BADGE_BOX);
                            output.method_45421(GYM_BADGE);
                            output.method_45421(GUIDE_BOOK);
                            output.method_45421(MASQUERADE_VISOR);
                            output.method_45421(LEAGUE_WAND);
                            output.method_45421(CONFIG_WAND);
                            output.method_45421(LEAGUE_VENDOR_SPAWN_EGG);
                        })
                        .method_47324());

        // ──── Populate ModRegistries ────
        ModRegistries.TRAINER_SPAWNER_BLOCK.set(() -> TRAINER_SPAWNER);
        // Each supplier reads its static field on every call rather than capturing the value now.
        // Where these set calls sit inside init() therefore does not change what they return, as
        // long as nothing calls a supplier before init() completes.
        ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.set(() -> GYM_TRAINER_SPAWNER);
        ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.set(() -> LOCKED_GYM_TRAINER_SPAWNER);
        ModRegistries.GYM_LEADER_SPAWNER_BLOCK.set(() -> GYM_LEADER_SPAWNER);
        ModRegistries.GYM_CONTROLLER_BLOCK.set(() -> GYM_CONTROLLER);
        ModRegistries.COMPLETION_TRIGGER_BLOCK.set(() -> COMPLETION_TRIGGER);
        ModRegistries.GYM_RESET_BLOCK.set(() -> GYM_RESET_BLOCK);
        ModRegistries.GYM_PUZZLE_BLOCK.set(() -> GYM_PUZZLE_BLOCK);
        ModRegistries.GYM_REWARD_DISPENSER_BLOCK.set(() -> GYM_REWARD_DISPENSER);
        ModRegistries.GYM_RESET_TRIGGER_BLOCK.set(() -> GYM_RESET_TRIGGER);
        ModRegistries.GYM_ANCHOR_BLOCK.set(() -> GYM_ANCHOR);

        ModRegistries.GYM_TRAINER_SPAWNER_BE.set(() -> GYM_TRAINER_SPAWNER_BE);
        ModRegistries.GYM_CONTROLLER_BE.set(() -> GYM_CONTROLLER_BE);
        ModRegistries.COMPLETION_TRIGGER_BE.set(() -> COMPLETION_TRIGGER_BE);
        ModRegistries.GYM_RESET_BLOCK_BE.set(() -> GYM_RESET_BLOCK_BE);
        ModRegistries.GYM_PUZZLE_BLOCK_BE.set(() -> GYM_PUZZLE_BLOCK_BE);
        ModRegistries.GYM_REWARD_DISPENSER_BE.set(() -> GYM_REWARD_DISPENSER_BE);
        ModRegistries.GYM_RESET_TRIGGER_BE.set(() -> GYM_RESET_TRIGGER_BE);
        ModRegistries.GYM_ANCHOR_BE.set(() -> GYM_ANCHOR_BE);

        ModRegistries.GYM_CONTROLLER_MENU.set(() -> GYM_CONTROLLER_MENU);
        ModRegistries.GYM_REWARD_DISPENSER_MENU.set(() -> GYM_REWARD_DISPENSER_MENU);
        ModRegistries.LEAGUE_SHOP_MENU.set(() -> LEAGUE_SHOP_MENU);
        ModRegistries.GYM_CONFIG_MENU.set(() -> GYM_CONFIG_MENU);

        ModRegistries.LEAGUE_VENDOR_ENTITY.set(() -> LEAGUE_VENDOR_ENTITY);
        ModRegistries.BRECHER_TRAINER_ENTITY.set(() -> BRECHER_TRAINER_ENTITY);

        ModRegistries.CREATIVE_TAB.set(() -> CREATIVE_TAB);

        ModRegistries.TRAINER_SPAWNER_ITEM.set(() -> TRAINER_SPAWNER_ITEM);
        ModRegistries.GYM_TRAINER_SPAWNER_ITEM.set(() -> GYM_TRAINER_SPAWNER_ITEM);
        ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_ITEM.set(() -> LOCKED_GYM_TRAINER_SPAWNER_ITEM);
        ModRegistries.GYM_LEADER_SPAWNER_ITEM.set(() -> GYM_LEADER_SPAWNER_ITEM);
        ModRegistries.GYM_CONTROLLER_ITEM.set(() -> GYM_CONTROLLER_ITEM);
        ModRegistries.COMPLETION_TRIGGER_ITEM.set(() -> COMPLETION_TRIGGER_ITEM);
        ModRegistries.GYM_RESET_BLOCK_ITEM.set(() -> GYM_RESET_BLOCK_ITEM);
        ModRegistries.GYM_PUZZLE_BLOCK_ITEM.set(() -> GYM_PUZZLE_BLOCK_ITEM);
        ModRegistries.GYM_REWARD_DISPENSER_ITEM.set(() -> GYM_REWARD_DISPENSER_ITEM);
        ModRegistries.GYM_RESET_TRIGGER_ITEM.set(() -> GYM_RESET_TRIGGER_ITEM);
        ModRegistries.GYM_ANCHOR_ITEM.set(() -> GYM_ANCHOR_ITEM);

        ModRegistries.GYM_LINKER.set(() -> GYM_LINKER);
        ModRegistries.RESET_WAND.set(() -> RESET_WAND);
        ModRegistries.LEAGUE_WAND.set(() -> LEAGUE_WAND);
        ModRegistries.CONFIG_WAND.set(() -> CONFIG_WAND);
        ModRegistries.MASQUERADE_VISOR.set(() -> MASQUERADE_VISOR);
        ModRegistries.OGREPON_MASK.set(() -> OGREPON_MASK);
        ModRegistries.BADGE_BOX.set(() -> BADGE_BOX);
        ModRegistries.GYM_BADGE.set(() -> GYM_BADGE);
        ModRegistries.GUIDE_BOOK.set(() -> GUIDE_BOOK);
        ModRegistries.LEAGUE_VENDOR_SPAWN_EGG.set(() -> LEAGUE_VENDOR_SPAWN_EGG);

        // These counts are literal text and are not computed from the registrations. They must be
        // edited by hand when content is added or removed. Currently 11 + 11 + 10 + 8 + 4 + 2 + 1
        // = 47 registrations.
        Constants.LOG.info("Fabric registration complete: "
                + "11 blocks, 11 block items, 10 items, 8 block entities, 4 menus, 2 entities, 1 creative tab");
    }

    // ── Helpers ──

    private static class_2960 id(String name) {
        // Every key registered here, apart from the entity builder strings, gets its namespace
        // from this helper. The name is used as the path.
        return class_2960.method_60655("brecher_trainers", name);
    }

    private static class_2248 registerBlock(String name, class_2248 block) {
        // Returns the same block instance it was given, so the caller's field holds the registered
        // object.
        return class_2378.method_10230(class_7923.field_41175, id(name), block);
    }

    private static class_1792 registerItem(String name, class_1792 item) {
        // Unlike registerBlockItem, the caller builds the item and chooses its settings.
        return class_2378.method_10230(class_7923.field_41178, id(name), item);
    }

    private static class_1747 registerBlockItem(String name, class_2248 block) {
        // Block items always get default, empty settings here. Any per-item setting for a block
        // item would have to be added in this helper.
        class_1747 item = new class_1747(block, new class_1792.class_1793());
        return class_2378.method_10230(class_7923.field_41178, id(name), item);
    }
}
