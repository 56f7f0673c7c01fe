/*
 * Holds an emoji as a string. fromCodePoint builds it from one code point, which takes two chars
 * above 0xFFFF.
 */
package emojicon.emoji;

/**
 * One emoji of the editor's emoji panel, kept as the text that draws it.
 */
public class Emoji {
    private final String emoji;

    public Emoji(String emoji) {
        this.emoji = emoji;
    }

    public static Emoji fromCodePoint(int codePoint) {
        return new Emoji(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }
}
