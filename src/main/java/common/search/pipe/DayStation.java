/*
 * Takes a tournament day number such as " dag 2", stores it in the SearchData and removes it from
 * the query.
 */
package common.search.pipe;

import common.Util;
import common.log.Logga;
import common.search.SearchData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes tournament day in multi day tournaments
 *
 *
 */
public class DayStation implements SearchPipeStation
{

    /**
     * Needs a leading space and a number, with an optional space between, e.g. " day3" or " dag
     * 2".
     */
    private static Pattern dayRegex = Pattern.compile(" (day|dag)[ ]?(\\d+)", Pattern.CASE_INSENSITIVE);

    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = dayRegex.matcher(query);
        if (m.find())
        {
            String _day = m.group(2);
            int day = Util.toInt(_day);

            result.setDay(day);
            Logga.Debug("Search", "DayStation: day=>" + day);

            // Every match is replaced by a space, but only the first one's number is stored.
            return m.replaceAll(" ");
        }

        return query;
    }
}
