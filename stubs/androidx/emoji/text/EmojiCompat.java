// Stand-in for androidx.emoji:emoji (androidx.emoji.text.EmojiCompat), which no registry here serves.
// Only the members the app calls: a Config with setReplaceAll and the static init that installs it.
package androidx.emoji.text;

public class EmojiCompat {
    private static volatile EmojiCompat sInstance;
    private final Config mConfig;

    private EmojiCompat(Config config) {
        mConfig = config;
    }

    /** Installs the single EmojiCompat built from the config; later calls keep the first one. */
    public static EmojiCompat init(Config config) {
        synchronized (EmojiCompat.class) {
            if (sInstance == null) sInstance = new EmojiCompat(config);
            return sInstance;
        }
    }

    public abstract static class Config {
        boolean mReplaceAll;

        /** Whether every emoji is replaced by the bundled one, not only those the system lacks. */
        public Config setReplaceAll(boolean replaceAll) {
            mReplaceAll = replaceAll;
            return this;
        }
    }
}
