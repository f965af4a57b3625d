/*
 * Sends a player a translated trainer line: the dialogue map of the trainer's registered native
 * roster chooses the translation key, falling back to "dialogue.brecher_trainers." plus
 * dialogueKey when there is no native roster, no entry or only a blank one. The trainer's display
 * name is passed as the sole translation argument.
 */
package net.galvalor.brecher_trainers.trainer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.api.trainer.TrainerDialogueService;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.platform.Services;

public final class NativeTrainerDialogueService implements TrainerDialogueService {
    @Override
    public void say(TrainerEntityRef trainer, ServerPlayer player, String dialogueKey) {
        String trainerId = trainer.getTrainerId();
        TrainerRoster roster = trainerId == null
                ? null : Services.trainerRegistry().get(trainerId);
        String key = roster instanceof NativeTrainerRoster nativeRoster
                ? nativeRoster.dialogue().get(dialogueKey) : null;
        if (key == null || key.isBlank()) {
            key = "dialogue.brecher_trainers." + dialogueKey;
        }
        player.sendSystemMessage(Component.translatable(key, trainer.getDisplayName()));
    }
}
