/*
 * Implements IPlayerDataService with NeoForge data attachments. Each getter reads the player's
 * league or shop-history attachment through getData, which supplies the attachment's default when
 * nothing is stored yet.
 */
package net.galvalor.brecher_trainers.platform;

import net.minecraft.world.entity.player.Player;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.NeoForgeAttachments;
import net.galvalor.brecher_trainers.shop.PlayerShopHistoryData;

public class NeoForgePlayerDataService implements IPlayerDataService {

    @Override
    public LeaguePlayerData getLeagueData(Player player) {
        return player.getData(NeoForgeAttachments.LEAGUE_DATA.get());
    }

    @Override
    public PlayerShopHistoryData getShopHistory(Player player) {
        return player.getData(NeoForgeAttachments.SHOP_HISTORY.get());
    }
}
