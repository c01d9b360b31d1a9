package com.nordalix.sydroid.util;

import android.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese names to pinyin letters (pinyin4j), for the lettered contact lists.
 */
public class Cn2Spell {
    private static final String TAG = Cn2Spell.class.getCanonicalName();

    /**
     * True for an optionally signed run of digits, e.g. "7" or "-12".
     */
    public static boolean isInteger(String str) {
        return str != null && str.matches("[-+]?\\d+");
    }

    /**
     * Upper-case section letter of a name: the pinyin initial of a leading Chinese character, the
     * letter itself for a leading Latin letter, "#" for anything else.
     */
    public static String getPinYinFirstLetter(String name) {
        if (name == null || name.isEmpty()) {
            return "#";
        }
        char first = name.charAt(0);
        if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
            return String.valueOf(Character.toUpperCase(first));
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            // null when the character is not Chinese; a polyphone lists its readings, the first
            // one is taken.
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first, format);
            if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
                return pinyin[0].substring(0, 1);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            Log.e(TAG, "getPinYinFirstLetter()," + e);
        }
        return "#";
    }
}
