/*
 * Builds a new SimpleDateFormat on each call, so no formatter is shared between threads; the bench
 * keys its date columns with the pattern yyyy-MM-dd.
 */
package kd.mmc.pfcs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
