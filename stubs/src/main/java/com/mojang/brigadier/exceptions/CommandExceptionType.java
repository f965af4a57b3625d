// Stand-in for Mojang's Brigadier, written for the Brecher Trainers build; not the real library.
package com.mojang.brigadier.exceptions;

/** Marks the kind of a CommandSyntaxException. */
public interface CommandExceptionType {
}
