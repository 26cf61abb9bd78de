package com.mi.suliao.business.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class CommonUtils {

    /** Two clicks closer than this count as one double click. */
    private static final long DOUBLE_CLICK_INTERVAL = 500L;
    private static long sLastClickTime;

    /** The account database survives clearData; the previous user's other data does not. */
    private static final String ACCOUNT_DB = "voip_account.db";

    /**
     * True when the previous accepted click was less than 500 ms ago; callers then ignore this
     * one. An accepted click restarts the interval.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (sLastClickTime != 0 && now - sLastClickTime < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /**
     * Shows text with every occurrence of keyword (ignoring case) in the given colour.
     */
    public static void highlightKeyword(TextView view, CharSequence text, CharSequence keyword,
            int color) {
        highlightKeyword(view, text, new CharSequence[] { keyword }, color, true, true);
    }

    /**
     * Shows text with the keywords in the given colour. ignoreCase compares without case;
     * allOccurrences marks every match of a keyword rather than its first one.
     */
    public static void highlightKeyword(TextView view, CharSequence text, CharSequence[] keywords,
            int color, boolean ignoreCase, boolean allOccurrences) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(text) || keywords == null) {
            view.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String source = ignoreCase ? text.toString().toLowerCase(Locale.ROOT) : text.toString();
        for (CharSequence keyword : keywords) {
            if (TextUtils.isEmpty(keyword)) {
                continue;
            }
            String key = ignoreCase ? keyword.toString().toLowerCase(Locale.ROOT) : keyword.toString();
            int start = source.indexOf(key);
            while (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(color), start, start + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!allOccurrences) {
                    break;
                }
                start = source.indexOf(key, start + key.length());
            }
        }
        view.setText(spannable);
    }

    /**
     * The search words of a key, as preProcess splits them; an empty array for an empty key.
     */
    public static CharSequence[] getCharSequenceArray(String key) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(key.trim())) {
            return new CharSequence[0];
        }
        return preProcess(key).trim().split("\\s+");
    }

    /**
     * Puts a space around each Chinese character, so that each one is a word of its own as in the
     * search index; runs of other characters stay together. "ab张三" gives "ab 张 三 ".
     */
    public static String preProcess(String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (isChinese(c)) {
                sb.append(' ').append(c).append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /** True for a non-empty string of digits only. */
    public static boolean isNumeric(String s) {
        return !TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s);
    }

    /** Length in which a Chinese character counts two and any other character one. */
    public static int getLengthDistinguishChinese(String s) {
        int length = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                length += isChinese(s.charAt(i)) ? 2 : 1;
            }
        }
        return length;
    }

    /**
     * For an input filter: the index in source at which to cut it so that dest plus the kept part
     * stays within limit (counted as getLengthDistinguishChinese does), or -1 when all of source
     * fits.
     */
    public static int getLengthLimitIndex(String source, String dest, int limit) {
        int length = getLengthDistinguishChinese(dest);
        for (int i = 0; i < source.length(); i++) {
            length += isChinese(source.charAt(i)) ? 2 : 1;
            if (length > limit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The path of a file called name in dir that does not exist yet: name itself, else name with
     * "_1", "_2"... before its extension ("a.jpg", "a_1.jpg").
     */
    public static String getUniqueFileName(File dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) {
            return file.getAbsolutePath();
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1;; i++) {
            file = new File(dir, base + "_" + i + ext);
            if (!file.exists()) {
                return file.getAbsolutePath();
            }
        }
    }

    /** Lets the media scanner add a saved file to the gallery. */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }

    /**
     * Opens the system screen for a new contact, with the number filled in when there is one.
     */
    public static void startSystemAddContact(Context context, String phoneNumber) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            VoipLog.e(e);
        }
    }

    public static boolean isMIUI(Context context) {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Closes the notification shade, through the status bar service's collapsePanels. */
    public static void collapseStatusBar(Context context) {
        if (context == null) {
            return;
        }
        try {
            Object statusBar = context.getSystemService("statusbar");
            statusBar.getClass().getMethod("collapsePanels").invoke(statusBar);
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    /**
     * prefix followed by suffix, the suffix being a link that calls listener (the TextView that
     * shows it needs a LinkMovementMethod).
     */
    public static CharSequence addClickableSpan(String prefix, String suffix,
            final View.OnClickListener listener) {
        SpannableStringBuilder sb = new SpannableStringBuilder(prefix);
        int start = sb.length();
        sb.append(suffix);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onClick(widget);
                }
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /** A dotted IPv4 address, each of its four parts 0 to 255. */
    public static boolean isLegalIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!isNumeric(part) || part.length() > 3 || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLegalPort(int port) {
        return port > 0 && port <= 65535;
    }

    /** The server's scaled copy of an image, width size: url + "@base@tag=imgScale&w=" + size. */
    public static String getImageAutoScaleSize(String url, int size) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url + "@base@tag=imgScale&w=" + size;
    }

    /**
     * Empties the previous user's stored data after another user signs in: every row of every
     * table in the app's databases, except the account database. Full-text tables are emptied
     * through their virtual table, never through their own storage tables.
     */
    public static void clearData() {
        Context context = GlobalData.app();
        for (String name : context.databaseList()) {
            if (!name.endsWith(".db") || ACCOUNT_DB.equals(name)) {
                continue;
            }
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
                        SQLiteDatabase.OPEN_READWRITE);
                for (String table : getTables(db)) {
                    db.delete(table, null, null);
                }
            } catch (Exception e) {
                VoipLog.e(e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private static ArrayList<String> getTables(SQLiteDatabase db) {
        ArrayList<String> virtual = new ArrayList<String>();
        ArrayList<String> plain = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = ?",
                new String[] { "table" });
        try {
            while (c.moveToNext()) {
                String name = c.getString(0);
                String sql = c.getString(1);
                if (name.startsWith("sqlite_") || "android_metadata".equals(name)) {
                    continue;
                }
                if (sql != null && sql.toUpperCase(Locale.ROOT).startsWith("CREATE VIRTUAL")) {
                    virtual.add(name);
                } else {
                    plain.add(name);
                }
            }
        } finally {
            c.close();
        }
        ArrayList<String> tables = new ArrayList<String>(virtual);
        for (String name : plain) {
            boolean shadow = false;
            for (String v : virtual) {
                if (name.startsWith(v + "_")) {
                    shadow = true;
                }
            }
            if (!shadow) {
                tables.add(name);
            }
        }
        return tables;
    }
}
