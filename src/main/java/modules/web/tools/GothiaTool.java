/*
 * Supplies cup pages with per-edition category sponsors and a chosen video for a match. Two static
 * maps load when the class loads: one maps an edition year to the base URL of its sponsor images,
 * and the other maps year and category short name to a Sponsorable. Each Sponsorable checks the
 * local asset folder for its images. Public lookups take the year from an edition name and return
 * a set of zero or one sponsor, non-empty only when the cup's alpha name equals the literal in
 * isGothia. The video lookup filters a match's videos by visibility and livestream setting.
 */
package modules.web.tools;

import common.Util;
import common.solidtango.SolidTango;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.web.core.WebRequest;
import modules.web.website.iface.Video;
import modules.web.website.impl.SolidTangoSourceImpl;

import org.apache.commons.lang.StringUtils;

/**
 * Cup-specific helpers for category sponsors and match videos
 */

public class GothiaTool {

    /**
     * Keyed by edition year, with the same five years as categorySponsors. Every image URL built
     * below is this prefix plus a file name, so a year missing here would yield URLs starting with
     * "null".
     */
    private static Map<Integer, String> base = new HashMap<>();
    /**
     * This block must stay above the categorySponsors block, because static initializers run in
     * source order and getCategorySponsorable reads base while that block runs.
     */
    static
    {
        base.put(2014, "https://static." + Cup.Environment.getCurrent().baseDomain() + "/images/gothia/spons/");
        base.put(2015, "https://static." + Cup.Environment.getCurrent().baseDomain() + "/images/gothia/spons2015/");
        base.put(2016, "https://static." + Cup.Environment.getCurrent().baseDomain() + "/images/gothia/spons2016/");
        base.put(2017, "https://static." + Cup.Environment.getCurrent().baseDomain() + "/images/gothia/spons2017/");
        base.put(2018, "https://static." + Cup.Environment.getCurrent().baseDomain() + "/images/gothia/spons2018/");
    }
    
