/*
 * Represents one sport row from cm.sports and serves its rule settings. The constructor copies
 * every column of the row into a map keyed by lower-cased column name. getRuleSetting wraps one
 * entry of that map as a Setting whose reads come from the map and whose writes go to the database
 * and then back into the map. Almost every getter asks getRuleSetting for one
 * RuleTemplate.Settings constant and converts the text with getInt, isTrue, getEnum or a Util
 * parser. Sports are found by name or alpha name through static queries, and construct copies a
 * template sport's columns into a new sport. Name and alpha name are kept in their own fields,
 * which also drive isIndividual, isBasket and isSoccer.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Taint;
import common.context.Context;
import common.name.Name;
import common.name.NameImpl;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Capability;
import modules.common.iface.Language;
import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.common.impl.CapabilityImpl;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.ruletemplate.StageSpecificValues;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.referee.iface.Referee;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.Surface;

/**
 * Rows live in cm.sports; setName, setAlphaName and construct also pass that table name explicitly
 * when writing.
 */
@EntityTable("cm.sports")
public class SportImpl extends EntityImpl implements Sport
    {
    private static final long serialVersionUID = 3841435294137401842L;

    /**
     * SQL and SQLAll select from the same view; only SQL carries the id=%d Filter annotation.
     */
    @Filter("id=%d")
    public static Query SQL = new Query(SportImpl.class, 1,
            "SELECT * FROM cm.entityView_sports");

    public static Query SQLAll = new Query(SportImpl.class, 2,
            "SELECT * FROM cm.entityView_sports");

    private static final Query getSetting = new Query(SportImpl.class, 3,
            "SELECT %s FROM cm.sports WHERE id = %d\n");

    /**
     * Calls cm.set_sportsetting with the sport in the %d slot and three quoted text arguments,
     * which doSet in getRuleSetting fills with the value, the setting and the setting's format, in
     * that order.
     */
    @Taint
    private static final Query setSetting = new Query(SportImpl.class, 4,
            "--Sätt settingen från sporten \n"
            + "SELECT cm.set_sportsetting(0, %d, '%s', '%s', '%s')");

    /**
     * The name is inserted into the quoted '%s', so byName matches the name column exactly as
     * given; byAlphaName does the same on alphaName.
     */
    private static final Query getSportByName = new Query(SportImpl.class, 5,
            "SELECT * FROM cm.entityView_sports WHERE name = '%s'");

    private static final Query getSportByAlphaName = new Query(SportImpl.class, 6,
    "SELECT * FROM cm.entityView_sports WHERE alphaName = '%s'");

    public static Sport byName(String name) {
    return (Sport)getSportByName.getEntity(name);
        }

    public static Sport byAlphaName(String alphaname) {
    return (Sport)getSportByAlphaName.getEntity(alphaname);
        }

    /**
     * Creates a new sport and copies all properties from the template sport
     * to the new Sport, except name, alpha name, id and class.
     *
     */
    public static Sport construct (String name,
                                   String alphaName,
                                   String templateSport)
        {


            // The template is looked up by alpha name, not by display name.
            SportImpl template = (SportImpl)byAlphaName(templateSport);

            SportImpl newSport =
                EntityFactory.construct(SportImpl.class);

            // Name and alpha name go through the setters first, which write them to the new row
            // before the template columns are copied.
            newSport.setName(name);
            newSport.setAlphaName(alphaName);

            // A copy is made so keys can be removed without touching the template's own map; the
            // insertion order of the copy is what the two arrays below are built from.
            Map<String, String> templateValues =
            new LinkedHashMap<String,String>(template.values);

            // Vi tar inte med namnet eller alpha-namnet. Vi sätter dessa manuellt innan.

            templateValues.remove("name");
            // Keys in values were lower-cased by the constructor, so 'alphaname' is the form
            // present there. Name and alpha name were already set above and must not be
            // overwritten by the template's.
            templateValues.remove("alphaName");
            templateValues.remove("alphaname");

            // Dropping id and class leaves the new sport with its own id and class columns.
            templateValues.remove("id");
            templateValues.remove("class");



            // keySet() and values() of one map iterate in the same order, so the two arrays line
            // up column for value. Every remaining template column, rule settings included, is
            // written to cm.sports for the new sport in this one call.
            SportImpl.setMultiple("cm.sports", newSport, templateValues.keySet().toArray(new String[0]), templateValues.values().toArray(new String[0]));

            return newSport;
        }

    private String name;
    private String alphaName;

    /**
     * Every column of the loaded row, keyed by lower-cased name. getRuleSetting reads from it, and
     * doSet keeps it in step with the database after a write.
     */
    private Map<String,String> values = new HashMap<String,String>();

    public SportImpl(DataSet ds)
        {
        super(ds);
        this.name = ds.getString("name");
        this.alphaName = ds.getString("alphaName");


        // Lower-casing lets a lookup by setting.name().toLowerCase() find its column whatever case
        // the result set reports; a column 'pointsWin' is stored under 'pointswin'.
        for (Map.Entry<String, String> e : ds.currentRowAsMap().entrySet()) {
        values.put(e.getKey().toLowerCase(), e.getValue());
        }
        }

    public Name getName()
        {
        // Uses the context's language, or English when none is given, and translates the stored
        // name through TextImpl before building the Name.
        String namestring = this.getNameString(Context.getContext().getLanguage().or(LanguageImpl.english()));
        namestring = common.Util.Ullllll(namestring);
        NameImpl n = new NameImpl("name",namestring);
        // Om det är en individuell idrott, lägg till detta i namnet.

        if (isIndividual())
            {
            // The individual entry is added only for sports in isIndividual's list; otherwise the
            // Name holds just the name entry.
            n.add("individual", "true");
            }
        return n;


        }



    public String getNameString(Language lang)
        {
        return TextImpl.getStatic(name).get(lang);
        }

    public String getNameString()
        {
        return this.name;
        }

    /**
     * Updates the cached field and the name column of cm.sports; the values map keeps the row as
     * it was loaded.
     */
    public void setName(String name)
        {
        this.name = name;
        set("cm.sports", "name", name);
        }

    public String getAlphaName()
        {
        return this.alphaName;
        }

    /**
     * isIndividual, isBasket and isSoccer read this field, so changing the alpha name changes
     * their answers at once.
     */
    public void setAlphaName(String alphaName)
        {
        this.alphaName = alphaName;
        set("cm.sports", "alphaName", alphaName);
        }

    /**
     * Denna metod retunerar true om sporten är en individuell idrott.
     * @return boolean
     */
    public boolean isIndividual()
        {
        // Compares the alpha name case-insensitively against a fixed list, so 'Tennis' and
        // 'TENNIS' both count. alphaName must not be null, or the first equalsIgnoreCase call
        // throws NullPointerException.
        return
        alphaName.equalsIgnoreCase("bordtennis")
        || alphaName.equalsIgnoreCase("showdown")
        || alphaName.equalsIgnoreCase("boccia")
        || alphaName.equalsIgnoreCase("tennis")
        || alphaName.equalsIgnoreCase("bowling")
        || alphaName.equalsIgnoreCase("swimming")
        || alphaName.equalsIgnoreCase("racerunning")
        || alphaName.equalsIgnoreCase("sportshooting")
        || alphaName.equalsIgnoreCase("judo")
        || alphaName.equalsIgnoreCase("golf")
        || alphaName.equalsIgnoreCase("friidrott")
        || alphaName.equalsIgnoreCase("ridning")
        || alphaName.equalsIgnoreCase("kendo")
        || alphaName.equalsIgnoreCase("frisbeegolf")
        || alphaName.equalsIgnoreCase("cykling");
        }

    public boolean isBasket()
    {
        // Exactly two alpha names count as basket, 'basket' and 'r-basket', in any case.
        return alphaName.equalsIgnoreCase("basket") || alphaName.equalsIgnoreCase("r-basket");
    }

    public boolean isSoccer()
    {
        // A substring test on the lower-cased alpha name: 'fotboll' and 'damfotboll' count as
        // soccer, but 'amerikanskfotboll' does not because it also contains 'amerikansk'.
        return alphaName.toLowerCase().contains("fotboll") && !alphaName.toLowerCase().contains("amerikansk");
    }

    // Metoder för regelbaserna

    /**
     * Get a setting
     */
    public Setting getRuleSetting(final RuleTemplate.Settings setting)
        {
            // Each call builds a fresh Setting bound to this sport and the chosen constant. The
            // wrapper holds no value of its own, so all wrappers for one setting share the same
            // values map.
            return new AbstractSettingImpl()
            {

                protected String doGet()
                    {
                        RuleTemplate.Settings s = setting;
                        // HashMap.get gives null when the row had no column for this setting.
                        return values.get(s.name().toLowerCase());
                    }

                protected void doSet(String value)
                    {
                        // The database is written first and the map only afterwards, so if the
                        // query throws, the cached value is left unchanged.
                        setSetting.runQuery(SportImpl.this, value, setting, setting.getFormat());
                        values.put(setting.name().toLowerCase(), value);
                    }
            };
        }


    /**
     *
     * Kan matcher sluta oavgjort, eller måste det avklaras i förlängning och straffar?
     *
     * @return boolean
     */
    public boolean canMatchesTie()
        {
            Setting setting = this.getRuleSetting(RuleTemplate.Settings.matchesCannotTie);

        // The stored flag says that matches cannot tie, so it is inverted: a true matchesCannotTie
        // makes this return false.
        return !(setting.isTrue());


        }

    public Size getArenaSize()
        {


            // The setting holds the id of a Size row, which is then loaded through SizeImpl.SQL.
            int sizeId = getRuleSetting(RuleTemplate.Settings.arenaSize).getInt();

            return (Size)SizeImpl.SQL.getEntity(sizeId);
        }


    public Surface getArenaSurface()
        {

            int surfaceId = getRuleSetting(RuleTemplate.Settings.arenaSurface).getInt();

            // The id is resolved through the capability query and the result is cast to Surface,
            // so a capability of any other type here throws ClassCastException.
            return (Surface)CapabilityImpl.SQL.getEntity(surfaceId);

        }


    public boolean getBronzeMatch()
        {


            return (getRuleSetting(RuleTemplate.Settings.bronzeMatch).isTrue());
        }

    public Set<Capability.Feature> getCapabilities()
        {


            String s = getRuleSetting(RuleTemplate.Settings.capabilities).get();

            // Wrapping the parsed list in a HashSet removes duplicate features and drops their
            // order.
            return new HashSet<Capability.Feature>(Util.toEnumListStrict(s,Capability.Feature.class));
        }


    public List<Integer> getConferenceSizes()
        {
            // The text is parsed by Util.toIntList into the list of conference sizes.
            return Util.toIntList(getRuleSetting(RuleTemplate.Settings.conferenceSizes).get());
        }

    /**
     * Returnerar de begränsningar som ligger på grupperingar genom speglade konflikter.
     */
    public List<ClubUtils.Conflicts> getConflicts()
        {
            String s = getRuleSetting(RuleTemplate.Settings.conflicts).get();

            // Parsed with the strict enum list parser, like the other list-valued settings in this
            // class.
            return Util.toEnumListStrict(s, ClubUtils.Conflicts.class);
        }


    /**
     * Method getDealer.
     * @return Dealers
     */
    public RuleTemplate.Dealers getDealer()
        {
        // dealer, roundTemplate and sortOrder parse through Util.toEnumStrict, while
        // resultPresentation and winBy use the Setting's own getEnum.
        return Util.toEnumStrict(getRuleSetting(RuleTemplate.Settings.dealer).get(), RuleTemplate.Dealers.class);
        }


    public int getGroupRest()
        {
        return getRuleSetting(RuleTemplate.Settings.groupRest).getInt();
        }


    /**
     * Returnerar ifall match-resultaten skall presenteras eller dölja.
     */
    public boolean getHideMatchResults() {
    return getRuleSetting(RuleTemplate.Settings.hideMatchResults).isTrue();
        }

    /**
     * Returnerar ifall tabell-resultaten skall presenteras eller dölja.
     */
    public boolean getHideTableResults() {
    return getRuleSetting(RuleTemplate.Settings.hideTableResults).isTrue();
        }



    public boolean getIndividualGoals()
        {
        return getRuleSetting(RuleTemplate.Settings.individualGoals).isTrue();
        }


    /**
     * Vilken minimal vila det måste vara mellan två stages.
     */
    public int getInterStageRest() {
        return getRuleSetting(RuleTemplate.Settings.interStageRest).getInt();
    }

    public long getLatestMatchTime()
        {
        // Read with getLong.
        return getRuleSetting(RuleTemplate.Settings.latestMatchtime).getLong();
        }

    public StageSpecificValues<Integer> getMatchLengths()
        {
        Setting setting = getRuleSetting(RuleTemplate.Settings.matchLength);

        return StageSpecificValues.makeWithInts(setting.get());
        }

    public String getMatchPeriodLength(Stage stage) {
            Setting setting = this.getRuleSetting(RuleTemplate.Settings.periodLengths);

        // With no stored value there is nothing to format, so null is returned rather than an
        // empty string.
        if (!setting.hasValue()) {
        return null;
        }


        // Checka ifall det är stage-specific.
        String _setting = setting.get();


        // Text containing ';' holds one comma list per stage, picked by the stage's rank counted
        // from 1, and ranks beyond the list fall back to the first segment. For '20,20;15,15',
        // rank 2 takes '15,15', while rank 3, with only two segments, takes '20,20'.
        if (_setting.contains(";"))
            {
            if (_setting.split(";").length <= stage.getRank() - 1)
                {
                _setting = _setting.split(";")[0];
                }
            else
                {
                _setting = _setting.split(";")[stage.getRank() - 1];
                }
            }

        // Without ';' the whole text applies to every stage; each comma-separated entry is one
        // period length, and lengths may repeat.
        String[] lengths = _setting.split(",");

        Map<String,Integer> counts = Util.count(lengths);

        String result = "";
        // Each key from Util.count adds ' + <count>x<length>'; if it yields 20→2 and 10→1, the
        // string becomes ' + 2x20 + 1x10'.
        for (String length : counts.keySet()) {
            result += " + " + counts.get(length) + "x"+length;
        }

        if (result.isEmpty()) {
            return result;
            }
            else {
            // substring(3) strips the leading ' + ', giving '2x20 + 1x10'; the result is empty
            // only when the count map is empty.
            return result.substring(3);
            }

    }

    public int getMaxGroupRest()
        {
        return getRuleSetting(RuleTemplate.Settings.maxGroupRest).getInt();
        }

    public boolean getMinimizeRest()
        {
        return getRuleSetting(RuleTemplate.Settings.minimizeRest).isTrue();
        }

    public int getNightRest()
        {
        return getRuleSetting(RuleTemplate.Settings.nightRest).getInt();
        }

    public boolean getOneArenaForTeams()
        {
        return getRuleSetting(RuleTemplate.Settings.oneArenaForTeams).isTrue();
        }

    public int getPauseLength()
        {
        return getRuleSetting(RuleTemplate.Settings.pauseLength).getInt();
        }

    public int getPeriodCount()
    {
        return getRuleSetting(RuleTemplate.Settings.periodcount).getInt();
    }

    public List<RuleTemplate.PeriodGoalStrategies> getPeriodGoalStrategies()
        {
        return Util.toEnumListStrict(getRuleSetting(RuleTemplate.Settings.periodGoalStrategies).get(), RuleTemplate.PeriodGoalStrategies.class);
        }


    public StageSpecificValues<List<Integer>> getPeriodLengths()
        {
        Setting setting = getRuleSetting(RuleTemplate.Settings.periodLengths);

        return StageSpecificValues.makeWithIntLists(setting.get());
        }


    public List<RuleTemplate.PeriodTypes> getPeriodTypes()
        {
        return Util.toEnumListStrict(getRuleSetting(RuleTemplate.Settings.periodTypes).get(),RuleTemplate.PeriodTypes.class);
        }

    public int getPlayoffJitter()
        {
        return getRuleSetting(RuleTemplate.Settings.playoffJitter).getInt();
        }

    public int getPlayoffJitterSameDay()
        {
        return getRuleSetting(RuleTemplate.Settings.playoffJitterSameDay).getInt();
        }

    public int getPlayoffRest()
        {
        return getRuleSetting(RuleTemplate.Settings.playoffRest).getInt();
        }

    public int getPointsLoss()
        {
        return getRuleSetting(RuleTemplate.Settings.pointsLoss).getInt();
        }

    public int getPointsSmallLoss()
        {
        return getRuleSetting(RuleTemplate.Settings.pointsSmallLoss).getInt();
        }

    public int getPointsSmallWin()
        {
        return getRuleSetting(RuleTemplate.Settings.pointsSmallWin).getInt();
        }

    public int getPointsTie()
        {

        return getRuleSetting(RuleTemplate.Settings.pointsTie).getInt();
        }

    public int getPointsWin()
        {
        return getRuleSetting(RuleTemplate.Settings.pointsWin).getInt();
        }

    public List<Referee.RefereePositions> getRefereePositions()
        {
            String str = getRuleSetting(RuleTemplate.Settings.refereePositions).get();


            return Util.toEnumListStrict(str,Referee.RefereePositions.class);
        }


    /**
     * Method getResultOrder.
     * @return List<ResultOrders>
     */
    public List<RuleTemplate.ResultOrders> getResultOrder()
        {
            String str = getRuleSetting(RuleTemplate.Settings.resultOrder).get();


            return Util.toEnumListStrict(str, RuleTemplate.ResultOrders.class);
        }

    public RuleTemplate.ResultPresentations getResultPresentation()
        {
        return getRuleSetting(RuleTemplate.Settings.resultPresentation).getEnum(RuleTemplate.ResultPresentations.class);
    }


    public String getResultPresentationMode() {

    // A result order that ranks by period difference makes results show per period; any other
    // order shows goals.
    if (this.getResultOrder().contains(RuleTemplate.ResultOrders.periodDiff)) {
        return "periods";
    }

    else {
        return "goals";
    }

        }

    public int getRoundCount()
        {
            int i = getRuleSetting(RuleTemplate.Settings.roundCount).getInt();
            return i;
        }


    public RuleTemplate.RoundTemplates getRoundTemplate()
        {
        return Util.toEnumStrict(getRuleSetting(RuleTemplate.Settings.roundTemplate).get(), RuleTemplate.RoundTemplates.class);
        }


    public List<RuleTemplate.SeedGroups> getSeedGroups()
        {
        return Util.toEnumListStrict(getRuleSetting(RuleTemplate.Settings.seedGroups).get(),RuleTemplate.SeedGroups.class);
        }



    public RuleTemplate.SortOrders getSortOrder()
        {
        return Util.toEnumStrict(getRuleSetting(RuleTemplate.Settings.sortOrder).get(), RuleTemplate.SortOrders.class);
        }

    public StageSpecificValues<List<Integer>> getStageTeamRanks() {
        Setting setting = getRuleSetting(RuleTemplate.Settings.stageTeamRanks);

        return StageSpecificValues.makeWithIntLists(setting.get());



    }


    public RuleTemplate.StageTeamStrategies getStageTeamStrategy()
    {
        Setting setting = this.getRuleSetting(RuleTemplate.Settings.stageTeamStrategy);

        // Unlike getWinBy, getEnum here is given the constant scorePerMatch instead of an enum
        // class.
        return setting.getEnum(RuleTemplate.StageTeamStrategies.scorePerMatch);
    }

    public int getVsCount()
        {
            return getRuleSetting(RuleTemplate.Settings.vscount).getInt();
        }


    /** Returnerar vad som gäller för matcher som är oavgjorda och skall spelas upp till slutet.
     */
    public RuleTemplate.WinBy getWinBy() {
        return getRuleSetting(RuleTemplate.Settings.winBy).getEnum(RuleTemplate.WinBy.class);
        }

    /**
     * Returnerar ifall senaste matchtiden är fast eller ej.
     */
    public boolean isLatestMatchTimeFixed() {
        return getRuleSetting(RuleTemplate.Settings.latestMatchTimeFixed).isTrue();
        }

    /**
     * Skall lottning filtreras till endast första stage.
     */
    public boolean lotOnlyFirstStage()
    {
        Setting setting = getRuleSetting(RuleTemplate.Settings.lotOnlyFirstStage);

        return (setting.isTrue());
    }

    /**
     * Skall assists registreras?
     */
    public boolean registerAssists() {
        return this.getRuleSetting(RuleTemplate.Settings.registerAssists).isTrue();
        }

    /**
     * Skall varningskort registreras?
     */
    public boolean registerCards() {
        return this.getRuleSetting(RuleTemplate.Settings.registerCards).isTrue();
        }

    public boolean registerGreenCards() {
        return this.getRuleSetting(RuleTemplate.Settings.registerGreenCards).isTrue();
        }

    @Override
    public boolean isPlayoffJitterEnabled() {
        return getRuleSetting(RuleTemplate.Settings.playoffJitterEnabled).isTrue();
        }

    public long getEarliestMatchTime() {
        // Read with getInt and widened to long, unlike getLatestMatchTime, which uses getLong.
        return getRuleSetting(RuleTemplate.Settings.earliestMatchTimes).getInt();
        }

    @Override
    public int getParallellGameCount() {
        return getRuleSetting(RuleTemplate.Settings.parallellGameCount).getInt();
        }

    @Override
    public boolean isFinalRoundJitterEnabled() {
            return getRuleSetting(RuleTemplate.Settings.finalRoundJitterEnabled).isTrue();
        }

    @Override
    public int getFinalRoundJitter() {
        return getRuleSetting(RuleTemplate.Settings.finalRoundJitter).getInt();
        }

    @Override
    public TimeIntervals getTimeIntervals() {
           String s = getRuleSetting(RuleTemplate.Settings.timeIntervals).get();
        return TimeIntervals.toIntervals(s);
        }

    @Override
    public int getMaxInterStageRest() {
        return getRuleSetting(RuleTemplate.Settings.maxInterStageRest).getInt();
        }

    @Override
    public boolean maintainRoundOrder() {
        return getRuleSetting(RuleTemplate.Settings.maintainRoundOrder).isTrue();
        }

    @Override
    public boolean getUseExtraConference() {
        return getRuleSetting(RuleTemplate.Settings.useExtraConference).isTrue();
        }

    public boolean getOneDayForTeams() {
        return getRuleSetting(RuleTemplate.Settings.oneDayForTeams).isTrue();
        }

    @Override
    public boolean getOneArenaForCategory() {
        return getRuleSetting(RuleTemplate.Settings.oneArenaForCategory).isTrue();
        }

    @Override
    public boolean getSingleConference() {
        return getRuleSetting(RuleTemplate.Settings.singleConference).isTrue();
        }

    @Override
    public boolean getFillPlayoffWithBest() {
        return getRuleSetting(RuleTemplate.Settings.fillPlayoffWithBest).isTrue();
        }

    @Override
    public int getMatchLimit() {
        return getRuleSetting(RuleTemplate.Settings.matchLimit).getInt();
        }

    @Override
    public void init(Sport template) {
        // Copies every rule setting from the template. A null from the template skips that
        // setting, so this sport keeps its current value there, and each set writes to the
        // database through doSet before updating the map.
        for (RuleTemplate.Settings s : RuleTemplate.Settings.values()) {
        // Only the exact format string 'integer' takes the int path through getInteger and
        // set(int); every other format is copied as text.
        if (s.getFormat().equals("integer")) {
        Integer value = template.getRuleSetting(s).getInteger();
            if (value != null) {
            getRuleSetting(s).set(value.intValue());
                }
            }
        else  {
            String value = template.getRuleSetting(s).get();
                if (value != null) {
                getRuleSetting(s).set(value);
                    }
            }
        }

    }

    @Override
    public String getAutoLotSettings() {
        return this.getRuleSetting(RuleTemplate.Settings.autoLotSettings).get();
        }

    @Override
    public boolean maintainRoundRank() {
        return this.getRuleSetting(RuleTemplate.Settings.maintainRoundRank).isTrue();
        }

    @Override
    public int getMaxDayPlayTime() {
        return this.getRuleSetting(RuleTemplate.Settings.maxDayPlayTime).getInt();
        }

    @Override
    public boolean adjustMaxDayPlayTimeForImplicitRounds() {
        return this.getRuleSetting(RuleTemplate.Settings.adjustMaxDayPlayTimeForImplicitRounds).isTrue();
        }

    @Override
    public boolean adjustMaxRestForImplicitRounds() {
        return this.getRuleSetting(RuleTemplate.Settings.adjustMaxRestForImplicitRounds).isTrue();
        }

    @Override
    public int getExtraGroupRest() {
        return this.getRuleSetting(RuleTemplate.Settings.extraGroupRest).getInt();
        }

    @Override
    public int getYellowCardPenaltyCount() {
        return this.getRuleSetting(RuleTemplate.Settings.yellowCardPenaltyCount).getInt();
        }
    }
