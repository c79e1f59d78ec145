/*
 * Takes a group or division number written with one of several keywords, stores it and removes the
 * phrase together with its leading space.
 */
package common.search.pipe;

import common.Util;
import common.log.Logga;
import common.search.SearchData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes tournament groups in different formats
 *
 *
 */
public class GroupStation implements SearchPipeStation
{

    /**
     * One optional non-digit character and an optional space may sit between keyword and number.
     * So " grupp: 3" gives 3, and single letters work too, as in " d4" giving 4.
     */
    private static Pattern groupRegex = Pattern.compile(" (group|gruop|grupp|grp|gr|g|div|division|d|league|pulje)[^\\d\\r\\n]? ?(\\d+)", Pattern.CASE_INSENSITIVE);

    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = groupRegex.matcher(query);
        if (m.find())
        {
            String _group = m.group(2);
            int group = Util.toInt(_group);

            Logga.Debug("Search", "GroupStation: Group=>" + group);

            result.setGroup(group);

            // Every match is removed, while only the first one's number is stored.
            return m.replaceAll("");
        }

        return query;
    }
}
