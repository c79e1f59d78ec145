/*
 * Takes a leftover standalone index, either a one- or two-digit number or a single character, and
 * stores it as a number. It is the last station in SearchPipe, so it sees what earlier stations
 * left behind.
 */
package common.search.pipe;

import common.Util;
import common.log.Logga;
import common.search.SearchData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes game/team indexes
 *
 *
 */
public class IndexStation implements SearchPipeStation
{

    /**
     * Only numbers of one or two digits bounded by whitespace count, so " 7 " gives 7 and " 123 "
     * is ignored.
     */
    private static Pattern numericIndex = Pattern.compile("\\s(\\d\\d?)(?:\\s|$)", Pattern.CASE_INSENSITIVE);
    private static Pattern alphaIndex = Pattern.compile("\\s(\\w)(?:\\s|$)", Pattern.CASE_INSENSITIVE);

    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = numericIndex.matcher(query);
        if (m.find())
        {
            int index = Util.toInt(m.group(1));

            result.setIndex(index);
            Logga.Debug("Search", "IndexStation_1: index=>" + index);

            return m.replaceAll(" ");
        }

        m = alphaIndex.matcher(query);
        if (m.find())
        {
            String _index = m.group(1).toLowerCase();
            // A letter is mapped to its alphabet position, so " B " becomes 'b' - 'a' + 1 = 2.
            int index = _index.charAt(0) - 'a' + 1;

            result.setIndex(index);
            Logga.Debug("Search", "IndexStation_2: index=>" + _index + ":" + index);

            return m.replaceAll(" ");
        }

        return query;
    }
}
