/*
 * Turns backend time strings into epoch milliseconds and then into relative labels, same-day
 * checks or short text. Every public method calls parse first and treats 0 or less as failure, so
 * bad input gives an empty string or false and never an exception. parse accepts 10 to 13 digit
 * numbers or one of several date patterns read in the default time zone.
 */
package com.tordadex.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 相对时间（UI）：把后端时间字面量转成「刚刚 / N分钟前 / …」。
 * 解析多种常见时间字面量兜底，全程 try/catch，异常不抛。
 */
public final class RelTime {

    private RelTime() { }

    /** 可能出现的时间字面量；全部按本地时区解析。 */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd"
    };

    /** 解析时间字面量为毫秒；失败返回 0（不抛）。 */
    public static long parse(String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        if (s.isEmpty() || "null".equals(s)) return 0;

        // 纯数字：13 位毫秒 或 10 位秒
        if (s.matches("\\d{10,13}")) {
            try {
                long n = Long.parseLong(s);
                // A value of up to 10 digits is taken as seconds and multiplied by 1000; 11 to 13
                // digits are taken as milliseconds unchanged.
                return s.length() <= 10 ? n * 1000L : n;
            } catch (Exception ignore) {
                return 0;
            }
        }
        // SimpleDateFormat.parse(String) does not need to use up the whole string, so the first
        // pattern that fits a prefix wins. A trailing ".SSS" or a zone suffix after the seconds is
        // ignored, and the time is read as local.
        for (String pattern : PATTERNS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
                // Non-lenient parsing rejects out-of-range fields such as month 13, so the next
                // pattern is tried instead.
                sdf.setLenient(false);
                Date d = sdf.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignore) {
                // 试下一种
            }
        }
        return 0;
    }

    /**
     * 相对时间：刚刚 / N分钟前 / N小时前 / N天前 / N周前 / N个月前 / N年前。
     * 解析失败返回空串。
     */
    public static String relative(String raw) {
        long ms = parse(raw);
        if (ms <= 0) return "";
        long diff = System.currentTimeMillis() - ms;
        // A time in the future is clamped to zero and shows as "刚刚".
        if (diff < 0) diff = 0;
        long sec = diff / 1000L;
        long min = sec / 60L;
        if (min < 1) return "刚刚";
        if (min < 60) return min + "分钟前";
        long hour = min / 60L;
        if (hour < 24) return hour + "小时前";
        long day = hour / 24L;
        if (day < 7) return day + "天前";
        // Weeks and months are whole-number divisions of days: 29 days gives "4周前", 45 days gives
        // "1个月前" (45/30), and 400 days gives "1年前".
        if (day < 30) return (day / 7) + "周前";
        if (day < 365) return (day / 30) + "个月前";
        return (day / 365) + "年前";
    }

    /** 是否同一自然日（本地时区）。基于时间戳比较，不以字符串比较。 */
    public static boolean isToday(String raw) {
        long ms = parse(raw);
        if (ms <= 0) return false;
        Calendar target = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        target.setTimeInMillis(ms);
        now.setTimeInMillis(System.currentTimeMillis());
        // Compares year and day-of-year in the default zone, so an entry from the day before
        // counts as not today even if it is only minutes old.
        return target.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && target.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** 短文本兜底：解析成功给「MM-dd HH:mm」，失败返回空串。 */
    public static String shortText(String raw) {
        long ms = parse(raw);
        if (ms <= 0) return "";
        SimpleDateFormat out = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return out.format(new Date(ms));
    }

    /** 一站式展示：能算相对时间用相对，否则回退短文本。 */
    public static String display(String raw) {
        String r = relative(raw);
        return r.isEmpty() ? shortText(raw) : r;
    }
}
