/*
 * Builds a print data tree for a list of matches: a "Matches" root with one "Match" child per
 * match, in list order. Each child carries names, dates, arena, category and stage details,
 * referees, confirmed suspensions, results and, for team actors, player and leader lists. The
 * wrapper keeps the matches, an optional title and the cup, and each getPrintData call hands them
 * to a GetPrintData task run through TaskManager, then unwraps the PrintDataResult. Much of the
 * detail comes from MatchCache; for a match with no cache entry, home and away names fall back to
 * name formatting, and results, ids, classes and team lists are left out.
 */
package modules.cup.wrap;

import common.Util;
import common.cache.Taints;
import common.name.Name;
import common.name.Nameable;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.iface.Teamleader;
import modules.cup.iface.TournamentPenalty;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.results.iface.Goal;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;

/**
 * Keeps its own references to the matches and cup passed to the superclass so that each
 * getPrintData call can build a task from them; title starts null unless a constructor or setTitle
 * sets it.
 */
public class MatchesPrintWrapper  extends PrintWrapper<Match> implements Serializable {
  private static final long serialVersionUID = 22900687553L;
  private List<Match> matches;
  private String title;
  private Cup cup;

  /**
   * Task holding the matches, title and cup it needs to build the tree; getKey combines title and
   * matches, so runs with equal inputs share one key.
   */
  @LocalWhenDeveloping
  private static class GetPrintData extends CachedTask {
    private static final long serialVersionUID = 842460L;

    private List<Match> matches;
    private String title;
    private Cup cup;
    public GetPrintData(List<Match> matches, String title, Cup cup) {
      this.matches = matches;
      this.title = title;
      this.cup = cup;
    }

