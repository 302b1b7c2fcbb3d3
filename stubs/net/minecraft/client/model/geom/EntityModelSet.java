// Stand-in for the game's entity model set (game not available here): the baked entity models; none are loaded here.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
