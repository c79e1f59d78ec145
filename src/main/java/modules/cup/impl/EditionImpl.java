/*
 * Represents one edition of a cup. The constructor loads it from a row of the
 * cm.entityView_editions view, and its setters write changes back through set or easySet. Related
 * data is reached through static Query objects whose %d and %s placeholders are filled from the
 * arguments passed to runQuery, getEntity or getEntities. That data covers sub-cups, status tags,
 * edition days, stages and the previous or next edition. Status tags are stored per edition and
 * sub-cup, optionally tied to a stage, and tagging or untagging also broadcasts a cache clear
 * keyed on the cup id. Flags such as archived, published and non-compete are recomputed on every
 * call from days, tags, tournament state and sub-cup categories.
 */
package modules.cup.impl;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.NoCache;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Query;
import db.state.TournamentStateFSM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.EditionSettings;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

@EntityTable("cm.editions")
public class EditionImpl extends EntityImpl implements Edition {
	private static final long serialVersionUID = 3966788510551943752L;
	public static final Query SQL = new Query(EditionImpl.class, 0,
			"SELECT * FROM cm.entityView_editions AS ed WHERE id = %d\n");
	public static final Query getByCupAndAlphaName = new Query(
			EditionImpl.class, 1,
			"SELECT * FROM cm.entityView_editions WHERE cupId=%d AND alphaName = '%s'");
	public static final Query getByCup = new Query(EditionImpl.class, 2,
			"SELECT * FROM cm.entityView_editions WHERE cupId=%d");
	/**
	 * Returns every tag for the edition and sub-cup, whether or not it is tied to a stage, while
	 * getCompleteStatuses below keeps only the rows whose stageId is NULL.
	 */
	public static final Query getStatuses = new Query(EditionImpl.class, 123123,
			"SELECT tag FROM cm.rel_editionSubcupStatusTags WHERE editionId = %d AND subcupId = %d\n");
	public static final Query getCompleteStatuses = new Query(EditionImpl.class, 12355,
			"SELECT tag FROM cm.rel_editionSubcupStatusTags WHERE editionId = %d AND subcupId = %d AND stageId IS NULL\n");
	/**
	 * Passes NULL as the stage argument, so the tag is recorded for the sub-cup as a whole;
	 * tagWithStage and untagWithStage are the stage-scoped forms.
	 */
	@Taint
	public static final Query tag = new Query(
			EditionImpl.class,
			4,
			"SELECT cm.tag_editionStatus(0,%d,%d,'%s',NULL);\n");

	@Taint
	public static final Query untag = new Query(EditionImpl.class, 5,
			"SELECT cm.untag_editionStatus(0,%d,%d,'%s',NULL);\n");
	public static final Query getSubCups = new Query(
			EditionImpl.class,
			6,
			"SELECT sc.* FROM cm.entityView_subCups AS sc "
					+ " WHERE EXISTS (SELECT * FROM cm.rel_editionSubCups WHERE subCupId = sc.id AND editionId = %d) \n");
	/**
	 * Selects the sub-cups of this edition that carry a given tag in any of their rows,
	 * stage-scoped or not.
	 */
	public static final Query getSubCupsWithStatus = new Query(
	        EditionImpl.class,
	        7,
	        "SELECT sc.* FROM cm.entityView_subCups AS sc "
	                + " WHERE EXISTS (SELECT * FROM cm.rel_editionSubcupStatusTags WHERE subCupId = sc.id AND editionId = %d AND tag = '%s') \n");
	/**
	 * Placeholders are the sport id first and the edition id second, which is why getSubCup passes
	 * sport before this.
	 */
	private static final Query getSubCupBySport = new Query(
			EditionImpl.class,
			8,
			"SELECT sc.* FROM cm.entityView_subCups AS sc "
					+ " WHERE sc.sportId = %d AND EXISTS (SELECT * FROM cm.rel_editionSubCups WHERE subCupId = sc.id AND editionId = %d) \n");
	private static final Query isOriginal = new Query(
			EditionImpl.class,
			9,
			"SELECT original FROM cm.rel_editionSubcups"
		    +" WHERE editionId = %d AND subcupId = %d");
	@Taint	
	private static final Query setOriginal = new Query(
			EditionImpl.class,
			10,
		    "SELECT cm.update_Original(0,%d,%d,%d)");

