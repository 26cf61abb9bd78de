/*
 * Turns emoji text between two forms and renders emoji text as inline images. The local form is
 * the entries of `mSmileyV6Texts`. The global form is the matching entry of
 * `mSmileyV6TextsGlobal`: either a bracketed token kept as written, or a single char decoded from
 * a numeric string. `init` must run before any other call, because it loads both arrays and then
 * builds the lookup maps and regex patterns from them. All of that state is static and shared, so
 * `getInstance` only supplies an object to call through. `addSmileySpans` first turns global text
 * into local text, then matches local texts and attaches image spans whose bitmaps come from an
 * LRU cache filled on the caller's thread or by a background task.
 */
package com.mi.suliao.business.emoji;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.IOUtils;
import com.mi.suliao.business.utils.SDCardUtils;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
    private static Pattern mGlobalToLocalPattern;
    private static Pattern mLocalToGlobalPattern;
    /**
     * Maps each local text to the resource id at the same index in `mSmileyV6Ids`; the span
     * builder uses it to pick which bitmap to draw.
     */
    private static final HashMap<String, Integer> mSmileyTextToRes = new HashMap<String, Integer>();
    private static SmileyParser sInstance;
    /**
     * The two maps are inverse views of the same index pairs, filled together in
     * `buildSmileyToRes`.
     */
    private static HashMap<String, String> mLocalToGlobalMap = new HashMap<String, String>();
    private static HashMap<String, String> mGlobalToLocalMap = new HashMap<String, String>();

    /**
     * Matches any local text; it is compiled from the same alternation as `mLocalToGlobalPattern`,
     * so both match the same strings.
     */
    private static Pattern mNativePattern;
    /**
     * `sizeOf` is not overridden, so the limit of 50 counts bitmaps rather than bytes, and the
     * least recently used one is dropped first.
     */
    private static LruCache<Integer, Bitmap> mSmileyCacheForRes = new LruCache<Integer, Bitmap>(50);

    /**
     * Index i in this array, in `mSmileyV6TextsGlobal` and in `mSmileyV6Ids` all describe the same
     * emoji.
     */
    public static String[] mSmileyV6Texts;
    public static String[] mSmileyV6TextsGlobal;

    /**
     * Read in parallel with `mSmileyV6Texts`, so that array must have at least as many entries as
     * this one.
     */
    public static final int[] mSmileyV6Ids = {
            2130838206, 2130838207, 2130838208, 2130838209, 2130838210, 2130838211,
            2130838212, 2130838213, 2130838214, 2130838215, 2130838216, 2130838217, 2130838218, 2130838219, 2130838220,
            2130838221, 2130838222, 2130838223, 2130838224, 2130838225, 2130838226, 2130838227, 2130838228, 2130838229,
            2130838230, 2130838231, 2130838232, 2130838233, 2130838234, 2130838235, 2130838236, 2130838237, 2130838238,
            2130838239, 2130838240, 2130838241, 2130838242, 2130838243, 2130838244, 2130838245, 2130838246, 2130838247,
            2130838248, 2130838249, 2130838250, 2130838251, 2130838252, 2130838253, 2130838254, 2130838255, 2130838256,
            2130838257, 2130838258, 2130838259, 2130838260, 2130838261, 2130838262, 2130838263, 2130838264, 2130838265,
            2130838266, 2130838267, 2130837923, 2130837934, 2130837945, 2130837956, 2130837962, 2130837963, 2130837964,
            2130837965, 2130837966, 2130837924, 2130837925, 2130837926, 2130837927, 2130837928, 2130837929, 2130837930,
            2130837931, 2130837932, 2130837933, 2130837935, 2130837936, 2130837937, 2130837938, 2130837939, 2130837940,
            2130837941, 2130837942, 2130837943, 2130837944, 2130837946, 2130837947, 2130837948, 2130837949, 2130837950,
            2130837951, 2130837952, 2130837953, 2130837954, 2130837955, 2130837957, 2130837958, 2130837959, 2130837960,
            2130837961
    };

    public static final String SMILEY_DOWN_PATH = Environment.getExternalStorageDirectory() + "/duoliao/icon";


    /**
     * Both string arrays are assigned before the two builders run, because each builder reads
     * them. Calling this again re-puts the same keys into the existing maps and recompiles the
     * patterns.
     */
    public synchronized void init(Context context) {
        mSmileyV6Texts = context.getResources().getStringArray(R.array.smiley_v6_texts);
        mSmileyV6TextsGlobal = context.getResources().getStringArray(R.array.smiley_v6_texts_global);

        buildSmileyToRes();
        buildPattern();
    }

    public static synchronized SmileyParser getInstance() {
        if (sInstance == null) {
            sInstance = new SmileyParser();
        }
        return sInstance;
    }

    private SmileyParser() {
    }

    /**
     * The first loop runs over the id count and the second over the global-text count; both index
     * `mSmileyV6Texts` with the same i.
     */
    private static void buildSmileyToRes() {
        int i = 0;
        for (i = 0; i < mSmileyV6Ids.length; i++) {
            mSmileyTextToRes.put(mSmileyV6Texts[i], mSmileyV6Ids[i]);
        }

        // build local2global and global2local maps
        for (i = 0; i < mSmileyV6TextsGlobal.length; i++) {
            // Bracketed entries map verbatim. Any other entry is parsed as a number and cast to
            // one char, so "0x41" becomes "A".
            if (mSmileyV6TextsGlobal[i].startsWith("[")) { //图片表情
                mLocalToGlobalMap.put(mSmileyV6Texts[i], mSmileyV6TextsGlobal[i]);
                mGlobalToLocalMap.put(mSmileyV6TextsGlobal[i], mSmileyV6Texts[i]);
            } else { //unicode表情
                try {
                    // `Integer.decode` accepts decimal, "0x"/"#" hex and leading-zero octal. The
                    // char cast keeps only the low 16 bits.
                    String glbStr = String.valueOf((char) Integer.decode(mSmileyV6TextsGlobal[i]).intValue());
                    mLocalToGlobalMap.put(mSmileyV6Texts[i], glbStr);
                    mGlobalToLocalMap.put(glbStr, mSmileyV6Texts[i]);
                } catch (NumberFormatException e) {
                    VoipLog.e(e);
                }
            }
        }
    }

    /**
     * Builds a pattern of the form (q1|q2|...). Alternatives are tried left to right, so when one
     * text is a prefix of a later one, the earlier one wins at the same position.
     */
    private static void buildPattern() {
        StringBuilder patternString = new StringBuilder();
        patternString.append('(');

        for (String s : mSmileyV6Texts) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // set pattern
        mLocalToGlobalPattern = Pattern.compile(
                patternString.substring(0, patternString.length() - 1) + ")");

        // Overwrites the same trailing '|' with ')', so the native pattern gets the identical
        // expression.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        mNativePattern = Pattern.compile(patternString.toString());


        patternString = new StringBuilder();
        patternString.append('(');
        for (String s : mSmileyV6TextsGlobal) {
            if (s.startsWith("[")) { //图片表情
                patternString.append(Pattern.quote(s));
                patternString.append('|');
            } else { //unicode表情
                // Numeric entries go into the pattern as the raw decoded char, matching the keys
                // `buildSmileyToRes` put in `mGlobalToLocalMap`.
                patternString.append((char) Integer.decode(s).intValue());
                patternString.append('|');
            }
        }
        // set pattern
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        mGlobalToLocalPattern = Pattern.compile(patternString.toString());
    }

    /**
     * Type 1 converts local to global and type 2 global to local; any other type leaves `result`
     * null, so the source is returned as is. A null source returns null.
     */
    public CharSequence convertString(final CharSequence srcStr, int srcLanguageType) {
        CharSequence result = null;
        if (srcStr != null) {
            if (srcLanguageType == 1) {
                result = convertString(srcStr, mLocalToGlobalPattern.matcher(srcStr),
                        mLocalToGlobalMap);
            } else if (srcLanguageType == 2) {
                result = convertString(srcStr, mGlobalToLocalPattern.matcher(srcStr),
                        mGlobalToLocalMap);
            }
            // An empty result falls back to the source. For example, a source that is only one
            // matched token with no map entry converts to "", and the original text is returned
            // instead.
            if (result == null || result.length() == 0) {
                result = srcStr;
            }
        }
        return result;
    }

    /**
     * Copies the text between matches unchanged and replaces each match with its mapped value. For
     * example, with T mapped to M, "abT!" becomes "abM!". A match with no map entry is dropped
     * from the output.
     */
    private CharSequence convertString(final CharSequence srcStr, Matcher matcher,
                                       HashMap<String, String> convertMap) {

        SpannableStringBuilder convertedSB = new SpannableStringBuilder();

        int offset = 0;
        while (matcher.find()) {
            if (matcher.start() > offset) {
                convertedSB.append(srcStr.subSequence(offset, matcher.start()));
            }

            String matcherStr = matcher.group();
            if (convertMap.get(matcherStr) != null) {
                convertedSB.append(convertMap.get(matcherStr));
            }

            offset = matcher.end();
        }
        if (offset < srcStr.length()) {
            convertedSB.append(srcStr.subSequence(offset, srcStr.length()));
        }

        return convertedSB;
    }

    /**
     * Uses the defaults: convert to local, no extra link text, and decode bitmaps on the calling
     * thread.
     */
    public CharSequence addSmileySpans(Context context, CharSequence text, float emojiSize) {
        return addSmileySpans(context, text, emojiSize, true, false, true);
    }

    public CharSequence addSmileySpans(Context context, CharSequence text, float emojiSize, boolean synchronizeParse) {
        return addSmileySpans(context, text, emojiSize, true, false, synchronizeParse);
    }


    /**
     * Tries baseline alignment first. That call returns null only when the spans cover the whole
     * text, and the retry with `ALIGN_BOTTOM` cannot return null because the null branch excludes
     * that alignment.
     */
    public CharSequence addSmileySpans(final Context context, CharSequence text, float emojiSize,
                                       boolean toLocal, boolean addNoSmileyLinks, boolean synchronizeParse) {

        if (toLocal) {
            // The native pattern and `mSmileyTextToRes` only know local texts, so global tokens
            // must be converted before matching.
            text = convertString(text, 2);
        }
        CharSequence builder = getBuilderByImageSpanAlign(context, text, emojiSize,
                ImageSpan.ALIGN_BASELINE, addNoSmileyLinks, synchronizeParse);
        if (builder == null) {
            builder = getBuilderByImageSpanAlign(context, text, emojiSize,
                    ImageSpan.ALIGN_BOTTOM, addNoSmileyLinks, synchronizeParse);
        }

        return builder;

    }

    /**
     * Builds a copy of the text and sets an image span over each recognised local text, stopping
     * after 100 recognised matches. Spans are exclusive at both ends, so text typed next to an
     * emoji is not drawn as part of it.
     */
    private CharSequence getBuilderByImageSpanAlign(final Context context, CharSequence text,
                                                    float emojiSize, int imageSpanAlign, boolean addNoSmileyLinks, boolean synchronizeParse) {
        boolean isParsedImageLocalNotHave = false;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int spanLen = 0;
        Matcher matcher = mNativePattern.matcher(text);
        int spanCount = 0;
        while (matcher.find() && spanCount < 100) {
            if (mSmileyTextToRes.get(matcher.group()) != null) {
                ImageSpan span = null;
                int sourceType = 1;
                switch (sourceType) {
                    case 1:
                        int resId = mSmileyTextToRes.get(matcher.group());
                        // In asynchronous mode this can return null while the bitmap is still
                        // decoding. That match then stays plain text and still counts toward the
                        // limit of 100.
                        Bitmap bmp = getCachedDrawable(resId, context, synchronizeParse);
                        if (bmp != null) {
                            span = new SmileySpan(context.getApplicationContext(), bmp, imageSpanAlign);
                            Drawable temp = span.getDrawable();
                            // Drawn square at 1.25 times the requested size; an `emojiSize` of 20
                            // gives 25 by 25.
                            temp.setBounds(0, 0, (int) (emojiSize * 1.25f), (int) (emojiSize * 1.25f));
                        }
                        break;
                }
                if (span != null) {
                    builder.setSpan(span, matcher.start(), matcher.end(),
                            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // `spanLen` sums the lengths covered by spans, so it equals the text length
                    // only when every character is inside a span.
                    spanLen += matcher.end() - matcher.start();
                }
                spanCount++;
            }
        }

        // text made only of smileys is laid out with bottom alignment
        if (spanLen == text.length() && imageSpanAlign != ImageSpan.ALIGN_BOTTOM) {
            // A null result makes the caller retry with bottom alignment. Empty text also lands
            // here, because 0 equals 0, and the retry returns an empty builder.
            builder = null;
        } else {
            if (addNoSmileyLinks && isParsedImageLocalNotHave) {
                // Appends a clickable tip made of prefix and suffix strings to the spanned text.
                CharSequence extraTextToDownSmiley = CommonUtils.addClickableSpan(context.getString(R.string.sticker_parse_link_tips_prefix), context.getString(R.string.sticker_parse_link_tips_suffix), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An unavailable or busy card is checked before a full one, so only one
                        // dialog is shown per click.
                        if (SDCardUtils.isSDCardUnavailable()
                                || SDCardUtils.isSDCardBusy()) {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.alert_dialog_tip)
                                    .setMessage(R.string.sdcard_not_available)
                                    .setPositiveButton(R.string.alert_dialog_ok, null)
                                    .show();
                        } else if (SDCardUtils.isSDCardFull()) {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.alert_dialog_tip)
                                    .setMessage(R.string.sdcard_full)
                                    .setPositiveButton(R.string.alert_dialog_ok, null)
                                    .show();
                        } else {
                            File downLoadMainFolder = new File(SMILEY_DOWN_PATH);
                            if (!downLoadMainFolder.exists()
                                    || !downLoadMainFolder.isDirectory()) {
                                downLoadMainFolder.mkdirs();
                                IOUtils.hideFromMediaScanner(downLoadMainFolder);
                            }

                            File file = new File(SMILEY_DOWN_PATH + "/emoji_h.zip");
                            if (file.exists() && !file.isDirectory()) {
                                file.delete();
                            }
                        }
                    }
                });
                builder.append(extraTextToDownSmiley);
            }
        }
        return builder;
    }

    /**
     * Holds the resource ids with a background decode pending, so each id is queued at most once
     * at a time.
     */
    private static Set<Integer> mDecodingDrawable = Collections.synchronizedSet(new HashSet<Integer>());
    private static Set<String> mDecodingLocalDrawable = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Caps pending decodes at 20, counting both sets together; a request over the cap is not
     * queued and is retried on a later call.
     */
    private static boolean isAsyncTaskAvailable() {
        return mDecodingDrawable.size() + mDecodingLocalDrawable.size() < 20;
    }

    /**
     * RGB_565 uses two bytes per pixel with no alpha. A failed decode is not cached, so a later
     * call tries again.
     */
    private static void decodeFile(final int resId, final Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                resId, options);
        if (bmp != null) {
            mSmileyCacheForRes.put(resId, bmp);
        }
    }

    /**
     * Checks the cache first. In synchronous mode it decodes on the caller's thread and returns
     * the result at once. Otherwise it returns null right away and schedules a decode, and the
     * bitmap is returned by a later call after the task has filled the cache.
     */
    public static Bitmap getCachedDrawable(final int resId, final Context context, boolean synchronizeParse) {
        Bitmap bmp = mSmileyCacheForRes.get(resId);
        if (bmp == null) {
            if (synchronizeParse) {
                decodeFile(resId, context);
                bmp = mSmileyCacheForRes.get(resId);
            } else {
                if (!mDecodingDrawable.contains(resId) && isAsyncTaskAvailable()) {
                    // The id is marked before the task is submitted, so a second call made before
                    // the task runs does not queue a duplicate.
                    mDecodingDrawable.add(resId);
                    AsyncTaskUtils.exe(1,
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    decodeFile(resId, context);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // Removes the id on the UI thread once decoding ends, whether
                                    // or not it succeeded, so a failed id can be queued again.
                                    mDecodingDrawable.remove(resId);
                                }
                            }, new Void[0]);
                }
            }
        }

        return bmp;
    }
}
