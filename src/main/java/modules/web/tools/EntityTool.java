/*
 * Serves page rendering with entity lookups, published-state checks and prebuilt listings, all
 * scoped by the web request passed to the constructor. Most methods resolve entities through
 * static query objects or the entity factory, usually filling in the request's edition, sub-cup,
 * cup, locale or language on each call. The largest routine merges three team queries and a
 * coordinate query into a sorted map of club rows carrying team counts and payment state. Other
 * routines group categories into gender columns aligned by age, or walk edition days and stages
 * for publication flags. The request is the only state the methods share.
 */
package modules.web.tools;

import com.google.common.base.Predicate;

import common.TeamTimeline;
import common.Tuple;
import common.Util;
import common.Util.Converter;
import common.Util.Mapper;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.name.NameableComparator;
import common.sms.SMSSender;
import common.sort.WeightUtil;

import db.DataSet;
import db.Filter;
import db.Query;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import modules.EntityFactory;
import modules.common.iface.App;
import modules.common.iface.Capability;
import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.LocationContactPerson;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.AppImpl;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.LocationContactPersonImpl;
import modules.common.impl.LocationImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.common.impl.UserImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Category.Gender;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.Player;
import modules.cup.iface.Playoff;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Tournament;
import modules.cup.impl.BaseTeamImpl;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.CupImpl;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.PlayoffImpl;
import modules.cup.impl.PlayoffStageImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.RoundImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.GoalImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.DivisionWrapper;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.impl.LodgingEntityImpl;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeReview;
import modules.referee.impl.RefereeImpl;
import modules.referee.impl.RefereeReviewImpl;
import modules.referee.impl.RefereeReviewImpl.RefereeReviewRow;
import modules.regman.TravelCenter;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.TeamType;
import modules.regman.iface.TransportAlternative;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProduct.ShopProductType;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.TransportAlternativeImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.FormImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.economy.TeamMoneyWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.ClubHistoryWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.advertisers.iface.CommercialLocation;
import modules.web.advertisers.impl.CommercialLocationImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.reg.ExternalTeamArrivalPost.ExternalTransportAlternative;
import modules.web.core.rest.model.reg.ExternalTeamArrivalPost.ExternalTravelCenter;
import modules.web.core.rest.referees.RefereeResource;
import modules.web.website.iface.NewsItem;
import modules.web.website.iface.Video;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.NewsItemImpl;
import modules.web.website.impl.VideoImpl;
import modules.web.website.impl.WebSiteImpl;

import renterio.gmaps.GLatLng;

/**
 * Every method reads the edition, sub-cup, cup, locale or language from the stored request at call
 * time instead of caching them, so results always follow the current state of that request.
 */
public class EntityTool {
    /**
     * Request that scopes most lookups; it is set once in the constructor and never reassigned.
     */
    private WebRequest wr;

    public EntityTool(WebRequest wr) {
        this.wr = wr;
    }

    /**
     * Resolves a fully qualified name through Class.forName; an unknown name is swallowed and
     * yields null, so callers test the result for null instead of catching an exception.
     */
    public Class getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    /**
     * Maps a numeric entity-type id to its implementation class through the entity factory's
     * registry.
     */
    public Class<?> getClassFromId(int id) {
        return EntityFactory.fetchClass(id);
    }


    /**
     * Accessors like this one hand implementation class objects to callers that need a Class
     * value, for example for typed factory lookups or for reaching static members.
     */
    public Class<MatchImpl> getMatchClass() {
        return MatchImpl.class;
    }

    public Class<TeamImpl> getTeamClass() {
        return TeamImpl.class;
    }

    public Class<PseudoTeamImpl> getPseudoTeamClass() {
        return PseudoTeamImpl.class;
    }

    public Class<ArenaImpl> getArenaClass() {
        return ArenaImpl.class;
    }

    public Class<RoundImpl> getRoundClass() {
        return RoundImpl.class;
    }

    public Class<SMSSender> getSMSSenderClass() {
        return SMSSender.class;
    }

    public Class<PostWrapper> getPostWrapperClass() {
        return PostWrapper.class;
    }

    public Class<PlayoffStageImpl> getPlayoffStageClass() {
        return PlayoffStageImpl.class;
    }


    /**
     * Enum.valueOf needs an exact, case-sensitive constant name; an unknown name throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public Capability.Feature getFeature(String featureName) {
        return Capability.Feature.valueOf(featureName);
    }

    public Location getLocationById(int id) {
        return (Location) LocationImpl.SQL.getEntity(id);
    }

    public CommercialLocation getCommercialLocationById(int id) {
        return EntityFactory.get(id, CommercialLocationImpl.class);
    }

    /**
     * A null input is turned into an empty string by coalesce, giving no ids. Tokens that fail the
     * numeric check are skipped, and ids with no matching entity are dropped, so "3,x,,7" looks up
     * only 3 and 7, in that order. A repeated id is looked up and added again.
     */
    public List<Location> getLocationsByIds(String idsString) {
        List<Location> locations = new ArrayList<>();
        String[] ids = Util.coalesce(idsString, "").split(",");
        for (String idString : ids) {
            if (!Util.isNumeric(idString))
                continue;
            int id = Util.toInt(idString);
            Location arena = (Location) LocationImpl.SQL.getEntity(id);
            if (arena != null) {
                locations.add(arena);
            }
        }
        return locations;
    }

    public Tuple<?, ?> createTuple(Object o1, Object o2) {
        return Tuple.create(o1, o2);
    }

    public Division getDivisionById(int divId) {
        return (Division) DivisionImpl.SQL.getEntity(divId);
    }

    public DivisionWrapper wrapDivision(Division div) {
        return new DivisionWrapper(div);
    }

    /**
     * The sub-cup and edition come from the request and are passed to the division query in that
     * order.
     */
    public List<Division> getAllDivisions() {
        return DivisionImpl.getSubCupEditionDivisions.getEntities(Division.class, wr.getSubCup(), wr.getEdition());
    }


    /**
     * The cup comes from the thread-bound context rather than the request; with no cup in context
     * there is no app and null is returned.
     */
    public App getApp() {
        Cup cup = Context.getContext().getCup();
        if (cup == null)
            return null;
        return AppImpl.byCup(cup);
    }

    public Referee getRefereeById(int refereeId) {
        return (Referee) RefereeImpl.SQL.getEntity(refereeId);
    }

    /**
     * The referee number is matched only within the request's edition and sub-cup.
     */
    public Referee getRefereeByNr(String nr) {
        return RefereeImpl.getRefereeByNr(wr.getEdition(), wr.getSubCup(), nr);
    }

    public Cup getCupById(int cupId) {
        return (Cup) CupImpl.SQL.getEntity(cupId);
    }

    public List<Cup> getCups() {
        return CupImpl.SQLAll.getEntities(Cup.class);
    }

    public List<Cup> getAllEditions() {
        return EditionImpl.SQLAll.getEntities(Cup.class);
    }

    public List<Sport> getSports() {
        return SportImpl.SQLAll.getEntities(Sport.class);
    }