	@Taint
	public static final Query tagWithStage = new Query(
			EditionImpl.class,
			11,
			"SELECT cm.tag_editionStatus(0,%d,%d,'%s',%d);\n");
	@Taint
	public static final Query untagWithStage = new Query(EditionImpl.class, 12,
			"SELECT cm.untag_editionStatus(0,%d,%d,'%s',%d);\n");

	@Filter("tag='%s'")
	public static final Query getTagsWithStage = new Query(
			EditionImpl.class,
			13,
			"SELECT tag FROM cm.rel_editionSubcupStatusTags WHERE editionId = %d AND subcupId = %d AND (stageId=%d OR stageId IS NULL)"
			);
	public static final Query getEditionDay = new Query(
			EditionImpl.class,
			14,
			"SELECT * FROM cm.entityView_editionDays WHERE editionId = %d AND day = %d AND month = %d AND year = %d");
	private static final Query getStagesWithTag = new Query(
			EditionImpl.class,
			15,
			"SELECT stages.* FROM cm.rel_editionSubcupStatusTags AS rel, cm.entityView_stages AS stages"
					+" WHERE rel.editionId = %d AND rel.subcupId = %d AND rel.tag='%s' AND stageId = stages.id");
	/**
	 * Strict comparisons on startDate mean an edition sharing the same start date as this one is
	 * never returned as previous or next.
	 */
	private static final Query query_getPrevious = new Query(EditionImpl.class, 16,
	        "SELECT * FROM cm.entityView_editions "
	        +"	WHERE cupId = %d "
	        +"	AND startDate < %d ORDER BY startDate DESC LIMIT 1");
	private static final Query query_getNext = new Query(EditionImpl.class, 147643223,
	        "SELECT * FROM cm.entityView_editions "
	        +"	WHERE cupId = %d "
	        +"	AND startDate > %d ORDER BY startDate ASC LIMIT 1");
	public static final Query getStageStatuses = new Query(EditionImpl.class, 17,
            "SELECT tag FROM cm.rel_editionSubcupStatusTags WHERE editionId = %d AND subcupId = %d AND (stageId = %d OR stageId IS NULL)");
	
	/**
	 * Selects non-demo editions whose latest edition day plus five days (5*86400*1000 ms) lies
	 * before the current time and that have no Edition_finished tag; an edition with no days gets
	 * a NULL maximum, so the comparison is NULL and the edition is never selected. The result
	 * depends on NOW(), so it can change between calls.
	 */
	@NoCache
	private static final Query query_getexpired = new Query(EditionImpl.class, 18,
		"SELECT * \n"+
		" FROM cm.entityview_editions AS editions \n"+
		" WHERE (SELECT max(EXTRACT(EPOCH FROM date (year||'-'||month||'-'||day))*1000) FROM cm.editiondays WHERE editionid=editions.id) + 5*86400*1000 < (EXTRACT(EPOCH FROM NOW())*1000) \n"+
		" AND demo=0 \n"+
		" AND NOT EXISTS (SELECT * FROM cm.rel_editionsubcupstatustags WHERE tag='Edition_finished' AND editionid = editions.id)"
		);
	
	public static List<Edition> getExpired(){
		List<Edition> expireds = query_getexpired.getEntities(Edition.class);
		return expireds;
	}

	/**
	 * Each state carries a display label, a copperId and an active flag; Cancelled, Lost,
	 * NoLongerCustomer and Test are the inactive ones.
	 */
	public enum TournamentState {
		Created("Created", 1919074, true),
		UnderImplementation("Under implementation", 1857983, true),
		ImplementedWaitingForSale("Implemented - Waiting for sale", 2210212, true),
		ImplementedWaitingForCustomer("Implemented - Waiting for customer", 1857985, true),
		Upcoming("Upcoming", 1857984, true),
		Cancelled("Cancelled", 1949859, false),
		Lost("Lost", 2210240, false),
		NoLongerCustomer("No longer customer", 2210241, false),
		Ended("Ended", 1919076, true),
		Invoiced("Invoiced", 1919077, true),
		Test("Test", 2210242, false);

		private String human;
		private int copperId;
		private boolean active;

		private TournamentState(String human, int copperId, boolean active) {
			this.human = human;
			this.copperId = copperId;
			this.active = active;
		}

		public String human() {
			return human;
		}

		public int copperId() {
			return copperId;
		}

