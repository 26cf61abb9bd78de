/*
 * Pins down how Chinese names are indexed and searched. The checks cover the index letter, the
 * space-separated pinyin sort key with '#' for names not starting with a letter, and the splitting
 * of typed pinyin into tokens. They also cover matching search text against initials, full pinyin,
 * partial pinyin and the characters themselves.
 */
package com.mi.suliao.pinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mi.suliao.common.SearchIndexItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinyinUtilsTest {

    @Test
    public void indexLetterAndSortKey() {
        assertEquals('Z', PinyinUtils.getFirstLetterByName("张三"));
        assertEquals('B', PinyinUtils.getFirstLetterByName("bob"));
        assertEquals('#', PinyinUtils.getFirstLetterByName("123"));
        // An empty name gets the same '#' bucket as a name starting with a digit.
        assertEquals('#', PinyinUtils.getFirstLetterByName(""));
        assertEquals("zhang san", PinyinUtils.getFirstHanziPinyinByName("张三"));
        // Han characters become their syllables, and the Latin letter is kept in lower case as its
        // own token.
        assertEquals("lv xiao b", PinyinUtils.getFirstHanziPinyinByName("吕小B"));
        // A name without a leading letter keeps its text, prefixed with '#'.
        assertEquals("#123", PinyinUtils.getFirstHanziPinyinByName("123"));

        // Sorted as the contact list sorts them: by key, names without a letter last.
        List<String> names = new ArrayList<String>(Arrays.asList("张三", "123", "Bob", "阿明", "李四"));
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                String ka = PinyinUtils.getFirstHanziPinyinByName(a);
                String kb = PinyinUtils.getFirstHanziPinyinByName(b);
                // Keys starting with '#' sort after every other key. The rest use plain String
                // order, for example "a ming" < "li si" < "zhang san", with "#123" last.
                if (ka.startsWith("#") != kb.startsWith("#")) {
                    return ka.startsWith("#") ? 1 : -1;
                }
                return ka.compareTo(kb);
            }
        });
        assertEquals(Arrays.asList("阿明", "Bob", "李四", "张三", "123"), names);
    }

    @Test
    public void searchKeys() {
        // "zs" holds no full syllables, so each letter is its own token. The result is a list of
        // possible splittings, here just one.
        assertEquals(Arrays.asList(Arrays.asList("z", "s")), PinyinUtils.splitToValidPinyinTokens("zs"));
        // Upper-case input is accepted, and the first splitting is the two syllables.
        assertEquals(Arrays.asList("zhang", "san"), PinyinUtils.splitToValidPinyinTokens("ZhangSan").get(0));
        // Digits give no splitting at all.
        assertTrue(PinyinUtils.splitToValidPinyinTokens("12").isEmpty());

        SearchIndexItem item = new SearchIndexItem();
        SearchIndexItem.generateSearchKeys("张三丰", item);
        // Initials of every character, the full pinyin of a prefix, a full syllable followed by an
        // initial, and the characters all match.
        assertTrue(item.isMatch("zsf"));
        assertTrue(item.isMatch("zhangsan"));
        assertTrue(item.isMatch("sanf"));
        assertTrue(item.isMatch("三丰"));
        assertFalse(item.isMatch("lisi"));

        // 单 reads dan first; its other readings are found through the polyphone keys.
        SearchIndexItem poly = new SearchIndexItem();
        SearchIndexItem.generateSearchKeys("单田", poly);
        assertTrue(poly.isMatch("dt"));
        assertTrue(poly.isMatch("shan"));
    }
}