    public User getUserById(int userId) {
        return (User) UserImpl.SQL.getEntity(userId);
    }

    public Form getFormById(int formId) {
        return (Form) FormImpl.SQL.getEntity(formId);
    }

    public NameClub getNameClubById(int id) {
        return EntityFactory.get(id, NameClubImpl.class);
    }

    /**
     * The list returned for the nation is sorted in place by the club name format before it is
     * handed back.
     */
    public List<NameClub> getNameClubsByNation(Nation nation) {
        List<NameClub> clubs = NameClubImpl.byNation(nation, wr.getEdition(), wr.getSubCup());
        Collections.sort(clubs, new NameableComparator("<'name'>"));
        return clubs;
    }

    public Entity getEntityById(int id) {
        return EntityFactory.get(id);
    }

    public BaseTeam getTeamById(int teamId) {
        return (BaseTeam) BaseTeamImpl.SQL.getEntity(teamId);
    }

    /**
     * The string id is converted with Util.toInt and handed to the int overload.
     */
    public BaseTeam getTeamById(String teamId) {
        return getTeamById(Util.toInt(teamId));
    }

    public RegistrationClub getRegistrationClubById(int regClubId) {
        return (RegistrationClub) RegistrationClubImpl.SQL.getEntity(regClubId);
    }

    public List<RegistrationClub> getRegistrationClubs(Edition edition, SubCup subCup) {
        return RegistrationClubImpl.byEditionSubCup(edition, subCup);
    }

    public List<NameClub> getNameClubs(Edition edition, SubCup subCup) {
        return NameClubImpl.byEditionSubCup(edition, subCup);
    }

    /**
     * Mutable row filled by getNameMappedClubs: fields are written directly there and the getters
     * expose them to templates. One row can collect the teams of several name clubs that share a
     * nation and trimmed name.
     */
    public static class _Club {

        /**
         * Pairs a team post wrapper with a payment flag; the flag stays false unless the payment
         * check ran and found the team sub-form fully paid.
         */
        public static class _Team {

            public TeamSubPostWrapper tspw;
            public boolean payed;

            public TeamSubPostWrapper getTspw() {
                return tspw;
            }

            public boolean getPayed() {
                return payed;
            }

            /**
             * Individual sports format the name from its players, team sports through the cup's
             * formats. In both cases the linked team's name is used when the post already has a
             * team, otherwise the name stored on the post.
             */
            public String getName() {
                if (tspw.getForm().getParentForm().getSubCup().getSport().isIndividual()) {

                    if (tspw.getTeam() != null)
                        return tspw.getTeam().getName().format("<'players'>");
                    return tspw.getName().format("<'players'>");

                } else {
                    if (tspw.getTeam() != null)
                        return tspw.getTeam().getName().format(Context.getContext().getCup().getFormats().format("<*'team_simple'*>"));
                    return tspw.getName().format(Context.getContext().getCup().getFormats().format("<*'tspw_simple'*>"));
                }
            }

        }

        /**
         * Team count per category id. The entry is created at zero together with
         * categoryNotPayedCount, so both maps hold the same keys.
         */
        public Map<Integer, Integer> categoryTeamCount = new HashMap<>();
        /**
         * Both coordinates start at -1, meaning no position yet; a negative latitude also makes
         * the merge loop fill in nation and coordinates again.
         */
        public double lng = -1;
        public double lat = -1;
        /**
         * Stays empty until the first fill; an empty code is the other trigger for filling nation
         * and coordinates.
         */
        public String nationCode = "";
        /**
         * Id of the last name club merged into this row, since each merge overwrites it.
         */
        public int id;
        public String nation;
        public NameClub aClub;
        /**
         * Total teams over every merged name club.
         */
        public int teamCount;
        /**
         * Unpaid total, increased after each merged club by the sum of categoryNotPayedCount.
         */
        public int notPayedCount;
        public List<_Team> teams = new ArrayList<>();
        public Map<Integer, Integer> categoryNotPayedCount = new HashMap<>();

        public Map<Integer, Integer> getCategoryTeamCount() {
            return categoryTeamCount;
        }

        public Map<Integer, Integer> getCategoryNotPayedCount() {
            return categoryNotPayedCount;
        }

        public double getLng() {
            return lng;
        }

        public double getLat() {
            return lat;
        }

        public String getNationCode() {
            return nationCode;
        }

        public String getNation() {
            return nation;
        }

        public int getId() {
            return id;
        }

        public NameClub getAClub() {
            return aClub;
        }

        public int getTeamCount() {
            return teamCount;
        }

        public int getNotPayedCount() {
            return notPayedCount;
        }

        public List<_Team> getTeams() {
            return teams;
        }

    }

