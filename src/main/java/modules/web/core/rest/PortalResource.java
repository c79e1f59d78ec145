/*
 * Serves the public cup portal under the "portal" path: a filtered search over upcoming cups,
 * detail expansion for chosen cups, and the nation and admin-area lists used to build the search
 * filters. A search decodes a JSON PortalFilter and turns its sport, geo and month fields into an
 * SQL fragment spliced into query_getCups. It then re-checks each returned row in Java against
 * demo flags, tournament state and gender and age categories. Accepted cups keep a copy of their
 * row and go to PortalResult, which builds a light PortalCup for each and expands only those on
 * the requested page. The shared state is the static Gson and query objects plus the injected
 * request.
 */
package modules.web.core.rest;

import com.google.gson.Gson;
import com.sun.jersey.api.core.ResourceContext;

import common.HashSetMap;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.api.model.ApiTournament;
import modules.web.core.WebRequest;
import modules.web.core.jangular.PageController;
import modules.web.core.util.generator.RegFormPath;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

@Path("portal")
public class PortalResource {
    
    /**
     * Shape of the JSON in the search filter parameter, decoded by Gson. pageSize and page default
     * to 12 and 0 when the JSON omits them. age must be present, because matches compares it with
     * "0" directly.
     */
    public static class PortalFilter {
        public ApiTournament.ApiSport sport;
        public String gender;
        public String age;
        /**
         * Either a single geo string or a JSON array. Gson maps an untyped array to a List whose
         * numbers arrive as Double, which generateWhereClause converts back to whole numbers.
         */
        public Object geo;
        /**
         * Matched between dashes in the text form of the start timestamp, so a two-digit value
         * such as 07 picks the month part.
         */
        public String month;
        public int pageSize = 12;
        public int page = 0;
    }
    
    /**
     * Card data for one cup in portal results. The constructors fill only id, name and dates;
     * expand adds the URLs, logo, address and sport count and sets expanded to true.
     */
    public static class PortalCup {
        private int id;
        public String name;
        public Long startsAt;
        public Long endsAt;
        public String imageUrl;
        public String websiteUrl;
        
        /**
         * Builds from a search row whose startDate and endDate columns hold the first and last
         * edition day of the cup's latest edition, in epoch milliseconds.
         */
        public PortalCup(Tuple<Cup, DataSet> cd, Language lang) {
            Cup cup = cd.getFirst();
            DataSet ds = cd.getSecond();
            int editionId = ds.getInt("editionId");
            this.id = cup.getId();
            
            name = cup.getNameString();
            startsAt = ds.getLong("startDate");
            endsAt = ds.getLong("endDate");
        }
        
        /**
         * Builds from the cup's latest edition, taking the dates of the first and last entries of
         * its edition day list, so that edition needs at least one day.
         */
        public PortalCup(Cup cup, Language lang) {
            this.id = cup.getId();
            name = cup.getNameString();
            Edition edition = cup.getLatestEdition();
        
            List<EditionDay> days = edition.getEditionDays();
            startsAt = Util.first(days).getDate().getTime();
            endsAt = Util.last(days).getDate().getTime();
        }
        
