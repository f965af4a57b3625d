/*
 * Opens the badge box screen via TrainerScreens; the class cannot be instantiated.
 */
package net.galvalor.brecher_trainers.client;

import net.galvalor.brecher_trainers.screen.TrainerScreens;

public final class BadgeBoxClientHelper {

    private BadgeBoxClientHelper() {
    }

    public static void openScreen() {
        TrainerScreens.openBadgeBox();
    }
}
