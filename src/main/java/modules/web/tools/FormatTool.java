package modules.web.tools;

import com.google.gson.Gson;

import common.Util;
import common.name.Name;
import common.name.NameImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import modules.common.iface.Entity;
import modules.common.impl.TextImpl;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A collection of useful tools for formatting strings for human consumption
 */

public class FormatTool {

    /**
     * Bound to one request; its locale and language drive every formatter below.
     */
    private WebRequest wr;

    public FormatTool(WebRequest wr)
    {
        this.wr = wr;
    }

    public Date getNow()
    {
        return new Date();
    }

    /**
     * Returns the month name for the current locale, based on the provided
     * month
     * 
     * @param monthIndex
     * @return
     */
    public String getMonthName(int monthIndex)
    {
        return Util.getMonthName(monthIndex, wr.getLocale());
    }

    public String getWeekdayName(int dayIndex)
    {
        Calendar calendar = Calendar.getInstance(wr.getLocale());
        // DAY_OF_WEEK counts from 1 (Sunday), so dayIndex 0 gives Sunday and 6 gives Saturday; the
        // other fields keep the current date.
        calendar.set(Calendar.DAY_OF_WEEK, dayIndex + 1);
        return new SimpleDateFormat("EEEE", wr.getLocale()).format(calendar.getTime());
    }

    public String getWeekdayName(Date date)
    {
        return new SimpleDateFormat("EEEE", wr.getLocale()).format(date);
    }

    public String getJavascriptFormat(String text)
    {
        // text goes through TextImpl in the request language before conversion, as the Common.Date
        // keys do below.
        text = TextImpl.getStatic(text).get(wr.getLanguage());
        return Name.toJavascript(text);
    }

    /**
     * Returns a date formatted as "dd MMMM yyyy HH:mm"
     * 
     * @param date
     * @return
     */
    public String formatDate(Date date)
    {
        // A null date throws here, unlike formatDate(String, Date), which returns null.
        return formatDate(date.getTime());
    }

    /**
     * Returns a date formatted as "dd MMMM yyyy HH:mm"
     * 
     * @param date
     * @return
     */
    public String formatDate(long date)
    {

        // DateFormat.format accepts a Number as epoch milliseconds. A new formatter per call
        // avoids sharing SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("dd MMMM yyyy HH:mm", wr.getLocale()).format(Long.valueOf(date));

    }

    public String formatDayTime(long msSinceMidnight)
    {
        return Util.formatTime(msSinceMidnight);
    }

    /**
     * Returns a date as the given pattern, for instance "yyyy-MM-dd",
     * "dd-MM-yyyy HH:mm"
     * 
     * @param pattern
     * @return
     */
    public String formatDate(String pattern, Date date)
    {
        // Null passes through as null rather than throwing.
        if (date == null)
        {
            return null;
        }
        return new SimpleDateFormat(pattern, wr.getLocale()).format(date);
    }

    /**
     * Returns a date as the given pattern, for instance "yyyy-MM-dd",
     * "dd-MM-yyyy HH:mm"
     * 
     * @param pattern
     * @return
     */
    public String formatDate(String pattern, long time)
    {

        return new SimpleDateFormat(pattern, wr.getLocale()).format(new Date(time));

    }