    /**
     * Returns club rows keyed by nation and trimmed club name, ordered by name through a collator
     * and then by nation id. Teams are collected per name club id from three queries: teams with
     * matches, teams placed in conferences or playoffs, and all registered teams. The last two
     * skip a team whose category has already published its schedule or lot respectively. Clubs
     * with no collected teams are left out of the map entirely.
     */
    public Map<Tuple<Nation, String>, _Club> getNameMappedClubs(final Edition ed, final SubCup sc) {
        System.currentTimeMillis();

        // The TreeMap treats keys that compare as 0 as the same key, so names that match under the
        // collator and belong to the same nation id share one row; the nation id tie-break keeps
        // equal names from different nations apart.
        final Collator collator = Collator.getInstance(wr.getLocale());
        Map<Tuple<Nation, String>, _Club> map = new TreeMap<>(
                new Comparator<Tuple<Nation, String>>() {
                    @Override
                    public int compare(Tuple<Nation, String> o1, Tuple<Nation, String> o2) {
                        int i = collator.compare(
                                o1.getSecond().toLowerCase(wr.getLocale()),
                                o2.getSecond().toLowerCase(new Locale("sv")));
                        if (i == 0)
                            i = Util.compare(EntityImpl.id(o1.getFirst()), EntityImpl.id(o2.getFirst()));
                        return i;
                    }
                });

        List<NameClub> clubs = getNameClubs(ed, sc);

        Map<Integer, Set<TeamSubPostWrapper>> clubTeams = new HashMap<>();
        boolean checkPayment = false;
        // All three team queries are limited to the team sub-form of this edition and sub-cup's
        // registration-club form.
        RegClubForm<?> regClubForm = RegClubFormImpl.getForm(ed, sc);
        TeamSubFormImpl teamSubForm = regClubForm.getTeamSubForm();
        DataSet scheduleDs = query_getTeamsWithMatches.runQuery(teamSubForm);
        DataSet lotDs = query_getTeamsInDivisions.runQuery(teamSubForm);
        // When not-approved teams may be published, 1 is passed, so "1=%d" becomes 1=1 and posts
        // with no team id are also returned. Otherwise 0 is passed and only posts with a team id
        // are returned.
        boolean overrideApproved = regClubForm.shouldPublishNotApprovedTeams().isTrue();
        DataSet teamsDs = query_getTeams.runQuery(teamSubForm, overrideApproved ? 1 : 0);

        checkPayment = regClubForm.shouldPublishTeamsPaymentOnWeb().isTrue();


        // Each row becomes a post wrapper, grouped under the row's name club id. LinkedHashSet
        // keeps first-insertion order, so match-based teams come first for each club.
        while (scheduleDs.next()) {
            Post post = (Post) EntityFactory.create(scheduleDs);
            TeamSubPostWrapper tspw = new TeamSubPostWrapper(post);
            int nameClubId = scheduleDs.getInt("nameClubId");
            if (!clubTeams.containsKey(nameClubId))
                clubTeams.put(nameClubId, new LinkedHashSet<TeamSubPostWrapper>());
            clubTeams.get(nameClubId).add(tspw);
        }

        // Edition-level tags for this sub-cup; below they are combined with the category's own
        // published flags.
        boolean schedulePublished = ed.hasStatusTag(sc,
                Edition.EditionStatusTags.Scheduling_published);
        boolean lotPublished = ed.hasStatusTag(sc, Edition.EditionStatusTags.Lot_published);

        while (lotDs.next()) {
            Post post = (Post) EntityFactory.create(lotDs);
            TeamSubPostWrapper tspw = new TeamSubPostWrapper(post);
            // In a category whose schedule is published, a team is listed only when the match
            // query found it, so a division place alone no longer adds it.
            if (schedulePublished && tspw.getCategory().getLocal(sc, ed).isSchedulePublished())
                continue;
            int nameClubId = lotDs.getInt("nameClubId");
            if (!clubTeams.containsKey(nameClubId))
                clubTeams.put(nameClubId, new LinkedHashSet<TeamSubPostWrapper>());
            clubTeams.get(nameClubId).add(tspw);
        }

        while (teamsDs.next()) {
            Post post = (Post) EntityFactory.create(teamsDs);
            TeamSubPostWrapper tspw = new TeamSubPostWrapper(post);
            // Likewise, in a category whose lot is published, only teams found by the match or
            // division queries are listed.
            if (lotPublished && tspw.getCategory().getLocal(sc, ed).isLotPublished())
                continue;
            int nameClubId = teamsDs.getInt("nameClubId");
            if (!clubTeams.containsKey(nameClubId))
                clubTeams.put(nameClubId, new LinkedHashSet<TeamSubPostWrapper>());
            clubTeams.get(nameClubId).add(tspw);
        }

        // Coordinates per name club id; if the query returns several rows for one club, the last
        // one read wins.
        Map<Integer, GLatLng> addresses = new HashMap<>();
        {
            DataSet ds = getAddresses.runQuery(ed, sc);
            while (ds.next()) {
                int nameClubId = ds.getInt("nameClubId");
                double lat = ds.getDouble("latitude");
                double lng = ds.getDouble("longitude");
                addresses.put(nameClubId, new GLatLng(lat, lng));
            }
        }

        // Clubs are visited in the order getNameClubs returns them, which decides which name club
        // fills a merged row first.
        for (NameClub club : clubs) {

            Set<TeamSubPostWrapper> teams = clubTeams.get(club.getId());
            if (teams == null)
                teams = new HashSet<>();
            if (teams.isEmpty())
                continue;

            // Two name clubs with the same trimmed name and nation produce equal keys and are
            // merged into one row whose counts add up.
            String name = club.getName().get("name").trim();
            Nation nation = club.getNation();
            Tuple<Nation, String> key = Tuple.create(nation, name);

            if (name.toLowerCase().contains("sundom")) {
                System.out.println("got sundom");
            }

            if (!map.containsKey(key))
                map.put(key, new _Club());

            _Club _club = map.get(key);

            _club.id = club.getId();

            // Nation and coordinates are filled while the row has no latitude or no nation code
            // yet. A club without an address leaves the latitude at -1, so a later merged club
            // with the same key can still supply a position. A null nation stores "none" and "xx"
            // as placeholders.
            if (_club.lat < 0 || _club.nationCode.isEmpty()) {
                if (nation != null) {
                    _club.nation = nation.getName().get("name");
                    _club.nationCode = nation.getCode();
                }
                else {
                    _club.nation = "none";
                    _club.nationCode = "xx";
                }

                GLatLng address = addresses.get(club.getId());
                if (address == null) {
                    // A club with no coordinates is printed to the error stream, and its row keeps
                    // -1 for latitude and longitude.
                    System.err.println(name);
                }

                if (address != null) {
                    _club.lat = address.getLatitude();
                    _club.lng = address.getLongitude();
                }
            }



            for (TeamSubPostWrapper tspw : teams) {

                // Zero entries are created on the first team of a category so the later increments
                // can read a value.
                int categoryId = tspw.getCategoryId();
                if (!_club.categoryTeamCount.containsKey(categoryId)) {
                    _club.categoryTeamCount.put(categoryId, 0);
                    _club.categoryNotPayedCount.put(categoryId, 0);
                }

                _Club._Team _team = new _Club._Team();
                _team.tspw = tspw;
                _club.teams.add(_team);

                // Payment is checked only when publishing payment on the web is enabled, and the
                // category's lot is not published (when the lot tag is set) and its schedule is
                // not published (when the schedule tag is set). Once a category's draw or schedule
                // is out, its teams keep payed false and add nothing to the unpaid counts.
                if (checkPayment && (!lotPublished || !tspw.getCategory().getLocal(sc, ed).isLotPublished())
                        && (!schedulePublished || !tspw.getCategory().getLocal(sc, ed).isSchedulePublished())) {
                    TeamMoneyWrapper tmw = new TeamMoneyWrapper(tspw);
                    // The team's receipt is grouped by form, and only the part under the team
                    // sub-form is compared. For example, an amount of 1500 with 1000 paid sets
                    // payed to false and adds 1 to that category's unpaid count. When there is no
                    // team sub-form part, nothing is recorded.
                    Receipt r = tmw.getReceipt(true);
                    FormattedReceipt fr = new FormattedReceipt(r);
                    fr.groupBy(Form.class);
                    if (fr.getChildByClass(TeamSubFormImpl.class) != null) {
                        r = fr.getChildByClass(TeamSubFormImpl.class).getReceipt();

                        _team.payed = r.payed() >= r.amount();
                        if (r.payed() < r.amount()) {
                            _club.categoryNotPayedCount.put(categoryId,
                                    _club.categoryNotPayedCount.get(categoryId) + 1);
                        }
                    }
                }

                // The increment runs after the payment step for every team, so category counts
                // include paid and unpaid teams alike.
                _club.categoryTeamCount.put(categoryId,
                        _club.categoryTeamCount.get(categoryId) + 1);
            }

            _club.teamCount += teams.size();
            _club.notPayedCount += Util.sum(_club.categoryNotPayedCount);

            // Teams are ordered by category weight. Collections.sort is stable, so teams of one
            // category keep their insertion order. A merged row is re-sorted after each club is
            // added.
            Collections.sort(_club.teams, new Comparator<_Club._Team>() {
                @Override
                public int compare(_Club._Team o1, _Club._Team o2) {
                    return WeightUtil.category(o1.tspw.getCategory()).compareTo(
                            WeightUtil.category(o2.tspw.getCategory()));
                }
            });

        }

        return map;
    }

