package net.galvalor.brecher_trainers.platform;

import net.minecraft.world.entity.player.Player;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.shop.PlayerShopHistoryData;

/**
 * Per-player data attachment access.
 */
public interface IPlayerDataService {

    /** League data for {@code player}. */
    LeaguePlayerData getLeagueData(Player player);

    /** Shop purchase history for {@code player}. */
    PlayerShopHistoryData getShopHistory(Player player);
}