		public boolean isActive() {
			return active;
		}
	}
	/**
	 * Orders all editions by the date of their edition day with index 1, and falls back to
	 * startDate (milliseconds, hence /1000) when the LEFT JOIN finds no such day, so editions
	 * without days are still listed.
	 */
	public static final Query SQLAll = new Query(EditionImpl.class, 123129930,
            "SELECT entityView_editions.* "
			+ " FROM cm.entityView_editions LEFT JOIN cm.editionDays ON entityView_editions.id = editionDays.editionId AND index = 1 "
			+ " ORDER BY COALESCE(year, EXTRACT(year FROM to_timestamp(startDate/1000))), "
			+ "			  COALESCE(month, EXTRACT(month FROM to_timestamp(startDate/1000))), "
			+ "			  COALESCE(day, EXTRACT(day FROM to_timestamp(startDate/1000)))");
	@Taint
	private static final Query unrelate_editionSubCup = new Query(EditionImpl.class, 19,
			"DELETE FROM cm.rel_editionSubCups WHERE editionId = %d AND subCupId = %d");

	/**
	 * Id of the owning cup; it is used both for loading the cup and as the key of the cache clear
	 * after tag changes.
	 */
	private int cupId;
	private String name;
	private String alphaName;
	private long startDate;
	private boolean demo;
	/**
	 * Zero means no initial stage; hasInitialStage and setInitialStage keep to that convention.
	 */
	private int initStageId;
	private String gameTemplate;
	private long created;

	private boolean datesVerified;
	private TournamentState tournamentState;
	/**
	 * May be null because it is read with getEnumStrict; getOnboardingState substitutes Created,
	 * and getOnboardingStateStrict returns it raw.
	 */
	private TournamentStateFSM.OnboardingTournamentState onboardingState;
	private Long preliminaryRegistrationOpenDate;
	private Long handOverDate;