    /**
     * Team posts are joined to their registration club through the post's parent id, and to the
     * name club through the relation table. Removed posts are excluded. The form id fills the
     * first placeholder and the approval switch fills the second.
     */
    @Cached
            ({Taints.general, Taints.nameClub})
    private static final Query query_getTeams = new Query(
            EntityTool.class,
            1,
            "SELECT tspw.*, nameClubId FROM regman.view_teamposts AS tspw, club.registrationclubs AS rc, "
                    + "club.rel_nameClubs AS rel "
                    + " WHERE tspw.formid=%d "
                    + " AND rc.postid = tspw.parentId "
                    + " AND rc.id = rel.registrationClubId "
                    + " AND regman.ispostremoved(tspw.id)=0 "
                    + " AND (teamid IS NOT NULL OR 1=%d)");
    /**
     * Same join as query_getTeams, limited to posts whose team appears as home or away side in at
     * least one match row.
     */
    @Cached
            ({Taints.general, Taints.nameClub})
    private static final Query query_getTeamsWithMatches = new Query(
            EntityTool.class,
            2,
            "SELECT tspw.*, nameClubId FROM regman.view_teamposts AS tspw, club.registrationclubs AS rc, "
                    + "club.rel_nameClubs AS rel "
                    + " WHERE tspw.formid=%d "
                    + " AND rc.postid = tspw.parentId "
                    + " AND rc.id = rel.registrationClubId "
                    + " AND regman.ispostremoved(tspw.id)=0 "
                    + " AND EXISTS (SELECT 1 FROM cash.matches WHERE homeId = tspw.teamid OR awayId = tspw.teamid)");

    /**
     * Same join, limited to posts whose team belongs to a conference or a playoff.
     */
    @Cached
            ({Taints.general, Taints.nameClub})
    private static final Query query_getTeamsInDivisions = new Query(
            EntityTool.class,
            3,
            "SELECT tspw.*, nameClubId FROM regman.view_teamposts AS tspw, club.registrationclubs AS rc, "
                    + "club.rel_nameClubs AS rel "
                    + " WHERE tspw.formid=%d "
                    + " AND rc.postid = tspw.parentId "
                    + " AND rc.id = rel.registrationClubId "
                    + " AND regman.ispostremoved(tspw.id)=0 "
                    + " AND (tspw.teamid IN (SELECT teamId FROM cm.rel_conferenceteams WHERE teamId = tspw.teamid) "
                    + "\tOR tspw.teamid IN (SELECT teamId FROM cm.rel_playoffteams WHERE teamId = tspw.teamid))");

    /**
     * Name clubs and their coordinates are matched on id, edition and sub-cup; the placeholders
     * take the edition id first and then the sub-cup id.
     */
    @Cached
            ({Taints.general, Taints.nameClub, Taints.address})
    private static final Query getAddresses = new Query(
            EntityTool.class,
            6,
            "SELECT * FROM club.nameClubs, club.nameClubs_coordinates AS coords "
                    + "\tWHERE nameClubs.id = coords.nameClubId"
                    + "\tAND coords.editionid = nameClubs.editionId AND nameClubs.editionId = %d "
                    + "\tAND coords.subCupId = nameClubs.subCupId AND nameClubs.subCupId = %d");

    /**
     * Team posts linked through relations named 'Team', for teams of one edition and sub-cup. The
     * teamId filter lets callers narrow the result to a single team.
     */
    @Filter("teamId=%d")
    @Cached
            ({Taints.general, Taints.post})
    private static final Query findTeamPostsByRelation = new Query(
            EntityTool.class,
            7,
            "--Hamta posts for entity och relations-namn\n"
                    + "SELECT t.id AS teamId, posts.* \n"
                    + "   FROM regman.entityView_posts AS posts, regman.rel_entityPosts AS rel,"
                    + "\t\t cm.baseTeams AS t"
                    + "   WHERE posts.id = rel.postId\n"
                    + "       AND rel.entityId = t.id AND rel.name = 'Team' "
                    + "\t\tAND t.editionId = %d AND t.subcupId = %d");

    /**
     * The import id is placed inside quotes and the edition id is matched through the cup forms;
     * no sub-cup condition applies.
     */
    @Cached
            ({Taints.general, Taints.post, Taints.registrationClub, Taints.settings})
    public static final Query regClubByImportIdAndEditionId = new Query(EntityTool.class, 8,
            "SELECT rc.* FROM club.entityView_registrationClubs AS rc, regman.view_regclubposts AS rcpw, "
                    + "regman.cupForms"
                    + "\t\tWHERE rcpw.id = rc.postid "
                    + "\t\tAND rcpw.importid = '%s'"
                    + "\t\tAND rcpw.formId = cupForms.id "
                    + "\t\tAND cupForms.editionId = %d");

    /**
     * A null id passes through unchanged. Doubling quotes turns O'Neil into O''Neil, which the SQL
     * literal reads back as O'Neil. The lookup is scoped to the request's edition only.
     */
    public RegistrationClub getRegistrationClubByImportId(String importId) {
        // the import id ends up inside a quoted SQL literal
        String safeImportId = importId == null ? null : importId.replace("'", "''");
        return (RegistrationClub) regClubByImportIdAndEditionId.getEntity(safeImportId, wr.getEdition());
    }

    public Post getPostById(int postId) {
        return (Post) PostImpl.SQL.getEntity(postId);
    }

    public List<Language> getLanguages() {
        return LanguageImpl.getAll.getEntities(Language.class);
    }

    public Language getLanguage(String code) {
        return (Language) LanguageImpl.getByCode.getEntity(code);
    }

    public List<Nation> getNations() {
        return NationImpl.getAll.getEntities(Nation.class);
    }

    public List<Nation> getNationsWithDefault(String defaultNationCode) {
        return NationImpl.getNationsWithDefault(defaultNationCode);
    }

    /**
     * The default nation code is the nation taken from the address of the request's cup.
     */
    public List<Nation> getNationsWithDefault() {
        return getNationsWithDefault(new EntityAddressWrapper(wr.getCup()).getNation().getCode());
    }

    public Nation getNation(int nationId) {
        return (Nation) NationImpl.SQL.getEntity(nationId);
    }

    public Nation getNation(String code) {
        return (Nation) NationImpl.getByCode.getEntity(code);
    }

    /**
     * The team's stored nation is tried first. Failing that, the base team is loaded and its real
     * team's nation is used, and null is returned when there is no real team.
     */
    public Nation getNationForTeam(int teamId) {
        Nation nation = TeamImpl.getNation(teamId);
        if (nation == null) {
            BaseTeam bt = (BaseTeam) EntityFactory.get(teamId);
            Team team = bt.getRealTeam();
            if (team != null)
                return team.getNation();
            else
                return null;
        }
        return nation;
    }

