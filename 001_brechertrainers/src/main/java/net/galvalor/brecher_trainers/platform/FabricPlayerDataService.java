/*
 * Reads league progress and shop purchase history for a player from Fabric data components
 * attached to that player.
 */
package net.galvalor.brecher_trainers.platform;

import net.minecraft.world.entity.player.Player;
import net.galvalor.brecher_trainers.data.FabricComponentRegistry;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.shop.PlayerShopHistoryData;

/** Fabric player component data access. */
public class FabricPlayerDataService implements IPlayerDataService {

    @Override
    public LeaguePlayerData getLeagueData(Player player) {
        // The data object comes from the player's attached component, not from a fresh copy.
        return FabricComponentRegistry.LEAGUE_DATA.get(player).getData();
    }

    @Override
    public PlayerShopHistoryData getShopHistory(Player player) {
        // Shop history is read from its own component, separate from league data.
        return FabricComponentRegistry.SHOP_HISTORY.get(player).getData();
    }
}
