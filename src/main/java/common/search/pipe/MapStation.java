/*
 * Detects questions asking where a team plays, marks the SearchData as a map request and keeps
 * only the words between the keywords.
 */
package common.search.pipe;

import common.search.SearchData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes things that signally a request for a link to a map showing fields
 *
 *
 */
public class MapStation implements SearchPipeStation
{

    /**
     * Group 4 holds the text between the question word and "play". " where does Ronneby play " is
     * replaced by " Ronneby ".
     */
    private static Pattern whereRegex = Pattern.compile("( |^)(where|what place)( does| do| is)?(.*?)(play|playing)( |$)", Pattern.CASE_INSENSITIVE);
    /**
     * Here group 4 is just the trailing space or the end, so " var spelar Ronneby " becomes "
     * Ronneby ".
     */
    private static Pattern whereSvRegex = Pattern.compile("( |^)(var|vilke. plats|where|what place)( spelar|plays)?( |$)", Pattern.CASE_INSENSITIVE);

    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = whereRegex.matcher(query);
        if (m.find())
        {
            result.setMap(true);
            return m.replaceAll("$4");
        }

        m = whereSvRegex.matcher(query);
        if (m.find())
        {
            result.setMap(true);
            return m.replaceAll("$4");
        }

        return query;
    }
}
