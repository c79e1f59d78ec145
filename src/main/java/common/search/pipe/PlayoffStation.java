/*
 * Detects playoff keywords, sets the playoff flag and replaces each keyword with a space.
 */
package common.search.pipe;

import common.log.Logga;
import common.search.SearchData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes "slutspel" keay words in queries
 *
 *
 */
public class PlayoffStation implements SearchPipeStation
{

    /**
     * The keyword must have a space or dash on both sides. A few trailing letters are allowed, so
     * "slutspelet" and "finalen" match.
     */
    private static Pattern playoffRegex = Pattern.compile("[- ](slsp|slp|ssp|slutspel\\w?\\w?|playof?f\\w?|po|final\\w{0,4})[- ]", Pattern.CASE_INSENSITIVE);

    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = playoffRegex.matcher(query);
        if (m.find())
        {
            result.setPlayoff(true);
            Logga.Debug("Search", "PlayoffStation: playoff=>true");

            return m.replaceAll(" ");
        }

        return query;
    }
}