	/**
	 * The two date fields use getLongObject so that a missing value stays null instead of becoming
	 * 0; tournamentState is read with Created given as the fallback.
	 */
	public EditionImpl(DataSet rs) {
		super(rs);
		cupId = rs.getInt("cupId");
		startDate = rs.getLong("startDate");
		name = rs.getString("name");
		alphaName = rs.getString("alphaName");
		demo = rs.isTrue("demo");
		initStageId = rs.getInt("initStageId");
		gameTemplate = rs.getString("gameTemplate");
		created = rs.getLong("created");
		datesVerified = rs.isTrue("datesVerified");
		tournamentState = rs.getEnum("tournamentState", TournamentState.Created);
		onboardingState = rs.getEnumStrict("onboardingState", TournamentStateFSM.OnboardingTournamentState.class);
		preliminaryRegistrationOpenDate = rs.getLongObject("preliminaryRegistrationOpenDate");
		handOverDate = rs.getLongObject("handOverDate");
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public Name getName() {
		// The nonCompete part is a holder evaluated on demand: it yields "" for a non-compete
		// edition and null otherwise, so isNonCompete runs only when the name is rendered. The
		// demo part is added only for demo editions.
		CompositeName name = new CompositeName();
		name.add("cup", NameHolder.entity(cupId, CupImpl.class));
		name.add("name", this.name);
		name.add("nonCompete", new NameValueHolder() {
			@Override
			public String get() {
				return (isNonCompete() ? "" : null);
			}
		});
		if (isDemo())
			name.add("demo", "true");
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
		set("cm.editions", "name", name);
		// alphaName is derived from the name only while it is empty, so renaming an edition later
		// keeps its existing alphaName.
		if (Util.isNullOrEmpty(alphaName)) {
			setAlphaName(Util.toAlphaName(name));
		}
	}

	@Override
	public String getAlphaName() {
		return alphaName;
	}

	@Override
	public void setAlphaName(String alphaName) {
		this.alphaName = alphaName;
		set("cm.editions", "alphaName", alphaName);
	}

	@Override
	public Date getFirstDate() {
		// Prefers the first edition day as listed by getEditionDays, and uses startDate only when
		// the edition has no days.
		EditionDay firstDay = Util.first(getEditionDays());
		if (firstDay != null)
			return firstDay.getDate();
		return new Date(startDate);
	}

	@Override
	public Date getStartDate() {
		return new Date(startDate);
	}

	@Override
	public void setStartDate(Date date) {
		startDate = date.getTime();
		set("cm.editions", "startDate", startDate);
	}

	@Override
	public Stage getInitialStage() {
		return (Stage) StageImpl.SQL.getEntity(initStageId);
	}

	@Override
	public boolean hasInitialStage() {
		return initStageId != 0;
	}

	@Override
	public void setInitialStage(Stage stage) {
		// Clearing writes SQL NULL to the column and resets the field to 0, which is what
		// hasInitialStage tests.
		if (stage == null) {
			initStageId = 0;
			set("cm.editions", "initStageId", (String) null);
		} else {
			initStageId = stage.getId();
			set("cm.editions", "initStageId", initStageId);
		}
	}

	@Override
	public Cup getCup() {
		return (Cup) CupImpl.SQL.getEntity(cupId);
	}

	public int getCupId() {
		return cupId;
	}

	@Override
	public List<EditionStatusTags> getEditionStatus(SubCup subcup) {
		// EditionStatusTags.valueOf throws IllegalArgumentException for a stored tag that does not
		// name an enum constant.
		DataSet ds = getStatuses.runQuery(this, subcup);
		List<EditionStatusTags> statuses = new ArrayList<EditionStatusTags>();
		while (ds.next())
			statuses.add(EditionStatusTags.valueOf(ds.getString()));
		return statuses;
	}

	@Override
	public List<EditionStatusTags> getEditionStatus(SubCup subcup, Stage stage){
		DataSet ds = getStageStatuses.runQuery(this, subcup, stage);
		List<EditionStatusTags> statuses = new ArrayList<EditionStatusTags>();
		while (ds.next())
			statuses.add(EditionStatusTags.valueOf(ds.getString()));
		return statuses;
	}

	@Override
	public boolean hasStatusTag(SubCup subcup, EditionStatusTags tag) {
		return getEditionStatus(subcup).contains(tag);
	}

	@Override
	public boolean hasStatusTag(EditionStatusTags tag) {
		// True when at least one sub-cup of this edition carries the tag.
		return getSubCups(tag).size() > 0;
	}

	@Override
	public void unrelateSubCup(SubCup sc) {
		unrelate_editionSubCup.executeQuery(this, sc);
	}

	@Override
	public boolean hasCompleteStatusTag(SubCup subcup, EditionStatusTags tag) {
		DataSet ds = getCompleteStatuses.runQuery(this, subcup);
		List<EditionStatusTags> statuses = new ArrayList<EditionStatusTags>();
		while (ds.next())
			statuses.add(EditionStatusTags.valueOf(ds.getString()));
		return statuses.contains(tag);
	}

	@Override
	public boolean hasStatusTag(SubCup subcup, String tag) {
		return hasStatusTag(subcup, EditionStatusTags.valueOf(tag));
	}

	@Override
	public void tagEditionStatus(SubCup subcup, EditionStatusTags status) {
		// After the tag is written, cache entries for the whole cup are cleared, so cached status
		// reads for other editions of the same cup are dropped as well.
		tag.runQuery(this, subcup, status);
		CacheManager.me().broadcastClear(new CacheKey(cupId, Taints.persistant));
	}

	@Override
	public void untagEditionStatus(SubCup subcup, EditionStatusTags status) {
		untag.runQuery(this, subcup, status);
		CacheManager.me().broadcastClear(new CacheKey(cupId, Taints.persistant));
	}

	@Override
	public List<SubCup> getSubCups() {
		return getSubCups.getEntities(SubCup.class, this);
	}
	@Override
	public List<SubCup> getSubCups(EditionStatusTags status){
		return getSubCupsWithStatus.getEntities(SubCup.class, this, status);
	}

	@Override
	public GameTemplates getGameTemplate() {
		// Both a null and an empty stored value mean that no template has been chosen.
		if (gameTemplate == null || gameTemplate.equals(""))
			return null;
		return GameTemplates.valueOf(gameTemplate);
	};

	@Override
	public List<GameTemplates> getPossibleGameTemplates() {
		// Templates containing a league stage are offered only when the cup's type is League;
		// every other template is always included.
		boolean mayHaveLeague = getCup().getCupType() == Cup.CupType.League;
		List<GameTemplates> templates = new ArrayList<GameTemplates>();
		for (GameTemplates t : GameTemplates.values()) {
			boolean isleague = t.getStageTypes().contains(Stage.StageType.league);
			if (!isleague || mayHaveLeague)
				templates.add(t);
		}
		return templates;
	};

	@Override
	public boolean isOriginal(SubCup subcup) {
		// The stored original flag is an integer, and any positive value counts as true.
		return isOriginal.getIntValue(this, subcup) > 0;
	}
	
	@Override
	public void setOriginal(SubCup subcup, boolean original){
		setOriginal.runQuery(this, subcup, (original ? 1 : 0));
	}

	@Override
	public void setGameTemplate(GameTemplates gameTemplate) {
		this.gameTemplate = gameTemplate.name();
		set("cm.editions", "gameTemplate", this.gameTemplate);
	}

	@Override
	public EditionDay addEditionDay(Date date) {
		// Calendar.MONTH is zero-based, so 1 is added to match the month column; for example, a
		// date in March gives 2, which becomes 3.
		Calendar c = Util.createFromDate(date);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);
		return addEditionDay(day, month, year);
	}