        /**
         * Fills the detail fields from the given edition. ed needs at least one subcup, because
         * the single-subcup branch reads index 0.
         */
        public void expand(Cup cup, Edition ed, Language lang) {
            
            List<SubCup> subCups = ed.getSubCups();
            expanded = true;
            
            this.websiteUrl = cup.getUrl();
            this.sportCount = subCups.size();
            this.sportRegistrationUrls = new HashMap<>();
            
            // With several subcups, each sport gets its own registration URL carrying the subcup
            // id and registrationUrl stays null. With one subcup, the URL omits the subcup id and
            // is stored both as registrationUrl and under that sport's name.
            if (subCups.size() > 1) {
                for (SubCup sc : subCups) {
                
                    // Find the correct form
                    RegClubForm<?> form = RegClubFormImpl.getForm(ed, sc);
                    
                    UrlGenerator urlGen = new UrlGenerator();
                    urlGen.getIdsGenerator().cup(cup.getId());
                    urlGen.getIdsGenerator().subCup(sc.getId());
                    urlGen.getIdsGenerator().lang(lang);
                    urlGen.setHostType(UrlGenerator.HostType.Registration);
                    urlGen.setPath(new RegFormPath(form));
                    // Keyed by sport name, so two subcups of the same sport leave only the URL of
                    // the later one.
                    this.sportRegistrationUrls.put(sc.getSport().getNameString(), urlGen.getUrl());

                }
            } else {
                SubCup sc = subCups.get(0);
                // Find the correct form
                RegClubForm<?> form = RegClubFormImpl.getForm(ed, sc);
                
                UrlGenerator urlGen = new UrlGenerator();
                urlGen.getIdsGenerator().cup(cup.getId());
                urlGen.getIdsGenerator().lang(lang);
                urlGen.setHostType(UrlGenerator.HostType.Registration);
                urlGen.setPath(new RegFormPath(form));
                this.registrationUrl = urlGen.getUrl();
                this.sportRegistrationUrls.put(sc.getSport().getNameString(), registrationUrl);
            }
            
            // Evaluates the cup's page controller into a fresh scope, always in English, and reads
            // only the theme's logo URL from it.
            PageController.PageScope scope = new PageController.PageScope();
            PageController pc = new PageController();
            pc._eval(scope, cup, LanguageImpl.english());
                
            if (scope.theme != null) {
                imageUrl = scope.theme.logoUrl;
            }
            adress = new PortalCupAdress(new EntityAddressWrapper(cup));
            
            // IF not dateverified (accepted) then remove startsAt, endsAt
            
            boolean datesVerified = ed.getDatesVerified() 
                    || ed.hasStatusTag(Edition.EditionStatusTags.Application_Opened) // eller om anmälan redan är öppen
                    || ! ed.hasStatusTag(Edition.EditionStatusTags.Application_Stop); // eller om anmälan inte ens har stängt
            
            // The only combination that hides the dates is an edition that is unverified, lacks
            // Application_Opened and carries Application_Stop.
            if (!datesVerified) {
                startsAt = null;
                endsAt = null;
            }
        }
        
        public boolean expanded = false;
        public String registrationUrl;
        public int sportCount;
        public Map<String, String> sportRegistrationUrls;
        public PortalCupAdress adress;
        
    }
    
    /**
     * Copies address fields out of the wrapper. The nation must be non-null because its name is
     * read directly; region and the two admin areas are private and set only here.
     */
    public static class PortalCupAdress {
        public String city;
        public String nation;
        public double lat;
        public double lng;
        
        private String region;
        private String adminArea1;
        private String adminArea2;
        
        public PortalCupAdress(EntityAddressWrapper eaw) {
            city = eaw.getCity();
            nation = eaw.getNation().getNameString();
            lat = eaw.getLatitude();
            lng = eaw.getLongitude();
            
            region = eaw.getRegion();
            adminArea1 = eaw.getPostalAdminArea1();
            adminArea2 = eaw.getPostalAdminArea2();
        }
    }
    
    public static class PortalResult {
        
        public List<PortalCup> cups = new ArrayList<PortalCup>();
        
        public PortalResult(List<Tuple<Cup,DataSet>> cups, Language lang, int page, int pageSize) {
            
            int i = 0;
            int pageStart = page * pageSize;
            // Page indexes are zero-based and inclusive. For example, page 1 with pageSize 12
            // gives indexes 12 through 23 expanded, while every other accepted cup is still listed
            // in light form.
            int pageEnd = pageStart+pageSize-1;
            for (Tuple<Cup,DataSet> cd : cups) {
                boolean inPage = pageStart <= i && i <= pageEnd;
                PortalCup pc = new PortalCup(cd, lang);

                if (inPage) {
                    // Uses the editionId chosen by query_getCups, so the expansion describes the
                    // same edition the dates came from.
                    int editionId = cd.getSecond().getInt("editionId");
                    EditionImpl edition = EntityFactory.get(editionId, EditionImpl.class);
                    pc.expand(cd.getFirst(), edition, lang);
                }

                this.cups.add(pc);
                
                i++;
            }
        }
    }
    
    /**
     * Filter choices: each nation once in first-seen query order, plus the admin area names
     * collected per nation id.
     */
    public static class PortalBaseData {
        public List<PortalNation> nations = new ArrayList<PortalNation>();
        public HashSetMap<Integer, String> adminAreas = new HashSetMap<Integer, String>();
    }
    
    public static class PortalNation {
        public int id;
        public String name;
        public String code;
        
        public PortalNation(int nationId, String nationCode, String nationName) {
            this.id = nationId;
            this.name = nationName;
            this.code = nationCode;

        }
        
    }
    
    /**
     * Injected per request; search takes the client language from it, while expandCups always uses
     * English.
     */
    @Context
    WebRequest wr;
    
    private static Gson gson = new Gson();
    