    public List<Color> getColors() {
        return ColorImpl.getAll.getEntities(Color.class);
    }

    /**
     * Returns at most two colors, color1 before color2, taken from the team's registration club
     * and skipping nulls. The list is empty when the team or the club is missing.
     */
    public List<Color> getShirtColors(int teamId) {
        BaseTeam team = getTeamById(teamId);
        List<Color> colors = new ArrayList<>();
        if (team != null) {
            RegistrationClub club = team.getRegClub();
            if (club != null) {
                Color color1 = club.getColor1();
                Color color2 = club.getColor2();
                if (color1 != null)
                    colors.add(color1);
                if (color2 != null)
                    colors.add(color2);
            }
        }

        return colors;
    }

    public Category getCategory(int id) {
        return (Category) CategoryImpl.SQL.getEntity(id);
    }

    public List<LocalCategory> getCategories(Edition ed, SubCup sc) {
        return TournamentImpl.get(ed, sc).getAllCategories();
    }

    public List<LocalCategory> getRegistrationCategories(Edition ed, SubCup sc) {
        return TournamentImpl.get(ed, sc).getRegistrationCategories();
    }

    /**
     * Keeps lot categories whose local view at the edition's initial stage has at least one used
     * team.
     */
    public List<LocalCategory> getNonEmptyCategories(final Edition ed, final SubCup sc) {
        List<LocalCategory> categories = TournamentImpl.get(ed, sc).getLotCategories();
        return Util.filter(categories, new Predicate<Category>() {
            @Override
            public boolean apply(Category input) {
                return !input.getLocal(sc, ed, ed.getInitialStage()).getUsedTeams().isEmpty();
            }
        });
    }

    public List<LocalCategory> getLocalCategories(Edition ed, SubCup sc) {
        return TournamentImpl.get(ed, sc).getAllCategories();
    }

    /**
     * Collects the gender of every category, then removes repeats with Util.unique.
     */
    public List<Category.Gender> getGenders(Edition ed, SubCup sc) {
        List<LocalCategory> categories = getCategories(ed, sc);
        List<Category.Gender> genders = Util.convertList(categories, new Converter<Category, Category.Gender>() {
            @Override
            public Gender convert(Category s) {
                return s.getGender();
            }
        });
        return Util.unique(genders);
    }

    public List<Category> getCategories(Edition ed, SubCup sc, Gender gender) {
        return CategoryImpl.getCategories(ed.getId(), sc.getId(), gender);
    }

    public List<LocalCategory> getCategories() {
        return TournamentImpl.get(wr.getEdition(), wr.getSubCup()).getAllCategories();
    }

    /**
     * A category is dropped only when an initial stage exists, its lot is published at that stage
     * and no teams are used there; returning null drops the candidate. Categories whose lot is not
     * published are kept even when empty.
     */
    public List<Category> filterWithoutEmptyCategories(final List<Category> categories) {
        final Stage initialStage = wr.getEdition().getInitialStage();
        return Util.filterList(categories, new Converter<Category, Category>() {
            @Override
            public Category convert(Category candidate) {
                if (initialStage != null
                        && candidate.getLocal(wr.getSubCup(), wr.getEdition()).isLotPublished(initialStage)
                        && candidate.getLocal(wr.getSubCup(), wr.getEdition(), initialStage).getUsedTeams().isEmpty()) {
                    return null;
                }
                return candidate;
            }
        });
    }

    /**
     * Builds one column per gender that has categories, aligned row by row on age. Mixed
     * categories are grouped under age 0. For each age from 0 to the highest age, a column lists
     * its categories of that age and is padded with nulls to the largest count any gender has for
     * it. For example, men with two U12 categories and women with one give the women's column that
     * category followed by one null.
     */
    public List<Tuple<Category.Gender, List<Category>>> getColumnizedCategories(Edition ed, SubCup sc) {

        Map<Category.Gender, List<Category>> genderCategories = new LinkedHashMap<>();
        genderCategories.put(Gender.men, CategoryImpl.getCategories(ed.getId(), sc.getId(), Gender.men));
        genderCategories.put(Gender.women, CategoryImpl.getCategories(ed.getId(), sc.getId(), Gender.women));
        genderCategories.put(Gender.mixed, CategoryImpl.getCategories(ed.getId(), sc.getId(), Gender.mixed));

        // Iterating a copy of the key set lets empty genders be removed without a
        // ConcurrentModificationException.
        for (Category.Gender g : new HashSet<>(genderCategories.keySet())) {
            if (genderCategories.get(g).isEmpty()) {
                genderCategories.remove(g);
            }
        }

        Map<Category.Gender, Map<Integer, Set<Category>>> genderAgeCategories =
                new LinkedHashMap<>();

        // Groups categories by age, with every mixed category under age 0 so mixed ones line up in
        // the first rows.
        Mapper<Integer, Category> mapper = new Mapper<Integer, Category>() {
            @Override
            public Integer map(Category thing) {
                int age = thing.getAge();
                if (thing.getGender() == Gender.mixed)
                    age = 0;
                return age;
            }
        };

        if (genderCategories.containsKey(Gender.men))
            genderAgeCategories.put(Gender.men, Util.map(genderCategories.get(Gender.men), mapper));
        if (genderCategories.containsKey(Gender.women))
            genderAgeCategories.put(Gender.women, Util.map(genderCategories.get(Gender.women), mapper));
        if (genderCategories.containsKey(Gender.mixed))
            genderAgeCategories.put(Gender.mixed, Util.map(genderCategories.get(Gender.mixed), mapper));

        int age = 0;
        int maxAge = 0;
        // maxAge uses each category's real age, including mixed ones, so it bounds the loop below.
        for (Gender g : genderCategories.keySet()) {
            for (Category c : genderCategories.get(g)) {
                if (c.getAge() > maxAge)
                    maxAge = c.getAge();
            }
        }
        List<Tuple<Category.Gender, List<Category>>> result = new ArrayList<>();

        for (Gender gender : genderAgeCategories.keySet()) {
            List<Category> list = new ArrayList<>();
            result.add(Tuple.create(gender, list));

            // An age with no categories in any gender leaves the maximum at 0 and adds no row.
            for (age = 0; age <= maxAge; age++) {
                int nrCategoriesForThisAge = 0;
                for (Gender g : genderAgeCategories.keySet()) {
                    Set<Category> cats = genderAgeCategories.get(g).get(age);
                    if (cats != null) {
                        nrCategoriesForThisAge = Math.max(nrCategoriesForThisAge, cats.size());
                    }
                }

                Set<Category> cats = genderAgeCategories.get(gender).get(age);
                int added = 0;
                if (cats != null) {
                    for (Category cat : cats) {
                        list.add(cat);
                        added++;
                    }
                }
                for (int i = added; i < nrCategoriesForThisAge; i++) {
                    list.add(null);
                }
            }
        }
        return result;
    }

