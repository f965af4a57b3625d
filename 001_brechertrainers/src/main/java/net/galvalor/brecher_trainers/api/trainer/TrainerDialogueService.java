/*
 * Declares a single operation in which a trainer says a message to a given player.
 */
package net.galvalor.brecher_trainers.api.trainer;

import net.minecraft.server.level.ServerPlayer;

public interface TrainerDialogueService {
    void say(TrainerEntityRef trainer, ServerPlayer player, String message);
}