	@Override
	public EditionDay addEditionDay(int day, int month, int year) {
		// Returns the existing day for that date when there is one and constructs a new one only
		// otherwise, so repeated calls with the same date do not create a second day.
		EditionDay eday = (EditionDay) getEditionDay.getEntity(this, day, month,
				year);
		if (eday == null)
			eday = EntityFactory.construct(EditionDayImpl.class, this, day,
					month, year);
		return eday;
	}

	@Override
	public EditionDay getEditionDay(int index) {
		return (EditionDay) EditionDayImpl.getOneByEditionAndIndex.getEntity(
				this, index);
	}
	
	@Override
	public EditionDay getThisOrNextPlayDay(Date date){
		// Returns the play day on the given date when there is one. Otherwise it returns the first
		// play day, in list order, whose date is after the given date, and failing that the last
		// play day. For example, with play days on the 3rd, 5th and 7th, the 4th gives the 5th and
		// the 9th gives the 7th. The result is null only when there are no play days.
		EditionDay day = getPlayDay(date);
		if(day == null){
			List<EditionDay> days = getPlayDays();
			for(EditionDay _day : days){
				if(date.before(_day.getDate())){
					day = _day;
					break;
				}
			}
			if(day == null && !days.isEmpty()){
				day = days.get(days.size()-1);
			}
			return day;
		}
		return day;
	}

