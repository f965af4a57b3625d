/*
 * Forwards each dialogue key unchanged to the RCT chat helper, addressed from the wrapped trainer
 * entity to the player.
 */
package net.galvalor.brecher_trainers.impl.rct;

import com.gitlab.srcmc.rctmod.api.utils.ChatUtils;

import net.minecraft.class_3222;
import net.galvalor.brecher_trainers.api.trainer.TrainerDialogueService;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;

/**
 * Sends trainer dialogue lines through RCT's {@link ChatUtils#reply}.
 */
public final class RctTrainerDialogueService implements TrainerDialogueService {

    @Override
    public void say(TrainerEntityRef trainer, class_3222 player, String dialogueKey) {
        // require throws IllegalStateException for a null or non-RCT ref before anything is sent.
        ChatUtils.reply(RctTrainerEntityRef.require(trainer).mob(), player, dialogueKey);
    }
}
