/*
 * Holds a fixed list of Unicode code points and converts them once into strings for the emoji
 * grid. getInstance returns one lazily created instance, and its constructor builds the string
 * array. getEmoji returns that same array on every call.
 */
package com.nordalix.sydroid.message;

/**
 * emoji 表情
 */
public class EmojiConfig {

    private int[] emojis = {
            0x1F601,
            0x1F604,
            0x1F601,
            0x1F606,
            0x1F605,
            0x1F923,
            0x1F602,
            0x1F642,
            0x1F607,
            0x1F60D,
            0x1F618,
            0x1F617,
            0x1F92A,
            0x1F61D,
            0x1F9FB,
            0x1F914,
            0x1F914,
            0x1F610,
            0x1F60F,
            0x1F612,
            0x1F62C,
            0x1F644,
            0x1F637,
            0x1F637,
            0x1F92E,
            0x1F975,
            0x1F60E,
            0x1F60E,
            0x1F648,
            0x1F49F,
            0x1F494,
            0x1F4A3,
            0x1F91A,
    };
    private String[] emojiStrings;

    private EmojiConfig() {
        emojiStrings = new String[emojis.length];
        for (int i = emojis.length - 1; i >= 0; i--) {
            // Character.toChars returns two UTF-16 chars for a code point above U+FFFF, so each
            // string may be two chars long while showing as one symbol.
            emojiStrings[i] = new StringBuilder().append(Character.toChars(emojis[i])).toString();
        }
    }

    public static EmojiConfig getInstance() {
        return InstanceHolder.config;
    }

    public String[] getEmoji() {
        return emojiStrings;
    }

    /**
     * The JVM initializes this holder class on the first getInstance call only, so exactly one
     * EmojiConfig is built, and only when it is first needed.
     */
    private static class InstanceHolder {
        static EmojiConfig config = new EmojiConfig();
    }
}
