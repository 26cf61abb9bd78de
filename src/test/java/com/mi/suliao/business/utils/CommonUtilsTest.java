/*
 * Unit checks of CommonUtils helpers. They cover length counting where each Chinese character
 * counts twice, the cut index that keeps a barrage within a limit, splitting a search key so
 * Chinese characters stand alone, and choosing a file name that does not overwrite an existing
 * file.
 */
package com.mi.suliao.business.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void barrageLengthCountsChineseTwice() {
        // "ab" counts 1 + 1 and each of the two Chinese characters counts 2, giving 1 + 1 + 2 + 2
        // = 6.
        assertEquals(6, CommonUtils.getLengthDistinguishChinese("ab你好"));
        // 76 of 80 used: "xy" fits; of "x你好" the input is cut before 好 (77, 79, then 81).
        String dest = new String(new char[76]).replace('\0', 'a');
        // -1 means the whole input fits: 76 + 2 = 78, which is within 80.
        assertEquals(-1, CommonUtils.getLengthLimitIndex("xy", dest, 80));
        assertEquals(2, CommonUtils.getLengthLimitIndex("x你好", dest, 80));
    }

    @Test
    public void searchKeySplitsChineseIntoSingleWords() {
        // Latin letters stay together as one entry, and each Chinese character becomes its own
        // entry.
        assertArrayEquals(new CharSequence[] { "ab", "张", "三" },
                CommonUtils.getCharSequenceArray("ab张三"));
    }

    @Test
    public void uniqueFileNamesDoNotOverwrite() throws Exception {
        File dir = tmp.getRoot();
        assertEquals(new File(dir, "a.jpg").getAbsolutePath(), CommonUtils.getUniqueFileName(dir, "a.jpg"));
        new File(dir, "a.jpg").createNewFile();
        // With a.jpg present, the next name gets _1 inserted before the extension.
        assertEquals(new File(dir, "a_1.jpg").getAbsolutePath(), CommonUtils.getUniqueFileName(dir, "a.jpg"));
    }
}
