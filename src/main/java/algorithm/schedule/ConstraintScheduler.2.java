package algorithm.schedule;
import algorithm.jacop.constraints.CupManagerConstraint;
import algorithm.jacop.constraints.Max;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.LocationVariable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.TimeVariable;
import algorithm.jacop.search.BestDomainByPriority;
import algorithm.jacop.search.ComparatorVariable;
import algorithm.jacop.search.DepthFirstSearch;
import algorithm.jacop.search.DomainMostUsed;
import algorithm.jacop.search.InListOrder;
import algorithm.jacop.search.IndomainCountOrder;
import algorithm.jacop.search.IndomainMinExtended;
import algorithm.jacop.search.LargestElevation;
import algorithm.jacop.search.SimpleMatrixSelect;
import algorithm.jacop.search.SimpleSelect;
import algorithm.jacop.search.SimpleSolutionListener;
import algorithm.jacop.search.SmallestDomainExtended;
import algorithm.jacop.search.SmallestDomainExtendedOnlyGround;
import algorithm.jacop.search.SmallestMinOrGround;
import algorithm.jacop.search.TravelDistanceOrder;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressAdapter;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.name.Format;

import db.DataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.schedule.SchedulingUtil;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleRule;
import modules.schedule.iface.Size;
import modules.schedule.impl.CategoryArenaWrapper;
import modules.schedule.impl.RoundSchedule;
import modules.schedule.impl.ScheduleRuleImpl;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.rounds.RoundRankCategory;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class ConstraintScheduler
{

    private Store store;
    private HashListMap<Location, Location> differentSizeBlockers;
    private Map<Size, HashMatrix<Location, EditionDay, Domain>> differentSizeDomains;
    private HashMatrix<Location, EditionDay, Variable> endOfDays;
    private Set<Match> fixed;
    private Map<Integer, Arena> arenas = new HashMap<Integer, Arena>();
    private Edition edition;
    private SubCup subcup;
    private StandardFormImpl form;
    private TeamArrivalSubFormImpl arrivalForm;
    private boolean arrivalPerTeam;
    private HashMap<Match, MatchVariables> matches;
    private ScheduleChanges changes;
    private List<Category> categories;
    private List<EditionDay> days;
    private int arenaCount;
    private Size size;
    private HashListMap<RoundRankCategory, EditionDay> matchDays;
    private HashMap<EditionDay, Variable[][]> variableMatrixes;
    private SimpleSelect selectLocations;
    private HashMap<EditionDay, SimpleMatrixSelect> selectTimes;

    private HashListMap<Set<Match>, MatchesDomainCount> matchesDomainCount = null;
    private HashListMap<Division, DivisionMatchDomainCount> divisionDomainCount = null;
    private boolean maximizeRest = true;
    private boolean groupAgeCategories = false;
    private HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>> jointMatches;
    private HashMap<Integer, Integer> domainValues;
    private HashListMap<Category, Arena> categoryTaboos = new HashListMap<Category, Arena>();
    private Map<Match, Domain> matchDayDomains;
    private Map<Variable, Variable> playoffMatchPairs;
    private Map<Tuple<Variable, Variable>, PrimitiveConstraint> playoffIsSameDay;
    private DomainMostUsed dmu;
    private SmallestDomainExtended sde;
    private SmallestDomainExtendedOnlyGround sdeog;
    private IndomainCountOrder ido;
    private TravelDistanceOrder tdo;
    private BestDomainByPriority.Priority pStage;
    private BestDomainByPriority.Priority pAge;
    private BestDomainByPriority.DomainValue dv;
    private ComparatorVariable ageCV;
    private LargestElevation se;
    private IndomainMinExtended idme;
    private SmallestMinOrGround smog;
    private HashListMap<Tuple<EditionDay, Category>, MatchVariables> dayCategoryVariableMap;
    private Map<Match, Category> matchCategories = new HashMap<Match, Category>();
    private boolean oneArenaForTeams;
    private boolean oneArenaForCategories;
    private HashMatrix<Size, EditionDay, Boolean> hasFreeVariables = new HashMatrix<Size, EditionDay, Boolean>();
    private HashMatrix<BaseTeam, Match, Boolean> hasImplicitRound;
    private InListOrder ilo;
    private HashListMap<Integer, Match> roundRankMatches;
    private Map<Variable, Integer> floatingGroundVariables;
    private int[][] distanceGrid;
    private HashMap<Variable, Integer> initialSolution;
    private Variable superTimeLimit;
    private HashMatrix<Match, Object, List<Match>> sameDayMatches;
    private ProgressListener pl;
    private Format formats;
    private DataSet roundRankDataSet;

    public ConstraintScheduler(ScheduleChanges changes)
    {
        this.changes = changes;
        System.gc();
    }

    /**
     * Runs the whole schedule for every arena size used by the lot categories. If there are no lot
     * categories, sizes is empty and the single-size branch fails on iterator().next() with
     * NoSuchElementException.
     */
    public void execute(SubCup subcup, Edition edition, ProgressListener pl)
            throws FailedSchedulingException
    {
        // Blocked intervals collected here are shared by every per-size run that follows, so they
        // are reset only once per full run.
        differentSizeDomains = new HashMap<Size, HashMatrix<Location, EditionDay, Domain>>();
        this.pl = pl;
        formats = Context.getContext().getCup().getFormats();
        Set<Size> sizes = new LinkedHashSet<Size>();
        for (Category category : TournamentImpl.get(edition, subcup).getLotCategories())
        {
            RuleTemplate rt = category.getLocal(subcup, edition).getRuleTemplate();
            Size size = (Size) SizeImpl.SQL.getEntity(rt.getRuleSetting(RuleTemplate.Settings.arenaSize).getInt());
            sizes.add(size);
            CategoryArenaWrapper caw = new CategoryArenaWrapper(category, edition, subcup);
            categoryTaboos.put(category, caw.getCategoryTabuArenas());
        }
        // With several sizes, the first loop calls execute with findFixed true. That pass never
        // searches and never writes through changes, but it still records blocked intervals for
        // every size before any size is actually scheduled. The progress total of 3 units per size
        // covers the units each call reports at its end.
        if (sizes.size() > 1)
        {
            // First pass collects the fixed matches of every size, second pass schedules them
            pl.begin(common.T.T("Schemal\u00e4gger matcher..."), common.T.T("Schemal\u00e4gger matcherna..."),
                    3 * sizes.size());
            for (Size size : sizes)
            {
                execute(subcup, edition, size, pl, true);
            }
            for (Size size : sizes)
            {
                pl.message("RUNNING", ProgressListener.ProgressPriority.Message, "", size);
                execute(subcup, edition, size, pl, false);
                pl.message("DONE", ProgressListener.ProgressPriority.Message, "", size);
            }
            pl.end(null);
        }
        else
        {
            Size size = (Size) sizes.iterator().next();
            pl.begin(common.T.T("Schemal\u00e4gger matcher..."),
                    common.T.T("Schemal\u00e4gger matcher p\u00e5 X", size.getName().get("name")), 3);
            pl.message("RUNNING", ProgressListener.ProgressPriority.Message, "", size);
            execute(subcup, edition, size, pl, false);
            pl.message("DONE", ProgressListener.ProgressPriority.Message, "", size);
            pl.end(null);
        }
    }

    public void execute(SubCup subcup, Edition edition, Size size, ProgressListener pl,
            boolean findFixed) throws FailedSchedulingException
    {
        // Each size gets a fresh store, so constraints from an earlier size never carry over. Only
        // differentSizeDomains and hasFreeVariables outlive the call.
        store = new Store();
        this.edition = edition;
        this.subcup = subcup;
        form = CupFormImpl.getCupForm(edition.getId(), subcup.getId(), StandardFormImpl.class);
        arrivalForm = form.getTeamSubForm().getTeamArrivalSubForm();
        arrivalPerTeam = form.arrivalInformationPerTeam().isTrue();
        this.size = size;
        categories = SchedulingUtil.getCategoriesBySize(subcup, edition, size);
        pl.begin(common.T.T("Samlar in all information som beh\u00f6vs"), "", 21 + categories.size());

        // Categories are ordered by ascending AutoScheduleOrder; categories with a lower value are
        // handled first.
        Collections.sort(categories, new Comparator<Category>()
            {
                @Override
                public int compare(Category o1, Category o2)
                {
                    return o1.getSetting("AutoScheduleOrder").getInt()
                            - o2.getSetting("AutoScheduleOrder").getInt();
                }
            });
        days = edition.getPlayDays();
        matchDays = RoundSchedule.getRoundRankCategories(subcup, edition, true);
        matches = new LinkedHashMap<Match, MatchVariables>();

        initLocationArenas(pl);
        pl.work(1);
        initDayLocationDomain();
        tdo = new TravelDistanceOrder(distanceGrid);
        ido = new IndomainCountOrder();
        pl.work(1);
        initMatchVariables(findFixed, pl);
        pl.work(1);
        // With no matches for this size, nothing is saved and changes is not touched.
        if (matches.isEmpty())
        {
            pl.end(null);
            return;
        }
        if (!findFixed)
        {
            imposePlayoffOrder();
            pl.work(1);
            imposePlayoffRules();
            pl.work(1);
            initTimeDomain();
            pl.work(1);
            Logga.Debug("JaCoP", "Preliminary consistency check: " + store.consistency());
            if (!store.consistency())
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                // If every match is already fixed there is nothing left to search, so an
                // inconsistent store ends the run quietly instead of failing.
                if (fixed.size() == matches.size())
                {
                    return;
                }
                throw new FailedSchedulingException("Preliminary consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }

            Logga.Debug("JaCoP", "imposeConferenceRoundRulesFirst");
            imposeConferenceRoundRulesFirst();
            pl.work(1);
            Logga.Debug("JaCoP", "imposeTeamMatchOrder");
            imposeTeamMatchOrder();
            Logga.Debug("JaCoP", "imposeTeamDependencies");
            imposeTeamDependencies();
            pl.work(1);
            Logga.Debug("JaCoP", "imposePseudoTeamMatchOrder");
            imposePseudoTeamMatchOrder();
            pl.work(1);
            Tuple<List<TimeVariable>, List<LocationVariable>> split = splitMatchVariables();
            List<TimeVariable> times = split.getFirst();
            List<LocationVariable> locations = split.getSecond();
            Logga.Debug("JaCoP", "imposeLocationCumulative");
            imposeLocationCumulative(times, locations);
            pl.work(1);
            Logga.Debug("JaCoP", "initSelectChoicePoints");
            initSelectChoicePoints(times, locations);
            pl.work(1);
            if (!store.consistency())
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                if (fixed.size() == matches.size())
                {
                    return;
                }
                throw new FailedSchedulingException("Before rules consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }
            List<ScheduleRuleImpl> rules = ScheduleRuleImpl.getRules(edition, subcup);
            // Counters are recreated for each run so entries from a previous size are not mixed
            // in. They are turned into constraints at 325, only after every rule has been imposed.
            matchesDomainCount = new HashListMap<Set<Match>, MatchesDomainCount>();
            divisionDomainCount = new HashListMap<Division, DivisionMatchDomainCount>();
            Logga.Debug("JaCoP", "Imposing " + rules.size() + " schedule rules");
            for (ScheduleRule rule : rules)
            {
                if (rule.isDisabled())
                {
                    Logga.Debug("JaCoP", "Not imposing disabled rule " + rule.getDescription());
                    continue;
                }
                Logga.Debug("JaCoP", "Imposing " + rule.getDescription());
                try
                {
                    rule.imposeConstraints(this);
                }
                catch (RuntimeException e)
                {
                    pl.message("Egna regler", ProgressListener.ProgressPriority.Error,
                            common.T.T("Det gick inte att applicera regeln X. Kontrollera att den \u00e4r korrekt!",
                                    Util.coalesceString(rule.getNameString(), "'"
                                            + rule.getDescription() + "'")), null);
                    throw new FailedSchedulingException("Before rules consistency check failed",
                            store.failConstraint, store.failVariable, null, size);
                }
                // Consistency is checked after each rule so that a failure can be blamed on the
                // rule just imposed.
                if (!store.consistency())
                {
                    Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                    Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                    if (fixed.size() == matches.size())
                    {
                        return;
                    }
                    pl.message(
                            "Egna regler",
                            ProgressListener.ProgressPriority.Error,
                            common.T.T("Det gick inte att applicera regeln X. Kontrollera att den \u00e4r korrekt!",
                                    Util.coalesceString(rule.getNameString(), "'"
                                            + rule.getDescription() + "'")), null);
                    throw new FailedSchedulingException("Before rules consistency check failed",
                            store.failConstraint, store.failVariable, null, size);
                }
            }
            pl.work(1);
            imposeMatchesDomainCountUpperLimits(store);
            Logga.Debug("JaCoP", "imposeConferenceRoundRulesSecond");
            imposeConferenceRoundRulesSecond();
            pl.work(1);

            Logga.Debug("JaCoP", "imposeCategoryRules");
            imposeCategoryRules();
            pl.work(1);

            Logga.Debug("JaCoP", "imposeImplicitSameDayRules");
            imposeImplicitSameDayRules();
            pl.work(1);

            boolean consistency = store.consistency();
            Logga.Debug("JaCoP", "Initial consistency check: " + consistency);
            if (!consistency)
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                if (fixed.size() == matches.size())
                {
                    return;
                }
                throw new FailedSchedulingException("Initial consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }
            pl.end(null);

            pl.work(1);
            // Stage 1 labels only the location variables. The search runs on store level 1, which
            // is removed afterwards, and assignSolution is false. The chosen locations are
            // therefore read from getSolution and re-imposed as constraints, while the time
            // domains return to their state before the search.
            pl.begin(common.T.T("Delar ut matcherna till spelplatser (Steg 1/3)"), "", selectLocations.getSize());
            store.pl = pl;
            store.setLevel(1);
            store.newPropagation = true;
            store.currentConstraint = null;
            DepthFirstSearch search = new DepthFirstSearch();
            search.setAssignSolution(false);
            // The time-out grows linearly with the number of matches, e.g. 50 matches give 600000.
            search.setTimeOut(matches.size() * 12000);
            search.setProgressListener("", new ProgressAdapter()
            {
                @Override
                public int confirm(String question, String... choices)
                {
                    return pl.confirm(question, choices);
                }
            });
            try
            {
                // Failure rates are reset before each search so counts from earlier propagation do
                // not steer the new one.
                for (CupManagerConstraint cc : store.cupManagerConstraints)
                {
                    cc.resetFailureRate();
                }
                boolean result = search.labeling(store, selectLocations);

                if (!result)
                {
                    Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                    Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                    System.err.println(search.log.toString());
                    throw new FailedSchedulingException(common.T.T("Felaktiga parametrar!"),
                            store.failConstraint, store.failVariable, null, size, store.cupManagerConstraints);
                }
            }
            catch (Exception e)
            {
                throw new FailedSchedulingException(e.getMessage(), null, null, null, size, store.cupManagerConstraints);
            }
            // A search that ran out of time is a failure even if labeling returned a result.
            if (search.timeOutOccured)
            {
                throw new FailedSchedulingException(
                        common.T.T("Tiden tog slut. Det gick inte att placera matcherna!"), null, null,
                        null, size, store.cupManagerConstraints);
            }
            store.removeLevel(1);
            store.setLevel(0);
            pl.end(null);
            pl.work(1);

            // Time to get solution!
            int[] solution = search.getSolution();
            Logga.Debug("JaCoP", "extractLocationVariableMapFromSolution");
            extractLocationVariableMapFromSolution(locations, solution);
            pl.work(1);

            Logga.Debug("JaCoP", "imposeLocationConstraints");
            imposeLocationConstraints(locations);
            pl.work(1);

            Logga.Debug("JaCoP", "imposeTimeConstraints");
            imposeTimeConstraints();
            pl.work(1);

            Logga.Debug("JaCoP", "initSelectChoicePoints");
            initSelectChoicePoints(pl);
            pl.work(1);

            Logga.Debug("JaCoP", "Number of fixed matches: " + fixed.size());
            pl.increase(common.T.T("Redan schemalagda matcher"), fixed.size());
            pl.set(common.T.T("Planstorlek"), size.getName().get("name"));
            int sum = 0;
            String s = "";
            for (EditionDay day : variableMatrixes.keySet())
            {
                s += String.format("%d/%d: %d matches \n", day.getDay(), day.getMonth(),
                        variableMatrixes.get(day).length);
                pl.increase(common.T.T("Antal matcher X/Y", day.getDay(), day.getMonth()),
                        variableMatrixes.get(day).length);
                sum += variableMatrixes.get(day).length;
            }
            Logga.Debug("JaCoP", s);
            pl.work(1);

            store.newPropagation = true;
            store.currentConstraint = null;
            consistency = store.consistency();
            Logga.Debug("JaCoP", "Secondary consistency check: " + consistency);
            pl.work(1);
            if (!consistency && sum != fixed.size())
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                throw new FailedSchedulingException("Secondary consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }
            if (!consistency)
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                throw new FailedSchedulingException("Secondary consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }
            
            pl.begin(common.T.T("Delar ut tider till matcherna (Steg 2/3)"), "", matches.size());
            // From here progress is reported through each day's search listener instead of through
            // the store.
            store.pl = null;
            // Stage 2 labels times one day at a time. assignSolution is true, so each day's times
            // stay in the store for later days and for the save loop below.
            for (EditionDay day : selectTimes.keySet())
            {
                pl.message("RUNNING", ProgressListener.ProgressPriority.Message, "", Tuple.create(size, day));
                Logga.Debug("JaCoP", "Running day " + day.getIndex() + " (" + day.getDay() + "/"
                        + day.getMonth() + ") ");
                SimpleMatrixSelect selectTimes = this.selectTimes.get(day);
                selectTimes.pl = pl;
                Collection<Variable> costVariables = endOfDays.rows(day).values();
                // The day's end-of-day variables are tied to one new Max variable. Days without
                // such variables get none.
                if (!costVariables.isEmpty())
                {
                	Variable max = new Variable(store, 0, 208800000); 
                	store.impose(new Max(max, new ArrayList<Variable>(costVariables)));
                }
                
                search = new DepthFirstSearch();
                
                search.setProgressListener(day.getDay() + "/" + day.getMonth(), pl);
                search.setAssignSolution(true);
                try
                {
                    for (CupManagerConstraint cc : store.cupManagerConstraints)
                    {
                        cc.resetFailureRate();
                    }
                	
                    if (!search.labeling(store, selectTimes))
                    {
                        throw new FailedSchedulingException(
                                common.T.T("Kunde inte hitta n\u00e5gon l\u00f6sning f\u00f6r den X/Y", day.getDay(),
                                        day.getMonth()), null, null, day, size);
                    }
                    pl.message("DONE", ProgressListener.ProgressPriority.Message, "", Tuple.create(size, day));
                }
                catch (RuntimeException e)
                {
                    Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                    Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                    throw new FailedSchedulingException(e.getMessage(), null, null, day, size, store.cupManagerConstraints);
                }
                search.log.toString();
                System.err.println("Done " + day.getDate() + ", number of solutions: "
                        + ((SimpleSolutionListener) search.getSolutionListener()).noSolutions);
            }
            pl.end(null);
            pl.work(1);
        }
        else
        {
            pl.end(null);
            pl.work(2);
        }
        // Refresh is switched off while the whole batch of changes is written and switched back on
        // at the end.
        changes.setRefresh(false);
        pl.begin(common.T.T("Sparar schemat (Steg 3/3)"), "", matches.size());
        for (Match match : matches.keySet())
        {
            MatchVariables variables = matches.get(match);
            // A location value encodes day index times arenaCount plus arena index. With
            // arenaCount 5, the value 12 means day 2, arena 2.
            EditionDay day = days.get(variables.locationVariable.domain.max() / arenaCount);
            Arena arena = arenas.get(variables.locationVariable.domain.max() % arenaCount);
            // Time values are minutes offset by 10000. For example, 10600 is 600 minutes, which is
            // 36000000 ms, 10:00 after the start of the day.
            int time = (variables.timeVariable.domain.max() - 10000) * 60 * 1000;
            long startDay = day.getDate().getTime();
            // Times of 28 hours or more into the day are not stored
            if (!findFixed && time < 100800000)
            {
                changes.schedule(match, arena, false);
                changes.schedule(match, Util.createFromMillis(time + startDay), false);
            }
            // A match on an arena that blocks other locations marks the interval from its start to
            // its start plus duration as taken on each of those locations, for this size and day.
            if (differentSizeBlockers.containsKey(arena))
            {
                // This reverses the conversion at 516 back to the offset-minute scale used by the
                // time variables: 36000000 ms gives 10600.
                int variableTime = time / 60000 + 10000;
                int duration = variables.timeVariable.duration;
                if (!differentSizeDomains.containsKey(size))
                {
                    differentSizeDomains.put(size, new HashMatrix<Location, EditionDay, Domain>());
                }
                HashMatrix<Location, EditionDay, Domain> dfb = differentSizeDomains.get(size);
                for (Location location : differentSizeBlockers.get(arena))
                {
                    if (!dfb.containsKey(location, day))
                    {
                        dfb.put(location, day, new IntervalDomain());
                    }
                    dfb.get(location, day).addDom(variableTime, variableTime + duration);
                }
            }
            pl.work(1);
        }
        changes.setRefresh(true);
        pl.end(null);
        pl.work(1);
    }

    /**
     * A day whose AutoSchedule setting is false is never active; the setting defaults to true.
     * Without blockers, only this size's flag counts, and a missing entry means inactive. With
     * blockers, sizes share locations, so the day is active if any size has free variables on it.
     */
    private boolean isDayAndSizeActive(EditionDay day, Size size)
    {
        Setting s = day.getSetting("AutoSchedule");
        if(!s.isTrue(true)) {
            return false;
        }
        if(differentSizeBlockers.isEmpty())
        {
            return (Boolean) Util.coalesce(hasFreeVariables.get(size, day), false);
        }
        else
        {
            for(Size s2 : hasFreeVariables.rows(day).keySet())
            {
                if(hasFreeVariables.get(s2, day)) return true;
            }
            return false;
        }
    }

}
