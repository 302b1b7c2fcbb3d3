// Stand-in for Minecraft's MapDecoration (game not available here): a marker on a map: position, rotation and optional name.
package net.minecraft.world.level.saveddata.maps;

import java.util.Optional;
import net.minecraft.network.chat.Component;

public record MapDecoration(byte x, byte y, byte rot, Optional<Component> name) {
}
