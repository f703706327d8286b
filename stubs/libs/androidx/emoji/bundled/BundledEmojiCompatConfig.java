// Stand-in for androidx.emoji BundledEmojiCompatConfig (not served here): the config the app hands to
// EmojiCompat.init (no bundled font here).
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
    }
}
