/*
 * Wraps one match row from a DataSet as a cached snapshot, and turns its stored scores into result
 * text, period names and formatted team names. The constructor copies each column into a field
 * once, and the getters return those copies. The Match, Edition, SubCup, Stage and RuleTemplate
 * entities are not held. Each one is looked up again from its stored id on every call. Most result
 * methods combine the period score arrays with the rule template's period types and result
 * presentation. Two queries reach the database directly: one reads the live start time and one
 * changes the live flag.
 */
package modules.cup.wrap;

import common.EntityWrapper;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.Context;
import common.name.Format;
import common.name.Name;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Text;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.LastEvent;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.results.iface.Goal.Actor;
import modules.cup.results.impl.Start;
import modules.web.tools.BaptizerTool;

public class CachedMatch implements EntityWrapper<Match> {
	/**
	 * Finds the earliest event time for this match among events of one class id. getLiveStartTime
	 * passes the Start class, so this gives the time the match actually started; the query is
	 * tagged with the results cache taint.
	 */
	@Cached(Taints.results)
	private static final Query query_getLiveStartTime = new Query(CachedMatch.class, 1,
		"SELECT min(time) AS time FROM cm.entityView_events WHERE matchId = %d AND class = %d"
	);
	
	/**
	 * Calls cash.set_live with a literal 0, the match id and the 1/0 flag; it carries the match_id
	 * taint marked with TaintId(0).
	 */
	@Taint(Taints.match_id)
	@TaintId(0)
	private static final Query setLive = new Query(CachedMatch.class, 2,
		"SELECT cash.set_live(0,%d,%d)"
	);

    private static final long serialVersionUID = -6869935806980933170L;

    private int matchId;
    private MatchNumber matchNr;
    private int arenaId;
    private long startTime;
    private boolean finished;
    private boolean live;
    private int homeClass;
    private int awayClass;
    private String homeStatus;
    private int homeId;
    private String awayStatus;
    private int awayId;
    private int homeResult;
    private int[] homePeriodResults;
    private String homeResultState;
    private int awayResult;
    private int[] awayPeriodResults;
    private String awayResultState;
    private int homePoints;
    private int awayPoints;
    private int roundId;
    private int divisionId;
    private int stageId;
    private int editionId;
    private int subCupId;
    private int cupId;
    private int categoryId;
    private int dayIndex;
    private boolean penalties;
    private boolean walkover;
    private int rank;

    public int getHomeClass() {
        return homeClass;
    }
    public int getAwayClass() {
        return awayClass;
    }
    /**
     * Reads every column exactly once, so a CachedMatch shows the row as it was when loaded.
     * finished and live are true only when the column holds exactly 1, while penalties and
     * walkover go through isTrue.
     */
    public CachedMatch(DataSet ds) {
        matchId = ds.getInt("matchId");
        matchNr = new MatchNumber(ds.getString("matchNr"));
        arenaId = ds.getInt("arenaId");
        startTime = ds.getLong("startTime");
        finished = ds.getInt("finished") == 1;
        live = ds.getInt("live") == 1;
        homeClass = ds.getInt("homeClass");
        awayClass = ds.getInt("awayClass");
        homeStatus = ds.getString("homeStatus");
        homeId = ds.getInt("homeId");
        awayStatus = ds.getString("awayStatus");
        awayId = ds.getInt("awayId");
        homeResult = ds.getInt("homeResult");
        homePeriodResults = ds.getIntArray("homePeriodResults");
        homeResultState = ds.getString("homeResultState");
        awayResult = ds.getInt("awayResult");
        awayPeriodResults = ds.getIntArray("awayPeriodResults");
        awayResultState = ds.getString("awayResultState");
        homePoints = ds.getInt("homePoints");
        awayPoints = ds.getInt("awayPoints");
        roundId = ds.getInt("roundId");
        divisionId = ds.getInt("divisionId");
        stageId = ds.getInt("stageId");
        editionId = ds.getInt("editionId");
        subCupId = ds.getInt("subCupId");
        cupId = ds.getInt("cupId");
        categoryId = ds.getInt("categoryId");
        dayIndex = ds.getInt("dayIndex");
        rank = ds.getInt("rank");
        penalties = ds.isTrue("penalties");
        walkover = ds.isTrue("walkover");
    }

    @Override
	public Match getEntity() {
        // The Match is fetched by id on each call rather than stored, so getMatch and getName also
        // do a lookup every time.
        return MatchImpl.SQL.getEntity(matchId);
    }
    
