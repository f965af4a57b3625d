/*
 * Shared failure handler for commands: it logs the exception with the operation and the source
 * name, sends a generic translated error, and returns 0 so Brigadier counts the command as failed.
 */
package net.galvalor.brecher_trainers.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.Constants;

final class CommandFeedback {

    private CommandFeedback() {}

    static int unexpected(CommandSourceStack source, String operation, Exception error) {
        Constants.LOG.error("[Commands] Failed to {} for source {}", operation, source.getTextName(), error);
        source.sendFailure(Component.translatable("command.brecher_trainers.error.unexpected"));
        return 0;
    }
}
