/*
 * Opens the guide book screen via TrainerScreens; the class cannot be instantiated.
 */
package net.galvalor.brecher_trainers.client;

import net.galvalor.brecher_trainers.screen.TrainerScreens;

public final class GuideBookClientHelper {

    private GuideBookClientHelper() {
    }

    public static void openScreen() {
        TrainerScreens.openGuideBook();
    }
}
