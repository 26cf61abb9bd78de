/*
 * Checks that SmileyParser, once initialised with the application, turns the first smiley code in
 * a text into a single SmileySpan covering exactly that code.
 */
package com.mi.suliao.business.emoji;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spanned;

import com.mi.suliao.business.base.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmileySpanTest {

    @Test
    public void smileyCodeBecomesSmileySpan() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalData.initialize(app);
        SmileyParser parser = SmileyParser.getInstance();
        parser.init(app);
        String code = SmileyParser.mSmileyV6Texts[0];
        String text = "hi " + code + "!";

        // 16f is the text size; at 1.25 times it the span's drawable is 20 pixels wide, which the
        // last assertion checks.
        Spanned result = (Spanned) parser.addSmileySpans(app, text, 16f);

        SmileySpan[] spans = result.getSpans(0, result.length(), SmileySpan.class);
        assertEquals(1, spans.length);
        assertEquals(3, result.getSpanStart(spans[0]));
        assertEquals(3 + code.length(), result.getSpanEnd(spans[0]));
        // The picture is drawn 1.25 times the text size.
        assertEquals(20, spans[0].getDrawable().getBounds().width());
    }
}
