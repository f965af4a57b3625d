/*
 * Declares the mod's blocks, their block items, block entity types, entity types, other items,
 * menu types and one creative tab as deferred entries under the brecher_trainers namespace. Each
 * entry's factory runs only when the game fires that registry's event. Blocks are declared first
 * so the item, block entity and tab suppliers can refer to their holders. When the class is first
 * initialized, the static block hands a get() method reference for every holder to ModRegistries,
 * and register() then attaches the six registers and an attribute listener to the mod bus. A
 * holder only resolves after its registry event, so no code should call get() on it, directly or
 * through ModRegistries, before that point.
 */
package net.galvalor.brecher_trainers.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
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
 * NeoForge-specific registration of all deferred entries, including Items,
 * BlockEntities, and Menus using the DeferredRegister pattern. These are
 * registered on the mod event bus, and their holders are wired into
 * {@link ModRegistries} for loader-agnostic access.
 */
public class NeoForgeRegistration {

    /**
     * Each register is bound to the brecher_trainers namespace, so a name given below becomes
     * brecher_trainers:<name> in that registry. The Blocks and Items variants add typed helpers
     * such as registerSimpleBlockItem, which the generic registers lack.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("brecher_trainers");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("brecher_trainers");
    /**
     * Block entity types use the generic form, so each supplier must build its own
     * BlockEntityType. Those suppliers call get() on block holders, which is only valid once the
     * block registry has been filled.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "brecher_trainers");
    private static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, "brecher_trainers");
    /**
     * Entity types registered here also need attributes, which come from the listener that
     * register() adds, not from this register.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "brecher_trainers");
    /**
     * The creative tab is an ordinary registry entry, so it only exists once this register has
     * been attached in register().
     */
    private static final DeferredRegister<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "brecher_trainers");

    // --- Blocks ---
    private static final DeferredBlock<Block> TRAINER_SPAWNER = BLOCKS.register("trainer_spawner",
            () -> new TrainerSpawnerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.LODESTONE)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * strength(1.5f, 6.0f) sets a destroy time of 1.5 and an explosion resistance of 6.0, while
     * the single-argument form used for the trainer spawner sets both to 3.5. noOcclusion keeps
     * the block from culling neighbouring faces or being treated as a solid cube for rendering.
     */
    private static final DeferredBlock<Block> GYM_TRAINER_SPAWNER = BLOCKS.register("gym_trainer_spawner",
            () -> new GymTrainerSpawnerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(1.5f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.TUFF)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()));

    /**
     * Built with exactly the same properties as the gym trainer spawner, so hardness, sound and
     * piston behaviour match between the two. Only the block class differs.
     */
    private static final DeferredBlock<Block> LOCKED_GYM_TRAINER_SPAWNER = BLOCKS.register("locked_gym_trainer_spawner",
            () -> new LockedGymTrainerSpawnerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(1.5f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.TUFF)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()));

    /**
     * Slightly harder to break than the trainer spawners (destroy time 2.0 against 1.5), with the
     * same explosion resistance of 6.0.
     */
    private static final DeferredBlock<Block> GYM_LEADER_SPAWNER = BLOCKS.register("gym_leader_spawner",
            () -> new GymLeaderSpawnerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()));

    /**
     * lightLevel(s -> 10) ignores its state argument, so every state of the controller emits light
     * level 10. requiresCorrectToolForDrops means it drops nothing unless mined with a tool that
     * counts as correct for it, and which tools count is decided outside this class.
     */
    private static final DeferredBlock<Block> GYM_CONTROLLER = BLOCKS.register("gym_controller",
            () -> new GymControllerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIAMOND)
                    .strength(3.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(s -> 10)
                    .noOcclusion()));

    /**
     * The three predicates return false for any state and position. As a result, the trigger never
     * conducts redstone power through itself, never counts as blocking the view, and never
     * suffocates an entity standing inside it.
     */
    private static final DeferredBlock<Block> COMPLETION_TRIGGER = BLOCKS.register("completion_trigger",
            () -> new CompletionTriggerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()
                    .isRedstoneConductor((s, level, pos) -> false)
                    .isViewBlocking((s, level, pos) -> false)
                    .isSuffocating((s, level, pos) -> false)));

    /**
     * Registered as gym_reset_block but built from GymResetEmitterBlock. The registry name, not
     * the class name, is what the block item, the block entity type and the ModRegistries entry
     * pair it with.
     */
    private static final DeferredBlock<Block> GYM_RESET_BLOCK = BLOCKS.register("gym_reset_block",
            () -> new GymResetEmitterBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.FIRE)
                    .strength(2.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()));

    private static final DeferredBlock<Block> GYM_PUZZLE_BLOCK = BLOCKS.register("gym_puzzle_block",
            () -> new GymPuzzleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()));

    /**
     * The highest destroy time among the gym blocks (3.5), with the shared explosion resistance of
     * 6.0.
     */
    private static final DeferredBlock<Block> GYM_REWARD_DISPENSER = BLOCKS.register("gym_reward_dispenser",
            () -> new GymRewardDispenserBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(3.5f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()));

    /**
     * Uses the same three always-false predicates as the completion trigger, so neither block
     * conducts redstone, blocks view or suffocates.
     */
    private static final DeferredBlock<Block> GYM_RESET_TRIGGER = BLOCKS.register("gym_reset_trigger",
            () -> new GymResetTriggerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()
                    .isRedstoneConductor((s, level, pos) -> false)
                    .isViewBlocking((s, level, pos) -> false)
                    .isSuffocating((s, level, pos) -> false)));

    /**
     * pushReaction BLOCK is set on every block in this class and makes pistons refuse to move it.
     * The anchor emits a constant light level of 8, lower than the controller's 10.
     */
    private static final DeferredBlock<Block> GYM_ANCHOR = BLOCKS.register("gym_anchor",
            () -> new GymAnchorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIAMOND)
                    .strength(3.5f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.AMETHYST)
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(s -> 8)
                    .noOcclusion()));

    // --- BlockItems ---
    private static final DeferredItem<BlockItem> TRAINER_SPAWNER_ITEM = ITEMS.registerSimpleBlockItem("trainer_spawner", TRAINER_SPAWNER);
    /**
     * Each block item reuses its block's name, so the block and its item share one id across the
     * two registries. The helper takes the block holder rather than a block, so the block is only
     * looked up when the item's factory runs.
     */
    private static final DeferredItem<BlockItem> GYM_TRAINER_SPAWNER_ITEM = ITEMS.registerSimpleBlockItem("gym_trainer_spawner", GYM_TRAINER_SPAWNER);
    private static final DeferredItem<BlockItem> LOCKED_GYM_TRAINER_SPAWNER_ITEM = ITEMS.registerSimpleBlockItem("locked_gym_trainer_spawner", LOCKED_GYM_TRAINER_SPAWNER);
    private static final DeferredItem<BlockItem> GYM_LEADER_SPAWNER_ITEM = ITEMS.registerSimpleBlockItem("gym_leader_spawner", GYM_LEADER_SPAWNER);
    private static final DeferredItem<BlockItem> GYM_CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem("gym_controller", GYM_CONTROLLER);
    private static final DeferredItem<BlockItem> COMPLETION_TRIGGER_ITEM = ITEMS.registerSimpleBlockItem("completion_trigger", COMPLETION_TRIGGER);
    private static final DeferredItem<BlockItem> GYM_RESET_BLOCK_ITEM = ITEMS.registerSimpleBlockItem("gym_reset_block", GYM_RESET_BLOCK);
    private static final DeferredItem<BlockItem> GYM_PUZZLE_BLOCK_ITEM = ITEMS.registerSimpleBlockItem("gym_puzzle_block", GYM_PUZZLE_BLOCK);
    private static final DeferredItem<BlockItem> GYM_REWARD_DISPENSER_ITEM = ITEMS.registerSimpleBlockItem("gym_reward_dispenser", GYM_REWARD_DISPENSER);
    private static final DeferredItem<BlockItem> GYM_RESET_TRIGGER_ITEM = ITEMS.registerSimpleBlockItem("gym_reset_trigger", GYM_RESET_TRIGGER);
    private static final DeferredItem<BlockItem> GYM_ANCHOR_ITEM = ITEMS.registerSimpleBlockItem("gym_anchor", GYM_ANCHOR);

    // --- Entities ---
    private static final DeferredHolder<EntityType<?>, EntityType<LeagueVendorEntity>> LEAGUE_VENDOR_ENTITY_HOLDER =
            ENTITY_TYPES.register("league_vendor", () -> EntityType.Builder.of(
                            LeagueVendorEntity::new,
                            MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath(
                            "brecher_trainers", "league_vendor").toString()));

    /**
     * Same size and tracking setup as the league vendor: a hitbox 0.6 blocks wide and 1.95 tall,
     * tracked by clients within 10 chunks. The full namespaced id is passed to build().
     */
    private static final DeferredHolder<EntityType<?>, EntityType<BrecherTrainerEntity>> BRECHER_TRAINER_ENTITY_HOLDER =
            ENTITY_TYPES.register("brecher_trainer", () -> EntityType.Builder.of(
                            BrecherTrainerEntity::new,
                            MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath(
                            "brecher_trainers", "brecher_trainer").toString()));

    // --- Items (non-block) ---
    private static final DeferredItem<Item> GYM_LINKER = ITEMS.register("gym_linker",
            () -> new GymLinkerItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * Each wand-style tool stacks to one and uses the rare rarity, which only changes how its name
     * is shown.
     */
    private static final DeferredItem<Item> RESET_WAND = ITEMS.register("reset_wand",
            () -> new ResetWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    private static final DeferredItem<Item> LEAGUE_WAND = ITEMS.register("league_wand",
            () -> new LeagueWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    private static final DeferredItem<Item> CONFIG_WAND = ITEMS.register("config_wand",
            () -> new ConfigWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    private static final DeferredItem<Item> MASQUERADE_VISOR = ITEMS.register("masquerade_visor",
            () -> new MasqueradeVisorItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * Stacks to 16, while the other rare items each stack to 1.
     */
    private static final DeferredItem<Item> OGREPON_MASK = ITEMS.register("ogrepon_mask",
            () -> new OgreponMaskItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    /**
     * No rarity is set, so the guide book keeps the default common rarity.
     */
    private static final DeferredItem<Item> GUIDE_BOOK = ITEMS.register("guide_book",
            () -> new GuideBookItem(new Item.Properties().stacksTo(1)));
    private static final DeferredItem<Item> BADGE_BOX = ITEMS.register("badge_box",
            () -> new BadgeBoxItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    private static final DeferredItem<Item> GYM_BADGE = ITEMS.register("gym_badge",
            () -> new GymBadgeItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * The entity type is passed as a supplier rather than a resolved value, so building this item
     * does not call get() on the entity holder itself. The egg stacks to 16 like the mask.
     */
    private static final DeferredItem<Item> LEAGUE_VENDOR_SPAWN_EGG = ITEMS.register("league_vendor_spawn_egg",
            () -> new LeagueVendorSpawnEggItem(LEAGUE_VENDOR_ENTITY_HOLDER::get,
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    // --- Block Entities ---
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymTrainerSpawnerBlockEntity>> GYM_TRAINER_SPAWNER_BE =
            BLOCK_ENTITY_TYPES.register("gym_trainer_spawner",
                    () -> BlockEntityType.Builder.of(GymTrainerSpawnerBlockEntity::new,
                            TRAINER_SPAWNER.get(), GYM_TRAINER_SPAWNER.get(), GYM_LEADER_SPAWNER.get(), LOCKED_GYM_TRAINER_SPAWNER.get()).build(null));

    /**
     * The spawner type above is valid for four blocks, including the plain trainer spawner, so
     * those four share one block entity class. Each remaining type is tied to exactly one block.
     * build(null) supplies no data-fixer type.
     */
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymControllerBlockEntity>> GYM_CONTROLLER_BE =
            BLOCK_ENTITY_TYPES.register("gym_controller",
                    () -> BlockEntityType.Builder.of(GymControllerBlockEntity::new,
                            GYM_CONTROLLER.get()).build(null));

    /**
     * Block entity types reuse their blocks' names, but they live in a separate registry, so the
     * ids do not collide.
     */
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CompletionTriggerBlockEntity>> COMPLETION_TRIGGER_BE =
            BLOCK_ENTITY_TYPES.register("completion_trigger",
                    () -> BlockEntityType.Builder.of(CompletionTriggerBlockEntity::new,
                            COMPLETION_TRIGGER.get()).build(null));

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymResetEmitterBlockEntity>> GYM_RESET_BLOCK_BE =
            BLOCK_ENTITY_TYPES.register("gym_reset_block",
                    () -> BlockEntityType.Builder.of(GymResetEmitterBlockEntity::new,
                            GYM_RESET_BLOCK.get()).build(null));

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymPuzzleBlockEntity>> GYM_PUZZLE_BLOCK_BE =
            BLOCK_ENTITY_TYPES.register("gym_puzzle_block",
                    () -> BlockEntityType.Builder.of(GymPuzzleBlockEntity::new,
                            GYM_PUZZLE_BLOCK.get()).build(null));

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymRewardDispenserBlockEntity>> GYM_REWARD_DISPENSER_BE =
            BLOCK_ENTITY_TYPES.register("gym_reward_dispenser",
                    () -> BlockEntityType.Builder.of(GymRewardDispenserBlockEntity::new,
                            GYM_REWARD_DISPENSER.get()).build(null));

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymResetTriggerBlockEntity>> GYM_RESET_TRIGGER_BE =
            BLOCK_ENTITY_TYPES.register("gym_reset_trigger",
                    () -> BlockEntityType.Builder.of(GymResetTriggerBlockEntity::new,
                            GYM_RESET_TRIGGER.get()).build(null));

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GymAnchorBlockEntity>> GYM_ANCHOR_BE =
            BLOCK_ENTITY_TYPES.register("gym_anchor",
                    () -> BlockEntityType.Builder.of(GymAnchorBlockEntity::new,
                            GYM_ANCHOR.get()).build(null));

    // --- Menus (with extended data) ---
    private static final DeferredHolder<MenuType<?>, MenuType<GymControllerMenu>> GYM_CONTROLLER_MENU =
            MENU_TYPES.register("gym_controller", () -> IMenuTypeExtension.create(GymControllerMenu::new));
    /**
     * IMenuTypeExtension.create takes a factory that also receives the extra data buffer sent when
     * a menu is opened. Each of these menus can therefore be rebuilt on the client from that
     * buffer, along with the window id and inventory.
     */
    private static final DeferredHolder<MenuType<?>, MenuType<GymRewardDispenserMenu>> GYM_REWARD_DISPENSER_MENU =
            MENU_TYPES.register("gym_reward_dispenser", () -> IMenuTypeExtension.create(GymRewardDispenserMenu::new));
    private static final DeferredHolder<MenuType<?>, MenuType<LeagueShopMenu>> LEAGUE_SHOP_MENU =
            MENU_TYPES.register("league_shop", () -> IMenuTypeExtension.create(LeagueShopMenu::new));
    private static final DeferredHolder<MenuType<?>, MenuType<GymConfigMenu>> GYM_CONFIG_MENU =
            MENU_TYPES.register("gym_config", () -> IMenuTypeExtension.create(GymConfigMenu::new));

    // --- Creative Tab ---
    private static final DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> CREATIVE_TAB =
            CREATIVE_MODE_TABS.register("brecher_trainers",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.brecher_trainers"))
                            .icon(() -> new ItemStack(GYM_CONTROLLER.get()))
                            .displayItems((params, output) -> {
                                // Blocks
                                output.accept(TRAINER_SPAWNER.get());
                                // The tab lists entries in the order of these accept calls.
                                // Passing a block works because accept takes any item-like value,
                                // and each block resolves to the BlockItem registered for it
                                // above. All eleven blocks appear here.
                                output.accept(GYM_TRAINER_SPAWNER.get());
                                output.accept(LOCKED_GYM_TRAINER_SPAWNER.get());
                                output.accept(GYM_LEADER_SPAWNER.get());
                                output.accept(GYM_CONTROLLER.get());
                                output.accept(GYM_ANCHOR.get());
                                output.accept(COMPLETION_TRIGGER.get());
                                output.accept(GYM_RESET_BLOCK.get());
                                output.accept(GYM_RESET_TRIGGER.get());
                                output.accept(GYM_PUZZLE_BLOCK.get());
                                output.accept(GYM_REWARD_DISPENSER.get());
                                // Items
                                output.accept(GYM_LINKER.get());
                                // All ten non-block items are listed, so together with the blocks
                                // the tab holds every item this class registers.
                                output.accept(RESET_WAND.get());
                                output.accept(OGREPON_MASK.get());
                                output.accept(BADGE_BOX.get());
                                output.accept(GYM_BADGE.get());
                                output.accept(GUIDE_BOOK.get());
                                output.accept(MASQUERADE_VISOR.get());
                                output.accept(LEAGUE_WAND.get());
                                output.accept(CONFIG_WAND.get());
                                output.accept(LEAGUE_VENDOR_SPAWN_EGG.get());
                            })
                            .build());

    static {
        // Wire ModRegistries suppliers for downstream code
        ModRegistries.TRAINER_SPAWNER_BLOCK.set(TRAINER_SPAWNER::get);
        // Each set call receives a bound method reference, so the holder is captured now but its
        // get() runs only when downstream code asks for the value. The block depends on running
        // after the field declarations, because Java initializes static fields and blocks in
        // textual order.
        ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.set(GYM_TRAINER_SPAWNER::get);
        ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.set(LOCKED_GYM_TRAINER_SPAWNER::get);
        ModRegistries.GYM_LEADER_SPAWNER_BLOCK.set(GYM_LEADER_SPAWNER::get);
        ModRegistries.GYM_CONTROLLER_BLOCK.set(GYM_CONTROLLER::get);
        ModRegistries.COMPLETION_TRIGGER_BLOCK.set(COMPLETION_TRIGGER::get);
        ModRegistries.GYM_RESET_BLOCK.set(GYM_RESET_BLOCK::get);
        ModRegistries.GYM_PUZZLE_BLOCK.set(GYM_PUZZLE_BLOCK::get);
        ModRegistries.GYM_REWARD_DISPENSER_BLOCK.set(GYM_REWARD_DISPENSER::get);
        ModRegistries.GYM_RESET_TRIGGER_BLOCK.set(GYM_RESET_TRIGGER::get);
        ModRegistries.GYM_ANCHOR_BLOCK.set(GYM_ANCHOR::get);

        // Block entity types are wired the same way. The shared spawner type serves all four
        // spawner blocks, so downstream code reaches it through this one supplier.
        ModRegistries.GYM_TRAINER_SPAWNER_BE.set(GYM_TRAINER_SPAWNER_BE::get);
        ModRegistries.GYM_CONTROLLER_BE.set(GYM_CONTROLLER_BE::get);
        ModRegistries.COMPLETION_TRIGGER_BE.set(COMPLETION_TRIGGER_BE::get);
        ModRegistries.GYM_RESET_BLOCK_BE.set(GYM_RESET_BLOCK_BE::get);
        ModRegistries.GYM_PUZZLE_BLOCK_BE.set(GYM_PUZZLE_BLOCK_BE::get);
        ModRegistries.GYM_REWARD_DISPENSER_BE.set(GYM_REWARD_DISPENSER_BE::get);
        ModRegistries.GYM_RESET_TRIGGER_BE.set(GYM_RESET_TRIGGER_BE::get);
        ModRegistries.GYM_ANCHOR_BE.set(GYM_ANCHOR_BE::get);

        // Menu types are handed over as suppliers as well, so opening a menu before menu
        // registration has run would find no bound value.
        ModRegistries.GYM_CONTROLLER_MENU.set(GYM_CONTROLLER_MENU::get);
        ModRegistries.GYM_REWARD_DISPENSER_MENU.set(GYM_REWARD_DISPENSER_MENU::get);
        ModRegistries.LEAGUE_SHOP_MENU.set(LEAGUE_SHOP_MENU::get);
        ModRegistries.GYM_CONFIG_MENU.set(GYM_CONFIG_MENU::get);

        // The entity suppliers give downstream code access to the same types that the attribute
        // listener keys its attributes to.
        ModRegistries.LEAGUE_VENDOR_ENTITY.set(LEAGUE_VENDOR_ENTITY_HOLDER::get);
        ModRegistries.BRECHER_TRAINER_ENTITY.set(BRECHER_TRAINER_ENTITY_HOLDER::get);

        ModRegistries.CREATIVE_TAB.set(CREATIVE_TAB::get);

        // Block items are wired separately from their blocks, so code that needs the item form
        // gets it directly rather than going through the block.
        ModRegistries.TRAINER_SPAWNER_ITEM.set(TRAINER_SPAWNER_ITEM::get);
        ModRegistries.GYM_TRAINER_SPAWNER_ITEM.set(GYM_TRAINER_SPAWNER_ITEM::get);
        ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_ITEM.set(LOCKED_GYM_TRAINER_SPAWNER_ITEM::get);
        ModRegistries.GYM_LEADER_SPAWNER_ITEM.set(GYM_LEADER_SPAWNER_ITEM::get);
        ModRegistries.GYM_CONTROLLER_ITEM.set(GYM_CONTROLLER_ITEM::get);
        ModRegistries.COMPLETION_TRIGGER_ITEM.set(COMPLETION_TRIGGER_ITEM::get);
        ModRegistries.GYM_RESET_BLOCK_ITEM.set(GYM_RESET_BLOCK_ITEM::get);
        ModRegistries.GYM_PUZZLE_BLOCK_ITEM.set(GYM_PUZZLE_BLOCK_ITEM::get);
        ModRegistries.GYM_REWARD_DISPENSER_ITEM.set(GYM_REWARD_DISPENSER_ITEM::get);
        ModRegistries.GYM_RESET_TRIGGER_ITEM.set(GYM_RESET_TRIGGER_ITEM::get);
        ModRegistries.GYM_ANCHOR_ITEM.set(GYM_ANCHOR_ITEM::get);
        ModRegistries.GYM_LINKER.set(GYM_LINKER::get);
        ModRegistries.RESET_WAND.set(RESET_WAND::get);
        ModRegistries.LEAGUE_WAND.set(LEAGUE_WAND::get);
        ModRegistries.CONFIG_WAND.set(CONFIG_WAND::get);
        ModRegistries.MASQUERADE_VISOR.set(MASQUERADE_VISOR::get);
        ModRegistries.OGREPON_MASK.set(OGREPON_MASK::get);
        ModRegistries.BADGE_BOX.set(BADGE_BOX::get);
        ModRegistries.GYM_BADGE.set(GYM_BADGE::get);
        ModRegistries.GUIDE_BOOK.set(GUIDE_BOOK::get);
        ModRegistries.LEAGUE_VENDOR_SPAWN_EGG.set(LEAGUE_VENDOR_SPAWN_EGG::get);
    }

    /**
     * Calling this static method is what first initializes the class, so the static block has
     * already wired ModRegistries before any register is attached. Call it once and before the
     * registry events fire, because a DeferredRegister can be attached to only one bus.
     */
    public static void register(IEventBus modEventBus) {
        // The order of these calls does not set the order in which registries are filled. The game
        // fires its registry events in its own order, and that order is what lets the block entity
        // and tab suppliers call get() on blocks and items.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);

        // The listener's event type is inferred from the method's parameter, so it receives only
        // EntityAttributeCreationEvent.
        modEventBus.addListener(NeoForgeRegistration::registerEntityAttributes);
    }

    /**
     * Each living entity type needs its default attributes supplied through this event. Both
     * holders are already bound by the time it fires, so calling get() here is valid.
     */
    private static void registerEntityAttributes(EntityAttributeCreationEvent event) {
        // build() turns each entity's attribute builder into the AttributeSupplier that the event
        // stores against that entity type.
        event.put(LEAGUE_VENDOR_ENTITY_HOLDER.get(), LeagueVendorEntity.createAttributes().build());
        event.put(BRECHER_TRAINER_ENTITY_HOLDER.get(), BrecherTrainerEntity.createAttributes().build());
    }
}
