package net.galvalor.brecher_trainers.host.fabric;

import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.interactive.PotionItem;
import com.cobblemon.mod.common.item.interactive.PotionType;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import standin.host.game.BattleControl;

import java.nio.file.Path;
import java.util.List;

/** Gym battles that need the mod's mixins: loaded and run through the Mixin runtime's class loader by TrainerBattleMixinsHostTest. */
public final class MixinScenarios {
    private static final BlockPos SPAWNER = new BlockPos(4, 64, 0);

    private MixinScenarios() {}

    /** Showdown reports a tie in a gym battle: what was printed, then whether the spawner is powered and a battle still runs. */
    public static List<String> tie(Path runDir) {
        GymConsole gym = new GymConsole(runDir);
        gym.buildGymAndJoin();
        try {
            List<String> out = gym.challenge("4 64 0");
            out.addAll(gym.run("battle tie", "tick 5", "entities"));
            out.add("powered=" + gym.game.server().overworld().getBlockState(SPAWNER).getValue(BlockStateProperties.POWERED));
            out.add("battling=" + (BattleControl.battleOf(gym.game.player()) != null));
            return out;
        } finally {
            gym.run("stop");
        }
    }

    /** The gym allows three bag items a battle; the challenger uses four Potions: what was printed, then the Potions left. */
    public static List<String> fourPotionsUnderMaxThree(Path runDir) {
        GymConsole gym = new GymConsole(runDir);
        gym.buildGymAndJoin();
        try {
            GymTrainerSpawnerBlockEntity spawner = (GymTrainerSpawnerBlockEntity) gym.game.server().overworld().getBlockEntity(SPAWNER);
            // what the owner's Gym Settings screen sets with "Bag item use: Max 3"
            spawner.setBattleConfig(spawner.getBattleConfig().withBagItemMode(BagItemMode.MAX_3));
            gym.challenge("4 64 0");
            ServerPlayer player = gym.game.player();
            BattlePokemon pikachu = BattleControl.battleOf(player).getActor(player).getPokemonList().get(0);
            ItemStack potions = new ItemStack(new PotionItem(PotionType.POTION), 5);
            int from = gym.printed.size();
            for (int i = 0; i < 4; i++) {
                // Cobblemon calls this once the player picked the Pokémon to heal
                pikachu.getEffectedPokemon().setCurrentHealth(1);
                ((PokemonSelectingItem) potions.getItem()).applyToBattlePokemon(player, potions, pikachu);
            }
            gym.game.pump();
            List<String> out = new java.util.ArrayList<>(gym.printed.subList(from, gym.printed.size()));
            out.add("potions=" + potions.getCount());
            return out;
        } finally {
            gym.run("stop");
        }
    }
}
