/*
 * Builds the printable data tree for one league: header attributes, a Teams list with club
 * contacts, a chronologically ordered Matches list and a ResultTable standings list. The wrapper's
 * getPrintData hands a GetPrintData task to TaskManager and unwraps the PrintDataResult it
 * returns. The task's run method reads the league and its teams directly, reads matches through
 * the getMatches query plus MatchCache, and builds standings from DivisionWrapper. Along the way
 * it calls cacheMe with each taint for the data it reads, and getKey derives the task's key from
 * the league alone.
 */
package modules.cup.wrap;

import common.EntityWrapper;
import common.Util;
import common.cache.Taints;
import common.name.Name;
import common.name.Nameable;
import common.task.CachedTask;
import common.task.Local;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import db.DataSet;
import db.Prepare;
import db.Query;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import modules.EntityFactory;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.League;
import modules.cup.iface.Match;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;

public class LeaguePrintWrapper extends PrintWrapper<League> implements EntityWrapper<League> {
  
  private static final long serialVersionUID = 2290692319020687553L;
  
  /**
   * The league whose data is printed; getEntity returns it and getPrintData passes it to the task.
   */
  private League league;
  
  /**
   * Holds the league plus its cup, taken from the edition at construction, so every formatting
   * call in run uses that one cup.
   */
  @Local
  private static class GetPrintData extends CachedTask {
    private static final long serialVersionUID = 8442774889400463725L;
    
    private League league;
    private Cup cup;
    
    
    public GetPrintData(League league) {
      this.league = league;
      this.cup = league.getEdition().getCup();
    }

