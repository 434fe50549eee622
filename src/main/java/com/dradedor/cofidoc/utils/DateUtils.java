package com.dradedor.cofidoc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts in the device time zone.
 */
public class DateUtils {

    /**
     * dd/MM/yyyy, the form that stringToTimeInMillis and the voucher screen read back.
     */
    public static String dateToString(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(new Date(millis));
    }

    public static String dateToStringWithHour(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE).format(new Date(millis));
    }

    public static String dateToStringWithHourSpace(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(new Date(millis));
    }

    public static String dateToStringWithHourFull(long millis) {
        return new SimpleDateFormat("EEEE d MMMM yyyy 'à' HH'h'mm", Locale.FRANCE).format(new Date(millis));
    }

    /**
     * Local midnight of a dd/MM/yyyy text, or -1 (no date) when the text is empty or unreadable.
     */
    public static long stringToTimeInMillis(String text) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }
}
