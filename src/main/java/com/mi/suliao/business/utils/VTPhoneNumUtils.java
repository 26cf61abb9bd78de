package com.mi.suliao.business.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phone numbers in three forms: the global form sent to the servers ("+8613800138000", a '+',
 * the country code and the national number, digits only), the normalised form kept for the user
 * (the same without "+86" for a number of the home country, China), and the display form
 * ("138 0013 8000").
 */
public class VTPhoneNumUtils {

    public static final String DEFAULT_COUNTRY_CODE = "+86";

    /** A country or region of the code picker; countryCode has no '+'. */
    public static class CountryPhoneNumData {
        /** The letter of the picker's index bar that the entry sits under. */
        public final char index;
        public final String countryName;
        public final String countryCode;

        public CountryPhoneNumData(String countryName, String countryCode) {
            this.countryName = countryName;
            this.countryCode = countryCode;
            this.index = Character.toUpperCase(countryName.charAt(0));
        }
    }

    private static final String[][] COUNTRIES = {
            { "Argentina", "54" }, { "Australia", "61" }, { "Austria", "43" },
            { "Belgium", "32" }, { "Brazil", "55" }, { "Canada", "1" }, { "Chile", "56" },
            { "China", "86" }, { "Colombia", "57" }, { "Czech Republic", "420" },
            { "Denmark", "45" }, { "Egypt", "20" }, { "Finland", "358" }, { "France", "33" },
            { "Germany", "49" }, { "Greece", "30" }, { "Hong Kong", "852" }, { "Hungary", "36" },
            { "India", "91" }, { "Indonesia", "62" }, { "Ireland", "353" }, { "Israel", "972" },
            { "Italy", "39" }, { "Japan", "81" }, { "Kazakhstan", "7" }, { "Korea", "82" },
            { "Macau", "853" }, { "Malaysia", "60" }, { "Mexico", "52" },
            { "Netherlands", "31" }, { "New Zealand", "64" }, { "Nigeria", "234" },
            { "Norway", "47" }, { "Pakistan", "92" }, { "Peru", "51" }, { "Philippines", "63" },
            { "Poland", "48" }, { "Portugal", "351" }, { "Russia", "7" },
            { "Saudi Arabia", "966" }, { "Singapore", "65" }, { "South Africa", "27" },
            { "Spain", "34" }, { "Sweden", "46" }, { "Switzerland", "41" }, { "Taiwan", "886" },
            { "Thailand", "66" }, { "Turkey", "90" }, { "Ukraine", "380" },
            { "United Arab Emirates", "971" }, { "United Kingdom", "44" },
            { "United States", "1" }, { "Vietnam", "84" },
    };

    private static final Pattern PHONE_CHARS = Pattern.compile("[0-9+\\-() ]+");
    private static final Pattern CHINA_MOBILE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern NUMBER_IN_TEXT = Pattern.compile("\\+?\\d[\\d \\-]{3,}\\d");

    /** The picker's entries, sorted by name. */
    public static List<CountryPhoneNumData> getCountryPhoneNumDataList() {
        List<CountryPhoneNumData> list = new ArrayList<CountryPhoneNumData>();
        for (String[] country : COUNTRIES) {
            list.add(new CountryPhoneNumData(country[0], country[1]));
        }
        Collections.sort(list, new Comparator<CountryPhoneNumData>() {
            @Override
            public int compare(CountryPhoneNumData a, CountryPhoneNumData b) {
                return a.countryName.compareToIgnoreCase(b.countryName);
            }
        });
        return list;
    }

    /** The digits of a number, with its leading '+' if it has one; "" for null. */
    private static String clean(String number) {
        StringBuilder sb = new StringBuilder();
        if (number != null) {
            String s = number.trim();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0)) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The global form of a number written with or without its country code: "00" in front
     * stands for '+', "86" in front of more than 11 digits is China's code, and a number without
     * a code is taken as one of China. "138 0013-8000" and "008613800138000" both give
     * "+8613800138000"; "" for no digits.
     */
    public static String normalizeAsGloPhoneNumber(String number) {
        return normalizeAsGloPhoneNumber(DEFAULT_COUNTRY_CODE, number);
    }