    @SuppressWarnings("unchecked")
	public Match getMatch() {
        return getEntity();
    }

    /**
     * Returns null when neither side's result state is "win", for example in a draw or a match
     * with no result yet.
     */
    public Actor getWinner() {
        if("win".equals(homeResultState)) return Actor.home; 
        if("win".equals(awayResultState)) return Actor.away;
        return null;
    }

    /**
     * Returns null when teamId is neither the home nor the away id.
     */
    public String getResultState(int teamId) {
        if(homeId == teamId)
            return getHomeResultState();
        if(awayId == teamId)
            return getAwayResultState();
        return null;
    }

    public int getMatchId() {
        return matchId;
    }

    public MatchNumber getMatchNr() {
        return matchNr;
    }

    public int getArenaId() {
        return arenaId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return getStartTime() + getDuration();
    }
    
    /**
     * The rule template gives the match length in minutes for this stage's rank, and this turns it
     * into milliseconds; for example, 20 minutes gives 1,200,000 ms, which getEndTime adds to the
     * start time.
     */
    public long getDuration() {
        return 60000 * getRuleTemplate().getMatchLengths().getForStage(getStage().getRank()); 
    }
    
    public boolean isFinished() {
        return finished;
    }
    
    public boolean isLive() {
        return live;
    }
    
    public String getHomeStatus() {
        return homeStatus;
    }

    public int getHomeId() {
        return homeId;
    }

    public String getAwayStatus() {
        return awayStatus;
    }

    public int getAwayId() {
        return awayId;
    }

    public int getHomeResult() {
        return homeResult;
    }

    public int[] getHomePeriodResults() {
        return homePeriodResults;
    }
    
    public String getHomeResultState() {
        return homeResultState;
    }

    public int getAwayResult() {
        return awayResult;
    }

    public int[] getAwayPeriodResults() {
        return awayPeriodResults;
    }
    
    public String getAwayResultState() {
        return awayResultState;
    }

    public int getRoundId() {
        return roundId;
    }

    public int getDivisionId() {
        return divisionId;
    }

    public int getStageId() {
        return stageId;
    }

    public int getEditionId() {
        return editionId;
    }
    public Edition getEdition() {
    	return (Edition) EditionImpl.SQL.getEntity(getEditionId());
    }

    public int getSubCupId() {
        return subCupId;
    }
    
    public SubCup getSubCup() {
    	return (SubCup) SubCupImpl.SQL.getEntity(getSubCupId());
    }

