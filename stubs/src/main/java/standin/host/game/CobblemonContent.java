// Host part: what Cobblemon loads from its data at start-up, cut down to the few species (with forms and features), moves and abilities the mod's shipped trainer template, a starter party and its game tests use, and the items (with their item tags) the mod names.
package standin.host.game;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.callback.PartySelectCallbacks;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.feature.ChoiceSpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.item.battle.BagItem;
import com.cobblemon.mod.common.item.battle.BagItemLike;
import com.cobblemon.mod.common.item.interactive.EtherItem;
import com.cobblemon.mod.common.item.interactive.PotionItem;
import com.cobblemon.mod.common.item.interactive.PotionType;
import com.cobblemon.mod.common.item.interactive.ReviveItem;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Registers a small fixed set of content by hand in static registries: moves, abilities, species
 * with level-up moves, forms, one species feature, items with their tags, and the Pokémon entity
 * type. Cobblemon itself reads species, moves and abilities from its data files, and the game
 * fills item tags from data packs.
 */
public final class CobblemonContent {
    private CobblemonContent() {}

    /** Registers the content once per JVM, before the data packs' reload listeners run. */
    public static synchronized void load() {
        // Once any species is registered, later calls do nothing, so this content lasts for the
        // whole JVM. Cobblemon instead reloads its species whenever data packs reload.
        if (PokemonSpecies.count() > 0) return;
        for (String move : List.of("tackle:35", "growl:40", "tailwhip:30", "scratch:35", "ember:25", "watergun:25",
                "vinewhip:25", "thundershock:30", "defensecurl:40", "rockthrow:15", "thunderbolt:15", "quickattack:30", "flamethrower:15",
                "dragonclaw:15", "leer:30", "hiddenpower:15", "mudslap:10", "mudshot:15", "gust:35")) {
            String[] m = move.split(":");
            // Each move gets only a name and the PP count after the colon, so "rockthrow:15" gives
            // rockthrow with 15 PP. Cobblemon's move templates also carry type, category, power
            // and accuracy, which are not set here.
            Moves.register(new MoveTemplate(m[0], Integer.parseInt(m[1])));
        }
        for (String ability : List.of("rockhead", "sturdy", "blaze", "torrent", "overgrow", "static", "flashfire", "damp", "chlorophyll", "sandveil", "sandrush",
                "illusion", "levitate", "keeneye", "sweetveil", "shielddust", "unseenfist", "sandforce", "stickyhold")) {
            Abilities.register(new AbilityTemplate(ability));
        }
        // name, types, base stats (hp atk def spa spd spe), abilities, level-1 moves, then a move and its level (null: none)
        species("Geodude", "Rock/Ground", "40 80 100 30 30 20", "rockhead sturdy", "tackle defensecurl", "rockthrow", 6);
        species("Charmander", "Fire", "39 52 43 60 50 65", "blaze", "scratch growl", "ember", 4);
        species("Squirtle", "Water", "44 48 65 50 64 43", "torrent", "tackle tailwhip", "watergun", 3);
        species("Bulbasaur", "Grass/Poison", "45 49 49 65 65 45", "overgrow", "tackle growl", "vinewhip", 3);
        species("Pikachu", "Electric", "35 55 40 50 50 90", "static", "thundershock growl", "tailwhip", 4);
        species("Onix", "Rock/Ground", "35 45 160 30 45 70", "rockhead sturdy", "tackle defensecurl", "rockthrow", 8);
        species("Vulpix", "Fire", "38 41 40 50 65 65", "flashfire", "ember tailwhip", "growl", 4);
        species("Psyduck", "Water", "50 52 48 65 50 55", "damp", "scratch tailwhip", "watergun", 4);
        species("Oddish", "Grass/Poison", "45 50 55 75 65 30", "chlorophyll", "tackle growl", "vinewhip", 5);
        species("Sandshrew", "Ground", "50 75 85 20 30 40", "sandveil sandrush", "scratch defensecurl", null, 0);
        species("Charizard", "Fire/Flying", "78 84 78 109 85 100", "blaze", "scratch growl ember", "flamethrower", 46);
        species("Ninetales", "Fire", "73 76 75 81 100 100", "flashfire", "ember quickattack tailwhip", null, 0);
        species("Ponyta", "Fire", "50 85 55 65 65 90", "flashfire", "tackle growl", "tailwhip", 5);
        species("Zoroark", "Dark", "60 105 60 120 60 105", "illusion", "scratch leer", null, 0);
        species("Rotom", "Electric/Ghost", "50 50 77 95 77 91", "levitate", "thundershock", null, 0);
        species("Meowstic", "Psychic", "74 48 76 83 81 104", "keeneye", "scratch leer", null, 0);
        species("Unown", "Psychic", "48 72 48 72 48 48", "levitate", "hiddenpower", null, 0);
        species("Alcremie", "Fairy", "65 60 75 110 121 64", "sweetveil", "tackle", null, 0);
        species("Vivillon", "Bug/Flying", "80 52 50 90 50 89", "shielddust", "gust tackle", null, 0);
        species("Urshifu", "Fighting/Dark", "100 130 100 63 60 97", "unseenfist", "leer", null, 0);
        species("Landorus", "Ground/Flying", "89 125 90 115 80 101", "sandforce", "mudshot", null, 0);
        species("Shellos", "Water", "76 48 48 57 62 34", "stickyhold", "mudslap", null, 0);
        for (String genderless : List.of("rotom", "unown")) PokemonSpecies.getByName(genderless).setMaleRatio(-1F);
        PokemonSpecies.getByName("alcremie").setMaleRatio(0F);
        PokemonSpecies.getByName("landorus").setMaleRatio(1F);

        // species, form name, its types (null: the species'), its aspects
        form("pikachu", "Gmax", null, "gmax");
        form("vulpix", "Alola", "Ice", "alolan");
        form("ninetales", "Alola", "Ice/Fairy", "alolan");
        form("ponyta", "Galar", "Psychic", "galarian");
        form("zoroark", "Hisui", "Normal/Ghost", "hisuian");
        for (String appliance : List.of("Heat:Fire", "Wash:Water", "Frost:Ice", "Fan:Flying", "Mow:Grass")) {
            String[] a = appliance.split(":");
            form("rotom", a[0], "Electric/" + a[1], a[0].toLowerCase() + "-appliance");
        }
        form("meowstic", "F", null, "female");
        for (char letter = 'B'; letter <= 'Z'; letter++) form("unown", String.valueOf(letter), null, "character-" + Character.toLowerCase(letter));
        form("alcremie", "Ruby-Cream", null, "cream-ruby");
        form("alcremie", "Matcha-Cream", null, "cream-matcha");
        form("vivillon", "Pokeball", null, "vivillon-wings-poke-ball");
        form("urshifu", "Rapid-Strike", "Fighting/Water", "rapid-strike");
        form("landorus", "Therian", null, "therian");
        form("shellos", "East", null, "east_sea");
        // Shellos' sea is a choice shown as an aspect
        SpeciesFeatures.register("sea", new ChoiceSpeciesFeatureProvider(List.of("sea"), List.of("west", "east"), true, "{{choice}}_sea"));
        PokemonSpecies.getByName("shellos").getFeatures().add("sea");

        // The items the mod names: held items, balls, stones and status cures are plain items (no battle item here);
        // potions, revives and ethers are medicine, and the X items battle items, in the item tags the mod reads
        for (String item : List.of("leftovers", "life_orb", "poke_ball", "great_ball", "ultra_ball", "master_ball", "timer_ball", "dusk_ball",
                "fire_stone", "water_stone", "thunder_stone", "leaf_stone", "moon_stone", "sun_stone",
                "antidote", "burn_heal", "ice_heal", "awakening", "paralyze_heal", "full_heal")) {
            item(item, new Item(new Item.Properties()));
        }
        item("potion", new PotionItem(PotionType.POTION), "potions");
        item("super_potion", new PotionItem(PotionType.SUPER_POTION), "potions");
        item("hyper_potion", new PotionItem(PotionType.HYPER_POTION), "potions");
        item("full_restore", new PotionItem(PotionType.FULL_RESTORE), "potions", "restores");
        item("revive", new ReviveItem(false), "revives");
        item("max_revive", new ReviveItem(true), "revives");
        item("ether", new EtherItem(false), "ethers");
        item("max_ether", new EtherItem(true), "ethers");
        // the X items: battle items used on a battling Pokémon (what they raise is Showdown's part)
        for (String stat : List.of("attack", "defense", "speed")) {
            item("x_" + stat, new XItem("item_x" + stat), "battle_items");
        }

        // The Pokémon entity: what battles send out, and what a saved one is read back as (its Pokémon then comes from its tag)
        Registry.register(BuiltInRegistries.ENTITY_TYPE, PokemonBattle.POKEMON_ENTITY,
            EntityType.Builder.<PokemonEntity>of((type, level) -> new PokemonEntity(level, new Pokemon(), type), MobCategory.CREATURE).build("pokemon"));
    }

