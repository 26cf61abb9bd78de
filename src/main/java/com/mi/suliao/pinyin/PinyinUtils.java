package com.mi.suliao.pinyin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Sort and search keys of names: Latin letters as they are, Chinese characters by their pinyin.
 */
public class PinyinUtils {

    /** Most segmentations splitToValidPinyinTokens returns for one input. */
    private static final int MAX_SEGMENTATIONS = 20;

    /**
     * The index letter of a name: 'A' to 'Z' from its first Latin letter or the pinyin of its
     * first Chinese character, '#' for anything else (digits, symbols, empty names).
     */
    public static char getFirstLetterByName(String name) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name);
        if (!tokens.isEmpty()) {
            HanziToPinyin.Token first = tokens.get(0);
            if (first.type != HanziToPinyin.Token.UNKNOWN && first.target.length() > 0) {
                char c = Character.toUpperCase(first.target.charAt(0));
                if (c >= 'A' && c <= 'Z') {
                    return c;
                }
            }
        }
        return '#';
    }

    /**
     * The sort key of a name: its tokens in lower case, each Chinese character by its first
     * (most common) reading, separated by spaces, e.g. "张三" gives "zhang san". A name whose
     * index letter is '#' gets a leading "#", so such names sort last.
     */
    public static String getFirstHanziPinyinByName(String name) {
        StringBuilder sb = new StringBuilder();
        for (HanziToPinyin.Token token : HanziToPinyin.getInstance().get(name)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(token.target.toLowerCase(Locale.US));
        }
        return getFirstLetterByName(name) == '#' ? "#" + sb : sb.toString();
    }

    /**
     * The ways to read the input as a row of pinyin syllables or their beginnings, longest pieces
     * first, at most 20. "zhangs" gives [zhang, s], [zhan, g, s], ...; "zs" gives [z, s]. Spaces
     * are ignored; input with other characters than Latin letters gives an empty list.
     */
    public static ArrayList<ArrayList<String>> splitToValidPinyinTokens(String input) {
        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
        if (input == null) {
            return result;
        }
        String s = input.toLowerCase(Locale.US).replaceAll("\\s+", "");
        if (s.isEmpty() || !s.matches("[a-z]+")) {
            return result;
        }
        split(s, 0, new ArrayList<String>(), new HashSet<Integer>(), result);
        return result;
    }

    /**
     * Adds the segmentations of s from start on; dead remembers the positions from which no
     * segmentation exists, so each is tried once.
     */
    private static boolean split(String s, int start, List<String> prefix, HashSet<Integer> dead,
            ArrayList<ArrayList<String>> result) {
        if (start == s.length()) {
            result.add(new ArrayList<String>(prefix));
            return true;
        }
        if (dead.contains(start)) {
            return false;
        }
        boolean found = false;
        for (int end = s.length(); end > start && result.size() < MAX_SEGMENTATIONS; end--) {
            String piece = s.substring(start, end);
            if (HanziToPinyin.getInstance().isSyllablePrefix(piece)) {
                prefix.add(piece);
                found |= split(s, end, prefix, dead, result);
                prefix.remove(prefix.size() - 1);
            }
        }
        if (!found) {
            dead.add(start);
        }
        return found;
    }
}
