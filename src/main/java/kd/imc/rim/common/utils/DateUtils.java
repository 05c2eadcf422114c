/*
 * Date helpers built on SimpleDateFormat and Calendar in the default time zone: formatting,
 * parsing, field arithmetic, day truncation and month boundaries. The month-boundary methods are
 * composed from trunc, addDay and addMonth, and getMonthGroup uses them to split a span up to
 * today into monthly ranges. A new SimpleDateFormat is created per call because that class is not
 * thread-safe.
 */
package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * 按天格式化：yyyy-MM-dd
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        // Null formats to an empty string instead of throwing.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String date) {
        return stringToDate(date, YYYY_MM_DD);
    }

    /**
     * 按格式解析，空串或格式不符时为 null
     */
    public static Date stringToDate(String date, String pattern) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            // Parsing needs only a leading match, so trailing text after a valid date is ignored.
            return new SimpleDateFormat(pattern).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add carries into larger fields, so adding one month to the 31st lands on the
        // last day of a shorter next month.
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    /**
     * 两个日期相差的天数（按日计，first 减 second）
     */
    public static long daysBetween(Date first, Date second) {
        long millis = trunc(first).getTime() - trunc(second).getTime();
        // Rounding the millisecond difference absorbs 23- or 25-hour days around daylight-saving
        // shifts; for example 2 days minus 1 hour rounds to 2. The result is negative when first
        // is before second.
        return Math.round(millis / (24 * 3600 * 1000.0));
    }

    /**
     * 去掉时分秒
     */
    public static Date trunc(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /**
     * 当天 23:59:59
     */
    public static Date getDayEndTime(Date date) {
        // The next midnight minus one second gives 23:59:59 of the same day, with milliseconds 0.
        return new Date(addDay(trunc(date), 1).getTime() - 1000L);
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(trunc(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * 当月最后一天 00:00
     */
    public static Date getLastDateOfMonthZero(Date date) {
        // First of month plus one month minus one day works for 28-, 30- and 31-day months alike.
        return addDay(addMonth(getFirstDateOfMonth(date), 1), -1);
    }

    /**
     * 当月最后一天 23:59:59
     */
    public static Date getLastDateOfMonth(Date date) {
        return getDayEndTime(getLastDateOfMonthZero(date));
    }

    /**
     * 从 begin 所在月到当前月，每月一段放入 out：begin 为当月 1 号（首段为 begin 当天），
     * end 为当月最后一天（当前月为今天）
     */
    public static void getMonthGroup(Date begin, List<Map<String, Date>> out) {
        // Ranges are appended to out, which is not cleared, and a begin after today adds nothing.
        // Example: a begin on the 15th two months ago gives three ranges: the 15th to that month's
        // last day, the whole next month, and the 1st of this month to today.
        Date today = trunc(new Date());
        Date start = trunc(begin);
        while (!start.after(today)) {
            Date end = getLastDateOfMonthZero(start);
            Map<String, Date> month = new HashMap<>(2);
            month.put("begin", start);
            month.put("end", end.after(today) ? today : end);
            out.add(month);
            // Later months restart from the 1st, so only the first range can begin mid-month.
            start = addMonth(getFirstDateOfMonth(start), 1);
        }
    }
}