    /**
     * Playoffs are fetched for the given category within the request's edition and sub-cup.
     */
    public List<Playoff> getCategoryPlayoffs(int catId) {
        return PlayoffImpl.getCategoryPlayoffs.getEntities(Playoff.class, catId, wr.getEdition(), wr.getSubCup());
    }

    /**
     * Stage lists from the analyzer are flattened, with the entries under key 0 removed first. The
     * LinkedHashSet keeps each stage once, in first-seen order. Only stages where the category has
     * at least one division are returned.
     */
    public Set<Stage> getCategoryPlayoffStages(int catId) {
        Category cat = EntityFactory.get(catId, CategoryImpl.class);

        Map<Integer, List<Stage>> stagemap = new StageAnalyzer(wr, cat).build();
        stagemap.remove(0);
        Set<Stage> _stages = new LinkedHashSet<>();
        for (List<Stage> s : stagemap.values())
            _stages.addAll(s);

        Set<Stage> stages = new LinkedHashSet<>();
        for (Stage stage : _stages) {
            LocalCategory lc = cat.getLocal(wr.getSubCup(), wr.getEdition(), stage);
            if (lc.getDivisions().size() > 0) {
                stages.add(stage);
            }
        }

        return stages;
    }

    public Stage getStage(int id) {
        return (Stage) StageImpl.SQL.getEntity(id);
    }

    public List<Goal> getMatchGoals(int matchId) {
        return GoalImpl.getGoalsForMatch(matchId);
    }

    public List<Match> getDivisionMatches(int divisionId) {

        List<Match> matches = MatchImpl.byDivision.getEntities(Match.class, divisionId);
        return matches;
    }

    public List<Match> getDivisionMatchesHidden(int divisionId) {
        List<Match> matches = MatchImpl.byDivisionHidden.getEntities(Match.class, divisionId);
        return matches;
    }

    public DataSet getMatchScheduling(int matchId) {
        return MatchImpl.getScheduling.runQuery(matchId);
    }

    /**
     * Returns the first row's match number, or an empty string when the query returns no rows.
     */
    public String getMatchNumber(int matchId) {
        DataSet ds = MatchImpl.getMatchNumber.runQuery(matchId);
        if (ds.next())
            return ds.getString("matchnumber");
        return "";
    }

    public List<Referee> getMatchReferees(int matchId) {
        return RefereeImpl.getReferees(matchId);
    }

    public List<Location> getLocationsByEdition(int editionId) {
        return LocationImpl.getLocationsByEdition.getEntities(Location.class, editionId);
    }

    /**
     * The feature name must match a Capability.Feature constant exactly, otherwise valueOf throws.
     */
    public List<Location> getLocationsByEditionFeature(int editionId, String feature) {
        Capability.Feature f = Capability.Feature.valueOf(feature);
        Edition e = (Edition) EditionImpl.SQL.getEntity(editionId);
        List<Location> locations = LocationImpl.getLocationsByEditionFeature(e, f);
        return locations;
    }

    public List<Location> getLocationsByEditionSubcupFeature(int editionId, int subcupId,
                                                             String feature) {
        Capability.Feature f = Capability.Feature.valueOf(feature);
        Edition e = (Edition) EditionImpl.SQL.getEntity(editionId);
        SubCup sc = (SubCup) SubCupImpl.SQL.getEntity(subcupId);
        List<Location> locations = LocationImpl.getLocationsByEditionSubcupFeature(e, sc, f);
        return locations;
    }

    public List<TransportAlternative> getTransportAlternatives(Edition edition) {
        return TransportAlternativeImpl.get(edition);
    }

    /**
     * Each alternative is wrapped with the context language, or English when the context has none.
     */
    public List<ExternalTransportAlternative> getExternalTransportAlternatives(Edition edition) {
        List<ExternalTransportAlternative> list = new ArrayList<>();
        for (TransportAlternative ta : getTransportAlternatives(edition))
            list.add(new ExternalTransportAlternative(ta,
                    Context.getContext().getLanguage().or(LanguageImpl.english())));
        return list;
    }

    /**
     * Each travel-center location contributes the first TravelCenterImpl child it has for the
     * edition.
     */
    public List<TravelCenter> getTravelCenters(Edition edition) {
        List<Location> locations = TravelCenterImpl.getLocationsByEditionFeature(edition,
                Capability.Feature.TravelCenter);
        List<TravelCenter> travelCenters = new ArrayList<>();
        for (Location l : locations) {
            TravelCenterImpl tc = Util.first(l.getChildren(TravelCenterImpl.class, edition));
            travelCenters.add(tc);
        }
        return travelCenters;
    }

    public List<ExternalTravelCenter> getExternalTravelCenters(Edition edition) {
        List<ExternalTravelCenter> list = new ArrayList<>();
        for (TravelCenter tc : getTravelCenters(edition)) {
            list.add(new ExternalTravelCenter(tc));
        }
        return list;
    }

    public List<LodgingAlternative> getLodgingAlternatives(Edition edition, Category cat) {
        return LodgingAlternativeImpl.get(edition, cat);
    }

    public List<LodgingAlternative> getLodgingAlternatives(Edition edition) {
        return LodgingAlternativeImpl.get(edition);
    }

    public List<LodgingAlternative> getLodgingAlternativesForReferees(Edition edition) {
        return LodgingAlternativeImpl.getForReferees(edition);
    }

    public Collection<TeamType> getTeamTypes(Edition edition) {
        return TeamTypeImpl.getAll(edition);
    }

    public List<LodgingEntity> getLodgingEntities(Entity e) {
        return LodgingEntityImpl.getLodgingEntities(e);
    }

    public ClubHistoryWrapper getHistoryWrapper(NameClub club) {
        return new ClubHistoryWrapper(club);
    }

    public EntityDescriptionWrapper getDescriptionWrapper(Entity e) {
        return new EntityDescriptionWrapper(e, wr.getLanguage());
    }

    public SponsoredEntityWrapper getSponsorWrapper(Entity e) {
        return new SponsoredEntityWrapper(e);
    }

    /**
     * Loads every player of the team, then keeps only those that onlyPublicPlayers lets through.
     */
    public List<Player> getTeamPlayers(int teamId) {
        return PlayerImpl.onlyPublicPlayers(PlayerImpl.getPlayers(teamId));
    }

    /**
     * Returns the first edition, in the order the cup lists them, that has the lot or clubs
     * published for the request's sub-cup; null when none does.
     */
    public Edition getLatestPublishedEdition() {
        List<Edition> editions = wr.getCup().getEditions();
        for (Edition ed : editions) {
            if (ed.hasStatusTag(wr.getSubCup(), Edition.EditionStatusTags.Lot_published)
                    || ed.hasStatusTag(wr.getSubCup(), Edition.EditionStatusTags.Clubs_published))
                return ed;
        }

        return null;
    }

    public NewsItem getNewsItemById(int id) {
        return (NewsItem) NewsItemImpl.SQL.getEntity(id);
    }

