package net.galvalor.brecher_trainers.registry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.galvalor.brecher_trainers.block.CompletionTriggerBlock;
import net.galvalor.brecher_trainers.block.GymControllerBlock;
import net.galvalor.brecher_trainers.block.GymLeaderSpawnerBlock;
import net.galvalor.brecher_trainers.block.GymPuzzleBlock;
import net.galvalor.brecher_trainers.block.GymResetEmitterBlock;
import net.galvalor.brecher_trainers.block.GymResetTriggerBlock;
import net.galvalor.brecher_trainers.block.GymRewardDispenserBlock;
import net.galvalor.brecher_trainers.block.GymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.LockedGymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.TrainerSpawnerBlock;

/**
 * Block and Item Registry for Brecher's Trainers
 * 
 * This uses NeoForge's DeferredRegister system to register the mod's blocks and items.
 */
public class ModBlocks {

    // ========================================
    // DEFERRED REGISTERS
    // ========================================
    
    public static final DeferredRegister.Blocks BLOCKS = 
            DeferredRegister.createBlocks("brecher_trainers");
    
    public static final DeferredRegister.Items ITEMS = 
            DeferredRegister.createItems("brecher_trainers");

    // ========================================
    // FUNCTIONAL BLOCKS
    // ========================================
    
    /**
     * Trainer Spawner Block - Core functional block that spawns configured trainers
     */
    public static final DeferredBlock<TrainerSpawnerBlock> TRAINER_SPAWNER = BLOCKS.register(
            "trainer_spawner",
            () -> new TrainerSpawnerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)                    // Metallic appearance
                    .strength(3.5f)                              // Hard to break
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.LODESTONE)                  // Mystical sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
            )
    );
    
    /**
     * Gym Trainer Spawner Block - Linkable spawner with gym-specific configuration
     */
    public static final DeferredBlock<GymTrainerSpawnerBlock> GYM_TRAINER_SPAWNER = BLOCKS.register(
            "gym_trainer_spawner",
            () -> new GymTrainerSpawnerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)                    // Stone appearance
                    .strength(1.5f, 6.0f)                       // Moderate hardness
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.TUFF)                      // Stone sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .lightLevel(state -> state.getValue(GymTrainerSpawnerBlock.POWERED) ? 12 : 0)  // Subtle glow when powered
                    .noOcclusion()                              // Transparent rendering
            )
    );
    
    /**
     * Locked Gym Trainer Spawner Block - Badge-protected spawner for Elite Four/Hall of Fame
     */
    public static final DeferredBlock<LockedGymTrainerSpawnerBlock> LOCKED_GYM_TRAINER_SPAWNER = BLOCKS.register(
            "locked_gym_trainer_spawner",
            () -> new LockedGymTrainerSpawnerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)                    // Stone appearance
                    .strength(1.5f, 6.0f)                       // Moderate hardness
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.TUFF)                      // Stone sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .lightLevel(state -> state.getValue(LockedGymTrainerSpawnerBlock.POWERED) ? 12 : 0)  // Subtle glow when powered
                    .noOcclusion()                              // Transparent rendering
            )
    );
    
    /**
     * Gym Leader Spawner Block - Simple spawner for gym leaders (always accessible)
     */
    public static final DeferredBlock<GymLeaderSpawnerBlock> GYM_LEADER_SPAWNER = BLOCKS.register(
            "gym_leader_spawner",
            () -> new GymLeaderSpawnerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)                    // Stone appearance
                    .strength(2.0f, 6.0f)                       // Moderate hardness
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.STONE)                     // Stone sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .lightLevel(state -> state.getValue(GymLeaderSpawnerBlock.POWERED) ? 12 : 0)  // Subtle glow when powered
                    .noOcclusion()                              // Transparent rendering
            )
    );
    
    /**
     * Gym Controller Block - Core gym management block with level system
     */
    public static final DeferredBlock<GymControllerBlock> GYM_CONTROLLER = BLOCKS.register(
            "gym_controller",
            () -> new GymControllerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIAMOND)                  // Diamond blue appearance
                    .strength(3.0f, 6.0f)                       // Strong but breakable
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.METAL)                     // Metal sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .lightLevel(state -> 10)                     // Always slightly glowing
                    .noOcclusion()                              // Transparent rendering
            )
    );
    
    /**
     * Completion Trigger Block - Special block for gym puzzle completion
     */
    public static final DeferredBlock<CompletionTriggerBlock> COMPLETION_TRIGGER = BLOCKS.register(
            "completion_trigger",
            () -> new CompletionTriggerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)                    // Stone appearance
                    .strength(2.0f, 6.0f)                       // Moderate hardness
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.STONE)                     // Stone sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .noOcclusion()                              // Transparent rendering
            )
    );
    
    /**
     * Gym Reset Emitter Block
     */
    public static final DeferredBlock<GymResetEmitterBlock> GYM_RESET_BLOCK = BLOCKS.register(
            "gym_reset_block",
            () -> new GymResetEmitterBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.FIRE)                     // Orange/fire appearance
                    .strength(2.0f, 6.0f)                       // Moderate hardness
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.METAL)                     // Metal sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .noOcclusion()                              // Transparent rendering
            )
    );
    
    /**
     * Gym Puzzle Block - Block for puzzle NPCs (brown appearance)
     */
    public static final DeferredBlock<GymPuzzleBlock> GYM_PUZZLE_BLOCK = BLOCKS.register(
            "gym_puzzle_block",
            () -> new GymPuzzleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)              // Brown appearance
                    .strength(2.0f, 6.0f)                       // Moderate hardness
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.STONE)                     // Stone sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .noOcclusion()                              // Transparent rendering
            )
    );
    
    /**
     * Gym Reward Dispenser Block - Advanced GUI block that dispenses rewards based on player achievements
     */
    public static final DeferredBlock<GymRewardDispenserBlock> GYM_REWARD_DISPENSER = BLOCKS.register(
            "gym_reward_dispenser",
            () -> new GymRewardDispenserBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)                    // Stone appearance
                    .strength(3.5f, 6.0f)                       // Hard to break
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.STONE)                     // Stone sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .noOcclusion()                              // Transparent rendering
            )
    );
    
    /**
     * Gym Reset Trigger Block - Stepping-on block that resets gym when trainers are defeated
     */
    public static final DeferredBlock<GymResetTriggerBlock> GYM_RESET_TRIGGER = BLOCKS.register(
            "gym_reset_trigger",
            () -> new GymResetTriggerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)                    // Stone appearance
                    .strength(2.0f, 6.0f)                       // Moderate hardness
                    .requiresCorrectToolForDrops()               // Requires proper tool
                    .sound(SoundType.STONE)                     // Stone sound
                    .pushReaction(PushReaction.BLOCK)            // Cannot be pushed
                    .noOcclusion()                              // Transparent rendering
                    .isRedstoneConductor((state, level, pos) -> false)   // Prevent redstone interference
                    .isViewBlocking((state, level, pos) -> false)       // Don't block view 
                    .isSuffocating((state, level, pos) -> false)        // Don't cause suffocation
            )
    );

    // ========================================
    // BLOCK ITEMS
    // ========================================
    
    /**
     * Item representation of the Trainer Spawner block
     */
    public static final DeferredItem<BlockItem> TRAINER_SPAWNER_ITEM = ITEMS.registerSimpleBlockItem(
            "trainer_spawner", TRAINER_SPAWNER
    );
    
    /**
     * Item representation of the Gym Trainer Spawner block
     */
    public static final DeferredItem<BlockItem> GYM_TRAINER_SPAWNER_ITEM = ITEMS.registerSimpleBlockItem(
            "gym_trainer_spawner", GYM_TRAINER_SPAWNER
    );
    
    /**
     * Item representation of the Locked Gym Trainer Spawner block
     */
    public static final DeferredItem<BlockItem> LOCKED_GYM_TRAINER_SPAWNER_ITEM = ITEMS.registerSimpleBlockItem(
            "locked_gym_trainer_spawner", LOCKED_GYM_TRAINER_SPAWNER
    );
    
    /**
     * Item representation of the Gym Leader Spawner block
     */
    public static final DeferredItem<BlockItem> GYM_LEADER_SPAWNER_ITEM = ITEMS.registerSimpleBlockItem(
            "gym_leader_spawner", GYM_LEADER_SPAWNER
    );
    
    /**
     * Item representation of the Gym Controller block
     */
    public static final DeferredItem<BlockItem> GYM_CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem(
            "gym_controller", GYM_CONTROLLER
    );
    
    /**
     * Item representation of the Completion Trigger block
     */
    public static final DeferredItem<BlockItem> COMPLETION_TRIGGER_ITEM = ITEMS.registerSimpleBlockItem(
            "completion_trigger", COMPLETION_TRIGGER
    );
    
    /**
     * Item representation of the Gym Reset Emitter block
     */
    public static final DeferredItem<BlockItem> GYM_RESET_BLOCK_ITEM = ITEMS.registerSimpleBlockItem(
            "gym_reset_block", GYM_RESET_BLOCK
    );
    
    /**
     * Item representation of the Gym Puzzle Block
     */
    public static final DeferredItem<BlockItem> GYM_PUZZLE_BLOCK_ITEM = ITEMS.registerSimpleBlockItem(
            "gym_puzzle_block", GYM_PUZZLE_BLOCK
    );
    
    /**
     * Item representation of the Gym Reward Dispenser block
     */
    public static final DeferredItem<BlockItem> GYM_REWARD_DISPENSER_ITEM = ITEMS.registerSimpleBlockItem(
            "gym_reward_dispenser", GYM_REWARD_DISPENSER
    );
    
    /**
     * Item representation of the Gym Reset Trigger block
     */
    public static final DeferredItem<BlockItem> GYM_RESET_TRIGGER_ITEM = ITEMS.registerSimpleBlockItem(
            "gym_reset_trigger", GYM_RESET_TRIGGER
    );
    
    /**
     * Gym Linker Item - Tool for linking spawners to controllers and configuring advanced spawner options
     */
    public static final DeferredItem<net.galvalor.brecher_trainers.item.GymLinkerItem> GYM_LINKER = ITEMS.register(
            "gym_linker",
            () -> new net.galvalor.brecher_trainers.item.GymLinkerItem(new net.minecraft.world.item.Item.Properties()
                    .stacksTo(1)                                  // Tool - single stack
                    .rarity(net.minecraft.world.item.Rarity.RARE) // Rare tool
            )
    );
    
    /**
     * Reset Wand Item - Tool for mass gym reset operations
     */
    public static final DeferredItem<net.galvalor.brecher_trainers.item.ResetWandItem> RESET_WAND = ITEMS.register(
            "reset_wand",
            () -> new net.galvalor.brecher_trainers.item.ResetWandItem(new net.minecraft.world.item.Item.Properties()
                    .stacksTo(1)                                  // Tool - single stack
                    .rarity(net.minecraft.world.item.Rarity.RARE) // Rare tool
            )
    );
    
    /**
     * League Wand Item - Tool for league initialization and management
     */
    public static final DeferredItem<net.galvalor.brecher_trainers.item.LeagueWandItem> LEAGUE_WAND = ITEMS.register(
            "league_wand",
            () -> new net.galvalor.brecher_trainers.item.LeagueWandItem(new net.minecraft.world.item.Item.Properties()
                    .stacksTo(1)                                  // Tool - single stack
                    .rarity(net.minecraft.world.item.Rarity.RARE) // Rare tool
            )
    );
    
    /**
     * Config Wand Item - Tool for global settings configuration via GUI
     */
    public static final DeferredItem<net.galvalor.brecher_trainers.item.ConfigWandItem> CONFIG_WAND = ITEMS.register(
            "config_wand",
            () -> new net.galvalor.brecher_trainers.item.ConfigWandItem(new net.minecraft.world.item.Item.Properties()
                    .stacksTo(1)                                  // Tool - single stack
                    .rarity(net.minecraft.world.item.Rarity.RARE) // Rare tool
            )
    );
    
    /**
     * Masquerade Visor Item - Helmet that allows wearers to disable trainers in proximity
     */
    public static final DeferredItem<net.galvalor.brecher_trainers.item.MasqueradeVisorItem> MASQUERADE_VISOR = ITEMS.register(
            "masquerade_visor",
            () -> new net.galvalor.brecher_trainers.item.MasqueradeVisorItem(new net.minecraft.world.item.Item.Properties()
                    .stacksTo(1)                                  // Armor - single stack
                    .rarity(net.minecraft.world.item.Rarity.RARE) // Rare armor
            )
    );
    
    /**
     * Ogrepon Mask Item - Decorative helmet that provides nearsight effect
     */
    public static final DeferredItem<net.galvalor.brecher_trainers.item.OgreponMaskItem> OGREPON_MASK = ITEMS.register(
            "ogrepon_mask",
            () -> new net.galvalor.brecher_trainers.item.OgreponMaskItem(new net.minecraft.world.item.Item.Properties()
                    .stacksTo(16)                                 // Decorative - stacks up to 16
                    .rarity(net.minecraft.world.item.Rarity.RARE) // Rare decorative armor
            )
    );
    
    /**
     * Badge Box Item - Displays earned gym badges with GUI interface
     */
    public static final DeferredItem<net.galvalor.brecher_trainers.item.BadgeBoxItem> BADGE_BOX = ITEMS.register(
            "badge_box",
            () -> new net.galvalor.brecher_trainers.item.BadgeBoxItem(new net.minecraft.world.item.Item.Properties()
                    .stacksTo(1)                                  // Tool - single stack
                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON) // Uncommon tool
            )
    );
    
    // ========================================
    // GYM SYSTEM BLOCKS
    // ========================================
    
    /**
     * Gym Anchor Block - Designates gym boundaries and entry points
     */
    public static final DeferredBlock<net.galvalor.brecher_trainers.block.GymAnchorBlock> GYM_ANCHOR = BLOCKS.register(
            "gym_anchor",
            () -> new net.galvalor.brecher_trainers.block.GymAnchorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIAMOND)                      // Special appearance color
                    .strength(3.5f)                                  // Hard to break (tool required)
                    .requiresCorrectToolForDrops()                   // Needs proper tool to drop
                    .sound(SoundType.AMETHYST)                       // Unique sound effect
                    .pushReaction(PushReaction.BLOCK)               // Cannot be pushed by pistons
                    .lightLevel(state -> 8)                          // Emits light
                    .noOcclusion()                                   // Transparent rendering
            )
    );
    
    /**
     * Gym Anchor Block Item - Inventory representation
     */
    public static final DeferredItem<BlockItem> GYM_ANCHOR_ITEM = ITEMS.registerSimpleBlockItem(
            "gym_anchor", GYM_ANCHOR
    );
    
    // ========================================
    // SPAWN EGG ITEMS
    // ========================================
    
    /**
     * League Vendor Spawn Egg - Allows spawning League Vendor NPCs in creative/survival
     */
    public static final DeferredItem<net.galvalor.brecher_trainers.item.LeagueVendorSpawnEggItem> LEAGUE_VENDOR_SPAWN_EGG = ITEMS.register(
            "league_vendor_spawn_egg",
            () -> new net.galvalor.brecher_trainers.item.LeagueVendorSpawnEggItem(
                    net.galvalor.brecher_trainers.registry.ModEntityTypes.LEAGUE_VENDOR,
                    new net.minecraft.world.item.Item.Properties()
                            .stacksTo(16)                                     // Stack up to 16
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON) // Uncommon rarity
            )
    );
}
