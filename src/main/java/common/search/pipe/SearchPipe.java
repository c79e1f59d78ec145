package common.search.pipe;

import common.log.Logga;
import common.search.SearchData;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

/**
 * This class contains the sequence of "stations" in the search pipe
 *
 *
 */
public class SearchPipe
{
    List<SearchPipeStation> pipe = new ArrayList<>();

    public SearchPipe()
    {
        // Order matters, because each station sees only what earlier ones left. The
        // category-with-group station runs before the category station so that its group number is
        // not taken as an index. IndexStation runs last so that it takes only leftover numbers and
        // letters.
        pipe.add(new DateStation());
        pipe.add(new CategoryAndGroupStation());
        pipe.add(new CategoryStation());
        pipe.add(new GroupStation());
        pipe.add(new DayStation());
        pipe.add(new MapStation());
        pipe.add(new NextMatchStation());
        pipe.add(new PlayoffStation());
        pipe.add(new IndexStation());
    }

    /**
     * Passes the query through the pipe and into a SearchData instance
     * @param query query to parse
     * @param edition edition to use in the search
     * @param subcup subcup to use in the search
     * @param lang language to use in the search
     * @return the search data filled in by the stations
     */
    public SearchData search(String query, Edition edition, SubCup subcup, Language lang)
    {
        SearchData result = new SearchData(query, edition, subcup, lang);
        // This drops one trailing "?" and pads both ends with a space, since many station patterns
        // need a space before or after a word.
        query = " " + query.replaceAll("\\?$", "") + " ";

        Logga.Debug("Search", "Before pipe: " + query);

        for (SearchPipeStation station : pipe)
            query = station.handle(query, result);

        result.setRestOfQuery(query);
        Logga.Debug("Search", "After pipe: " + query + "\n" + result);

        return result;
    }
}
