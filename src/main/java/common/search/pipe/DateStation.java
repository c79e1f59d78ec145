/*
 * Extracts a date from the query. Relative words for today, tomorrow or yesterday are checked
 * first and end the station at once. A weekday name is taken next without ending it, then a
 * numeric day and month, then a day number with a month name. Month and weekday names are parsed
 * with SimpleDateFormat in English, Swedish and German, tried in that order.
 */
package common.search.pipe;

import common.Util;
import common.log.Logga;
import common.search.SearchData;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds dates and days in queries written in english, swedish or german
 *
 */
public class DateStation implements SearchPipeStation
{

    /**
     * Two one- or two-digit numbers separated by a dot, dash or slash, e.g. "3/7" or "25.12".
     */
    private static Pattern simpleDateRegex = Pattern.compile("(\\d\\d?)(\\.|-|\\/)(\\d\\d?)", Pattern.CASE_INSENSITIVE);
    /**
     * A day number followed by a word of at least two letters, with or without a space, e.g. "3
     * juni" or "12mars".
     */
    private static Pattern dateRegex = Pattern.compile("(\\d\\d?)\\s*(\\p{L}\\p{L}+)", Pattern.CASE_INSENSITIVE);
    private static Pattern weekDayRegex = Pattern.compile("\\p{L}\\p{L}+", Pattern.UNICODE_CASE);
    /**
     * Today and yesterday need a space on both sides, tomorrow only before it. This relies on the
     * query being padded with spaces by SearchPipe.
     */
    private static Pattern today = Pattern.compile(" (i\\s?dag|today|heute) ", Pattern.CASE_INSENSITIVE);
    private static Pattern tomorrow = Pattern.compile(" (i\\s?morgon|tomorrow|morgen)", Pattern.CASE_INSENSITIVE);
    private static Pattern yesterday = Pattern.compile(" (i\\s?g\u00e5r|yesterday|gestern) ", Pattern.CASE_INSENSITIVE);
    private static List<SimpleDateFormat> month = new ArrayList<>();
    private static List<SimpleDateFormat> weekDay = new ArrayList<>();

    static
    {
        month.add(new SimpleDateFormat("MMM", Locale.ENGLISH));
        weekDay.add(new SimpleDateFormat("EEEE", Locale.ENGLISH));
        month.add(new SimpleDateFormat("MMM", new Locale("sv")));
        weekDay.add(new SimpleDateFormat("EEEE", new Locale("sv")));
        month.add(new SimpleDateFormat("MMM", Locale.GERMAN));
        weekDay.add(new SimpleDateFormat("EEEE", Locale.GERMAN));
    }

    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = today.matcher(query);
        if (m.find())
        {
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so one is added to give 1 to 12.
            result.setDateOrMonth(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), true);
            Logga.Debug("Search", "DateStation_1: date=>today");
            // Replacing with a space keeps the words around the keyword apart.
            return m.replaceAll(" ");
        }

        m = tomorrow.matcher(query);
        if (m.find())
        {
            Calendar calendar = Calendar.getInstance();
            // Calendar.add rolls over month and year, so 31 January plus one day gives month 2,
            // day 1.
            calendar.add(Calendar.DATE, 1);
            result.setDateOrMonth(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), true);
            Logga.Debug("Search", "DateStation_1: date=>tomorrow");
            return m.replaceAll(" ");
        }

        m = yesterday.matcher(query);
        if (m.find())
        {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            result.setDateOrMonth(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), true);
            Logga.Debug("Search", "DateStation_1: date=>yesterday");
            return m.replaceAll(" ");
        }

        m = weekDayRegex.matcher(query);
        // Every letter run is tried as a weekday name, and the first that parses wins.
        while (m.find())
        {
            int day = parseWeekDay(m.group(0));
            if (day != -1)
            {
                result.setWeekDay(day);
                Logga.Debug("Search", "DateStation_4: day_of_week=>" + day);
                // String.replace removes every literal occurrence of the word. Processing
                // continues, so "fredag 3/7" yields both a weekday and a date.
                query = query.replace(m.group(0), "");
                break;
            }
        }

        m = simpleDateRegex.matcher(query);
        if (m.find())
        {
            int firstNumber = Util.toInt(m.group(1));
            int secondNumber = Util.toInt(m.group(3));

            // The pair is accepted if either order could be a day and a month. "25.12" and "12.25"
            // pass, while "40.5" fails and falls through to the month-name pattern.
            if (firstNumber < 32 && secondNumber < 13 || firstNumber < 13 && secondNumber < 32)
            {
                // The first number is always passed as the day and the second as the month. The
                // flag is true only when the first number exceeds 12, so "25.12" gives month 12,
                // day 25, true, and "3.7" gives month 7, day 3, false.
                result.setDateOrMonth(secondNumber, firstNumber, false || firstNumber>12);
                Logga.Debug("Search", "DateStation_5: date_1=>" + firstNumber + " date_2=>" + secondNumber);
                return m.replaceAll("");
            }
        }

        m = dateRegex.matcher(query);
        while (m.find())
        {
            // The local month here hides the static list of formats.
            int month = parseMonth(m.group(2));
            if (month != -1)
            {
                int day = Util.toInt(m.group(1));
                result.setDateOrMonth(month, day, true);
                Logga.Debug("Search", "DateStation_6: month=>" + month + " day=>" + day);
                return query.replace(m.group(0), "");
            }
        }

        return query;
    }

    /**
     * Returns the DAY_OF_WEEK field of the parsed date, or -1 when no locale matches.
     */
    private int parseWeekDay(String string)
    {
        for (DateFormat df : weekDay)
        {
            ParsePosition position = new ParsePosition(0);
            java.util.Date date = df.parse(string, position);
            // The whole word must be consumed, so a word that only begins with a weekday name is
            // rejected.
            if (position.getIndex() == string.length())
            {
                return Util.createFromDate(date).get(Calendar.DAY_OF_WEEK);
            }
        }

        return -1;
    }

    /**
     * Returns the month as 1 to 12 from the zero-based getMonth, or -1. DateFormat.parse(String)
     * need not use the whole text, so a word that only begins with a month name can still be
     * accepted here.
     */
    private int parseMonth(String string)
    {
        for (DateFormat df : month)
        {
            try
            {
                java.util.Date date = df.parse(string);
                return date.getMonth() + 1;
            } catch (java.text.ParseException pe)
            {
            }
        }

        return -1;
    }
}