    /**
     * Outer key is the edition year and inner key is the category short name. Each year has one
     * sponsor per category, since a repeated put replaces the earlier entry.
     */
    private static Map<Integer, Map<String, Sponsorable>> categorySponsors;
    static
    {
        categorySponsors = new HashMap<Integer, Map<String, Sponsorable>>();
        categorySponsors.put(2014, new HashMap<String, Sponsorable>());
        categorySponsors.put(2015, new HashMap<String, Sponsorable>());
        categorySponsors.put(2016, new HashMap<String, Sponsorable>());
        categorySponsors.put(2017, new HashMap<String, Sponsorable>());
        categorySponsors.put(2018, new HashMap<String, Sponsorable>());

        // Each call builds a Sponsorable whose constructor checks the filesystem, so these lines
        // probe the local asset files once, at class load.
        addCategorySponsor(2014, "B11", "GB Glace", "http://gb.se/");
        addCategorySponsor(2014, "B12", "Woody", "http://www.woody.se/");
        addCategorySponsor(2014, "B13", "OPEL", "http://www.opel.com");
        addCategorySponsor(2014, "B14", "Telia", "http://www.telia.se/");
        addCategorySponsor(2014, "B15", "Turkish Airlines", "http://www.turkishairlines.com/");
        addCategorySponsor(2014, "B16", "SKF", "http://www.skf.com");
        addCategorySponsor(2014, "B17", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2014, "B18", "Nike", "http://www.nike.com/");
        addCategorySponsor(2014, "G12", "Idrottens spel", "http://www.idrottensspel.se");
        addCategorySponsor(2014, "G13", "Folksam", "http://www.folksam.se");
        addCategorySponsor(2014, "G14", "Woody", "http://www.woody.se/");
        addCategorySponsor(2014, "G15", "SKF", "http://www.skf.com");
        addCategorySponsor(2014, "G17", "OPEL", "http://www.opel.com");
        addCategorySponsor(2014, "G19", "Intersport", "http://www.intersport.se/");
        addCategorySponsor(2014, "B17E", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2014, "G17E", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2014, "KKT", "Tournament Software", "http://www.tournament-software.example/");

        // 2015
        addCategorySponsor(2015, "B11", "GB Glace", "http://gb.se/");
        addCategorySponsor(2015, "B12", "Woody", "http://www.woody.se/");
        addCategorySponsor(2015, "B13", "OPEL", "http://www.opel.com/");
        addCategorySponsor(2015, "B14", "OPEL", "http://www.opel.com/");
        addCategorySponsor(2015, "B15", "Turkish Airlines", "http://www.turkishairlines.com/");
        addCategorySponsor(2015, "B16", "SKF", "http://www.skf.com");
        addCategorySponsor(2015, "B18", "Nike", "http://www.nike.com/");
        addCategorySponsor(2015, "G12", "Idrottens spel", "http://www.idrottensspel.se");
        addCategorySponsor(2015, "G13", "DB Schenker", "http://www.dbschenker.com/");
        addCategorySponsor(2015, "G14", "Woody", "http://www.woody.se/");
        addCategorySponsor(2015, "G15", "SKF", "http://www.skf.com");
        addCategorySponsor(2015, "G16", "Nintendo", "http://www.nintendo.se/");
        addCategorySponsor(2015, "G18", "Intersport", "http://www.intersport.se/");
        addCategorySponsor(2015, "B17E", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2015, "G17E", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2015, "KKT", "Tournament Software", "http://www.tournament-software.example/");

        // 2016
        addCategorySponsor(2016, "B11", "GB Glace", "http://gb.se/");
        addCategorySponsor(2016, "B12", "Woody", "http://www.woody.se/");
        addCategorySponsor(2016, "B13", "OPEL", "http://www.opel.com/");
        addCategorySponsor(2016, "B14", "Zlatan Ibrahimovic Parfums", "http://www.zlatanreveal.com/");
        addCategorySponsor(2016, "B15", "Coca-Cola", "https://www.cocacola.se/");
        addCategorySponsor(2016, "B16", "SKF", "http://www.skf.com");
        addCategorySponsor(2016, "B18", "Umbro", "http://www.umbro.com/en-se/");
        addCategorySponsor(2016, "G12", "Idrottens spel", "http://www.idrottensspel.se");
        addCategorySponsor(2016, "G13", "Intersport", "http://www.intersport.se/");
        addCategorySponsor(2016, "G14", "Woody", "http://www.woody.se/");
        addCategorySponsor(2016, "G15", "SKF", "http://www.skf.com");
        addCategorySponsor(2016, "G16", "Coca-Cola", "https://www.cocacola.se/");
        addCategorySponsor(2016, "G18", "Turkish Airlines", "http://www.turkishairlines.com/");
        addCategorySponsor(2016, "B17E", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2016, "G17E", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2016, "KKT", "Postkodslotteriets idrottsstiftelse", "http://www.idrottsstiftelsen.se/");

        addCategorySponsor(2017, "B11", "GB Glace", "http://gb.se/");
        addCategorySponsor(2017, "B12", "Svensk Fast", "https://www.svenskfast.se/");
        addCategorySponsor(2017, "B13", "Opel", "http://www.opel.se/");
        addCategorySponsor(2017, "B14", "Coca-Cola", "https://www.cocacola.se/");
        addCategorySponsor(2017, "B15", "Länsförsäkringar", "https://www.lansforsakringar.se/goteborg-och-bohuslan/privat/");
        addCategorySponsor(2017, "B16", "SKF", "http://meet-the-world.com");
        addCategorySponsor(2017, "B18", "Umbro", "http://www.umbro.com/en-se/");
        addCategorySponsor(2017, "G11", "GB Glace", "http://gb.se/");
        addCategorySponsor(2017, "G12", "Opel", "http://www.opel.se");
        addCategorySponsor(2017, "G13", "Länsförsäkringar", "https://www.lansforsakringar.se/goteborg-och-bohuslan/privat/");
        addCategorySponsor(2017, "G14", "Coca-Cola", "https://www.cocacola.se/");
        addCategorySponsor(2017, "G15", "SKF", "http://meet-the-world.com");
        addCategorySponsor(2017, "G16", "Umbro", "https://www.umbro.com/en-ww/");
        addCategorySponsor(2017, "G18", "Turkish Airlines", "http://www.turkishairlines.com/");
        addCategorySponsor(2017, "B15S", "Tipselit", "https://www.tipselit.se/");
        addCategorySponsor(2017, "B17E", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2017, "G17E", "Tipselit", "http://www.tipselit.se/");
        addCategorySponsor(2017, "KKT", "Postkodslotteriets idrottsstiftelse", "http://www.idrottsstiftelsen.se/");

        // 2018
        addCategorySponsor(2018, "B11", "GB Glace", "http://gb.se/");
        addCategorySponsor(2018, "B12", "McDonalds", "http://www.mcdonalds.com/se/sv-se.html");
        addCategorySponsor(2018, "B13", "Volkswagen", "http://www.vw.com/");
        addCategorySponsor(2018, "B14", "Coca-Cola", "https://www.cocacola.se/");
        addCategorySponsor(2018, "B15", "Länsförsäkringar", "http://föralla.com/?page_id=1071");
        addCategorySponsor(2018, "B16", "SKF", "http://meet-the-world.com");
        addCategorySponsor(2018, "B18", "Umbro", "http://www.umbro.com/en-ww/");
        addCategorySponsor(2018, "G11", "GB Glace", "http://gb.se/");
        addCategorySponsor(2018, "G12", "Samsung", "http://www.samsung.com");
        addCategorySponsor(2018, "G13", "Länsförsäkringar", "http://föralla.com/?page_id=1071");
        addCategorySponsor(2018, "G14", "Coca-Cola", "https://www.cocacola.se/");
        addCategorySponsor(2018, "G15", "SKF", "http://meet-the-world.com");
        addCategorySponsor(2018, "G16", "Umbro", "https://www.umbro.com/en-ww/");
        addCategorySponsor(2018, "G18", "Turkish Airlines", "http://www.turkishairlines.com/");
        addCategorySponsor(2018, "B17E", "Youth Cup", "http://www.youth-cup.example/");
        addCategorySponsor(2018, "G17E", "Youth Cup", "http://www.youth-cup.example/");
        addCategorySponsor(2018, "GSOT", "Youth Cup Special Olympics Trophy", "http://www.youth-cup.example/special-olympics/");
    }

