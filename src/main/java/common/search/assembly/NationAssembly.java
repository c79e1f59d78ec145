/*
 * Builds one search box per nation found by the search, based on that nation's clubs in the
 * searched edition and subcup. assemble loads the clubs with getClubs and skips nations that have
 * none. createSearchBox then picks a layout by club count: a summary with fixed links above ten
 * clubs, a reused club box for exactly one, and a list of club links for two to ten. In the
 * single-club case the text of the box from ClubAssembly.createSearchBox is wrapped with an origin
 * sentence from getOrigin.
 */
package common.search.assembly;

import common.cache.CacheSession;
import common.cache.Cached;
import common.cache.Taints;
import common.name.composite.CompositeName;
import common.search.SearchData;
import common.search.result.CompositeBody;
import common.search.result.SearchBox;
import common.search.result.SearchBoxContent;
import common.search.result.SearchResult;
import common.search.result.TitledLinksBody;

import db.Query;

import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.Text;
import modules.common.impl.CompositeTextImpl;
import modules.common.impl.StringTextImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.SubCup;
import modules.web.tools.StatisticsTool;

public class NationAssembly implements AssemblyPoint
{
    /**
     * Selects the name clubs of one nation, edition and subcup (the three %d slots, in that order)
     * that are linked through rel_nameclubs to a registration club with at least one team.
     * DISTINCT drops the repeated rows that a club with several teams would produce, and rows come
     * sorted by club name.
     */
    @Cached({ Taints.general, Taints.nameClub })
    private final static Query getClubs = new Query(NationAssembly.class, 0, "SELECT DISTINCT(nc.*) \t" +
    	"FROM club.entityView_nameClubs AS nc," +
    	"\t\tclub.rel_nameclubs AS rel," +
    	"\t\tclub.registrationClubs AS rc," +
    	"\t\tcm.entityView_teams AS t" +
    	"\tWHERE nc.nationid = %d AND" +
    	"\t\tnc.editionId = %d AND" +
    	"\t\tnc.subcupId = %d AND" +
    	"\t\tt.clubId = rc.id AND" +
    	"\t\trc.id = rel.registrationClubId AND" +
    	"\t\trel.nameClubId = nc.id" +
    	"\tORDER BY nc.name");
    
    @Override
    public void assemble(SearchData data, SearchResult result, CacheSession session)
    {
        for (Nation nation : data.getNations())
        {
            // The arguments follow the query's placeholder order: nation, edition, subcup.
            List<NameClub> clubs = getClubs.getEntities(NameClub.class, nation, data.getEdition(), data.getSubcup());
            if (!clubs.isEmpty())
                result.add(SearchResult.SearchBoxGroups.nation, createSearchBox(nation, clubs, data, session));
        }
    }
    
    private SearchBox createSearchBox(Nation nation, List<NameClub> clubs, SearchData data, CacheSession session)
    {
        /**
         * Too many clubs
         */
        if (clubs.size() > 10)
        {
            SearchBox box = new SearchBox();
            // In every branch the title is a bracketed link to the nation page, labelled with the
            // nation name in the search language.
            box.setTitle(new StringTextImpl("[[/result/nation/" + nation.getId() + "::" +
            		TextImpl.getStatic("Common.Nation." + nation.getCode()).get(data.getLanguage()) + "]]"));
            CompositeBody composite = new CompositeBody();
            box.setBody(composite);
            TitledLinksBody body = new TitledLinksBody(SearchBoxContent.SearchBoxLayouts.floating);
            composite.add("body", body);
            
            CompositeName name = new CompositeName();
            name.add("clubCount", clubs.size());
            Text t = TextImpl.getStatic("Common.Nation.From." + nation.getCode());
            name.add("nation", t.get(data.getLanguage()));
            name.add("edition", data.getEdition().getName());
            // The tense comes from StatisticsTool for the searched edition and subcup.
            name.add("tense", StatisticsTool.getTense(data.getEdition(), data.getSubcup()));
            body.setText(name.formatText("Search.NationAssembly.ManyNations"));
            
            body.addLink(new StringTextImpl("[[/result/nation/" + nation.getId() + "::" +
        			TextImpl.getStatic("Common.Nation." + nation.getCode()).get(data.getLanguage()) + "]]"));
            body.addLink(TextImpl.getStatic("Search.NationAssembly.ManyNations.NationStatLink"));
            body.addLink(TextImpl.getStatic("Search.NationAssembly.ManyNations.RegisteredTeamsLink"));
            
            return box;
        }
        
        else if (clubs.size() == 1)
        {
            // Reuses the full club box and then replaces its club title with the nation link.
            SearchBox box = ClubAssembly.createSearchBox(clubs.get(0), data, session);
            box.setTitle(new StringTextImpl("[[/result/nation/" + nation.getId() + "::" +
            		TextImpl.getStatic("Common.Nation." + nation.getCode()).get(data.getLanguage()) + "]]"));
            
            // Depends on the ClubAssembly body being a CompositeBody with a TitledLinksBody under
            // "body" whose text sits under "main". Changing that layout breaks these casts.
            TitledLinksBody tlb = (TitledLinksBody)box.getBody().get("body");
            Text clubText = (Text)tlb.get("main");
            
            // Keeps the club text but moves it after the origin sentence and a line break, joined
            // as paragraphs.
            CompositeTextImpl text = new CompositeTextImpl(CompositeTextImpl.Concatenations.paragraph);
            tlb.setText(text);
            
            text.add(getOrigin(clubs.get(0), data.getEdition(), data.getSubcup(), data.getLanguage()));
            text.add(new StringTextImpl(" \n"));
            text.add(clubText);
            
            return box;
        }
        
        else
        {
            SearchBox box = new SearchBox();
            box.setTitle(new StringTextImpl("[[/result/nation/" + nation.getId() + "::" +
                    TextImpl.getStatic("Common.Nation." + nation.getCode()).get(data.getLanguage()) + "]]"));
            CompositeBody composite = new CompositeBody();
            box.setBody(composite);
            TitledLinksBody body = new TitledLinksBody(SearchBoxContent.SearchBoxLayouts.floating);
            composite.add("body", body);
            
            CompositeName name = new CompositeName();
            name.add("clubCount", clubs.size());
            Text t = TextImpl.getStatic("Common.Nation.From." + nation.getCode());
            name.add("nation", t.get(data.getLanguage()));
            name.add("edition", data.getEdition().getName());
            name.add("tense", StatisticsTool.getTense(data.getEdition(), data.getSubcup()));
            body.setText(name.formatText("Search.NationAssembly.SomeNations"));
            
            // Adds one link per club, 2 to 10 of them, each formatted from the club's name.
            for (NameClub gc : clubs)
                body.addLink(gc.getName().formatText("Search.NationsAssembly.SomeNations.ClubLink"));
            
            return box;
        }
    }
    
    /**
     * clubCount is fixed at 1 for the SingleClub text. The nation comes from the club itself, not
     * from the searched nation.
     */
    public Text getOrigin(NameClub club, Edition edition, SubCup subcup, Language lang)
    {
        CompositeName name = new CompositeName();
        name.add("club", club.getName());
        name.add("clubCount", 1);
        name.add("edition", edition.getName());
        name.add("tense", StatisticsTool.getTense(edition, subcup));
        Text t = TextImpl.getStatic("Common.Nation.From." + club.getNation().getCode());
        name.add("nation", t.get(lang));
        return name.formatText("Search.NationAssembly.SingleClub");
    }
}