    public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception {
      // The root's attributes all use the league's own names; the winBy value read below also
      // decides how each match's score is shaped.
      TreeNode root = new TreeNode("League");
      root.setAttribute("category", league.getLocalCategory().getName().format("<'name'>"));
      root.setAttribute("edition", league.getEdition().getName().format("<'name'>"));
      root.setAttribute("sport", league.getSubCup().getName().format("<'name'>"));
      root.setAttribute("rank", league.getName().format("<'rank'>"));
      root.setAttribute("name", Nameable.format(league, "<*'division_simple'*>"));
      root.setAttribute("shortName", Nameable.format(league, "<*'division_short'*>"));
      RuleTemplate.WinBy winBy = league.getLocalCategory().getRuleTemplate().getWinBy();
      root.setAttribute("winBy", winBy);
      // Club contact data is read per team below, and each club's address also registers its own
      // id-specific taint.
      cacheSession.cacheMe(Taints.general);
      
      cacheSession.cacheMe(Taints.registrationClub);
      SimpleDateFormat df = new SimpleDateFormat("EEEE HH:mm");
      // weekTime and arena are only set when a time alternative exists, so consumers must handle
      // their absence.
      if (league.getTimeAlternative() != null) {
        root.setAttribute("weekTime", df.format(league.getTimeAlternative().getDate()));
        root.setAttribute("arena", Nameable.format(league.getTimeAlternative().getArena(), "<*'arena_simple'*>"));
      }
      
      TreeNode teams = new TreeNode("Teams");
      for (BaseTeam t : league.getTeams()) {
        TreeNode team = new TreeNode("Team");
        team.setAttribute("name", Nameable.format(t, "<*'baseTeam_simple'*>"));
        RegistrationClub rc = t.getRegClub();
        // Teams without a registration club still get a Team node, just with no Contact child.
        if (rc != null) {
          TreeNode contact = new TreeNode("Contact");
          contact.setAttribute("name", rc.getContactName());
          contact.setAttribute("phone", rc.getContactPhone());
          contact.setAttribute("email", rc.getContactEmail());
          EntityAddressWrapper eaw = new EntityAddressWrapper(rc);
          cacheSession.cacheMe(Taints.address_entityId, rc.getId());
          contact.setAttribute("street", eaw.getStreet());
          contact.setAttribute("postal", eaw.getPostal());
          contact.setAttribute("city", eaw.getCity());
          team.addChild(contact);
        }
        teams.addChild(team);
      }
      root.addChild(teams);
      
      cacheSession.cacheMe(Taints.match);
      TreeNode matches = new TreeNode("Matches");
      // Rows come ordered by start time, which the day-change detection below relies on.
      DataSet ds = getMatches.runQuery(league);
      // Day of year is never 0, so the first visible match sets curDay without getting newDay;
      // later, e.g. matches on days 120, 120, 121, only the third is marked newDay.
      int curDay = 0;
      
      while (ds.next()) {
        Match m = (Match)EntityFactory.create(ds);
        // Hidden matches are skipped before curDay is updated, so they never trigger a day break.
        if (m.isHidden()) continue;
        CachedMatch cm = MatchCache.me().getMatch(m.getId());
        TreeNode match = new TreeNode("Match");
        Name mName = m.getName();
        match.setAttribute("id", m.getId());
        match.setAttribute("nr", mName.format("<'nr'>"));
        match.setAttribute("home", Nameable.format(mName, cup, "<*format='source(home)' 'matchActor_simple'*>"));
        match.setAttribute("away", Nameable.format(mName, cup, "<*format='source(away)' 'matchActor_simple'*>"));
        match.setAttribute("homeNation", mName.format("<'home.address.nation.code3'>"));
        match.setAttribute("awayNation", mName.format("<'away.address.nation.code3'>"));
        match.setAttribute("homeColor1", mName.format("<'home.color1'>"));
        match.setAttribute("awayColor1", mName.format("<'away.color1'>"));
        match.setAttribute("homeColor2", mName.format("<'home.color2'>"));
        match.setAttribute("awayColor2", mName.format("<'away.color2'>"));
        match.setAttribute("homeClass", cm.getHomeClass());
        match.setAttribute("awayClass", cm.getAwayClass());
        match.setAttribute("date", Nameable.format(mName, cup, "<'date' format='<*'date_shortformat'*>'>"));
        match.setAttribute("dayName", Nameable.format(mName, cup, "<'date' format='date(EEEE)..up'>"));
        match.setAttribute("time", Nameable.format(mName, cup, "<'date' format='date(HH:mm)'>"));
        match.setAttribute("date_real", Nameable.format(mName, cup, "<'date'>"));
        match.setAttribute("date_day", Nameable.format(mName, cup, "<'date' format='date(EEEE HH:mm,en)'>"));
        // The name's date value must parse as epoch milliseconds, otherwise the Long constructor
        // throws NumberFormatException and the whole task fails.
        long matchDate = new Long(mName.get("date"));
        int doy = Util.createFromMillis(matchDate).get(GregorianCalendar.DAY_OF_YEAR);
        match.setAttribute("doy", "" + doy);
        match.setAttribute("year", "" + Util.createFromMillis(matchDate).get(GregorianCalendar.YEAR));
        if (curDay != doy) {
          if (curDay > 0) match.setAttribute("newDay", "true");
          curDay = doy;
        }
        match.setAttribute("arena", Nameable.format(mName, cup, "<*format='source(arena)' 'arena_short'*>"));
        match.setAttribute("roundRank", m.getRoundRank());
        match.setAttribute("round", m.getRound().rank());
        match.setAttribute("roundName", Nameable.format(m.getRound().getName(), cup, "<*'round_short'*>"));
        match.setAttribute("categoryShort", Nameable.format(mName, cup, "<'category.shortName'>"));
        match.setAttribute("category", Nameable.format(mName, cup, "<'category.name'>"));
        match.setAttribute("divisionShort", Nameable.format(mName, cup,
            "<*format='source(division)' 'division_short'*>"));
        match.setAttribute("division", Nameable.format(mName, cup,
            "<*format='source(division)' 'division_simple'*>"));
        match.setAttribute("divisionRank", mName.format("<'division.rank'>"));
        match.setAttribute("stageName", mName.format("<'stage.name'>"));
        // stage and stageName carry the same value under two attribute names.
        match.setAttribute("stage", mName.format("<'stage.name'>"));
        match.setAttribute("stageRank", mName.format("<'stage.rank'>"));
        // Goal-based leagues take the flat totals from the query's joined result columns; other
        // modes emit one Period node per cached period.
        if (winBy == RuleTemplate.WinBy.goals) {
          match.setAttribute("homeResult", ds.getInt("homeResult"));
          match.setAttribute("awayResult", ds.getInt("awayResult"));
        } else { 
          TreeNode result = new TreeNode("Result");
          match.addChild(result);
          int[] homeResults = cm.getHomePeriodResults();
          int[] awayResults = cm.getAwayPeriodResults();
          // The loop is bounded by the home array, so the away array must have at least as many
          // periods.
          for (int i = 0; i < homeResults.length; i++) {
            TreeNode period = new TreeNode("Period");
            period.setAttribute("homeResult", homeResults[i]);
            period.setAttribute("awayResult", awayResults[i]);
            result.addChild(period);
          }
        }
        // winner and finished appear only on finished matches; unfinished ones carry neither
        // attribute.
        if (m.isFinished()) {
          match.setAttribute("finished", "1");
          match.setAttribute("winner", cm.getWinner());
        }
        matches.addChild(match);
      }
      root.addChild(matches);
      root.addChild(generateResults());
      cacheSession.cacheMe(Taints.results);
      return new PrintDataResult(root);
    }