    /**
     * Without a sub-cup the edition-wide tag decides; otherwise the tag must be in that sub-cup's
     * status list.
     */
    private boolean hasStatusTag(Edition.EditionStatusTags tag) {
        SubCup sc = wr.getSubCup();
        if (sc == null) {
            return wr.getEdition().hasStatusTag(tag);
        }
        return wr.getEdition().getEditionStatus(sc).contains(tag);
    }

    /**
     * Checks the tag at one stage. Without a sub-cup, it is enough that any sub-cup of the edition
     * has the tag at that stage.
     */
    private boolean hasStatusTag(int stageId, Edition.EditionStatusTags tag) {
        SubCup sc = wr.getSubCup();
        Stage stage = EntityFactory.get(stageId, StageImpl.class);

        if (sc == null) {
            for (SubCup subcup : wr.getEdition().getSubCups()) {
                if (wr.getEdition().getEditionStatus(subcup, stage).contains(tag))
                    return true;
            }
            return false;
        } else {
            List<Edition.EditionStatusTags> tags = wr.getEdition().getEditionStatus(wr.getSubCup(), stage);
            return tags.contains(tag);
        }
    }

    public boolean isClubsPublished() {
        return hasStatusTag(Edition.EditionStatusTags.Clubs_published);
    }

    public boolean isTeamsPublished() {
        return hasStatusTag(Edition.EditionStatusTags.Teams_published);
    }

    public boolean isLotPublished() {
        return hasStatusTag(Edition.EditionStatusTags.Lot_published);
    }

    public boolean isLotPublished(int stageId) {
        return hasStatusTag(stageId,
                Edition.EditionStatusTags.Lot_published);
    }

    public boolean isRefereePublished() {
        return hasStatusTag(Edition.EditionStatusTags.Referee_Published);
    }

    public boolean isLodgingPublished() {
        return hasStatusTag(Edition.EditionStatusTags.Lodging_published);
    }

    public boolean isSchedulePublished() {
        return hasStatusTag(Edition.EditionStatusTags.Scheduling_published);
    }

    public boolean isSchedulePublished(int stageId) {
        return hasStatusTag(stageId,
                Edition.EditionStatusTags.Scheduling_published);
    }

    /**
     * Resolves the match's edition day from its day index and lets MatchImpl decide for that day,
     * category and stage.
     */
    public boolean isSchedulePublished(CachedMatch cm) {
        EditionDay day = cm.getEdition().getEditionDay(cm.getDayIndex());
        int categoryId = cm.getCategoryId();
        int stageId = cm.getStageId();

        return MatchImpl.isMatchSchedulePublished(cm.getEdition(), cm.getSubCup(), day, categoryId, stageId);
    }

    /**
     * Three gates must all pass: the Referee_Released tag for the match's sub-cup, the day's
     * referee flag when the day exists, and a published schedule for the match's category. A
     * missing day skips only the second gate.
     */
    public boolean isRefereePublished(CachedMatch cm) {
        if (!wr.getEdition().hasStatusTag(cm.getSubCup(), Edition.EditionStatusTags.Referee_Released)) {
            return false;
        }
        EditionDay day = wr.getEdition().getEditionDay(cm.getDayIndex());
        if (day != null) {
            if (!day.isRefereesPublished())
                return false;
        }
        return LocalCategoryImpl.isSchedulePublished(cm);
    }

    public List<EditionDay> getRefereePublishedDays() {
        List<EditionDay> days = new ArrayList<>();
        for (EditionDay day : wr.getEdition().getPlayDays()) {
            if (day.isRefereesPublished())
                days.add(day);
        }
        return days;
    }

    /**
     * Returns true for an edition with no play days, since the loop finds nothing to reject.
     */
    public boolean isRefereePublishedAllDays() {
        for (EditionDay day : wr.getEdition().getPlayDays()) {
            if (!day.isRefereesPublished())
                return false;
        }
        return true;
    }

    public List<EditionDay> getSchedulePublishedDays() {
        List<EditionDay> days = new ArrayList<>();
        for (EditionDay day : wr.getEdition().getPlayDays()) {
            if (day.isSchedulePublished())
                days.add(day);
        }
        return days;
    }

    /**
     * Every stage of the edition gets an entry, possibly an empty list, holding the ids of lot
     * categories whose schedule is published at that stage.
     */
    public Map<Integer, List<Integer>> getSchedulePublishedStageCategories() {
        Map<Integer, List<Integer>> map = new HashMap<>();
        List<LocalCategory> cats = TournamentImpl.get(wr.getEdition(), wr.getSubCup()).getLotCategories();
        for (Stage stage : wr.getEdition().getStages()) {
            List<Integer> catIds = new ArrayList<>();
            map.put(stage.getId(), catIds);
            for (LocalCategory lc : cats) {
                boolean published = lc.isSchedulePublished(stage);
                if (published)
                    catIds.add(lc.getId());
            }

        }

        return map;
    }

    /**
     * Results count as started only when the lot is also published.
     */
    public boolean isResultsStarted() {
        return isLotPublished() && hasStatusTag(Edition.EditionStatusTags.Results_started);
    }

    public RegistrationClub getRegistrationClubWithMostTeams() {
        return (RegistrationClub) RegistrationClubImpl.query_withMostTeams.getEntity(wr.getEdition(), wr.getSubCup());
    }

    /**
     * Picks the first team of the registration club with the most teams.
     */
    public Team getRandomTeam() {
        RegistrationClub rc = getRegistrationClubWithMostTeams();
        Team team = rc.getTeams().get(0);
        return team;
    }

    /**
     * Uses the last edition day of the cup's latest published edition; null when there is no cup
     * or no published edition.
     */
    public EditionDay getLastDay() {
        Cup cup = wr.getCup();
        if (cup != null) {
            Edition edition = cup.getLatestPublishedEdition();
            if (edition == null)
                return null;

            return Util.last(edition.getEditionDays());
        }
        return null;
    }

    /**
     * The last play day in list order is returned, or null when the edition has none.
     */
    public EditionDay getRandomPlayday() {
        EditionDay day = null;
        for (EditionDay ed : wr.getEdition().getEditionDays()) {
            if (ed.isPlayday())
                day = ed;
        }
        return day;
    }

    /**
     * The first active arena of the day is returned; null for a null day or when no arena is
     * active.
     */
    public Arena getRandomArena(EditionDay day) {
        if (day == null)
            return null;
        List<Arena> arenas = ArenaImpl.getActiveArenasByDay(day);
        return arenas.isEmpty() ? null : arenas.get(0);
    }

    public Division getRandomDivision() {
        return getRandomDivision(new ArrayList<Category>());
    }

    /**
     * Categories without divisions at the initial stage are added to notThese, which is the
     * caller's own list, and the next pick skips them. For example, with A (complete, no
     * divisions) and B (complete, with divisions), A is excluded and B's first division is
     * returned. Once every complete category is excluded, the fallback returns a category already
     * in the list and the loop ends with null.
     */
    public Division getRandomDivision(List<Category> notThese) {
        for (Category cat = getRandomCategory(notThese); cat != null && !notThese.contains(cat); cat = getRandomCategory(notThese)) {
            List<Division> divs = cat.getLocal(wr.getSubCup(), wr.getEdition(), wr.getEdition().getInitialStage()).getDivisions();
            if (!divs.isEmpty())
                return divs.get(0);
            else
                notThese.add(cat);
        }
        return null;
    }

