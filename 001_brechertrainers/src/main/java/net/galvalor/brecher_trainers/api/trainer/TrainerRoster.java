/*
 * Declares what a trainer roster exposes: its gym battle format and its display name.
 */
package net.galvalor.brecher_trainers.api.trainer;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.config.GymBattleFormat;

public interface TrainerRoster {
    GymBattleFormat getBattleFormat();

    Component getDisplayName();
}
