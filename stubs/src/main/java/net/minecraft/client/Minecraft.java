// Stand-in for Minecraft's Minecraft (the client): the local player and level, the open screen (ticked and shown to the host console), and the client's services.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ConsoleScreenView;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import standin.host.console.Screens;

import java.io.File;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final Window window = new Window(640, 360);
    private final ResourceManager resourceManager;
    private final MinecraftSessionService sessionService;
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager;
    private ConsoleScreenView screenView;

    /** Makes the client; it becomes the instance getInstance returns, and its open screen is what the host console shows. */
    public Minecraft(File gameDirectory, ResourceManager resourceManager, MinecraftSessionService sessionService) {
        this.gameDirectory = gameDirectory;
        this.resourceManager = resourceManager;
        this.sessionService = sessionService;
        this.skinManager = new SkinManager(sessionService);
        instance = this;
        Screens.setSource(this::screenView);
    }

    public static Minecraft getInstance() { return instance; }

    private synchronized ConsoleScreenView screenView() {
        if (screen == null) return null;
        if (screenView == null || screenView.screen() != screen) screenView = new ConsoleScreenView(this, screen);
        return screenView;
    }

    /** Closes the open screen (removed) and opens the new one (added, then set up for the window's gui size); null closes. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The client tick's screen and level parts: the open screen ticks, the level's blocks around the player animate. */
    public void tick() {
        if (screen != null) screen.tick();
        if (level != null && player != null) level.animateTick(player.blockPosition().getX(), player.blockPosition().getY(), player.blockPosition().getZ());
    }

    public Window getWindow() { return window; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public SkinManager getSkinManager() { return skinManager; }

    public MinecraftSessionService getMinecraftSessionService() { return sessionService; }
}
