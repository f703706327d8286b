// Stand-in for androidx.emoji EmojiCompat (not served here): init accepts the config; emoji are drawn
// by the platform's own fonts.
package androidx.emoji.text;

public class EmojiCompat {

    private static volatile EmojiCompat instance;

    public abstract static class Config {
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            instance = new EmojiCompat();
        }
        return instance;
    }
}
