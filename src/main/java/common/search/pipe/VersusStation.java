/*
 * Detects a word or dash between two teams, sets the versus flag and replaces every such separator
 * with a space.
 */
package common.search.pipe;

import common.log.Logga;
import common.search.SearchData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes versus-signals in the query.
 * <p/>
 * Ex: Ronneby - Boge
 *
 *
 */
public class VersusStation implements SearchPipeStation
{

    /**
     * Spaces are required on both sides, so " Ronneby - Boge " becomes " Ronneby Boge ", while
     * "Ronneby-Boge" does not match.
     */
    private static Pattern versusRegex = Pattern.compile(" (vs\\.|vs|versus|mot|against|mellan|och|and|-) ", Pattern.CASE_INSENSITIVE);

    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = versusRegex.matcher(query);
        if (m.find())
        {
            result.setVersus(true);
            Logga.Debug("Search", "VersusStation: versus=>true");

            return m.replaceAll(" ");
        }

        return query;
    }
}
