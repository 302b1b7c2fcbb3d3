// Stand-in for the game's sprite sheets (game not available here): maps chest texture names to sprites on the chest atlas.
package net.minecraft.client.renderer;

import java.util.function.Function;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

public class Sheets {
    public static final Identifier CHEST_SHEET = Identifier.withDefaultNamespace("textures/atlas/chest.png");
    public static final Function<Identifier, SpriteId> CHEST_MAPPER = id -> new SpriteId(CHEST_SHEET, id.withPrefix("entity/chest/"));
}
