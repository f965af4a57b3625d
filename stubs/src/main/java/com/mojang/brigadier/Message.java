// Stand-in for Mojang's Brigadier, written for the Brecher Trainers build; not the real library.
package com.mojang.brigadier;

/** Text carried by command errors; Minecraft's Component implements this. */
public interface Message {
    String getString();
}