    /**
     * The key depends only on the league, so the same league yields the same key.
     */
    public Object getKey() {
      return createKey(league);
    }

    /**
     * Produces one Team node per DivisionWrapper table entry, in the order getTeamTable returns
     * them, copying eleven named statistics as strings plus the rank.
     */
    public TreeNode generateResults() {
      TreeNode table = new TreeNode("ResultTable");
      DivisionWrapper wrapper = new DivisionWrapper(league);
      for (ConferenceTeamWrapper team : wrapper.getTeamTable()) {
        TreeNode node = new TreeNode("Team");
        node.setAttribute("name", Nameable.format(team.getTeam().getName(), cup, "<*'baseTeam_simple'*>"));
        for (String key : new String[] { "played", "won", "tied", "lost", "goalsWon", "goalsLost", 
              "points", "im", "periodsWon", "periodsLost", "goalDiff" } ) {
          node.setAttribute(key, team.getString(key));
        }
        node.setAttribute("rank", team.getRank());
        table.addChild(node);
      }
      return table;
    }
  }

  /**
   * Inner-joins each match to both a home-role and an away-role result row, so a match lacking
   * either row is left out; the %d fills the division filter.
   */
  @Prepare
  private static final Query getMatches = new Query(LeaguePrintWrapper.class, 3,
      "SELECT DISTINCT matches.*, mt.startTime, mrHome.goals AS homeResult, mrAway.goals AS awayResult " +
      "FROM cm.entityView_matches AS matches," +
  		"\n\t\t\t\t\t  cash.view_matchTable AS mt," +
			"\n\t\t\t\t\t  cm.rounds AS rounds," +
			"\n\t\t\t\t\t  cash.matchResults AS mrHome," +
			"\n \t\t\t\t\t  cash.matchResults AS mrAway" +
			"\n\tWHERE matches.roundId = rounds.id AND rounds.divisionId = %d AND" +
			"\n\t\t  mrHome.matchId = matches.id AND matches.id = mt.matchId AND" +
			"\n\t\t  mrAway.matchId = matches.id AND mrHome.role = 'home' " +
			"\n\t\t  AND mrAway.role = 'away' ORDER BY mt.startTime\n");
  
  public LeaguePrintWrapper(League league, Cup cup, Edition edition, SubCup subcup) {
    super(league, cup, edition, subcup);
    this.league = league;
  }
  
  /**
   * Derives cup, edition and subcup from the league's local category before delegating.
   */
  public LeaguePrintWrapper(League league) {
    this(league, league.getLocalCategory().getCup(), league.getLocalCategory().getEdition(),
        league.getLocalCategory().getSubCup());
  }
  
  @Override
  public TreeNode getPrintData() {
    // The task is always expected to return a PrintDataResult; any other result type would fail
    // this cast.
    PrintDataResult result = (PrintDataResult)TaskManager.me().run(new GetPrintData(league));
    return result.getTreeNode();
  }

  public League getEntity() {
    return league;
  }
  
}