    /**
     * Splits ids on commas and expands each cup from its latest edition. Output follows the order
     * of the ids, and a repeated id yields a repeated entry.
     */
    @GET
    @Path("expand")
    public List<PortalCup> expandCups(@QueryParam("ids") String ids) {
        
        Language lang = LanguageImpl.english();
        ArrayList<PortalCup> list = new ArrayList<>();
        
        for (String _id : ids.split(",")) {
            
            int id = Util.toIntSafe(_id);
            Cup cup = EntityFactory.get(id, CupImpl.class);
            Edition ed = cup.getLatestEdition();
            
            PortalCup pc = new PortalCup(cup, lang);
            pc.expand(cup, ed, lang);
            list.add(pc);
        }
        
        return list;
    }
    
    /**
     * filter must be non-empty JSON, since the decoded object is dereferenced without a null
     * check.
     */
    @GET
    @Path("search")
    public PortalResult search(@QueryParam("filter") String _filter) {
        
        PortalFilter filter = gson.fromJson(_filter, PortalFilter.class);
        
        String sql = generateWhereClause(filter);
        // The fragment fills the %s in query_getCups and begins with AND, so it joins onto the
        // fixed cupId condition.
        DataSet ds = query_getCups.runQuery(sql);
        
        // The timings cover only Java-side matching and result building, not the SQL query.
        long t1 = System.currentTimeMillis();
        
        List<Tuple<Cup, DataSet>> acceptedCups = new ArrayList<>();
        
        // ds.copy is needed because the cursor moves on before PortalResult reads the editionId
        // and dates of a kept row.
        while (ds.next()) {
            Cup cup = (Cup) ds.getEntity();
            int editionId = ds.getInt("editionId");
            boolean m = matches(cup, editionId, filter);
            
            if (m) {
                acceptedCups.add(Tuple.create(cup, ds.copy()));
            }
        }
        
        long t2 = System.currentTimeMillis();
        System.err.println("Matchade " + acceptedCups.size() + " på " + (t2-t1) + " ms");
        
        // The page expansion uses the client's language, unlike expandCups.
        PortalResult r = new PortalResult(acceptedCups, wr.getLanguage(), filter.page, filter.pageSize);

        long t3 = System.currentTimeMillis();
        System.err.println("Genererade data på " + (t3-t2) + " ms");

        return r;
    }
    
    /**
     * Every piece starts with AND. The month test or the startDate IS NOT NULL test is always
     * appended, so the result is never empty. For example, a sport with ids 1 and 2 adds AND
     * sportids && ARRAY[1,2], the PostgreSQL overlap test that keeps cups having any of those
     * sports.
     */
    private String generateWhereClause(PortalFilter filter) {
        String clause = "";
        
        if (filter.sport != null) {
            clause += String.format("AND sportids && ARRAY[%s] \n", Util.join(filter.sport.getSportIds(), ","));
        }
        
        if (filter.geo instanceof String) {
            clause += "AND " + generateGeoClause((String)filter.geo);
        } else if (filter.geo instanceof List) {
            List geoList = (List)filter.geo;
            if (geoList.size() > 0) {
                // Starting from 1=0 lets each entry be appended with OR, so the group holds when
                // any entry matches. For example, [5, "5_North"] gives AND (1=0 OR (nationId = 5 )
                // OR (nationId = 5 AND adminName1 = $$North$$ )).
                clause += "AND (1=0 ";
                for (Object _geo : geoList) {
                    String geo = _geo.toString();
                    // Gson reads numbers in an untyped list as Double, so 5 would otherwise print
                    // as 5.0 and fail the numeric nation check.
                    if (_geo instanceof Double) {
                        geo = ((Double)_geo).intValue() + "";
                    }
                    clause += "\n    OR (" + generateGeoClause(geo) + ")";
                }
                clause +=") ";
            }
        }
        
        // When a month is given, the start date's text must contain it between dashes. Without
        // one, only cups that have a start date are kept.
        if (! StringUtils.isBlank(filter.month)) {
            // $ tas bort så att värdet inte kan avsluta $$-citeringen
            clause += "AND to_timestamp(startDate/1000)::text LIKE $$%%-" + filter.month.replace("$", "") + "-%%$$";
        } else {
            // Ta bara med om det finns ett datum!
            clause += "AND startDate IS NOT NULL";
            
        }
        return clause;
    }