    /**
     * Registers the general, match, schedule and registration club taints on the session before
     * reading any data, then walks the matches once and returns the finished root.
     */
    public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception {
      TreeNode root = new TreeNode("Matches");
      // A null title leaves the attribute off rather than writing an empty value.
      if(title != null)
        root.setAttribute("title", title);

      cacheSession.cacheMe(Taints.general);
      cacheSession.cacheMe(Taints.match);
      cacheSession.cacheMe(Taints.schedule);
      cacheSession.cacheMe(Taints.registrationClub);

      // An empty list returns a root with at most a title and no winBy. Otherwise winBy is read
      // only from the first match's rule template and then used for every match, including the
      // results branch below.
      if(!matches.isEmpty()) {
        RuleTemplate.WinBy winBy = matches.get(0).getRound()
          .getDivision().getLocalCategory().getRuleTemplate().getWinBy();
        root.setAttribute("winBy", winBy);

        for(Match m : matches) {
          // cm is null when the cache has no entry for this id; every attribute that reads cm is
          // guarded by that check.
          CachedMatch cm = MatchCache.me().getMatch(m.getId());
          TreeNode match = new TreeNode("Match");
          Round round = m.getRound();
          Division division = round.getDivision();
          LocalCategory lcat = division.getLocalCategory();


          // Only hidden matches get the flag; visible matches carry no "hidden" attribute at all.
          if(m.isHidden())
            match.setAttribute("hidden", 1);

          Name mName = m.getName();

          match.setAttribute("id", m.getId());
          match.setAttribute("nr", mName.format("<'nr'>"));

          // A cached match supplies its own formatted names; otherwise the name patterns resolve
          // the home and away sources against the cup.
          if(cm != null) {
            match.setAttribute("home", cm.getFormattedHomeName(false));
            match.setAttribute("away", cm.getFormattedAwayName(false));
          }else {
            match.setAttribute("home", Nameable.format(mName, cup, "<*format='source(home)' 'matchActor_short'*>"));
            match.setAttribute("away", Nameable.format(mName, cup, "<*format='source(away)' 'matchActor_short'*>"));
          }
          match.setAttribute("homeNation", mName.format("<'home.address.nation.code3'>"));
          match.setAttribute("awayNation", mName.format("<'away.address.nation.code3'>"));

          match.setAttribute("homeColor1", mName.format("<'home.color1'>"));
          match.setAttribute("awayColor1", mName.format("<'away.color1'>"));
          match.setAttribute("homeColor2", mName.format("<'home.color2'>"));
          match.setAttribute("awayColor2", mName.format("<'away.color2'>"));


          // Each of these four attributes is written only for cached matches, so consumers must
          // accept their absence.
          if(cm != null)
            match.setAttribute("homeClass", cm.getHomeClass());
          if(cm != null)
            match.setAttribute("awayClass", cm.getAwayClass());
          if(cm != null)
            match.setAttribute("homeId", cm.getHomeId());
          if(cm != null)
            match.setAttribute("awayId", cm.getAwayId());

          // The dayName and date_day variants here are fixed to the sv locale; the loop below adds
          // one pair per language.
          match.setAttribute("date", Nameable.format(mName, cup, "<'date' format='<*'date_shortformat'*>'>"));
          match.setAttribute("day", Nameable.format(mName, cup, "<'date' format='date(dd)'>"));
          match.setAttribute("month", Nameable.format(mName, cup, "<'date' format='date(MM)'>"));
          match.setAttribute("dayName", Nameable.format(mName, cup, "<'date' format='date(EEEE,sv)'>"));
          match.setAttribute("date_day", Nameable.format(mName, cup, "<'date' format='date(EEEE HH:mm,sv)'>"));


          // For every language returned by LanguageImpl.getAll, the language code is appended both
          // to the attribute name and to the date locale; a code "en" gives dayName_en and
          // date_day_en.
          for(Language l : LanguageImpl.getAll.getEntities(Language.class)) {
            match.setAttribute("dayName_" + l.getCode(), Nameable.format(mName, cup, "<'date' format='date(EEEE,"+l.getCode()+")..up'>"));
            match.setAttribute("date_day_" + l.getCode(), Nameable.format(mName, cup, "<'date' format='date(EEEE HH:mm,"+l.getCode()+")..up'>"));
          }

          match.setAttribute("time", Nameable.format(mName, cup, "<'date' format='date(HH:mm)'>"));
          match.setAttribute("date_real", Nameable.format(mName, cup, "<'date'>"));

          // Only a positive millisecond value adds doy, year and dayIndex; zero or a negative
          // value leaves all three out. The timestamp is turned into a Calendar twice, once for
          // the day of year and once for the year.
          long matchDate = Util.toLong(mName.get("date"));
          if(matchDate > 0) {
            int doy = Util.createFromMillis(matchDate).get(Calendar.DAY_OF_YEAR);
            match.setAttribute("doy", ""+doy);
            match.setAttribute("year", ""+Util.createFromMillis(matchDate).get(Calendar.YEAR));
            match.setAttribute("dayIndex", mName.format("<'dayIndex'>"));
          }

          match.setAttribute("arena", Nameable.format(mName, cup, "<*format='source(arena)' 'arena_short'*>"));

          if(cm != null)
            match.setAttribute("arenaId", cm.getArenaId());
          match.setAttribute("arenaLft", mName.format("<'arena.lft'>"));
          match.setAttribute("area", mName.format("<'arena.area.id'>"));
          match.setAttribute("areaName", mName.format("<'arena.area.name'>"));

          // Sets arenaId again as a String built by concatenation, replacing the value set a few
          // lines above for the same cached match.
          if(cm != null)
            match.setAttribute("arenaId", "" + cm.getArenaId());
          // roundRank comes from the match itself, while round is the rank of the match's round.
          match.setAttribute("roundRank", m.getRoundRank());
          match.setAttribute("round", m.getRound().rank());
          match.setAttribute("roundName", Nameable.format(m.getRound().getName(), cup, "<*'round_short'*>"));
          match.setAttribute("categoryShort", Nameable.format(mName, cup, "<'category.shortName'>"));
          match.setAttribute("category", Nameable.format(mName, cup, "<'category.name'>"));
          match.setAttribute("divisionShort", Nameable.format(mName, cup, "<*format='source(division)' 'division_short'*>"));
          match.setAttribute("division", Nameable.format(mName, cup, "<*format='source(division)' 'division_simple'*>"));
          match.setAttribute("stageType", Nameable.format(mName, cup, "<'division.stage.type'>"));
          match.setAttribute("divisionType", Nameable.format(mName, cup, "<'division.stageType'>"));
          match.setAttribute("stage", mName.format("<'stage.name'>"));
          match.setAttribute("stageName", mName.format("<'stage.name'>"));
          match.setAttribute("stageRank", mName.format("<'stage.rank'>"));

          // Penalties are flagged only for cached playoff matches; the attribute is absent in
          // every other case.
          if(cm != null && cm.isPlayoff())
            match.setAttribute("showPenalties", "true");

          // Period lengths come from the rule template for the local category's stage, not for the
          // match's own stage.
          match.setAttribute("periodLengths",  lcat.getRuleTemplate().getMatchPeriodLength(lcat.getStage()));

          // The Referees node is added only when at least one referee exists; each position is
          // looked up for this match, with None as the default.
          List<Referee> referees = RefereeImpl.getReferees(m.getId());
          if(!referees.isEmpty()) {
            TreeNode refNode = match.addChild("Referees");
            for(Referee r : referees){
              TreeNode referee = refNode.addChild("Referee");
              referee.setAttribute("name", r.getName().get("name"));
              referee.setAttribute("lastName", r.getName().format("<'lastName'>"));
              referee.setAttribute("firstName", r.getName().format("<'firstName'>"));
              referee.setAttribute("phoneNr", r.getPhone());
              referee.setAttribute("refereeNr", r.getRefereeNr());
              referee.setAttribute("groupNr", r.getGroupNr());
              // Referee.RefereePositions.None is the fallback passed when the referee has no
              // position recorded for this match.
              referee.setAttribute("position", r.getPosition(m, Referee.RefereePositions.None).description());
            }
          }

          // Home penalties are written before away penalties, and each Suspension states its side
          // in "actor"; the node is left out when both lists are empty.
          List<TournamentPenalty> htps = TournamentPenaltyImpl.getConfirmedPenalties(m, Goal.Actor.home);
          List<TournamentPenalty> atps = TournamentPenaltyImpl.getConfirmedPenalties(m, Goal.Actor.away);
          if(!htps.isEmpty() || !atps.isEmpty()) {
            TreeNode suspensions = match.addChild("Suspensions");
            for(TournamentPenalty penalty : htps) {
              TreeNode suspension = suspensions.addChild("Suspension");
              suspension.setAttribute("shirtNr", ""+penalty.getShirtNbr());
              suspension.setAttribute("name", penalty.getName().format("<'card.player.name'>"));
              suspension.setAttribute("actor", "home");
            }
            for(TournamentPenalty penalty : atps) {
              TreeNode suspension = suspensions.addChild("Suspension");
              suspension.setAttribute("shirtNr", ""+penalty.getShirtNbr());
              suspension.setAttribute("name", penalty.getName().format("<'card.player.name'>"));
              suspension.setAttribute("actor", "away");
            }
          }

          // The flag is written only when green cards are registered; nothing is written when they
          // are not.
          if(lcat.getRuleTemplate().registerGreenCards())
            match.setAttribute("registerGreenCards", "true");

          // results come from the match cache, so they are skipped for uncached matches
          if(cm != null && !m.isHidden() && !lcat.getRuleTemplate().getHideMatchResults()) {
            // Goal-based matches get flat homeResult and awayResult attributes; any other winBy
            // gets a Result node with one Period per entry.
            if(winBy == RuleTemplate.WinBy.goals) {
              match.setAttribute("homeResult", cm.getHomeResult());
              match.setAttribute("awayResult", cm.getAwayResult());
            }
            else {

              TreeNode result = new TreeNode("Result");
              match.addChild(result);

              int[] homeResults = cm.getHomePeriodResults();
              int[] awayResults = cm.getAwayPeriodResults();

              // Loops over the home array and reads the away array at the same index, so
              // awayResults needs at least as many entries. Home {2,1} and away {0,3} give two
              // Periods: 2-0 and 1-3.
              for(int i = 0; i < homeResults.length; i++) {

                TreeNode period = new TreeNode("Period");
                period.setAttribute("homeResult", homeResults[i]);
                period.setAttribute("awayResult", awayResults[i]);
                result.addChild(period);
              }
            }
          }

          if(cm != null) {
            // A winner is shown only for finished matches whose rule template does not hide
            // results, even though the match is cached.
            if(m.isFinished() && !lcat.getRuleTemplate().getHideMatchResults()) {
              match.setAttribute("finished", "1");
              match.setAttribute("winner", cm.getWinner());
            }
            // "ready" means both actors are real teams, checked by comparing each cached class id
            // with the id looked up for TeamImpl.
            if(cm.getHomeClass() == EntityFactory.lookupClassId(TeamImpl.class) &&
              cm.getAwayClass() == EntityFactory.lookupClassId(TeamImpl.class))
              match.setAttribute("ready", "1");
          }

          // Players are listed with name, shirt number and birth date. The HomeLeaders node is
          // always added with the players, even when no teamleader has the Leader role; other
          // roles are skipped.
          if(cm != null && cm.getHomeClass() == EntityFactory.lookupClassId(TeamImpl.class)) {
            TreeNode teamNode = match.addChild("HomePlayers");
            List<Player> players = PlayerImpl.getPlayers(cm.getHomeId());
            for(Player p : players) {
              String birthDate = p.getBirthDate();
              String name = p.getName().get("name");
              Integer nbr = p.getShirtNr();
              TreeNode player = teamNode.addChild("Player");
              player.setAttribute("name", name);
              player.setAttribute("nbr", nbr);
              player.setAttribute("birthDate", birthDate);
            }
            teamNode = match.addChild("HomeLeaders");
            List<Teamleader> leaders = TeamleaderImpl.getTeamleaders(cm.getHomeId());
            for(Teamleader leader : leaders)
              if(Util.equals(leader.getRole(), TeamTeamleaderSubFormImpl.TeamLeaderRoles.Leader)) {
                TreeNode leaderNode = teamNode.addChild("Leader");
                leaderNode.setAttribute("name", leader.getNameString());
              }
          }

          // Mirrors the home branch for the away team, using the away id and away class.
          if(cm != null && cm.getAwayClass() == EntityFactory.lookupClassId(TeamImpl.class)) {
            TreeNode teamNode = match.addChild("AwayPlayers");
            List<Player> players = PlayerImpl.getPlayers(cm.getAwayId());
            for(Player p : players) {
              String birthDate = p.getBirthDate();
              String name = p.getName().get("name");
              Integer nbr = p.getShirtNr();
              TreeNode player = teamNode.addChild("Player");
              player.setAttribute("name", name);
              player.setAttribute("nbr", nbr);
              player.setAttribute("birthDate", birthDate);
            }
            teamNode = match.addChild("AwayLeaders");
            List<Teamleader> leaders = TeamleaderImpl.getTeamleaders(cm.getAwayId());
            for(Teamleader leader : leaders)
              if(Util.equals(leader.getRole(), TeamTeamleaderSubFormImpl.TeamLeaderRoles.Leader)) {
                TreeNode leaderNode = teamNode.addChild("Leader");
                leaderNode.setAttribute("name", leader.getNameString());
              }

          }


          root.addChild(match);
        }

      }
      // Returns the root wrapped in a PrintDataResult; getPrintData unwraps it with getTreeNode.
      return new PrintDataResult(root);
    }

