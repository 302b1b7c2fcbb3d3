// Stand-in for the game's language entry (game not available here): a language's region, name and direction.
package net.minecraft.client.resources.language;

public record LanguageInfo(String region, String name, boolean bidirectional) {
}
