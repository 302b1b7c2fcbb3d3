// Stand-in for the game's menu-screen registry (game not available here): which screen opens for each menu type (chests built in); opening one builds the menu and sets the screen, as the game does when the server opens a container.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.jspecify.annotations.Nullable;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // Only the six generic chest types get a screen here; the game registers a screen for
        // every vanilla menu type.
        register(MenuType.GENERIC_9x1, ContainerScreen::new);
        register(MenuType.GENERIC_9x2, ContainerScreen::new);
        register(MenuType.GENERIC_9x3, ContainerScreen::new);
        register(MenuType.GENERIC_9x4, ContainerScreen::new);
        register(MenuType.GENERIC_9x5, ContainerScreen::new);
        register(MenuType.GENERIC_9x6, ContainerScreen::new);
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> constructor) {
        // A second registration for the same type silently replaces the first here; the game
        // throws IllegalStateException on a duplicate.
        SCREENS.put(type, constructor);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) getConstructor(type);
        // An unregistered type is silently ignored here, where the game logs a warning.
        if (constructor != null) constructor.fromPacket(title, type, minecraft, containerId);
    }

    private static @Nullable ScreenConstructor<?, ?> getConstructor(MenuType<?> type) {
        return SCREENS.get(type);
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            if (minecraft.player == null) return;
            U screen = create(type.create(containerId, minecraft.player.getInventory()), minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = screen.getMenu();
            minecraft.gui.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
