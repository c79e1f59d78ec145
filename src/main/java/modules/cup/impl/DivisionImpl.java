/*
 * Base class for divisions, loaded from cm.view_divisions and linked by id to a category, stage,
 * edition and subcup. Static queries list divisions by subcup and edition, or by edition, subcup
 * and stage. byId reads one division either straight from SQL or, in client contexts, through a
 * bulk cache that loads all sibling divisions of the same subcup and edition together. Instance
 * methods count matches and teams while leaving out anything listed in cash.hidden. getName
 * assembles a composite name whose counts are computed only when each value is read.
 */
package modules.cup.impl;

import common.cache.BulkCache;
import common.cache.CacheKey;
import common.cache.Taints;
import common.context.ClientContext;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Prepare;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Round;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

@EntityTable("cm.divisions")
public abstract class DivisionImpl extends EntityImpl implements Division {
	private static final long serialVersionUID = 9014856153272064908L;
	@Prepare
	public static final Query SQL = new Query(DivisionImpl.class, 0, "SELECT * FROM cm.view_divisions WHERE id=%d");
	private static final Query isFinished = new Query(DivisionImpl.class, 1, "SELECT count(*) FROM cash.view_finishedDivisions WHERE id = %d");
	@Prepare
	private static final Query getTeams = new Query(DivisionImpl.class, 28762349, "SELECT t.* FROM cm.view_teams AS t "+
																				  "\t\tWHERE t.id IN ( "+
																				  "\t\t\t\t(SELECT teamId FROM cm.rel_conferenceTeams WHERE conferenceId = %d)  "+
																				  "\t\t\t\tUNION "+
																				  "\t\t\t\t(SELECT teamid FROM cm.rel_playoffTeams WHERE playoffId = %d))");
	/**
	 * Parameters are subcup id first, then edition id; rows are ordered by category age, then
	 * gender, then division rank.
	 */
	public static final Query getSubCupEditionDivisions = new Query(DivisionImpl.class, 345678, "SELECT div.* FROM cm.view_divisions AS div, cm.categories WHERE div.subCupId = %d AND div.editionId = %d AND div.categoryId = categories.id ORDER BY categories.age, categories.gender, div.rank");
    /**
     * Counts all matches in the division's rounds except those whose id appears in cash.hidden.
     */
    private static final Query getMatchCount = new Query(DivisionImpl.class, 4,   "SELECT count(*) FROM cm.matches, cm.rounds WHERE matches.roundId = rounds.id " +
    															     			 "\t\t\tAND rounds.divisionId = %d AND matches.id NOT IN (SELECT entityId FROM cash.hidden WHERE entityId = matches.id)");
    /**
     * Same filter as getMatchCount, restricted to matches with finished = 1.
     */
    private static final Query getFinishedMatchCount = new Query(DivisionImpl.class, 5, "SELECT count(*) FROM cm.matches, cm.rounds WHERE matches.roundId = rounds.id " +
    															     			 	  	"\t\t\tAND rounds.divisionId = %d " +
    															     			 	  	"\t\t\tAND matches.id NOT IN (SELECT entityId FROM cash.hidden WHERE entityId = matches.id)"+
    															     			 	  	"\t\t\tAND matches.finished = 1");
    @Prepare
    private static final Query getVisibleTeams = new Query(DivisionImpl.class, 6,  "SELECT t.* FROM cm.view_teams AS t, \n" +
    																					"\t\t\t\t cm.view_teamDivisions AS d \n" +
    																					"\tWHERE t.id = d.teamId AND         " +
    																					"d.divisionId = %d AND" +
    																					"\t\t  t.id NOT IN (SELECT entityId FROM cash.hidden WHERE t.id = entityId)");
    /**
     * Matches are ordered by round rank, then by rank within the round.
     */
    private static final Query getAllDivisionMatches = new Query(DivisionImpl.class, 107, "SELECT m.* "+
	    																				 "\tFROM cm.entityView_matches AS m, cm.rounds AS r "+
	    																				 "\tWHERE r.divisionId = %d AND r.id = m.roundId "+
	    																				 "\tORDER BY r.rank, m.roundRank");
    private static final Query query_getRounds = new Query(DivisionImpl.class, 1258, "SELECT * FROM cm.entityView_rounds WHERE divisionId = %d ORDER by rank");
	
	/** Hämtar alla divisioner som tillhör en edition och finalgrupp */
	public static List<Division> getAllDivisions(Edition edition, SubCup subcup){
		// Arguments are given as subcup, then edition, to match the order of the %d placeholders.
		return getSubCupEditionDivisions.getEntities(Division.class, subcup, edition);
	}
	
	public static final Query getEditionStageDivisions = new Query(DivisionImpl.class, 9, 
																	"SELECT * " +
																    "FROM cm.view_divisions " +
																    "WHERE editionId = %d AND stageId = %d");
	
	public static final Query getEditionSubcupStageDivisions = new Query(DivisionImpl.class, 10, 
			"SELECT * " +
		    "FROM cm.view_divisions " +
		    "WHERE editionId = %d AND subCupId = %d AND stageId = %d");


	/** Bulken för cachade divisions */
	public static BulkCache.Bulk<Integer, Division, Edition> divisionBulk = new BulkCache.Bulk<Integer, Division, Edition>() {
		@Override
		public void create(Integer key, BulkCache.BulkMap<Integer, Division> map) {
			// Entries are stored under a CacheKey with the general taint, both here and in fill.
			map.put(key, (Division)DivisionImpl.SQL.getEntity(key), new CacheKey(Taints.general));
		}
		@Override
		public void fill(Integer divisionId, Division d, BulkCache.BulkMap<Integer, Division> map) {
			//Läs in alla andra divisioner för editionen och finalgruppen
			for (Division other : getSubCupEditionDivisions.getEntities(Division.class, d.getSubCup(), d.getEdition())) {
				map.put(other.getId(), other, new CacheKey(Taints.general));
			}
		}
		@Override
		public Edition groupBy(Integer divisionId, Division value) {
			return value.getEdition();
		}
	};