    /**
     * Including the title only when it is non-null gives the same list two different keys
     * depending on whether a title is set.
     */
    public Object getKey() {
      if(title == null)
        return createKey(matches);
      else
        return createKey(title, matches);
    }
  }

  /**
   * Print-menu style constructor that wraps a single item. The item must be a Match or the cast
   * throws, and edition and sc are ignored.
   */
  public MatchesPrintWrapper(Object item, Cup cup, Edition edition, SubCup sc) {
    this(Collections.singletonList((Match)item), cup);
  }

  /**
   * Passes null edition and subcup to the superclass; title is stored for the task and its key.
   */
  public MatchesPrintWrapper(String title, List<Match> matches, Cup cup) {
    super(matches, cup, null, null);
    this.title = title;
    this.matches = matches;
    this.cup = cup;
  }

  public MatchesPrintWrapper(List<Match> matches, Cup cup) {
    super(matches, cup, null, null);
    this.matches = matches;
    this.cup = cup;
  }

  /**
   * Takes effect from the next getPrintData call, since each call builds a new task from the
   * current fields.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Builds a fresh task on every call; any reuse of an earlier result goes through TaskManager and
   * the task's key.
   */
  public TreeNode getPrintData() {
    PrintDataResult result = (PrintDataResult)TaskManager.me().run(new GetPrintData(matches, title, cup));
    return result.getTreeNode();
  }

  /**
   * When a caller's session is given, the result's cache session is merged into it, so an outer
   * cached task picks up the taints registered here. A null session skips the merge.
   */
  public TreeNode getPrintData(TaskCacheSession cs) {
    PrintDataResult result = (PrintDataResult)TaskManager.me().run(new GetPrintData(matches, title, cup));
    if(cs != null)
      cs.cacheMe(result.cacheSession);
    return result.getTreeNode();
  }

}
