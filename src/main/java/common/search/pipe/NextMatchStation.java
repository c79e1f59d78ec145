package common.search.pipe;

import common.search.SearchData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes phrases that noes if the request was about the next match <p/>
 * Ex: När spelar Ronneby" "When does Ronneby play" etc.
 *
 *
 */
public class NextMatchStation implements SearchPipeStation
{

    /**
     * This is checked first, so "nästa match" is consumed before the when phrases are tried.
     */
    private static Pattern nextRegex = Pattern.compile("( |^)(nästa( match(er)?)?|next( match(es)?)?|nächste( matche?)?)( |$)", Pattern.CASE_INSENSITIVE);
    private static Pattern whenRegex = Pattern.compile("( |^)(when|what time)( does| do| is)?(.*?)(play|playing)( |$)", Pattern.CASE_INSENSITIVE);
    private static Pattern whenSvRegex = Pattern.compile("( |^)(när|vilke. tid|when|what time)( spelar|plays)?( |$)", Pattern.CASE_INSENSITIVE);

    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = nextRegex.matcher(query);
        if (m.find())
        {
            result.setWhenNextMatch(true);
            return m.replaceAll("$1$8"); //keeps the surrounding spaces
        }

        m = whenRegex.matcher(query);
        if (m.find())
        {
            result.setWhenNextMatch(true);
            // $4 keeps the team name found between "when does" and "play".
            return m.replaceAll("$4");
        }

        m = whenSvRegex.matcher(query);
        if (m.find())
        {
            result.setWhenNextMatch(true);
            // In this pattern, group 4 is the trailing space. "when" without a following "play"
            // ends up here, and only the question words are dropped.
            return m.replaceAll("$4");
        }

        return query;
    }
}