	@Override
	public EditionDay getEditionDay(Date date) {
		// A null date returns null instead of being passed to Calendar.
		if (date == null)
			return null;
		Calendar c = Util.createFromDate(date);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);
		return getEditionDay(day, month, year);
	}

	@Override
	public EditionDay getPlayDay(Date date) {
		EditionDay d = getEditionDay(date);
		// A day that exists but is not a play day is reported as absent.
		if (d != null && !d.isPlayday())
			d = null;
		return d;
	}

	public EditionDay getEditionDay(int day, int month, int year) {
		return (EditionDay) getEditionDay.getEntity(this, day, month, year);
	}

	@Override
	public List<EditionDay> getEditionDays() {
		return EditionDayImpl.getAllByEdition.getEntities(EditionDay.class,
				this);
	}

	@Override
	public List<EditionDay> getPlayDays() {
		List<EditionDay> days = new ArrayList<EditionDay>();
		for (EditionDay day : getEditionDays())
			if (day.isPlayday())
				days.add(day);
		return days;
	}

	@Override
	public SubCup getSubCup(Sport sport) {
		return (SubCup) getSubCupBySport.getEntity(sport, this);
	}

	@Override
	public <T extends Stage> Set<T> getStages(Class<T> clazz) {
		// LinkedHashSet keeps the order in which getStages produced the stages while dropping
		// duplicates.
		Set<T> ts = new LinkedHashSet<>();
		for (Stage s : getStages()) {
			if (clazz.isInstance(s))
				ts.add((T) s);
		}
		return ts;
	}

	@Override
	public Set<Stage> getStages() {
		// Without an initial stage there is nothing to walk from, so an empty set is returned;
		// otherwise the stages are collected by Transitions starting from the initial stage.
		if(!hasInitialStage()) return new LinkedHashSet<>();
		Transitions t = new Transitions(getInitialStage());
		return t.getAllTargets();
	}
	@Override
	public Edition getPrevious(){
		return (Edition) query_getPrevious.getEntity(cupId, startDate);
	}
	@Override
	public Edition getNext(){
		return (Edition) query_getNext.getEntity(cupId, startDate);
	}
	@Override
	public boolean isPublished(){
		// An edition counts as published when any of its sub-cups carries Lot_published or
		// Clubs_published.
		if(!getSubCups(EditionStatusTags.Lot_published).isEmpty())return true;
		if(!getSubCups(EditionStatusTags.Clubs_published).isEmpty())return true;
		return false;
	}
	@Override
	public boolean isDemo(){
		return demo;
	}

	@Override
	public void setIsDemo(boolean state){
		// The database is written only when the value actually changes.
		if(demo != state){
			demo = state;
			set("cm.editions", "demo", demo);
		}
	}
	@Override
	public EditionSettings getEditionSettings() {
		// When no settings row exists, a new one is constructed and filled with defaults, so this
		// method never returns null.
		EditionSettings es = (EditionSettings) EditionSettingsImpl.byEdition.getEntity(this);
		if(es != null) return es;
		EditionSettingsImpl esi = EntityFactory.construct(EditionSettingsImpl.class, this);
		esi.setDefaultValues();
		return esi;
	}

	@Override
	public long getCreated() {
		return created;
	}

	@Override
	public boolean getDatesVerified() {
		return datesVerified;
	}

	@Override
	public void setDatesVerified(boolean verified) {
		easySet("datesVerified", verified);
	}

	@Override
	public boolean isArchived() {
		// Expired.
		List<EditionDay> days = getEditionDays();
		// The edition is archived when its last listed edition day plus 14 days (1000*60*60*24*14
		// = 1,209,600,000 ms) lies before now. For example, a last day on the 1st is archived from
		// the 15th onwards. Editions with no days skip this check.
		if (days.size() > 0) {
			EditionDay last = days.get(days.size() - 1);
			long time = last.getDate().getTime();
			// 14 days after the last edition day.
			time += 1000l * 60 * 60 * 24 * 14;
			if (new Date(time).before(new Date())) {
				return true;
			}
		}

		// Amongst cancelled/lost
		if (getTournamentState() == TournamentState.Cancelled
			|| getTournamentState() == TournamentState.Lost
			|| getTournamentState() == TournamentState.NoLongerCustomer) {
			return true;
		}

		// Not archived
		return false;
	}

	@Override
	public void setTournamentState(TournamentState state) {
		easySet("tournamentState", state);
	}

	@Override
	public TournamentState getTournamentState() {
		return tournamentState;
	}

	public boolean isCancelled(){
		return tournamentState == TournamentState.Cancelled;
	}

	@Override
	public boolean isNonCompete() {
		// Returns true only if every lot category of every sub-cup hides match results. It stops
		// at the first category that shows results, and with no sub-cups or no categories it
		// returns true.
		for (SubCup subcup : getSubCups()) {
			for (LocalCategory lc : TournamentImpl.get(this, subcup).getLotCategories()) {
				if (!lc.getRuleTemplate().getHideMatchResults())
					return false;
			}
		}
		return true;
	}

	@Override
	public void setPreliminaryRegistrationOpenDate(Date date) {
		// A null date clears the column; otherwise the date is stored as epoch milliseconds, which
		// is how getPreliminaryRegistrationOpenDate reads it back.
		if (date == null) {
			easySetNull("preliminaryRegistrationOpenDate");
		} else {
			easySet("preliminaryRegistrationOpenDate", date.getTime());
		}
	}

	@Override
	public Date getPreliminaryRegistrationOpenDate() {
		if (preliminaryRegistrationOpenDate == null) return null;
		return new Date(preliminaryRegistrationOpenDate);
	}

	@Override
	public void setHandOverDate(Date date) {
		// Follows the same rule as setPreliminaryRegistrationOpenDate: null clears the column, and
		// any other date is stored in milliseconds.
		if (date == null) {
			easySetNull("handOverDate");
		} else {
			easySet("handOverDate", date.getTime());
		}
	}

	@Override
	public Date getHandOverDate() {
		if (handOverDate == null) return null;
		return new Date(handOverDate);
	}

	@Override
	public void setOnboardingState(TournamentStateFSM.OnboardingTournamentState state) {
		easySet("onboardingState", state);
	}

	@Override
	public TournamentStateFSM.OnboardingTournamentState getOnboardingState() {
		// Hides a missing onboarding state behind Created; callers that need to tell the two apart
		// use getOnboardingStateStrict.
		return Util.coalesce(
				onboardingState, TournamentStateFSM.OnboardingTournamentState.Created);
	}

	@Override
	public TournamentStateFSM.OnboardingTournamentState getOnboardingStateStrict() {
		return onboardingState;
	}

}
