/*
 * Holds typed, static handles to game objects that are registered elsewhere. Each Holder starts
 * empty and gets a supplier once during registration. After that, every get call goes through that
 * supplier, so callers must set a holder before reading it. A second set, or a get before set,
 * throws IllegalStateException naming the holder. The fields are grouped by kind: blocks, block
 * entity types, menus, entity types, the creative tab, then items.
 */
package net.galvalor.brecher_trainers.registry;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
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
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;

/**
 * Static holders for registered blocks, block entity types, menus, entity
 * types, the creative tab and items. Each holder's supplier may be set
 * exactly once; reading a holder before its supplier is set throws.
 */
public final class ModRegistries {

    /**
     * The private constructor stops anyone creating an instance, since the class only exposes
     * static holders.
     */
    private ModRegistries() {}

    /**
     * Generic over the registered type, so a field such as GYM_ANCHOR_BE hands back a
     * BlockEntityType<GymAnchorBlockEntity> with no cast at the call site.
     */
    public static final class Holder<T> {
        /**
         * The name is used only to build exception messages. Every field below passes its own
         * field name, so a failure points straight at the field involved.
         */
        private final String name;
        /**
         * Null means not yet set. The field is volatile so that a supplier assigned on one thread
         * is visible to get on another.
         */
        private volatile Supplier<T> supplier;

        /**
         * The constructor is package-private, so only code in this package can create holders;
         * outside code can only set and read the ones declared here.
         */
        Holder(String name) {
            this.name = name;
        }

        /**
         * Rejects any second call, even one with the same supplier. Passing null leaves the holder
         * unset, so a later set still succeeds and get keeps throwing until then.
         */
        public void set(Supplier<T> supplier) {
            if (this.supplier != null) {
                throw new IllegalStateException("Holder " + name + " already set");
            }
            this.supplier = supplier;
        }

        /**
         * Copies the volatile field into a local once, so the null check and the call below use
         * the same supplier. Each call delegates to the supplier again; whether the result is
         * cached depends on the supplier passed to set.
         */
        public T get() {
            Supplier<T> s = supplier;
            if (s == null) {
                throw new IllegalStateException("Holder " + name + " accessed before initialization");
            }
            return s.get();
        }
    }

    /**
     * Block holders. A get on any of these before registration code has called set throws, for
     * example "Holder GYM_ANCHOR_BLOCK accessed before initialization".
     */
    public static final Holder<Block> TRAINER_SPAWNER_BLOCK = new Holder<>("TRAINER_SPAWNER_BLOCK");
    public static final Holder<Block> GYM_TRAINER_SPAWNER_BLOCK = new Holder<>("GYM_TRAINER_SPAWNER_BLOCK");
    public static final Holder<Block> LOCKED_GYM_TRAINER_SPAWNER_BLOCK = new Holder<>("LOCKED_GYM_TRAINER_SPAWNER_BLOCK");
    public static final Holder<Block> GYM_LEADER_SPAWNER_BLOCK = new Holder<>("GYM_LEADER_SPAWNER_BLOCK");
    public static final Holder<Block> GYM_CONTROLLER_BLOCK = new Holder<>("GYM_CONTROLLER_BLOCK");
    public static final Holder<Block> COMPLETION_TRIGGER_BLOCK = new Holder<>("COMPLETION_TRIGGER_BLOCK");
    public static final Holder<Block> GYM_RESET_BLOCK = new Holder<>("GYM_RESET_BLOCK");
    public static final Holder<Block> GYM_PUZZLE_BLOCK = new Holder<>("GYM_PUZZLE_BLOCK");
    public static final Holder<Block> GYM_REWARD_DISPENSER_BLOCK = new Holder<>("GYM_REWARD_DISPENSER_BLOCK");
    public static final Holder<Block> GYM_RESET_TRIGGER_BLOCK = new Holder<>("GYM_RESET_TRIGGER_BLOCK");
    public static final Holder<Block> GYM_ANCHOR_BLOCK = new Holder<>("GYM_ANCHOR_BLOCK");

    /**
     * Block entity type holders, each parameterised with its block entity class so typed lookups
     * need no casts.
     */
    public static final Holder<BlockEntityType<GymTrainerSpawnerBlockEntity>> GYM_TRAINER_SPAWNER_BE = new Holder<>("GYM_TRAINER_SPAWNER_BE");
    public static final Holder<BlockEntityType<GymControllerBlockEntity>> GYM_CONTROLLER_BE = new Holder<>("GYM_CONTROLLER_BE");
    public static final Holder<BlockEntityType<CompletionTriggerBlockEntity>> COMPLETION_TRIGGER_BE = new Holder<>("COMPLETION_TRIGGER_BE");
    public static final Holder<BlockEntityType<GymResetEmitterBlockEntity>> GYM_RESET_BLOCK_BE = new Holder<>("GYM_RESET_BLOCK_BE");
    public static final Holder<BlockEntityType<GymPuzzleBlockEntity>> GYM_PUZZLE_BLOCK_BE = new Holder<>("GYM_PUZZLE_BLOCK_BE");
    public static final Holder<BlockEntityType<GymRewardDispenserBlockEntity>> GYM_REWARD_DISPENSER_BE = new Holder<>("GYM_REWARD_DISPENSER_BE");
    public static final Holder<BlockEntityType<GymResetTriggerBlockEntity>> GYM_RESET_TRIGGER_BE = new Holder<>("GYM_RESET_TRIGGER_BE");
    public static final Holder<BlockEntityType<GymAnchorBlockEntity>> GYM_ANCHOR_BE = new Holder<>("GYM_ANCHOR_BE");