    /**
     * A blank value gives 1=1, so an empty geo entry imposes no limit. A numeric first part gives
     * a nationId test, and a second part after an underscore adds an adminName1 test; "5_North"
     * becomes nationId = 5 AND adminName1 = $$North$$.
     */
    private static String generateGeoClause(String geo) {

        if (StringUtils.isBlank(geo)) {
            return "1=1";
        }
        
        String clause = "";
        
        // Format: nationId eller nationId_adminName1
        String[] parts = geo.split("_");

        if (Util.isNumeric(parts[0])) {
            int nationId = Util.toInt(parts[0]);
            clause += String.format("nationId = %d ", nationId);

            if (parts.length > 1) {
                // $ tas bort så att värdet inte kan avsluta $$-citeringen
                String adminArea = parts[1].replace("$", "");
                clause += String.format("AND adminName1 = $$%s$$ ", adminArea);
            }
        }

        return clause;
    }
    
    /**
     * Runs per row after SQL filtering. It rejects demo cups, missing, demo or inactive editions
     * and, unless gender is blank and age is "0", any cup with no registration category that is in
     * a matching sport and matches both gender and age.
     */
    private boolean matches(Cup cup, int editionId, PortalFilter filter) {

        // PRECONDITIONS

            if (cup.isDemo()) return false;
            
            if (! matchesAddress(cup, filter)) {
                return false;
            }

        Edition edition = EntityFactory.get(editionId, EditionImpl.class);
        
        if (edition != null) {
            if (edition.isDemo()) return false;
            
            if (! edition.getTournamentState().isActive()) return false;
        
        } else {
            return false;
        }
        
        
        // FINGRANULAR CUP-SPECIFIK FILTRERING

        List<LocalCategory> matchingCategories = new ArrayList<>();
        // When both gender and age are unset, the category scan is skipped and the sport filter
        // applies only through SQL.
        if (StringUtils.isBlank(filter.gender) && filter.age.equals("0")) {
            // Alla kategorier och åldrar funkar, släpp igenom
        } else {
            for (SubCup sc : edition.getSubCups()) {

                if (! sportMatches(sc.getSport().getAlphaName(), filter.sport)) {

                } else {
                    // The shift is the same for every subcup. For a cup one year ahead ageDiff is
                    // 1, so a category age of 12 is compared with the filter as 11.
                    int ageDiff = getAgeDiff(edition);

                    List<LocalCategory> cats = TournamentImpl.get(edition, sc).getRegistrationCategories();
                    for (LocalCategory lc : cats) {
                        if (genderMatches(lc.getGender(), filter.gender)) {
                            // Matchar kön
                            
                            if (ageMatches(lc.getAge() - ageDiff, filter.age)) {
                                // Matchar ålder
                                matchingCategories.add(lc);
                            }
                        }
                    }
                }
            }
            if (matchingCategories.isEmpty()) {
                // Det fanns sportfilter, men ingen matchande kategori
                return false;
            }
        }

        return true;
    }
    
    /**
     * Returns the calendar year of the first edition day, or of the edition start date when there
     * are no days, minus the current year. getStartDate is read even when a first day exists, so
     * it must be non-null.
     */
    private int getAgeDiff(Edition edition) {
        
        long startTime = edition.getStartDate().getTime();
        EditionDay firstDay = Util.first(edition.getEditionDays());
        if (firstDay != null) {
            startTime = firstDay.getDate().getTime();
        }

        Calendar cupCal = Util.getCalendar(new Date(startTime));
        int cupYear = cupCal.get(Calendar.YEAR);
        Calendar cal = Calendar.getInstance();
        int nowYear = cal.get(Calendar.YEAR);
        int ageDiff = cupYear - nowYear;
        
        return ageDiff;
    }

    /**
     * "0" disables the age test and "18+" accepts only ages above 18. Any other value must equal
     * the category age exactly after Util.toInt.
     */
    private boolean ageMatches(int categoryAge, String filterAge) {
        if (filterAge.equals("0")) {
            // Inget filter skickat
            return true;
        }
        if (filterAge.equals("18+")) {
            return categoryAge > 18;
        }
        
        return categoryAge == Util.toInt(filterAge);
    }
    
