package com.mi.suliao.pinyin;

import com.mi.suliao.log.VoipLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Splits a name into tokens: runs of Latin characters, single Chinese characters with their
 * pinyin, and runs of other characters. Whitespace separates tokens and is dropped. Readings come
 * from hanzi_pinyin.txt beside this class: one character a line, then its toneless readings, the
 * most common first (ü written as v). It holds the GB2312 level-1 characters.
 */
public class HanziToPinyin {

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        /** The first reading for PINYIN, else the source itself. */
        public String target;
        /** Every reading of a PINYIN token, target first; null for the other types. */
        public String[] polyPhones;

        public Token(int type, String source, String target, String[] polyPhones) {
            this.type = type;
            this.source = source;
            this.target = target;
            this.polyPhones = polyPhones;
        }
    }

    private static HanziToPinyin sInstance;

    private final HashMap<Character, String[]> mReadings = new HashMap<Character, String[]>();
    /** Every syllable of the table and every prefix of one. */
    private final HashSet<String> mSyllablePrefixes = new HashSet<String>();

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    private HanziToPinyin() {
        InputStream in = HanziToPinyin.class.getResourceAsStream("hanzi_pinyin.txt");
        if (in == null) {
            VoipLog.e("HanziToPinyin: hanzi_pinyin.txt is missing");
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                if (parts.length < 2 || parts[0].length() != 1) {
                    continue;
                }
                String[] readings = new String[parts.length - 1];
                System.arraycopy(parts, 1, readings, 0, readings.length);
                mReadings.put(parts[0].charAt(0), readings);
                for (String r : readings) {
                    for (int i = 1; i <= r.length(); i++) {
                        mSyllablePrefixes.add(r.substring(0, i));
                    }
                }
            }
        } catch (IOException e) {
            VoipLog.e(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                VoipLog.e(e);
            }
        }
    }

    /**
     * True for a pinyin syllable or the beginning of one, e.g. "zh", "zhan" and "zhang".
     */
    boolean isSyllablePrefix(String s) {
        return mSyllablePrefixes.contains(s);
    }

    /**
     * Example: "张San 2" gives PINYIN 张/zhang, LATIN San, LATIN 2.
     */
    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            String[] readings = mReadings.get(c);
            int type = Character.isWhitespace(c) ? 0
                    : readings != null ? Token.PINYIN
                    : c < 256 ? Token.LATIN : Token.UNKNOWN;
            if (run.length() > 0 && type != runType) {
                tokens.add(new Token(runType, run.toString(), run.toString(), null));
                run.setLength(0);
            }
            if (type == Token.PINYIN) {
                tokens.add(new Token(Token.PINYIN, String.valueOf(c), readings[0], readings));
            } else if (type != 0) {
                run.append(c);
                runType = type;
            }
        }
        if (run.length() > 0) {
            tokens.add(new Token(runType, run.toString(), run.toString(), null));
        }
        return tokens;
    }
}