	/** Läser in en division, via bulkcachen när det sker i klientkontext.
	 * @param id ID:t för divisionen
	 * @return Divisionen
	 */
	public static <T extends Division> T byId(int id){
		// Only client and developer-client contexts use the bulk cache; any other context queries
		// the view directly on each call. The cached value is cast unchecked to the caller's type
		// T.
		if (Context.getContext() instanceof ClientContext || Context.getContext() instanceof DeveloperClientContext)
			return (T)BulkCache.me().getValue(divisionBulk, id);	
		return SQL.getEntity(id);
	}
	
	protected int categoryId;
	protected int stageId;
	protected int editionId;
	protected int subCupId;

	public DivisionImpl(DataSet rs) {
		super(rs);
		categoryId = rs.getInt("categoryId");
		stageId = rs.getInt("stageId");
		editionId = rs.getInt("editionId");
		subCupId = rs.getInt("subCupId");
	}
	
	private Category getCategory(){
		return CategoryImpl.SQL.getEntity(categoryId);
	}
	@Override
	public Stage getStage(){
		return StageImpl.SQL.getEntity(stageId);
	}
	
	@Override
	public int getStageId(){
		return stageId;
	}
	
	@Override
	public Edition getEdition() {
		return EditionImpl.SQL.getEntity(editionId);
	}
	@Override
	public int getCategoryId(){
		return categoryId;
	}
	@Override
	public LocalCategory getLocalCategory(){
		// A new LocalCategoryImpl is built on every call, so category, subcup, edition and stage
		// are each looked up again.
		return new LocalCategoryImpl(getCategory(), getSubCup(), getEdition(), getStage());
	}
	@Override
	public SubCup getSubCup(){
		return SubCupImpl.SQL.getEntity(subCupId);
	}
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		// The fixed parts come from stored ids and entity queries; the anonymous holders below
		// compute their text only when read.
		name.add("id", NameValueHolder.simple(id+""));
		name.add("elite", NameValueHolder.setting(this, "eliteDivision", 2));
		name.add("category", NameHolder.entity(CategoryImpl.SQL_fast, categoryId, editionId, subCupId));
		name.add("stage", NameHolder.entity(StageImpl.SQL, stageId));
		name.add("edition", NameHolder.entity(EditionImpl.SQL, editionId));
		name.add("subcup", NameHolder.entity(SubCupImpl.SQL, subCupId));
		name.add("stageType", new NameValueHolder() {
			@Override
			public String get() {
				// A division whose concrete class implements Playoff reports the playoff stage
				// type; any other reports the conference type.
				if (DivisionImpl.this instanceof Playoff)
					return Stage.StageType.playoff + "";
				return Stage.StageType.conference + "";
			}
		});

		name.add("matchCount", new NameValueHolder() {
			@Override
			public String get() {
				return getMatchCount() + "";
			}
		});
		name.add("finishedMatchCount", new NameValueHolder() {
			@Override
			public String get() {
				return getFinishedMatchCount() + "";
			}
		});
		name.add("remainingMatchCount", new NameValueHolder() {
			@Override
			public String get() {
				// Runs both count queries on each read; e.g. 12 matches with 9 finished gives "3".
				return (getMatchCount() - getFinishedMatchCount()) + "";
			}
		});
		name.add("teamCount", new NameValueHolder() {
			@Override
			public String get() {
				return getVisibleTeams().size() + "";
			}
		});
		name.add("finished", new NameValueHolder() {
			@Override
			public String get() {
				// Yields null rather than "false" when the division is not finished; started below
				// follows the same rule.
				if (isFinished())
					return "true";
				return null;
			}
		});
		name.add("started", new NameValueHolder() {
			@Override
			public String get() {
				if (isStarted())
					return "true";
				return null;
			}
		});

		// Formatting follows the formats of the cup that owns this division's edition.
		return name.setFormats(getEdition().getCup().getFormats());
	}



    public int getFinishedMatchCount()
	{
       return getFinishedMatchCount.getIntValue(id);
	}

	public int getMatchCount()
	{
		return getMatchCount.getIntValue(id);
	}

	@Override
    public boolean isFinished()
	{
   		// True when every non-hidden match is finished: 10 matches with 10 finished is finished,
   		// 10 with 9 is not, and a division with no matches gives 0 - 0 == 0 and so counts as
   		// finished.
   		return getMatchCount() - getFinishedMatchCount() == 0;
	}

	@Override
    public boolean isStarted()
	{
   		// Started once at least one non-hidden match is finished, so a division can be both
   		// started and finished.
   		return getFinishedMatchCount() > 0;
	}

	@Override
    public List<Round> getRounds() {
		return query_getRounds.getEntities(Round.class, id);
	}
		
	@Override
	public List<BaseTeam> getTeams() {
		return getTeams.getEntities(BaseTeam.class, id, id);
	}
	@Override
	public List<BaseTeam> getVisibleTeams() {
		return getVisibleTeams.getEntities(BaseTeam.class, id);
	}
	@Override
    public List<Match> getMatches() {
		return getAllDivisionMatches.getEntities(Match.class, this);
	}
}
