/*
 * Static date helpers that build English-locale formatters and format a date, using now when the
 * date is null. They also convert a 1-based calendar date to epoch millis and decide, from a start
 * time and a plan code, whether a 180-day or 365-day period has run out.
 */
package com.ralnelia.gkbd.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TSDateUtil {

    public TSDateUtil() {
        super();
    }

    public static SimpleDateFormat createDateFormat(String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH);
    }

    public static Date now() {
        return new Date();
    }
    public static long relativeNowMillSecFrom1970() {
        return System.currentTimeMillis();
    }
    public static long absoluteNowMillSecFrom1970() {
        return new Date().getTime();
    }

    // month: 1 .. 12
    public static long millSecFrom1970(int year, int month, int day) {
        // GregorianCalendar months are 0-based, so month 3 becomes index 2; the time is midnight
        // in the default time zone.
        return new GregorianCalendar(year, month -1, day).getTime().getTime();

    }

    public static String createDateString(String format, Date val) {
        Date ndate = val;
        if(ndate == null) {
            ndate = now();
        }
        SimpleDateFormat fmt = createDateFormat(format);
        return createDateString(fmt, ndate);
    }

    public static String createDateString(SimpleDateFormat fmt, Date val) {
        Date ndate = val;
        if(ndate == null) {
            ndate = now();
        }
        String ret = fmt.format(ndate);
        return ret;
    }

    /**
     * Formats the start time to whole seconds and parses it back, which drops milliseconds, then
     * counts elapsed whole days by integer division. For code 6, a start 200 days ago gives 200 >
     * 180 and returns true. A start less than one day in the future truncates to 0, so it does not
     * count as negative. Codes other than 6 and 12, and parse failures, return false.
     */
    public static boolean exfiredValidate(long appstarttime, int iaptype) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat fmt = new SimpleDateFormat(pattern);
        Date origin = new Date(appstarttime);
        String today = fmt.format(origin);

        if(appstarttime <= 0) return false;
        if(iaptype <=0) return false;
        if(iaptype == iapmonth_1()) {
            Date mstartday; long dayterm=0;
            try {
                mstartday = fmt.parse(today);
                dayterm = new Date().getTime() - mstartday.getTime();
                int onedayss = (3600*24)*1000;
                dayterm = dayterm / onedayss;
            }catch(Exception e){
                return false;
            }
            int days = (int)dayterm;
            if(days < 0) return true;
            if(days > 180) return true;

        }else if (iaptype == iapmonth_2()) {
            Date mstartday;
            try {
                mstartday = fmt.parse(today);
                long dayterm = new Date().getTime() - mstartday.getTime();
                int onedayss = (3600*24)*1000;
                dayterm = dayterm / onedayss;
                int days = (int)dayterm;
                if(days < 0) return true;
                if(days > 365) return true;
            }catch(Exception e){}
        }
        return false;
    }

    public static int iapmonth_1() { return 6; }
    public static int iapmonth_2() { return 12; }

}