    /**
     * Menu type holders, each typed to its own menu class.
     */
    public static final Holder<MenuType<GymControllerMenu>> GYM_CONTROLLER_MENU = new Holder<>("GYM_CONTROLLER_MENU");
    public static final Holder<MenuType<GymRewardDispenserMenu>> GYM_REWARD_DISPENSER_MENU = new Holder<>("GYM_REWARD_DISPENSER_MENU");
    public static final Holder<MenuType<LeagueShopMenu>> LEAGUE_SHOP_MENU = new Holder<>("LEAGUE_SHOP_MENU");
    public static final Holder<MenuType<GymConfigMenu>> GYM_CONFIG_MENU = new Holder<>("GYM_CONFIG_MENU");

    /**
     * Entity type holders, typed to the mod's entity classes.
     */
    public static final Holder<EntityType<LeagueVendorEntity>> LEAGUE_VENDOR_ENTITY = new Holder<>("LEAGUE_VENDOR_ENTITY");
    public static final Holder<EntityType<BrecherTrainerEntity>> BRECHER_TRAINER_ENTITY = new Holder<>("BRECHER_TRAINER_ENTITY");

    /**
     * A single holder for the creative mode tab, set once like every other holder.
     */
    public static final Holder<CreativeModeTab> CREATIVE_TAB = new Holder<>("CREATIVE_TAB");

    /**
     * Item holders. They follow the same set-once, throw-before-set rule as the holders above.
     */
    public static final Holder<Item> TRAINER_SPAWNER_ITEM = new Holder<>("TRAINER_SPAWNER_ITEM");
    public static final Holder<Item> GYM_TRAINER_SPAWNER_ITEM = new Holder<>("GYM_TRAINER_SPAWNER_ITEM");
    public static final Holder<Item> LOCKED_GYM_TRAINER_SPAWNER_ITEM = new Holder<>("LOCKED_GYM_TRAINER_SPAWNER_ITEM");
    public static final Holder<Item> GYM_LEADER_SPAWNER_ITEM = new Holder<>("GYM_LEADER_SPAWNER_ITEM");
    public static final Holder<Item> GYM_CONTROLLER_ITEM = new Holder<>("GYM_CONTROLLER_ITEM");
    public static final Holder<Item> COMPLETION_TRIGGER_ITEM = new Holder<>("COMPLETION_TRIGGER_ITEM");
    public static final Holder<Item> GYM_RESET_BLOCK_ITEM = new Holder<>("GYM_RESET_BLOCK_ITEM");
    public static final Holder<Item> GYM_PUZZLE_BLOCK_ITEM = new Holder<>("GYM_PUZZLE_BLOCK_ITEM");
    public static final Holder<Item> GYM_REWARD_DISPENSER_ITEM = new Holder<>("GYM_REWARD_DISPENSER_ITEM");
    public static final Holder<Item> GYM_RESET_TRIGGER_ITEM = new Holder<>("GYM_RESET_TRIGGER_ITEM");
    public static final Holder<Item> GYM_ANCHOR_ITEM = new Holder<>("GYM_ANCHOR_ITEM");
    public static final Holder<Item> GYM_LINKER = new Holder<>("GYM_LINKER");
    public static final Holder<Item> GUIDE_BOOK = new Holder<>("GUIDE_BOOK");
    public static final Holder<Item> RESET_WAND = new Holder<>("RESET_WAND");
    public static final Holder<Item> LEAGUE_WAND = new Holder<>("LEAGUE_WAND");
    public static final Holder<Item> CONFIG_WAND = new Holder<>("CONFIG_WAND");
    public static final Holder<Item> MASQUERADE_VISOR = new Holder<>("MASQUERADE_VISOR");
    public static final Holder<Item> OGREPON_MASK = new Holder<>("OGREPON_MASK");
    public static final Holder<Item> BADGE_BOX = new Holder<>("BADGE_BOX");
    public static final Holder<Item> GYM_BADGE = new Holder<>("GYM_BADGE");
    public static final Holder<Item> LEAGUE_VENDOR_SPAWN_EGG = new Holder<>("LEAGUE_VENDOR_SPAWN_EGG");
}
