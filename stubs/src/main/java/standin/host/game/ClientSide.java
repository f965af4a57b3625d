// Host part: the game client's side of a session, for any loader: the client made at start, its level and player while joined, and the screen registered for a menu the server opened.
package standin.host.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

import java.nio.file.Path;
import java.util.function.Function;

public final class ClientSide {
    private ClientSide() {}

    /** The game client (from then on Minecraft.getInstance()), offline, with the classpath's assets as its resources. */
    public static Minecraft newMinecraft(Path gameDir, ClassLoader loader) {
        return new Minecraft(gameDir.toFile(), new ClasspathResourceManager(PackType.CLIENT_RESOURCES, loader), OfflineSessions.INSTANCE);
    }

    /** The client logs in as profile: its level and player appear (its permission level comes from the server). */
    public static void login(Minecraft minecraft, GameProfile profile) {
        minecraft.level = new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY);
        minecraft.player = new LocalPlayer(minecraft.level, profile);
    }

    /**
     * The server opened a menu of this type: if a screen is registered for the type, the client makes its copy of
     * the menu (menu, from the player's inventory) and shows the screen.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void openMenuScreen(Minecraft minecraft, MenuType<?> type, Function<Inventory, AbstractContainerMenu> menu, Component title) {
        if (minecraft == null || minecraft.player == null) return;
        MenuScreens.ScreenConstructor constructor = MenuScreens.getConstructor((MenuType) type);
        if (constructor == null) return;
        Inventory inventory = minecraft.player.getInventory();
        AbstractContainerMenu clientMenu = menu.apply(inventory);
        Screen screen = constructor.create(clientMenu, inventory, title);
        minecraft.player.containerMenu = clientMenu;
        minecraft.setScreen(screen);
    }

    /** The vanilla open-screen packet: a plain menu, made from its type alone. */
    public static void openMenuScreen(Minecraft minecraft, ClientboundOpenScreenPacket packet) {
        openMenuScreen(minecraft, packet.type(), inventory -> packet.type().create(packet.containerId(), inventory), packet.title());
    }

    /** The client quits: its screen closes, its player and level are gone. */
    public static void logout(Minecraft minecraft) {
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
    }
}