    /**
     * Requires the year to be present in categorySponsors; any other year makes get return null
     * and the put throws.
     */
    private static void addCategorySponsor(int year, String category, String name, String url)
    {
        categorySponsors.get(year).put(category, Sponsorable.getCategorySponsorable(year, category, name, url));
    }

    /**
     * Sets largeSponsor after the constructor's validate has run, so this file name is used
     * without the existence check or gif/jpg fallback.
     */
    private static void addCategorySponsor(int year, String category, String name, String url, String filename)
    {
        Sponsorable spons = Sponsorable.getCategorySponsorable(year, category, name, url);
        spons.largeSponsor = base.get(year) + filename;
        categorySponsors.get(year).put(category, spons);
    }

    /**
     * Holds a sponsor's name, link and two image URLs; after construction either image URL may be
     * null when no local file was found.
     */
    public static class Sponsorable {

        private String smallSponsor;
        private String largeSponsor;
        private String name;
        private String url;

        /**
         * Derives both image URLs from the year's base and the category, e.g. category "B12" gives
         * names ending "smallSponsor_B12.png" and "largeSponsor_B12.png".
         */
        public static Sponsorable getCategorySponsorable(int year, String category, String name, String url)
        {
            return new Sponsorable(name, url, base.get(year) + "smallSponsor_" + category + ".png", base.get(year)
                    + "largeSponsor_" + category + ".png");
        }
        
        public Sponsorable(String name, String url, String small, String large)
        {
            this.name = name;
            this.url = url;
            this.smallSponsor = small;
            this.largeSponsor = large;
            // Runs last so the check sees the final URLs; callers get an object whose images are
            // already resolved or nulled.
            validate();
        }

        // Drops images missing from the local assets; the large image may also be a gif or jpg
        private void validate()
        {
            // Maps a URL to a local path by swapping the static-host prefix for "web/assets/", so
            // the check depends on the process's working directory and on the URL starting with
            // exactly that prefix.
            if (!new File(smallSponsor.replace("https://static." + Cup.Environment.getCurrent().baseDomain() + "/", "web/assets/"))
                    .exists())
            {
                smallSponsor = null;
            }
            if (!new File(largeSponsor.replace("https://static." + Cup.Environment.getCurrent().baseDomain() + "/", "web/assets/"))
                    .exists())
            {
                // The large image is tried as png, then gif, then jpg. For example, if only
                // largeSponsor_B12.jpg exists locally, the stored URL changes its ".png" to
                // ".jpg". The small image has no such fallback.
                if (new File(largeSponsor.replace("https://static." + Cup.Environment.getCurrent().baseDomain() + "/", "web/assets/")
                        .replace(".png", ".gif")).exists())
                {
                    largeSponsor = largeSponsor.replace(".png", ".gif");
                }
                else if (new File(largeSponsor.replace("https://static." + Cup.Environment.getCurrent().baseDomain() + "/", "web/assets/")
                        .replace(".png", ".jpg")).exists())
                {
                    largeSponsor = largeSponsor.replace(".png", ".jpg");
                }
                else
                {
                    largeSponsor = null;
                }
            }
        }