    /**
     * Lists distinct admin area names per nation for addresses of non-demo cups. Rows are sorted
     * by nation rank and name, so getBaseData sees each nation's rows next to each other.
     */
    @NoCup
    @Cached({Taints.address, Taints.general})
    private static final Query query_uniqueAdminAreas = new Query(PortalResource.class, 1, 
            "SELECT DISTINCT  adminName1, nations.id AS nationId, nations.rank, nations.code AS nationCode, nations.name AS nationName \r\n" +
            " FROM cm.cups, addresses\r\n" +
            " LEFT JOIN nations ON nations.id = addresses.nationId\r\n" +
            " LEFT JOIN postalCodeRegister AS postals ON addresses.code = postals.postalCode AND postals.nationCode = nations.code\r\n" +
            " WHERE addresses.entityid = cups.id\r\n" +
            " AND cups.demo = 0\r\n" +
            " ORDER BY nations.rank, nations.name, adminName1");
    
    private boolean matchesAddress(Cup cup, PortalFilter filter) {
        return true;
    }

    /**
     * Excludes only the opposite gender, so mixed or other categories still pass. Any other filter
     * value, including null, accepts every category.
     */
    private boolean genderMatches(Category.Gender gender, String filter) {
        if ("men".equals(filter)) {
            return gender != Category.Gender.women;
        } else if ("women".equals(filter)) {
            return gender != Category.Gender.men;
        } else {
            return true;
        }
        
    }

    /**
     * For each non-demo cup, picks its highest-id edition, but only if that edition is not a demo.
     * Each row carries the address and postal register columns, the array of subcup sport ids, and
     * the first and last edition days as epoch milliseconds. The %s takes generateWhereClause's
     * fragment, and rows come back ordered by start date.
     */
    @NoCup
    private static final Query query_getCups = new Query(PortalResource.class, 2,
            "SELECT cups.*, editionId, sportids, startDate, endDate FROM (\r\n" + 
            "  WITH editionids AS (SELECT max(id) AS editionid, cupid FROM cm.editions GROUP BY cupid)\r\n" + 
            "  SELECT cups.id AS cupid, cups.name as cupname, editions.id as editionId, addresses.*, pcr.*, (SELECT array_agg(sportid) FROM cm.subcups WHERE cupid=cups.id ) as sportids ,\r\n" + 
            "    (SELECT min(EXTRACT(EPOCH FROM date (year||'-'||month||'-'||day))*1000) FROM cm.editionDays WHERE editionDays.editionId = editions.id) AS startDate,\r\n" + 
            "    (SELECT max(EXTRACT(EPOCH FROM date (year||'-'||month||'-'||day))*1000) FROM cm.editionDays WHERE editionDays.editionId = editions.id) AS endDate\r\n" + 
            "  FROM cm.cups \r\n" + 
            "    JOIN cm.editions ON editions.cupid=cups.id AND editions.demo=0 AND editions.id = (SELECT editionid FROM editionids WHERE editionids.cupid = cups.id)\r\n" + 
            "    LEFT JOIN addresses ON addresses.entityId = cups.id\r\n" + 
            "    LEFT JOIN nations ON nations.id = addresses.nationid\r\n" + 
            "    LEFT JOIN postalCodeRegister pcr ON pcr.nationCode = nations.code AND pcr.postalCode = replace(addresses.code, ' ', '')\r\n" + 
            "  WHERE cups.demo=0) AS cupIds, cm.cups \r\n"+ 
            "WHERE cupIds.cupId = cups.id \r\n" + 
            "%s  AND endDate > EXTRACT(epoch from now())*1000 - 86400000" + // Ett dygn i millisekunder
            " ORDER BY startDate");
    
    /**
     * A null filter accepts every sport; otherwise ApiSport judges the subcup sport's alpha name.
     */
    protected boolean sportMatches(String sport, ApiTournament.ApiSport filter) {
        if (filter == null) return true;
        
        return filter.matches(sport);
    }
    
    /**
     * A set of seen nation ids keeps each nation once in the list. Every non-null admin area name
     * is added under its row's nation id.
     */
    @GET
    @Path("base")
    public PortalBaseData getBaseData() {
        
        PortalBaseData pbd = new PortalBaseData();
        
        Set<Integer> usedNationIds = new HashSet<Integer>();
        DataSet ds = query_uniqueAdminAreas.runQuery();
        
        while (ds.next()) {
            int nationId = ds.getInt("nationId");
            if (! usedNationIds.contains(nationId)) {
                String nationCode = ds.getString("nationCode");
                String nationName = ds.getString("nationName");
                pbd.nations.add(new PortalNation(nationId, nationCode, nationName));
                usedNationIds.add(nationId);
            }
            
            String adminArea = ds.getString("adminName1");
            if (adminArea != null) {
                pbd.adminAreas.add(nationId, adminArea);
            }
        }
        
        return pbd;
    }
    
    
    @Context
    ResourceContext context;

    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
}