    public int getCupId() {
        return cupId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Any actor that is not home, null included, gets the away result.
     */
    public int getResult(Actor actor) {
        if(actor == Actor.home)
            return homeResult;
        else
            return awayResult;
    }

    /**
     * A period past the end of the array gives 0 instead of an index error; for example, with home
     * periods [2, 1], asking for period 2 returns 0.
     */
    public int getResult(Actor actor, int period) {
        if(actor == Actor.home) {
            if (homePeriodResults.length > period)
                return homePeriodResults[period];
            else
                return 0;
        }
        else {
            if (awayPeriodResults.length > period)
                return awayPeriodResults[period];
            else
                return 0;
        }
    }

    /**
     * Adds the periods at indexes up to and including periodCount whose type is period, or that
     * lie beyond the type list. For example, with types [period, period], periodCount 2 and scores
     * [1, 2, 4, 5], indexes 0, 1 and 2 are summed to give 7, and index 3 is skipped.
     */
    public int getOrdinaryResult(Actor actor) {
    	RuleTemplate rt = getRuleTemplate();
        List<RuleTemplate.PeriodTypes> periodTypes = rt.getPeriodTypes();
        int periodCount = rt.getPeriodCount();
        int result = 0;
        int[] periodResults = ((actor == Actor.home)? homePeriodResults: awayPeriodResults);
        for (int i = 0; i < periodResults.length; i++) {
            if (i <= periodCount){
                if (i >= periodTypes.size()){
                    result += periodResults[i];                    
                }
                else if (periodTypes.get(i) == RuleTemplate.PeriodTypes.period){
                    result += periodResults[i];
                }
            }
        }       
        return result;
    }

    /**
     * Adds every index from periodCount upward, plus any earlier index whose known type is not
     * period. With types [period, period], periodCount 2 and scores [1, 2, 4, 5], this gives 4 + 5
     * = 9.
     */
    public int getPenaltiesResult(Actor actor) {
    	RuleTemplate rt = getRuleTemplate();
        List<RuleTemplate.PeriodTypes> periodTypes = rt.getPeriodTypes();
        int periodCount = rt.getPeriodCount();
        int result = 0;
        int[] periodResults = ((actor == Actor.home)? homePeriodResults: awayPeriodResults);
        for (int i = 0; i < periodResults.length; i++) {
            if (i >= periodCount) {
                result += periodResults[i];
            } else if (i < periodTypes.size()) {
                if (periodTypes.get(i) != RuleTemplate.PeriodTypes.period) {
                    result += periodResults[i];
                }
            }
        }       
        return result;
    }

    /**
     * Equality and hash both rest on matchId alone, so two snapshots of the same match loaded at
     * different times count as equal in sets and maps.
     */
    @Override
    public int hashCode() {
        return matchId;
    }

    @Override
    public boolean equals(Object object) {
        if(object instanceof CachedMatch)
            return ((CachedMatch) object).matchId == matchId;
        return false;
    }

    public Name getName() {
    	Match m = getMatch();
    	return m.getName();
    }

    /**
     * In HTML mode the larger score is bolded and a tie gets no bold; for example, 3 and 1 give
     * "<b>3</b> - 1", while plain mode gives "3 - 1".
     */
    private static String getResultText(int homeRes, int awayRes, boolean html) {
        if(html) {
        	if (homeRes != awayRes) {
	            if (homeRes > awayRes) {
	                return "<b>" + homeRes + "</b> - " + awayRes;
            	}
            	else {
	                return homeRes + " - <b>" + awayRes + "</b>";
            	}
            }
            else
	            return homeRes + " - " + awayRes;
        }
        else
            return homeRes + " - " + awayRes;
    }

    /**
     * Applies the same bolding rule as the score text, but to homePoints and awayPoints.
     */
    private String getPointsText(RuleTemplate rt, boolean html) {
        if (html) {
        	if (homePoints != awayPoints) {
	            if (homePoints > awayPoints) {
	                return "<b>" + homePoints + "</b> - " + awayPoints;
            	}
            	else {
	                return homePoints + " - <b>" + awayPoints + "</b>";
            	}
        	}
        	else
	            return homePoints + " - " + awayPoints;
        }
        else
            return homePoints + " - " + awayPoints;
    }

    /**
     * Joins per-period scores with " / ". A period is shown when it lies beyond the type list,
     * when its type is period, or when either side scored in it, so an extra period that ended 0-0
     * drops out. It indexes the away array with the home array's length, so the two arrays must be
     * at least that long.
     */
    private String getSetsText(RuleTemplate rt, boolean html) {
        String text = "";
        final int top = getHomePeriodResults().length;
        List<RuleTemplate.PeriodTypes> types = rt.getPeriodTypes();
        for (int i = 0; i < top; i++) {
            int homeRes = getHomePeriodResults()[i];
            int awayRes = getAwayPeriodResults()[i];
            // For example, with types [period, period, X] and home [2, 1, 0] against away [1, 1,
            // 0], this gives "2 - 1 / 1 - 1".
            if (types.size() <= i || types.get(i) == RuleTemplate.PeriodTypes.period ||
                    (homeRes != 0 || awayRes != 0)) {
                if (i > 0)
                    text += " / ";
                
                text += getResultText(homeRes, awayRes, html);
            }
        }
        return text;
    }

    public String getResultText(RuleTemplate rt, boolean html) {
        String text = "";
        // A match that is neither live nor finished yields the empty string, whatever the
        // presentation is.
        if(isLive() || isFinished()) {
            switch (rt.getResultPresentation()) {
                case Result:
                    text = getResultText(getHomeResult(), getAwayResult(), html);
                    break;
                case Points:
                    text = getPointsText(rt, html);
                    break;
                case ResultsPerSet:
                    text = getSetsText(rt, html);
                    break;
                case PointsAndSets:
                    text = getPointsText(rt, html) + " (" + getSetsText(rt, html) + ")";
                    break;
                case ResultAndSets:
                    text = getResultText(getHomeResult(), getAwayResult(), html) + " (" + getSetsText(rt, html) + ")";
                    break;
            }
        }
        // A running match is marked by parentheses, for example "(2 - 1)"; once finished, the bare
        // text is returned.
        if(isLive() && !isFinished()) {
            text = "(" + text + ")";
        }
        return text;
    }

    /**
     * Uses the same visibility test as getSetsText and returns the index of the first period that
     * would be hidden. If none is hidden, it returns the array length; with the example above,
     * that gives 2.
     */
    public int getPeriodCount() {
        final int top = getHomePeriodResults().length;
        List<RuleTemplate.PeriodTypes> types = getRuleTemplate().getPeriodTypes();
        for (int i = 0; i < top; i++) {
            int homeRes = getHomePeriodResults()[i];
            int awayRes = getAwayPeriodResults()[i];
            if (types.size() <= i || types.get(i) == RuleTemplate.PeriodTypes.period ||
                    (homeRes != 0 || awayRes != 0)) {
            }
            else
                return i;
        }
        return top;
    }

    /**
     * Counts the leading run of period types; for example, [period, period, X, period] gives 2.
     */
    public int getOrdinaryPeriodCount() {
        List<RuleTemplate.PeriodTypes> types = getRuleTemplate().getPeriodTypes();
        for (int i = 0; i < types.size(); i++)
            if (types.get(i) != RuleTemplate.PeriodTypes.period)
                return i; 
        return types.size();
    }

    /**
     * Builds translated labels: one ordinary period gives "Period 1" and penalties, two give both
     * halves and penalties, and any other count gives numbered periods and penalties. A count of 0
     * leaves only the penalties label.
     */
    public List<Text> getPeriodNames() {
        List<Text> names = new ArrayList<Text>();
        int periodCount = getOrdinaryPeriodCount();
        if (periodCount == 1) {
            names.add(BaptizerTool.simpleText("Web.Results.Period.Period", new int[]{1}));
            names.add(Name.translate("Web.Results.Period.Penalties"));
        } else if (periodCount == 2) {
            names.add(Name.translate("Web.Results.Period.FirstHalf"));
            names.add(Name.translate("Web.Results.Period.SecondHalf"));
            names.add(Name.translate("Web.Results.Period.Penalties"));
        } 
        else {
            for (int i = 0; i < periodCount; i++)
                names.add(BaptizerTool.simpleText("Web.Results.Period.Period", new int[]{i+1}));
            names.add(Name.translate("Web.Results.Period.Penalties"));
        }
        return names;
    }

    public String getResultText() {
        return getResultText(getRuleTemplate(), false);
    }
    
    public String getResultText(boolean html) {
    	return getResultText(getRuleTemplate(), html);
    }
    
    /**
     * Resolved from the category, edition and sub-cup ids on every call, so methods that call this
     * more than once repeat the lookup.
     */
    public RuleTemplate getRuleTemplate() {
    	return RuleTemplateImpl.get.getEntity(categoryId, editionId, subCupId);
    }
    /**
     * Builds the home side's display name from the match name and a cup-specific format string
     * chosen by the template's hide-table-results flag and by link.
     */
    public String getFormattedHomeName(boolean link) {
        boolean hidePlacements =
        	getRuleTemplate().getHideTableResults();
        String format = null;
        
        // For a team in an individual sport with fewer than three players, the player names are
        // returned directly, and no format is applied.
        if (homeClass == EntityFactory.lookupClassId(TeamImpl.class)) {
        	if (getSubCup().getSport().isIndividual()) {
    	    	TeamImpl t = EntityFactory.get(homeId, TeamImpl.class);
    	    	if (t.getPlayers().size() < 3) {
    	    		return t.getName().get("players");
    	    	}
        	}
        }
        
        if (hidePlacements) {
        	if (link) {
        		format = "<*'matchActor_color_link' format='source(home)'*>";
        	} else {
        		format = "<*'matchActor_color' format='source(home)'*>";
        	}
        } else {
        	if (link) {
        		format = "<*'matchActor_short_link' format='source(home)'*>";
        	} else {
        		format = "<*'matchActor_short' format='source(home)'*>";
        	}
        }
        
        // The cup's Format object gets the request language when the context has one, and it then
        // expands the format placeholder before the match name is formatted with it.
        Format formats = ((Cup)EntityFactory.get(getCupId(), CupImpl.class)).getFormats();
        if (Context.getContext().getLanguage().isPresent())
        	formats.setLang(Context.getContext().getLanguage().get());
        
        format = formats.format(format);
        
        String name = getName().format(format);
        return name;
    }
    /**
     * Works like getFormattedHomeName, using the away class, the away id and source(away).
     */
    public String getFormattedAwayName(boolean link) {
    	boolean hidePlacements =
        	getRuleTemplate().getHideTableResults();
        String format = null;
        if (awayClass == EntityFactory.lookupClassId(TeamImpl.class)) {
	    	if (getSubCup().getSport().isIndividual()) {
		    	TeamImpl t = EntityFactory.get(awayId, TeamImpl.class);
		    	if (t.getPlayers().size() < 3) {
		    		return t.getName().get("players");
		    	}
	    	}
        }
        if (hidePlacements) {
            if (link)
                format = "<*'matchActor_color_link' format='source(away)'*>";
            else
                format = "<*'matchActor_color' format='source(away)'*>";
        } else {
            if (link)
                format = "<*'matchActor_short_link' format='source(away)'*>";
            else
                format = "<*'matchActor_short' format='source(away)'*>";
        }
        
        Format formats = ((Cup)EntityFactory.get(getCupId(), CupImpl.class)).getFormats();
        if (Context.getContext().getLanguage().isPresent())
        	formats.setLang(Context.getContext().getLanguage().get());
        
        format = formats.format(format);
        
        String name = getName().format(format);
        return name;
    }
	/**
	 * Prefers the earliest recorded Start event time. If there is no row, or the time is not
	 * positive, it falls back to the scheduled start time.
	 */
	public long getLiveStartTime() {
		DataSet ds = query_getLiveStartTime.runQuery(matchId, Start.class);
		if (ds.next()) {
			long time = ds.getLong("time");
			if (time > 0) return time;
		}
		
		return getStartTime();
	}
	public int getDayIndex() {
		return dayIndex;
	}
	
	/**
	 * True only for the Points and PointsAndSets presentations, the two whose text includes match
	 * points.
	 */
	public boolean showMatchPoints() {
		RuleTemplate.ResultPresentations pres = getRuleTemplate().getResultPresentation();
		return pres == RuleTemplate.ResultPresentations.Points || pres == RuleTemplate.ResultPresentations.PointsAndSets;
	} 
	
	public int getHomePoints() {
		return homePoints;
	}
	public int getAwayPoints() {
		return awayPoints;
	}
	public LastEvent getLastEvent() {
		return LastEvent.getLastEvent(matchId);
	}
	public int getRank() {
		return rank;
	}
	
	public boolean isPenalties() {
		return penalties;
	}
	public boolean isWalkover() {
		return walkover;
	}
	/**
	 * Sets the live state of the current match.
	 * @param selection true to mark the match as live
	 */
	@SuppressWarnings("boxing")
	public void setLive(boolean selection) {
		// Only the database is updated; this object's live field keeps the value read when it was
		// built.
		setLive.runQuery(matchId, selection ? 1 : 0);
	}
	public boolean isPlayoff() {
		// The division is looked up by id on each call, and the match counts as a playoff only if
		// that division is a Playoff.
		return DivisionImpl.byId(divisionId) instanceof Playoff;
	}
	/**
	 * Method to check if the match is tieable or not.
	 * @return true if the match is tieable 
	 */
	public boolean canTie() {
		RuleTemplate rt = getRuleTemplate();
		// Tieable when a loss and a small loss, or a win and a small win, give the same points:
		return rt.getPointsLoss() == rt.getPointsSmallLoss() || rt.getPointsWin() == rt.getPointsSmallWin();
	}
	public boolean registerCards() {
		RuleTemplate rt = getRuleTemplate();
		return rt.registerCards();
	}
	public boolean registerGreenCards() {
		RuleTemplate rt = getRuleTemplate();
		return rt.registerCards();
	}
	public boolean registerAssists() {
		RuleTemplate rt = getRuleTemplate();
		return rt.registerAssists();
	}

    /**
     * Returns null when the id belongs to neither side.
     */
    public Actor getActor(int id) {
    	if(getHomeId() == id)
    		return Actor.home;
    	if(getAwayId() == id)
    		return Actor.away;
    	return null;
    }
    
    public Stage getStage() {
    	return (Stage) EntityFactory.get(stageId, StageImpl.class);
    }
    
    public Division getDivision() {
    	return EntityFactory.get(divisionId);
    }
	
	/**
	 * Gives the same millisecond value as getDuration, multiplied in a different order.
	 */
	public long getMatchLength() {
	   	return getRuleTemplate().getMatchLengths().getForStage(getStage().getRank()) * 60 * 1000;
	}
}