        public String getName()
        {
            return name;
        }

        public String getUrl()
        {
            return url;
        }

        public String getSmallSponsor()
        {
            return smallSponsor;
        }

        public String getLargeSponsor()
        {
            return largeSponsor;
        }

    }

    /**
     * Supplies the cup and edition for the request-based lookups.
     */
    private WebRequest wr;

    public GothiaTool(WebRequest wr)
    {
        this.wr = wr;
    }

    private boolean isGothia()
    {
        return isGothia(wr.getCup());
    }

    /**
     * Null-safe comparison of the alpha name, but cup itself must not be null.
     */
    private boolean isGothia(Cup cup)
    {
        return StringUtils.equals(cup.getAlphaName(), "gothia");
    }

    /**
     * Wraps an optional value as a set of size zero or one, so callers can iterate instead of
     * null-checking; a null value or another cup both give an empty set.
     */
    private <T> Set<T> ifGothia(T value)
    {
        if (isGothia() && value != null)
        {
            return Collections.singleton(value);
        }
        return Collections.emptySet();
    }

    private <T> Set<T> ifGothia(Cup cup, T value)
    {
        if (isGothia(cup) && value != null)
        {
            return Collections.singleton(value);
        }
        return Collections.emptySet();
    }

    public Set<Sponsorable> getCategorySponsor(Category category)
    {
        // Takes the year from the request's edition name, e.g. an edition named "2016" selects
        // that year's map. Names that map to an unknown year return an empty set before any
        // lookup.
        int year = Util.toInt(wr.getEdition().getNameString());
        if (!categorySponsors.containsKey(year))
        {
            return Collections.emptySet();
        }
        // A category without an entry gives null here, which ifGothia turns into an empty set.
        return ifGothia(categorySponsors.get(year).get(category.getShortName()));
    }

    /**
     * Unlike the Category overload, reads both the year and the cup from the category itself
     * rather than from the request, so it works for categories outside the current request's cup.
     */
    public Set<Sponsorable> getCategorySponsor(LocalCategory category)
    {
        int year = Util.toInt(category.getEdition().getNameString());
        if (!categorySponsors.containsKey(year))
        {
            return Collections.emptySet();
        }
        return ifGothia(category.getCup(), categorySponsors.get(year).get(category.getShortName()));
    }

    public Set<Sponsorable> getLiveSponsor()
    {
        int year = Util.toInt(wr.getEdition().getNameString());
        // Builds a fresh Sponsorable on each call, so its image files are checked on disk every
        // time. The year is not checked against base first.
        return ifGothia(new Sponsorable("SKF", "http://www.skf.com", base.get(year) + "skf_small.png", base.get(year)
                + "skf_large.jpg"));
    }

    /**
     * Returns null when the match has no arena, or when live sources are required and the arena
     * has none for the match's edition. Otherwise a visible non-live video is preferred, then a
     * visible livestream, then null.
     */
    public Video getVideoForMatchId(int matchId)
    {
        Video liveVideo = null;
        Video nonliveVideo = null;
        List<Video> videos = new EntityTool(wr).getVideosByMatchId(matchId);

        Match m = EntityFactory.get(matchId, MatchImpl.class);
        MatchTimeWrapper mtw = new MatchTimeWrapper(m);
        // The location is cast to Arena, so any other location type throws a ClassCastException.
        Arena a = (Arena) mtw.getLocation();
        if(a == null){
            return null;
        }
        // Only cups whose behaviour is LiveSources require a configured source; for other cups the
        // source check is skipped.
        if(SolidTango.SolidTangoBehaviour.fromCup(wr.getCup()) == SolidTango.SolidTangoBehaviour.LiveSources){
            if(!SolidTangoSourceImpl.hasSource(a, m.getRound().getDivision().getEdition().getId())){
                return null;
            }        
        }
        // Reverses the list in place. Because the loop overwrites its pick on every match, the
        // reversal makes each pick the first qualifying video in the list's original order.
        Collections.reverse(videos);
        for (Video video : videos)
        {
            if (!video.isHidden())
            {
                boolean isLivestream = video.getSetting(Video.Settings.IS_LIVESTREAM).isTrue();
                if(isLivestream){
                    liveVideo = video;
                }
                else{
                    nonliveVideo = video;
                }
            }
        }
        // A non-live video wins even when a visible livestream also exists.
        if(nonliveVideo != null){
            return nonliveVideo;
        }
        return liveVideo;
    }
}
