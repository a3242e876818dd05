// Stand-in for androidx.emoji:emoji-bundled (androidx.emoji.bundled.BundledEmojiCompatConfig), which no
// registry here serves: the config that loads the emoji font shipped inside the app.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    private final Context mContext;

    public BundledEmojiCompatConfig(Context context) {
        mContext = context.getApplicationContext();
    }
}
