/*
 * Looks up a texture by identifier in the client's texture manager and binds it to a named render
 * pass uniform through OverlayPassCompat.
 */
package dev.altevo.skyme.features.waypointer.render.gpu;

import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

final class RenderPassTextureBinder {
	private RenderPassTextureBinder() { }

	static AbstractTexture resolve(Identifier identifier) {
		if (identifier == null) return null;
		return Minecraft.getInstance().getTextureManager().getTexture(identifier);
	}

	static boolean bind(RenderPass pass, String name, AbstractTexture texture) {
		// A null texture, which resolve returns for a null identifier, binds nothing and returns
		// false.
		if (texture == null) return false;
		OverlayPassCompat.bindTextureUniform(pass, name, texture);
		return true;
	}
}