    /**
     * Same exclusion walk as getRandomDivision, accepting the first category with used teams at
     * the initial stage.
     */
    public Category getRandomCategoryWithTeams(List<Category> notThese) {
        for (Category cat = getRandomCategory(notThese); cat != null && !notThese.contains(cat); cat = getRandomCategory(notThese)) {
            if (!cat.getLocal(wr.getSubCup(), wr.getEdition(), wr.getEdition().getInitialStage()).getUsedTeams().isEmpty())
                return cat;
            notThese.add(cat);
        }
        return null;
    }

    public Category getRandomCategory() {
        return getRandomCategory(new ArrayList<Category>());
    }

    /**
     * Returns the first category of type Complete that is not excluded. Otherwise it returns the
     * first category regardless of type or exclusion, and null only when there are no categories.
     */
    public Category getRandomCategory(List<Category> notThese) {
        List<LocalCategory> cats = TournamentImpl.get(wr.getEdition(), wr.getSubCup()).getAllCategories();
        for (LocalCategory cat : cats) {
            if (!notThese.contains(cat) && cat.getCategoryType() == LocalCategoryImpl.CategoryType.Complete)
                return cat;
        }
        return cats.isEmpty() ? null : cats.get(0);
    }

    /**
     * Removes every existing product of the form, then creates a white and a black shirt product,
     * each with the same eight size variants at gender mixed and price 100.0.
     */
    public void createShopping(ShoppingSubFormImpl form) {
        for (ShopProduct p : form.getProducts())
            p.remove();

        String[] sizes = new String[] { "Small", "Medium", "Large", "XL", "XXL", "120 centilong",
                "140 centilong", "160 centilong" };

        ShopProduct white = EntityFactory.construct(ShopProductImpl.class, form);
        white.setName("White t-shirt");
        white.setProductType(ShopProductType.Shirts);
        for (String size : sizes) {
            ShopProductVariant variant = white.addVariant();
            variant.setGender(Gender.mixed);
            variant.setName(size);
            variant.setPrice(100.0);
        }

        ShopProduct black = EntityFactory.construct(ShopProductImpl.class, form);
        black.setName("Black t-shirt");
        black.setProductType(ShopProductType.Shirts);
        for (String size : sizes) {
            ShopProductVariant variant = black.addVariant();
            variant.setGender(Gender.mixed);
            variant.setName(size);
            variant.setPrice(100.0);
        }
    }

    /**
     * Tokens are split on commas; numeric ones are looked up by id, the rest by name within the
     * request's sub-cup and edition, with the token passed as both name arguments. Names that
     * match nothing are skipped.
     */
    public List<Category> getCategories(String namesOrIds) {
        List<Category> categories = new ArrayList<>();
        for (String nameOrId : namesOrIds.split(",")) {
            if (Util.isNumeric(nameOrId)) {
                categories.add((Category) CategoryImpl.SQL.getEntity(Util.toInt(nameOrId)));
            } else {
                Category c = (Category) CategoryImpl.getCategoryByName.getEntity(wr.getSubCup(), wr.getEdition(), nameOrId, nameOrId);
                if (c != null)
                    categories.add(c);
            }
        }
        return categories;
    }

    /**
     * Each token is first tried as a Gender constant, so "women" adds every women's category. When
     * valueOf throws, the token falls back to the id or name lookup used by the single-argument
     * overload.
     */
    public List<Category> getCategories(Edition edition, SubCup subcup, String namesOrIds) {
        List<Category> categories = new ArrayList<>();
        for (String nameOrId : namesOrIds.split(",")) {
            try {
                Gender gender = Gender.valueOf(nameOrId);
                categories.addAll(getCategories(edition, subcup, gender));
            } catch (Exception e) {
                if (Util.isNumeric(nameOrId)) {
                    categories.add((Category) CategoryImpl.SQL.getEntity(Util.toInt(nameOrId)));
                } else {
                    Category c = (Category) CategoryImpl.getCategoryByName.getEntity(subcup, edition, nameOrId, nameOrId);
                    if (c != null)
                        categories.add(c);
                }
            }

        }
        return categories;
    }

    public List<Video> getVideosByMatchId(int matchId) {
        return VideoImpl.getVideosByMatchId(matchId);
    }

    public Map<CachedMatch, List<Video>> getDivisionVideos(int divisionId) {
        return VideoImpl.getVideosByDivisionId(divisionId);
    }

    /**
     * The request's edition and sub-cup ids scope the query, and limit bounds how many matches are
     * returned.
     */
    public Map<CachedMatch, List<Video>> getLatestVideos(int limit) {
        return VideoImpl.getLatestMatches(wr.getEdition().getId(), wr.getSubCup().getId(), limit);
    }

    public Map<CachedMatch, List<Video>> getTeamVideos(int teamId) {
        return VideoImpl.getTeamMatches(teamId);
    }

    /**
     * The active arenas are sorted by WeightUtil's arena order before being returned.
     */
    public List<Arena> getActiveArenas(Edition edition, Location location) {
        List<Arena> arenas = ArenaImpl.getActiveArenasByLocation(edition, location);
        WeightUtil.sortArenas(arenas);

        return arenas;
    }

    public WebSite getWebSite(Cup cup) {
        return WebSiteImpl.byCup(cup);
    }

    public boolean isValidRefereeKey(int refereeId, String key) {
        return RefereeResource.isValidKey(refereeId, key);
    }

    public Tournament getTournament(Edition ed, SubCup sc) {
        return TournamentImpl.get(ed, sc);
    }

    public List<PlayerQuestion> getPlayerQuestions(Edition ed, SubCup sc) {
        return PlayerQuestionImpl.getQuestions(ed, sc);
    }

    public List<LocationContactPerson> getContacts(Edition edition, Location location) {
        return LocationContactPersonImpl.getByLocation(edition, location);
    }

    /**
     * Returns the review from the first match row for this referee whose review id is positive; a
     * row at 0 or below has no review. Null when no such row exists.
     */
    public RefereeReview getExistingReview(Match match, Referee forReferee) {
        for (RefereeReviewRow row : RefereeReviewImpl.getMatchReviews(match, wr.getEdition())) {
            if (row.refereeId == forReferee.getId()) {
                if (row.reviewId > 0)
                    return row.getRefereeReview();
            }
        }
        return null;
    }

    /**
     * These helpers sort the passed list in place through WeightUtil.
     */
    public void sortLocations(List<Location> list) {
        WeightUtil.sortLocations(list);
    }

    public void sortLocationsByName(List<Location> list) {
        WeightUtil.sortLocationsByName(list);
    }

    public void sortArenas(List<Arena> list) {
        WeightUtil.sortArenas(list);
    }

    public TeamTimeline getTimeline(Team team) {
        return new TeamTimeline(team);
    }

}
