/*
 * Builds print data for a playoff: a "Playoff" root with category, edition, sport, names and
 * winBy, a "Teams" node listing each team, and the matches tree produced by MatchesPrintWrapper.
 * getPrintData runs a GetPrintData task through TaskManager. That task passes its own cache
 * session to the nested MatchesPrintWrapper.getPrintData call, so the match task's taints are
 * recorded on the playoff task as well.
 */
package modules.cup.wrap;

import common.EntityWrapper;
import common.cache.Taints;
import common.name.Nameable;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import java.util.List;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;
import modules.schedule.impl.ConferenceAreaWrapper;

/**
 * The playoff is also returned by getEntity; cup, edition and subcup are passed to the superclass.
 */
public class PlayoffPrintWrapper  extends PrintWrapper<Playoff> implements EntityWrapper<Playoff> {
  private static final long serialVersionUID = 2290692310287553L;
  private Playoff playoff;

  @LocalWhenDeveloping
  private static class GetPrintData extends CachedTask {
    private static final long serialVersionUID = 8447480463620L;

    private Playoff playoff;
    private Cup cup;

    public GetPrintData(Playoff playoff) {
      this.playoff = playoff;
      // The cup is resolved once, through the edition, when the task is created and is then used
      // for every name format in run.
      this.cup = playoff.getEdition().getCup();
    }

    public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception {
      TreeNode root = new TreeNode("Playoff");

      cacheSession.cacheMe(Taints.general);

      root.setAttribute("categoryGender", playoff.getLocalCategory().getGender().toString());
      root.setAttribute("categoryAge", playoff.getLocalCategory().getAge());
      root.setAttribute("category", playoff.getLocalCategory().getName().format("<'shortName'>"));
      root.setAttribute("edition", playoff.getEdition().getName().format("<'name'>"));
      root.setAttribute("sport", playoff.getSubCup().getName().format("<'name'>"));
      root.setAttribute("name", Nameable.format(playoff, cup, "<*'division_simple'*>"));
      root.setAttribute("shortName", Nameable.format(playoff, cup, "<*'division_short'*>"));
      // winBy is read from the local category's rule template and written to the root; the nested
      // matches tree writes its own winBy from its first match.
      RuleTemplate.WinBy winBy = playoff.getLocalCategory().getRuleTemplate().getWinBy();
      root.setAttribute("winBy", winBy);

      cacheSession.cacheMe(Taints.registrationClub);
      TreeNode teams = new TreeNode("Teams");
      for(BaseTeam t : playoff.getTeams()) {
        TreeNode team = new TreeNode("Team");
        team.setAttribute("name", Nameable.format(t, cup, "<*'baseTeam_simple'*>"));
        team.setAttribute("id", t.getId());

        // An area is added only when the cup uses the lodging schedule module and the team is a
        // PseudoTeam. Its pseudo division is cast to Conference, and nothing is written when no
        // area is found.
        if(cup.uses(Cup.Modules.lodgingSchedule) && t instanceof PseudoTeam) {
          PseudoTeam pt = (PseudoTeam)t;
          ConferenceAreaWrapper caw = new ConferenceAreaWrapper((Conference)pt.getPseudoDivision());
          if(caw.getArea() != null)
            team.setAttribute("area", caw.getArea().getName().get("name"));
        }

        // The Contact node appears only for teams with a registration club; an address taint keyed
        // by the club's id is registered before the address is read.
        if(t.getRegClub() != null) {
          RegistrationClub rc = t.getRegClub();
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

      // The match and player taints are registered here, and the session is handed to the nested
      // wrapper so that its cache session is merged into this one.
      List<Match> matchList = playoff.getMatches();
      cacheSession.cacheMe(Taints.match);
      cacheSession.cacheMe(Taints.player);
      MatchesPrintWrapper mpw = new MatchesPrintWrapper(matchList, playoff.getEdition().getCup());
      TreeNode matches = mpw.getPrintData(cacheSession);
      root.addChild(matches);

      return new PrintDataResult(root);
    }

    /**
     * The key is the playoff alone, so every run for the same playoff shares one key.
     */
    public Object getKey() {
      return createKey(playoff);
    }
  }

  public PlayoffPrintWrapper(Playoff playoff, Cup cup, Edition edition, SubCup subcup) {
    super(playoff, cup, edition, subcup);
    this.playoff = playoff;
  }

  /**
   * Derives cup, edition and subcup from the playoff's local category instead of taking them as
   * arguments.
   */
  public PlayoffPrintWrapper(Playoff playoff) {
    super(playoff, playoff.getLocalCategory().getCup(), playoff.getLocalCategory().getEdition(), playoff.getLocalCategory().getSubCup());
    this.playoff = playoff;
  }

  /**
   * This implementation returns a TreeNode built by a cached print data task
   */
  public TreeNode getPrintData() {
    PrintDataResult result = (PrintDataResult)TaskManager.me().run(new GetPrintData(playoff));
    return result.getTreeNode();
  }

  public Playoff getEntity() {
    return playoff;
  }

}
