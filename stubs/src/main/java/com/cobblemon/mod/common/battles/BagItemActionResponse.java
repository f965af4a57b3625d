// Stand-in for Cobblemon's BagItemActionResponse: use a bag item on a target, with item-specific data.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

public final class BagItemActionResponse extends ShowdownActionResponse {
    private final BagItem bagItem;
    private final BattlePokemon target;
    private final String data;

    public BagItemActionResponse(BagItem bagItem, BattlePokemon target, String data) {
        this.bagItem = bagItem;
        this.target = target;
        this.data = data;
    }

    public BagItem getBagItem() { return bagItem; }

    public BattlePokemon getTarget() { return target; }

    public String getData() { return data; }
}
