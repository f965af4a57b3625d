/*
 * Creates every block, block item, entity type, item, block entity type, menu type and the
 * creative tab, and registers each with the game's built-in registries under the
 * "brecher_trainers" namespace. Everything happens inside init(), in a fixed order: blocks first,
 * because block items, block entity types and the tab all hold the block instances. The static
 * fields are the shared state. init writes them, and then they are read by the tab's display
 * callback and by the lambdas passed to ModRegistries. Those lambdas read a field when they are
 * called, not when they are created, so they return null if called before init has assigned it.
 */
package net.galvalor.brecher_trainers.registry;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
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
     * The constructor is private because every member is static, so there is nothing to
     * instantiate.
     */
    private FabricRegistration() {
    }

    // ── Blocks ──

    private static Block TRAINER_SPAWNER;
    /**
     * Each block field is null until init assigns it. This one shares its block entity type with
     * three other spawner blocks, as set up in the block entity section below.
     */
    private static Block GYM_TRAINER_SPAWNER;
    private static Block LOCKED_GYM_TRAINER_SPAWNER;
    private static Block GYM_LEADER_SPAWNER;
    private static Block GYM_CONTROLLER;
    private static Block COMPLETION_TRIGGER;
    private static Block GYM_RESET_BLOCK;
    private static Block GYM_PUZZLE_BLOCK;
    private static Block GYM_REWARD_DISPENSER;
    private static Block GYM_RESET_TRIGGER;
    private static Block GYM_ANCHOR;

    // ── Block Items ──

    private static BlockItem TRAINER_SPAWNER_ITEM;
    /**
     * Each block item field holds the BlockItem that registerBlockItem creates for the block with
     * the same name.
     */
    private static BlockItem GYM_TRAINER_SPAWNER_ITEM;
    private static BlockItem LOCKED_GYM_TRAINER_SPAWNER_ITEM;
    private static BlockItem GYM_LEADER_SPAWNER_ITEM;
    private static BlockItem GYM_CONTROLLER_ITEM;
    private static BlockItem COMPLETION_TRIGGER_ITEM;
    private static BlockItem GYM_RESET_BLOCK_ITEM;
    private static BlockItem GYM_PUZZLE_BLOCK_ITEM;
    private static BlockItem GYM_REWARD_DISPENSER_ITEM;
    private static BlockItem GYM_RESET_TRIGGER_ITEM;
    private static BlockItem GYM_ANCHOR_ITEM;

    // ── Items ──

    private static Item GYM_LINKER;
    /**
     * Each item is registered by registerItem and later exposed through ModRegistries under a
     * constant with the same name.
     */
    private static Item RESET_WAND;
    private static Item LEAGUE_WAND;
    private static Item CONFIG_WAND;
    private static Item MASQUERADE_VISOR;
    private static Item OGREPON_MASK;
    private static Item BADGE_BOX;
    private static Item GYM_BADGE;
    private static Item GUIDE_BOOK;
    private static Item LEAGUE_VENDOR_SPAWN_EGG;

    // ── Entities ──

    private static EntityType<LeagueVendorEntity> LEAGUE_VENDOR_ENTITY;
    /**
     * Each of the two entity types also has a default attribute set registered right after it is
     * built.
     */
    private static EntityType<BrecherTrainerEntity> BRECHER_TRAINER_ENTITY;

    // ── Block Entity Types ──

    private static BlockEntityType<GymTrainerSpawnerBlockEntity> GYM_TRAINER_SPAWNER_BE;
    /**
     * Each field holds a block entity type that names the blocks allowed to host it. The first
     * type covers four spawner blocks, and each of the others covers exactly one block.
     */
    private static BlockEntityType<GymControllerBlockEntity> GYM_CONTROLLER_BE;
    private static BlockEntityType<CompletionTriggerBlockEntity> COMPLETION_TRIGGER_BE;
    private static BlockEntityType<GymResetEmitterBlockEntity> GYM_RESET_BLOCK_BE;
    private static BlockEntityType<GymPuzzleBlockEntity> GYM_PUZZLE_BLOCK_BE;
    private static BlockEntityType<GymRewardDispenserBlockEntity> GYM_REWARD_DISPENSER_BE;
    private static BlockEntityType<GymResetTriggerBlockEntity> GYM_RESET_TRIGGER_BE;
    private static BlockEntityType<GymAnchorBlockEntity> GYM_ANCHOR_BE;

    // ── Menu Types ──

    private static MenuType<GymControllerMenu> GYM_CONTROLLER_MENU;
    /**
     * Each menu type is a Fabric ExtendedScreenHandlerType. The client-side factory gets the data
     * that was decoded with the codec given at registration, so the server has to send data of
     * that same shape when it opens the menu.
     */
    private static MenuType<GymRewardDispenserMenu> GYM_REWARD_DISPENSER_MENU;
    private static MenuType<LeagueShopMenu> LEAGUE_SHOP_MENU;
    private static MenuType<GymConfigMenu> GYM_CONFIG_MENU;

    // ── Creative Tabs ──

    private static CreativeModeTab CREATIVE_TAB;

    // ── Registration ──

    public static void init() {
        // ──── Blocks ────
        TRAINER_SPAWNER = registerBlock("trainer_spawner", new TrainerSpawnerBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL)
                        .strength(3.5f).requiresCorrectToolForDrops().sound(SoundType.LODESTONE)
                        .pushReaction(PushReaction.BLOCK)));

        // The two-argument strength sets break time and blast resistance separately, so this block
        // takes 1.5 to mine and resists explosions at 6.0. The single-argument call above uses 3.5
        // for both. PushReaction.BLOCK stops pistons from moving the block, and noOcclusion keeps
        // it from hiding the faces of its neighbours.
        GYM_TRAINER_SPAWNER = registerBlock("gym_trainer_spawner", new GymTrainerSpawnerBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .strength(1.5f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.TUFF)
                        .pushReaction(PushReaction.BLOCK).noOcclusion()));

        // The properties match the unlocked spawner exactly. Only the block class differs, and
        // both variants share the spawner block entity type.
        LOCKED_GYM_TRAINER_SPAWNER = registerBlock("locked_gym_trainer_spawner", new LockedGymTrainerSpawnerBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .strength(1.5f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.TUFF)
                        .pushReaction(PushReaction.BLOCK).noOcclusion()));

        // This uses the same shape as the other spawners but with a slightly higher break time of
        // 2.0 and the plain stone sound.
        GYM_LEADER_SPAWNER = registerBlock("gym_leader_spawner", new GymLeaderSpawnerBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE)
                        .pushReaction(PushReaction.BLOCK).noOcclusion()));

        // The light lambda ignores its state argument, so every state of the controller gives off
        // light level 10. This block is also the creative tab's icon.
        GYM_CONTROLLER = registerBlock("gym_controller", new GymControllerBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.DIAMOND)
                        .strength(3.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                        .pushReaction(PushReaction.BLOCK).lightLevel(state -> 10).noOcclusion()));

        // The three false predicates make the block carry no redstone power through itself, not
        // count as blocking view, and not suffocate entities inside it.
        COMPLETION_TRIGGER = registerBlock("completion_trigger", new CompletionTriggerBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE)
                        .pushReaction(PushReaction.BLOCK).noOcclusion()
                        .isRedstoneConductor((state, level, pos) -> false)
                        .isViewBlocking((state, level, pos) -> false)
                        .isSuffocating((state, level, pos) -> false)));

        // The id and field use "reset block", while the block and block entity classes are the
        // emitter types. Both names refer to the same registration.
        GYM_RESET_BLOCK = registerBlock("gym_reset_block", new GymResetEmitterBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.FIRE)
                        .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                        .pushReaction(PushReaction.BLOCK).noOcclusion()));

        // Puzzle blocks use the brown map colour and otherwise share the stone, 2.0/6.0 profile of
        // the trigger blocks.
        GYM_PUZZLE_BLOCK = registerBlock("gym_puzzle_block", new GymPuzzleBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_BROWN)
                        .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE)
                        .pushReaction(PushReaction.BLOCK).noOcclusion()));

        // The dispenser is the hardest of the stone-profile blocks to break, at 3.5, while keeping
        // 6.0 blast resistance.
        GYM_REWARD_DISPENSER = registerBlock("gym_reward_dispenser", new GymRewardDispenserBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .strength(3.5f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE)
                        .pushReaction(PushReaction.BLOCK).noOcclusion()));

        // These are the same non-conducting, non-view-blocking, non-suffocating predicates as the
        // completion trigger.
        GYM_RESET_TRIGGER = registerBlock("gym_reset_trigger", new GymResetTriggerBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE)
                        .pushReaction(PushReaction.BLOCK).noOcclusion()
                        .isRedstoneConductor((state, level, pos) -> false)
                        .isViewBlocking((state, level, pos) -> false)
                        .isSuffocating((state, level, pos) -> false)));

        // The anchor emits light level 8 for every state, uses the amethyst sound, and like the
        // trainer spawner takes one strength value for both hardness and resistance.
        GYM_ANCHOR = registerBlock("gym_anchor", new GymAnchorBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.DIAMOND)
                        .strength(3.5f).requiresCorrectToolForDrops().sound(SoundType.AMETHYST)
                        .pushReaction(PushReaction.BLOCK).lightLevel(state -> 8).noOcclusion()));

        // ──── Block Items ────
        TRAINER_SPAWNER_ITEM = registerBlockItem("trainer_spawner", TRAINER_SPAWNER);
        // Each block item reuses its block's name, so the block and its item share one id, for
        // example brecher_trainers:gym_trainer_spawner. This works because blocks and items live
        // in separate registries.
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
        LEAGUE_VENDOR_ENTITY = Registry.register(BuiltInRegistries.ENTITY_TYPE,
                id("league_vendor"),
                EntityType.Builder.of(LeagueVendorEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                        .sized(0.6f, 1.95f).clientTrackingRange(10)
                        .build(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "league_vendor").toString()));

        // Both entity types are MISC category with a 0.6 by 1.95 hitbox and a client tracking
        // range of 10. The string given to build repeats the namespace and path rather than
        // calling id().
        BRECHER_TRAINER_ENTITY = Registry.register(BuiltInRegistries.ENTITY_TYPE,
                id("brecher_trainer"),
                EntityType.Builder.of(BrecherTrainerEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                        .sized(0.6f, 1.95f).clientTrackingRange(10)
                        .build(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "brecher_trainer").toString()));

        // Entity attribute registration (Fabric requires this separately)
        FabricDefaultAttributeRegistry.register(LEAGUE_VENDOR_ENTITY, LeagueVendorEntity.createAttributes());
        // Each entity type gets the attribute set built by its class's createAttributes. This has
        // to happen during init, before any of these entities is created.
        FabricDefaultAttributeRegistry.register(BRECHER_TRAINER_ENTITY, BrecherTrainerEntity.createAttributes());

        // ──── Items ────
        GYM_LINKER = registerItem("gym_linker",
                new GymLinkerItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        // The tool-like items stack to 1 and show the rare rarity colour.
        RESET_WAND = registerItem("reset_wand",
                new ResetWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        LEAGUE_WAND = registerItem("league_wand",
                new LeagueWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        CONFIG_WAND = registerItem("config_wand",
                new ConfigWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        MASQUERADE_VISOR = registerItem("masquerade_visor",
                new MasqueradeVisorItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        // The mask is the only rare item allowed to stack, up to 16 per slot.
        OGREPON_MASK = registerItem("ogrepon_mask",
                new OgreponMaskItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
        BADGE_BOX = registerItem("badge_box",
                new BadgeBoxItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
        GYM_BADGE = registerItem("gym_badge",
                new GymBadgeItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
        // No rarity is given here, so the guide book keeps the default common rarity.
        GUIDE_BOOK = registerItem("guide_book",
                new GuideBookItem(new Item.Properties().stacksTo(1)));

        // The entity type is passed as a supplier that reads the field when it is called. The
        // field was already assigned in the entity section above, so the supplier returns the
        // registered type.
        LEAGUE_VENDOR_SPAWN_EGG = registerItem("league_vendor_spawn_egg",
                new LeagueVendorSpawnEggItem(() -> LEAGUE_VENDOR_ENTITY,
                        new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

        // ──── Block Entity Types ────
        GYM_TRAINER_SPAWNER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("gym_trainer_spawner"),
                BlockEntityType.Builder.of(GymTrainerSpawnerBlockEntity::new,
                        TRAINER_SPAWNER, GYM_TRAINER_SPAWNER, GYM_LEADER_SPAWNER, LOCKED_GYM_TRAINER_SPAWNER)
                        .build(null));

        // Passing null to build means no data-fixer type is attached to the block entity type.
        // Every block entity registration here does the same.
        GYM_CONTROLLER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("gym_controller"),
                BlockEntityType.Builder.of(GymControllerBlockEntity::new, GYM_CONTROLLER)
                        .build(null));

        COMPLETION_TRIGGER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("completion_trigger"),
                BlockEntityType.Builder.of(CompletionTriggerBlockEntity::new, COMPLETION_TRIGGER)
                        .build(null));

        GYM_RESET_BLOCK_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("gym_reset_block"),
                BlockEntityType.Builder.of(GymResetEmitterBlockEntity::new, GYM_RESET_BLOCK)
                        .build(null));

        GYM_PUZZLE_BLOCK_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("gym_puzzle_block"),
                BlockEntityType.Builder.of(GymPuzzleBlockEntity::new, GYM_PUZZLE_BLOCK)
                        .build(null));

        GYM_REWARD_DISPENSER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("gym_reward_dispenser"),
                BlockEntityType.Builder.of(GymRewardDispenserBlockEntity::new, GYM_REWARD_DISPENSER)
                        .build(null));

        GYM_RESET_TRIGGER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("gym_reset_trigger"),
                BlockEntityType.Builder.of(GymResetTriggerBlockEntity::new, GYM_RESET_TRIGGER)
                        .build(null));

        GYM_ANCHOR_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("gym_anchor"),
                BlockEntityType.Builder.of(GymAnchorBlockEntity::new, GYM_ANCHOR)
                        .build(null));

        // ──── Menu Types ────
        GYM_CONTROLLER_MENU = Registry.register(BuiltInRegistries.MENU, id("gym_controller"),
                new ExtendedScreenHandlerType<>((syncId, inventory, data) ->
                        new GymControllerMenu(syncId, inventory, data),
                        BlockPos.STREAM_CODEC));

        // This menu decodes the dispenser's own OpenData codec rather than a plain position, so
        // the opener must send that structure.
        GYM_REWARD_DISPENSER_MENU = Registry.register(BuiltInRegistries.MENU, id("gym_reward_dispenser"),
                new ExtendedScreenHandlerType<>((syncId, inventory, data) ->
                        new GymRewardDispenserMenu(syncId, inventory, data),
                        GymRewardDispenserMenu.OpenData.STREAM_CODEC));

        // The league shop menu gets a single integer from the server, decoded with the int codec,
        // instead of a block position.
        LEAGUE_SHOP_MENU = Registry.register(BuiltInRegistries.MENU, id("league_shop"),
                new ExtendedScreenHandlerType<>((syncId, inventory, data) ->
                        new LeagueShopMenu(syncId, inventory, data),
                        ByteBufCodecs.INT));

        // This menu builds its client instance through the static createClient factory rather than
        // a constructor, and gets a block position as its data.
        GYM_CONFIG_MENU = Registry.register(BuiltInRegistries.MENU, id("gym_config"),
                new ExtendedScreenHandlerType<>((syncId, inventory, data) ->
                        GymConfigMenu.createClient(syncId, inventory, data),
                        BlockPos.STREAM_CODEC));

        // ──── Creative Tab ────
        CREATIVE_TAB = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id("brecher_trainers"),
                CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                        .title(Component.translatable("itemGroup.brecher_trainers"))
                        .icon(() -> new ItemStack(GYM_CONTROLLER))
                        .displayItems((parameters, output) -> {
                            // displayItems runs when the tab's contents are built, after init has
                            // assigned every field. The order of the accept calls is the display
                            // order, so the anchor appears right after the controller even though
                            // it was registered last. Passing a block shows its registered block
                            // item.
                            output.accept(TRAINER_SPAWNER);
                            output.accept(GYM_TRAINER_SPAWNER);
                            output.accept(LOCKED_GYM_TRAINER_SPAWNER);
                            output.accept(GYM_LEADER_SPAWNER);
                            output.accept(GYM_CONTROLLER);
                            output.accept(GYM_ANCHOR);
                            output.accept(COMPLETION_TRIGGER);
                            output.accept(GYM_RESET_BLOCK);
                            output.accept(GYM_RESET_TRIGGER);
                            output.accept(GYM_PUZZLE_BLOCK);
                            output.accept(GYM_REWARD_DISPENSER);
                            // After the eleven blocks come the ten items. Their order here does
                            // not match their registration order, so a new item goes wherever it
                            // should appear in the tab.
                            output.accept(GYM_LINKER);
                            output.accept(RESET_WAND);
                            output.accept(OGREPON_MASK);
                            output.accept(BADGE_BOX);
                            output.accept(GYM_BADGE);
                            output.accept(GUIDE_BOOK);
                            output.accept(MASQUERADE_VISOR);
                            output.accept(LEAGUE_WAND);
                            output.accept(CONFIG_WAND);
                            // The spawn egg is the last entry, which makes 21 entries in total: 11
                            // block items and 10 items.
                            output.accept(LEAGUE_VENDOR_SPAWN_EGG);
                        })
                        .build());

        // ──── Populate ModRegistries ────
        ModRegistries.TRAINER_SPAWNER_BLOCK.set(() -> TRAINER_SPAWNER);
        // Each ModRegistries slot gets a lambda that returns the matching static field, so code
        // outside this class can reach the registered objects without depending on the loader.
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

        // The block entity types are handed over the same way. The first one is the type shared by
        // the four spawner blocks.
        ModRegistries.GYM_TRAINER_SPAWNER_BE.set(() -> GYM_TRAINER_SPAWNER_BE);
        ModRegistries.GYM_CONTROLLER_BE.set(() -> GYM_CONTROLLER_BE);
        ModRegistries.COMPLETION_TRIGGER_BE.set(() -> COMPLETION_TRIGGER_BE);
        ModRegistries.GYM_RESET_BLOCK_BE.set(() -> GYM_RESET_BLOCK_BE);
        ModRegistries.GYM_PUZZLE_BLOCK_BE.set(() -> GYM_PUZZLE_BLOCK_BE);
        ModRegistries.GYM_REWARD_DISPENSER_BE.set(() -> GYM_REWARD_DISPENSER_BE);
        ModRegistries.GYM_RESET_TRIGGER_BE.set(() -> GYM_RESET_TRIGGER_BE);
        ModRegistries.GYM_ANCHOR_BE.set(() -> GYM_ANCHOR_BE);

        // All four menu types are exposed so that shared code can open them without referring to
        // the Fabric-specific handler type.
        ModRegistries.GYM_CONTROLLER_MENU.set(() -> GYM_CONTROLLER_MENU);
        ModRegistries.GYM_REWARD_DISPENSER_MENU.set(() -> GYM_REWARD_DISPENSER_MENU);
        ModRegistries.LEAGUE_SHOP_MENU.set(() -> LEAGUE_SHOP_MENU);
        ModRegistries.GYM_CONFIG_MENU.set(() -> GYM_CONFIG_MENU);

        // Both entity types are exposed here. The spawn egg above already holds its own supplier
        // for the vendor type.
        ModRegistries.LEAGUE_VENDOR_ENTITY.set(() -> LEAGUE_VENDOR_ENTITY);
        ModRegistries.BRECHER_TRAINER_ENTITY.set(() -> BRECHER_TRAINER_ENTITY);

        // The creative tab is exposed like everything else, even though it is only needed after
        // registration.
        ModRegistries.CREATIVE_TAB.set(() -> CREATIVE_TAB);

        // The block items are handed over separately from their blocks because they are distinct
        // objects in a different registry.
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

        // All ten standalone items are exposed, one slot for each field declared in the items
        // section.
        ModRegistries.GYM_LINKER.set(() -> GYM_LINKER);
        ModRegistries.RESET_WAND.set(() -> RESET_WAND);
        ModRegistries.LEAGUE_WAND.set(() -> LEAGUE_WAND);
        ModRegistries.CONFIG_WAND.set(() -> CONFIG_WAND);
        ModRegistries.MASQUERADE_VISOR.set(() -> MASQUERADE_VISOR);
        ModRegistries.OGREPON_MASK.set(() -> OGREPON_MASK);
        ModRegistries.BADGE_BOX.set(() -> BADGE_BOX);
        ModRegistries.GYM_BADGE.set(() -> GYM_BADGE);
        ModRegistries.GUIDE_BOOK.set(() -> GUIDE_BOOK);
        // The spawn egg is the last assignment, so by the time the log line below runs, every
        // ModRegistries slot listed here has been given its lambda.
        ModRegistries.LEAGUE_VENDOR_SPAWN_EGG.set(() -> LEAGUE_VENDOR_SPAWN_EGG);

        // The counts in this message are literal text, not computed. Right now they match: 11
        // blocks, 11 block items, 10 items, 8 block entity types, 4 menus, 2 entity types and 1
        // tab. Adding or removing a registration means editing this string by hand.
        Constants.LOG.info("Fabric registration complete: "
                + "11 blocks, 11 block items, 10 items, 8 block entities, 4 menus, 2 entities, 1 creative tab");
    }

    // ── Helpers ──

    private static ResourceLocation id(String name) {
        // Every id used in this class goes through here, except the two entity build strings. For
        // example, id("gym_anchor") gives brecher_trainers:gym_anchor.
        return ResourceLocation.fromNamespaceAndPath("brecher_trainers", name);
    }

    private static Block registerBlock(String name, Block block) {
        // Registry.register returns the value it was given, so the caller's field holds the same
        // Block instance that now sits in the block registry.
        return Registry.register(BuiltInRegistries.BLOCK, id(name), block);
    }

    private static Item registerItem(String name, Item item) {
        // This works the same way for items: the returned instance is the one stored under
        // brecher_trainers:name in the item registry.
        return Registry.register(BuiltInRegistries.ITEM, id(name), item);
    }

    private static BlockItem registerBlockItem(String name, Block block) {
        // Block items get default properties, so they stack to 64 with common rarity, unlike the
        // standalone items, which set their own stack size and rarity.
        BlockItem item = new BlockItem(block, new Item.Properties());
        return Registry.register(BuiltInRegistries.ITEM, id(name), item);
    }
}