    /**
     * As normalizeAsGloPhoneNumber(number), with countryCode ("+44" or "44") for a number that
     * has no code of its own.
     */
    public static String normalizeAsGloPhoneNumber(String countryCode, String number) {
        String pn = clean(number);
        if (pn.length() == 0 || "+".equals(pn)) {
            return "";
        }
        if (pn.startsWith("00")) {
            return "+" + pn.substring(2);
        }
        if (pn.startsWith("+")) {
            return pn;
        }
        String cc = clean(countryCode).replace("+", "");
        if (cc.length() == 0) {
            cc = DEFAULT_COUNTRY_CODE.substring(1);
        }
        if ("86".equals(cc) && pn.startsWith("86") && pn.length() > 11) {
            return "+" + pn;
        }
        return "+" + cc + pn;
    }

    /**
     * The form kept for the user: the global form, without "+86" for a number of China.
     * "+86 138 0013 8000" gives "13800138000", "+44 7911 123456" gives "+447911123456".
     */
    public static String normalizePhoneNumber(String number) {
        String global = normalizeAsGloPhoneNumber(number);
        if (global.startsWith(DEFAULT_COUNTRY_CODE)) {
            return global.substring(DEFAULT_COUNTRY_CODE.length());
        }
        return global;
    }

    /** The normalised form with no layout: "138 0013 8000" gives "13800138000". */
    public static String formatPhoneNumToSimple(String number) {
        return normalizePhoneNumber(number);
    }

    /**
     * A phone number for display: a Chinese mobile number in 3-4-4 groups ("138 0013 8000"),
     * any other number in its normalised form. Text that is not a phone number (a name) comes
     * back unchanged; null gives "".
     */
    public static String formatPhoneNum(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (!PHONE_CHARS.matcher(text).matches()) {
            return text;
        }
        String pn = normalizePhoneNumber(text);
        if (CHINA_MOBILE.matcher(pn).matches()) {
            return groupChinese(pn);
        }
        return pn;
    }

    /**
     * A national number as the input field shows it for countryCode: for "+86" in 3-4-4 groups,
     * also while it is still being typed ("1380" gives "138 0"); for other countries its digits.
     */
    public static String formatPhoneNum(String countryCode, String number) {
        String digits = clean(number).replace("+", "");
        if (DEFAULT_COUNTRY_CODE.equals(countryCode == null ? null : countryCode.trim())) {
            return groupChinese(digits);
        }
        return digits;
    }

    private static String groupChinese(String digits) {
        StringBuilder sb = new StringBuilder(digits);
        if (sb.length() > 7) {
            sb.insert(7, ' ');
        }
        if (sb.length() > 3) {
            sb.insert(3, ' ');
        }
        return sb.toString();
    }

    /**
     * Whether the text is a number that can be called: written with phone characters only, and,
     * in its global form, a Chinese mobile number (1, then 3 to 9, then 9 digits) or a number
     * under a known country code with 4 to 14 national digits and at most 15 digits in all.
     */
    public static boolean isValidNumber(String number) {
        return isValidNumber(DEFAULT_COUNTRY_CODE, number);
    }

    public static boolean isValidNumber(String countryCode, String number) {
        if (TextUtils.isEmpty(number) || !PHONE_CHARS.matcher(number).matches()) {
            return false;
        }
        return isValidGlobal(normalizeAsGloPhoneNumber(countryCode, number));
    }

    private static boolean isValidGlobal(String global) {
        if (global.length() < 2 || global.length() > 16) {
            return false;
        }
        String digits = global.substring(1);
        for (int len = 1; len <= 3 && len < digits.length(); len++) {
            String cc = digits.substring(0, len);
            if (isKnownCountryCode(cc)) {
                String national = digits.substring(len);
                if ("86".equals(cc)) {
                    return CHINA_MOBILE.matcher(national).matches();
                }
                return national.length() >= 4 && national.length() <= 14;
            }
        }
        return false;
    }

    private static boolean isKnownCountryCode(String cc) {
        for (String[] country : COUNTRIES) {
            if (country[1].equals(cc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The SIM's own number in the normalised form, or "" when the device does not tell it (no
     * SIM, or no permission to read it).
     */
    public static String fetchLocalPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String line1 = tm == null ? null : tm.getLine1Number();
            return normalizePhoneNumber(line1);
        } catch (SecurityException e) {
            VoipLog.w("no permission to read the phone number");
            return "";
        }
    }

    /** The first phone number written in text, in the normalised form; "" when there is none. */
    public static String extractPhoneNumber(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = NUMBER_IN_TEXT.matcher(text);
        return m.find() ? normalizePhoneNumber(m.group()) : "";
    }
}
