// Stand-in for the game's typed-character event (game not available here): the code point typed and the modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return codepoint;
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