    /** Registers a Cobblemon item and binds its holder to the given cobblemon: item tags. */
    private static void item(String name, Item item, String... tags) {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", name), item);
        // The game normally binds item tags from tag files when data packs load. Here the holder
        // gets its cobblemon: tags at registration, so an item registered with no tags is bound to
        // none.
        item.builtInRegistryHolder().bindTags(Stream.of(tags).map(tag -> TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", tag))).toList());
    }

    /** An X item: in battle, used from the hand on one of the player's active Pokémon that has not fainted. */
    private static final class XItem extends Item implements BagItemLike {
        private final BagItem bagItem;

        XItem(String showdownName) {
            super(new Item.Properties());
            this.bagItem = new BagItem() {
                @Override
                public String getItemName() { return showdownName; }

                @Override
                public boolean canUse(ItemStack stack, PokemonBattle battle, BattlePokemon target) { return target.getHealth() > 0; }
            };
        }

        @Override
        public BagItem getBagItem(ItemStack stack) { return bagItem; }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
            ItemStack stack = user.getItemInHand(hand);
            return PartySelectCallbacks.createActiveBattleSelect(user, stack, bagItem, pokemon -> handleInteraction((ServerPlayer) user, pokemon, stack));
        }
    }

    private static void species(String name, String types, String stats, String abilities, String firstMoves, String later, int at) {
        String[] t = types.split("/");
        Species species = new Species(ResourceLocation.fromNamespaceAndPath("cobblemon", name.toLowerCase()), name, ElementalTypes.get(t[0]));
        if (t.length > 1) species.setSecondaryType(ElementalTypes.get(t[1]));
        String[] s = stats.split(" ");
        for (Stats stat : Stats.values()) species.getBaseStats().put(stat, Integer.parseInt(s[stat.ordinal()]));
        for (String ability : abilities.split(" ")) species.getAbilities().add(Abilities.get(ability));
        species.getMoves().getLevelUpMoves().put(1, new ArrayList<>(List.of(firstMoves.split(" ")).stream().map(Moves::getByName).toList()));
        if (later != null) species.getMoves().getLevelUpMoves().put(at, new ArrayList<>(List.of(Moves.getByName(later))));
        PokemonSpecies.register(species);
    }

    private static void form(String species, String name, String types, String aspect) {
        FormData form = new FormData(name, List.of(aspect));
        if (types != null) {
            String[] t = types.split("/");
            form.setPrimaryType(ElementalTypes.get(t[0]));
            if (t.length > 1) form.setSecondaryType(ElementalTypes.get(t[1]));
        }
        PokemonSpecies.getByName(species).addForm(form);
    }
}