    /**
     * Returns a nice js-formatted date
     * 
     * @param time
     * @return
     */
    public String formatNiceDate(long time)
    {
        return formatNiceDate(new Date(time));
    }
    /**
     * Returns a nice js-formatted date
     *
     * @param date
     * @return
     */
    public String formatNiceDate(Date date)
    {

        Calendar now = Calendar.getInstance(wr.getLocale());
        Calendar when = Calendar.getInstance(wr.getLocale());
        when.setTime(date);

        // Integer division truncates each unit: 9,000,000 ms gives 150 minutes, 2 hours and 0
        // days. A date in the future makes timeDiff negative and lands in the first branch.
        long timeDiff = now.getTimeInMillis() - when.getTimeInMillis();
        long minutes = timeDiff / 60000;
        long hours = minutes / 60;
        long days = hours / 24;
        long weeks = days / 7;

        // Only day-of-year is compared. Together with days < 1 below, this means the same calendar
        // day within the last 24 hours.
        boolean sameDay = now.get(Calendar.DAY_OF_YEAR) == when.get(Calendar.DAY_OF_YEAR);
        boolean sameYear = now.get(Calendar.YEAR) == when.get(Calendar.YEAR);
        int daysDiff = now.get(Calendar.DAY_OF_YEAR) - when.get(Calendar.DAY_OF_YEAR);
        if (!sameYear)
        {
            daysDiff += when.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        // Branch order matters, since each test assumes the earlier ones failed. For example, the
        // hours branch only sees 60 minutes or more.
        if (minutes <= 1)
        {
            return TextImpl.getStatic("Common.Date.Tiny").get(wr.getLanguage());
        } else if (minutes < 60)
        {
            Name sentence = new NameImpl("minutes",  "" + minutes);
            return sentence.formatText("Common.Date.Minutes").get(wr.getLanguage());
        } else if (hours < 4)
        {
            Name sentence = new NameImpl("hours",  "" + hours);
            return sentence.formatText("Common.Date.Hours").get(wr.getLanguage());
        } else if (days < 1 && sameDay)
        {
            int hour = when.get(Calendar.HOUR_OF_DAY);
            Name sentence = new NameImpl("ampm",  hour < 12 ? "am" : "pm");
            return sentence.formatText("Common.Date.Today").get(wr.getLanguage());
        } else if (days < 4 && daysDiff < 3)
        {
            int hour = when.get(Calendar.HOUR_OF_DAY);
            Name sentence = new NameImpl("days",  "" + daysDiff, "ampm",  hour < 12 ? "am" : "pm");
            return sentence.formatText("Common.Date.Days").get(wr.getLanguage());
        } else if (weeks < 1)
        {
            int hour = when.get(Calendar.HOUR_OF_DAY);
            // time is passed as raw epoch milliseconds, not formatted here.
            Name sentence = new NameImpl("time",  "" + date.getTime(), "ampm",  hour < 12 ? "am" : "pm");
            return sentence.formatText("Common.Date.ThisWeekDay").get(wr.getLanguage());

        } else if (weeks < 2)
        {
            int hour = when.get(Calendar.HOUR_OF_DAY);
            Name sentence = new NameImpl("time",  "" + date.getTime(), "ampm",  hour < 12 ? "am" : "pm");
            return sentence.formatText("Common.Date.LastWeekDay").get(wr.getLanguage());
        } else if (weeks < 5)
        {
            Name sentence = new NameImpl("weeks",  "" + weeks);
            return sentence.formatText("Common.Date.Weeks").get(wr.getLanguage());
        } else if (sameYear || weeks < 40)
        {
            // Reached from 5 weeks on. A date from an earlier year still omits the year while it
            // is under 40 weeks old.
            Name sentence = new NameImpl("date",  "" + when.get(Calendar.DAY_OF_MONTH), "time",  "" + date.getTime());
            return sentence.formatText("Common.Date.Month").get(wr.getLanguage());
        } else
        {
            Name sentence = new NameImpl("date",  "" + when.get(Calendar.DAY_OF_MONTH), "time",  ""
                    + date.getTime(), "year",  "" + when.get(Calendar.YEAR));
            return sentence.formatText("Common.Date.MonthYear").get(wr.getLanguage());
        }
    }

    /**
     * Return a formatted number according to the locale
     * 
     * @param value
     * @return
     */
    public String formatMoney(double value)
    {
        // This is a plain locale number format, not a currency format: no symbol and at most three
        // decimals. For example, 1234.5 gives "1,234.5" in an English locale.
        return NumberFormat.getInstance(wr.getLocale()).format(value);
    }

    public String join(List<? extends Entity> owners, String type, String and, String sep)
    {
        return Util.join(owners, type, and, sep);
    }

    /**
     * Return a formatted number according to the locale
     * 
     * @param value
     * @return
     */
    public String formatMoney(String value)
    {
        try
        {

            // Unparsable or null input comes back unchanged.
            double amount = Double.parseDouble(value);
            return formatMoney(amount);
        }
        catch (Exception e)
        {
            return value;
        }
    }

    /**
     * Return a Calendar set to the date
     * 
     * @param date
     * @return
     */
    public Calendar getCalendarFromDate(Date date)
    {
        return Util.createFromDate(date);
    }

    /**
     * Adds the given number of days to the calendar
     * 
     * @param cal
     * @param nrDays
     */
    public void addDays(Calendar cal, int nrDays)
    {
        // Mutates the given calendar; overflow rolls into the next month or year.
        cal.add(Calendar.DATE, nrDays);
    }

    /**
     * Returns the short weekday name for the given weekday number
     * 
     * @param nr
     * @return
     */
    public String getWeekday(int nr)
    {
        return getWeekday(nr, 1);
    }

    public String getWeekday(int nr, int length)
    {
        // shift from the epoch so the weekday number maps onto a fixed weekday
        nr += 3;
        // Day 0 of the epoch is a Thursday, so nr 0 lands on Sunday 4 January 1970 (UTC) and nr 6
        // on Saturday.
        long ms = nr * 24L * 3600L * 1000L;

        SimpleDateFormat weekdayFormat = new SimpleDateFormat(Util.pad("", "E", length), wr.getLocale());
        weekdayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return weekdayFormat.format(new Date(ms));
    }

    /**
     * Convert newlines into <br /> tags
     * 
     * @param text
     * @return
     */
    public String nl2br(String text)
    {
        // \r becomes \n first, so CRLF and a lone CR both count as breaks. Runs of newlines then
        // collapse into a single <br/>, so blank lines are not kept. The text is not HTML-escaped.
        return text.replaceAll("\r", "\n").replaceAll("\n+", "<br\\/>");
    }

    public String cut(String s, int maxlen)
    {
        // A string of exactly maxlen characters is still cut. A maxlen below 5 (or below 3 without
        // a numeric tail) makes substring throw.
        if (s.length() < maxlen)
        {
            return s;
        } else
        {
            String[] split = s.split(" ");
            if (Util.isMetaNumeric(split[split.length - 1]))
            {
                // A meta-numeric last word is kept after the ellipsis. "Final match 12" with
                // maxlen 10 gives "Final... 12", which is longer than maxlen.
                return s.substring(0, maxlen - 5) + "... " + split[split.length - 1];
            } else
            {
                return s.substring(0, maxlen - 3) + "...";
            }
        }
    }

    public String escape(String s)
    {
        // Only double quotes get a backslash; existing backslashes are left as they are.
        return s.replaceAll("\"", "\\\\\"");
    }

    public String escapeHtml(String s)
    {
        return StringEscapeUtils.escapeHtml(s);
    }

    public String escapeXml(String s)
    {
        return StringEscapeUtils.escapeXml(s);
    }

    public String escapeJavascript(String s)
    {
        return StringEscapeUtils.escapeJavaScript(s);
    }

    /**
     * Gson instances are thread-safe, so one is shared across calls.
     */
    static Gson gson = new Gson();

    public String escapeJsonString(String s)
    {
        // The output includes the surrounding quotes; null gives the bare token null.
        return gson.toJson(s);
    }

    public String urlEncode(String s)
    {
        try
        {
            // UTF-8 is always supported, so the catch does not fire in practice. Spaces become
            // '+'.
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    public String toJson(Object o)
    {
        return new Gson().toJson(o);
    }
}
