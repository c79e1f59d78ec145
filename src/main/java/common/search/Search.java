/*
 * Builds search results either for a whole cup or for an edition and subcup. The cup variant
 * queries the cup's index with fuzzy terms and keeps only page content hits. The edition variant
 * first passes the query through a SearchPipe. Any rest left by the pipe is run against the nation
 * index and the edition/subcup index; the hits are sorted and each entity is filed into SearchData
 * by type. Both variants then consult the shared SearchCache. A cached entry reached by a
 * different query text is combined into a SearchResult. Otherwise the data is registered with the
 * session and built by an AssemblyLine.
 */
package common.search;

import common.cache.CacheSession;
import common.client.Client;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;
import common.search.assembly.AssemblyLine;
import common.search.index.CupIndexKey;
import common.search.index.EditionSubcupIndexKey;
import common.search.index.NationIndexKey;
import common.search.lucene.SearchHit;
import common.search.lucene.SearchHitEntityFactory;
import common.search.manager.SearchManager;
import common.search.pipe.SearchPipe;
import common.search.result.SearchResult;

import db.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;
import modules.web.website.iface.PageContent;

public class Search
{

public static SearchResult search(Cup cup, Language lang, CacheSession session, String query)
{
    // data keeps the query as given; the fuzzy rewrite below changes only the local copy sent to
    // Lucene.
    SearchData data = new SearchData(query,cup,lang);
    List<SearchHit<Entity>> hits = new ArrayList<SearchHit<Entity>>();
    try
    {
        SearchHitEntityFactory factory = new SearchHitEntityFactory();
        CupIndexKey key = new CupIndexKey(cup);
        // Appends ~ after each word that ends in a letter, making it a Lucene fuzzy term: "hej da"
        // becomes "hej~ da~ ". Words ending in a digit stay exact.
        query = query.replaceAll("(\\p{L})( |$)","$1~ ");
        hits = SearchManager.me().search(factory, key,query);
    }
    catch (Exception e)
    {
        // Any index failure is printed, and the search goes on with no hits, so data gets no
        // pages.
        e.printStackTrace();
    }
    for (SearchHit<Entity> hit : hits)
    {
        if(hit.getObject() instanceof PageContent)
        {
            PageContent page = (PageContent) hit.getObject();
            Logga.Debug("Search","PageContent: '" + page.getId() + "' score: " + hit.score());
            data.addPage(page, hit.score());
        }
    }
    // The lookup uses data after its pages have been added.
    if(SearchCache.me().has(data))
    {
        SearchData original = SearchCache.me().getOriginal(data);
        String curQuery = data.getOriginalQuery().trim();
        String origQuery = original.getOriginalQuery().trim();
        // Only a different query text, compared without surrounding whitespace, returns the
        // combined result. An identical query falls through and is registered and assembled like a
        // miss.
        if(!curQuery.equals(origQuery))
        {
            Logga.Debug("Search","Cache hit! Found searchdata in cache current: " + data.getOriginalQuery() + " old: " + original.getOriginalQuery());
            SearchResult result = new SearchResult(original,data);
            return result;
        }
        else
        {
            Logga.Debug("Search","Cache hit! Found searchdata with matching query in cache current: " + data.getOriginalQuery() + " old: " + original.getOriginalQuery());
        }
        session.registerCache(SearchCache.me(),data);
        AssemblyLine line = new AssemblyLine();
        return line.assemble(data,session);
    }
    else
    {
        session.registerCache(SearchCache.me(),data);
    }
    AssemblyLine line = new AssemblyLine();
    return line.assemble(data,session);
}

/**
 * Strips every ~ and returns a prefix form and a fuzzy form. For example "ab~ cd~ " gives "ab* cd*
 * " and "ab~ cd~ ".
 */
private static String[] getQueries(String query)
{
    query = query.replaceAll("~","");
    return new String[]{query.replaceAll("(\\w)( |$)","$1\\* "),query.replaceAll("(\\w)( |$)","$1~ ")};
}

public static SearchData generateSearchData(Edition edition, SubCup subCup, Language lang, String query)
{
    SearchPipe pipe = new SearchPipe();
    SearchData data = pipe.search(query,edition,subCup,lang);
    List<SearchHit<Entity>> hits = new ArrayList<SearchHit<Entity>>();
    // With no rest, hits stays empty and data is returned as the pipe left it.
    if(data.hasRest())
    {
        try
        {
            SearchHitEntityFactory factory = new SearchHitEntityFactory();
            EditionSubcupIndexKey key = new EditionSubcupIndexKey(edition,subCup);
            String rest = data.getRest();
            // Unlike the cup search, \w also marks words ending in digits: "gk 12" becomes "gk~
            // 12~ ". By default \w matches only ASCII letters, digits and underscore, so a word
            // ending in ö is not made fuzzy.
            rest = rest.replaceAll("(\\w)( |$)","$1~ ");
            // The nation index gets only the fuzzy form. The edition/subcup index is then searched
            // with both forms and appended, with no duplicate removal.
            hits = SearchManager.me().search(factory,new NationIndexKey(),rest);
            for(String q : getQueries(rest))
            {
                hits.addAll(SearchManager.me().search(factory, key, q));
            }

            // Sorts by score, highest first. Scores 0.8 and 0.5 give signum(0.5-0.8) = -1, so the
            // 0.8 hit comes first. Equal scores are ordered by Levenshtein distance from the
            // document's name field to data.getDirtyRest(), nearest first.
            Collections.sort(hits, new Comparator<SearchHit<Entity>>()
            {
                @Override
                public int compare(SearchHit<Entity> o1, SearchHit<Entity> o2)
                {
                    if(o1.score()==o2.score())
                    {
                        String o1Name = o1.document().get("name");
                        String o2Name = o2.document().get("name");
                        int o1Distance = LevenshteinDistance.distance(o1Name,data.getDirtyRest());
                        int o2Distance = LevenshteinDistance.distance(o2Name,data.getDirtyRest());
                        return o1Distance-o2Distance;
                    }
                    else
                    {
                        return (int) Math.signum(o2.score()-o1.score());
                    }
                }
            });
            Logga.Debug("Search","Found "+hits.size()+" hits with '"+ data.getRest() +"'");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    // The type tests are independent ifs, so an object of several of these types is added to each
    // matching list, in sorted hit order.
    for (SearchHit<Entity> hit : hits)
    {
        if(hit.getObject() instanceof RegistrationClub)
        {
            RegistrationClub rc =  (RegistrationClub) hit.getObject();
            data.addClub(rc, hit.score());
            Logga.Debug("Search","RegistrationClub: '" + rc.getName().get("name") + "' score: " + hit.score());
        }
        if(hit.getObject() instanceof Location)
        {
            Location location =  (Location) hit.getObject();
            data.addLocation(location,hit.score());
            Logga.Debug("Search","Location: '" + location.getName().get("name") + "' score: " + hit.score());
        }
        if(hit.getObject() instanceof Nation)
        {
            Nation nation =  (Nation) hit.getObject();
            data.addNation(nation,hit.score());
            Logga.Debug("Search","Nation: '" + nation.getName().get("name") + "' score: " + hit.score());
        }
        if(hit.getObject() instanceof Referee)
        {
            Referee ref =  (Referee) hit.getObject();
            data.addReferee(ref,hit.score());
            Logga.Debug("Search","Referee: '" + ref.getName().get("name") + "' score: " + hit.score());
        }
        if(hit.getObject() instanceof PageContent)
        {
            PageContent page =  (PageContent) hit.getObject();
            data.addPage(page, hit.score());
            Logga.Debug("Search","PageContent: '" + page.getId() + "' score: " + hit.score());
        }
    }
    return data;
}

/**
 * Applies the same cache handling as the cup variant to the data from generateSearchData.
 */
public static SearchResult search(Edition edition, SubCup subCup, Language lang, CacheSession session, String query)
{
    SearchData data = generateSearchData(edition,subCup,lang,query);
    if(SearchCache.me().has(data))
    {
        SearchData original = SearchCache.me().getOriginal(data);
        String curQuery = data.getOriginalQuery().trim();
        String origQuery = original.getOriginalQuery().trim();
        if(!curQuery.equals(origQuery))
        {
            Logga.Debug("Search","Cache hit! Found searchdata in cache current: " + data.getOriginalQuery() + " old: " + original.getOriginalQuery());
            SearchResult result = new SearchResult(original,data);
            return result;
        }
        else
        {
            Logga.Debug("Search","Cache hit! Found searchdata with matching query in cache current: " + data.getOriginalQuery() + " old: " + original.getOriginalQuery());
        }
        session.registerCache(SearchCache.me(),data);
        AssemblyLine line = new AssemblyLine();
        return line.assemble(data,session);
    }
    else
    {
        session.registerCache(SearchCache.me(),data);
    }

    AssemblyLine line = new AssemblyLine();
    return line.assemble(data,session);
}

public static void main(String[] argv)
{
    // Opens a developer context, the database and a client login, and runs no search.
    DeveloperClientContext context = new DeveloperClientContext();
    context.open(Cup.Environment.se.doff(), 8080);
    Context.setContext(context);
    Database.open();
    Client.login("*","*");
}
}
