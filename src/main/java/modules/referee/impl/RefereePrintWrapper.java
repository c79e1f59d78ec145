/*
 * Produces the print data for one referee as a tree: personal details, the address and numbers
 * from the referee's local post, licenses, available times, bank details, the referee's matches
 * with co-referees and results, and a grouped cost receipt. getPrintData hands a GetPrintData task
 * to TaskManager and returns the tree from its PrintDataResult. The task gets copies of the
 * wrapper's referee, edition, subcup and day, and its key is built from those four values.
 * setEditionDay limits the listed matches to one day, so it must be called before getPrintData to
 * affect the result.
 */
package modules.referee.impl;

import common.EntityWrapper;
import common.Util;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.Nameable;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeCost;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import org.apache.commons.lang.StringUtils;

public class RefereePrintWrapper extends PrintWrapper<Referee> implements EntityWrapper<Referee>
{
  private static final long serialVersionUID = 2290692131907542l;
  private Referee referee;
  private Edition edition;
  private SubCup subcup;
  /**
   * Optional day filter; null lists matches from every day.
   */
  private EditionDay day;
  
  /**
   * Task that builds the tree; it holds its own copies of the wrapper's values, so later changes
   * to the wrapper do not reach a task already created.
   */
  @LocalWhenDeveloping
  private static class GetPrintData extends CachedTask
  {
    private static final long serialVersionUID = 844278727L;
    private Referee referee;
    private Edition edition;
    private SubCup subcup;
    private EditionDay day;
    private Cup cup;
    
    public GetPrintData(Referee referee, Edition edition, SubCup subcup, EditionDay day)
    {
      this.referee = referee;
      this.edition = edition;
      this.subcup = subcup;
      this.day = day;
      // The cup is resolved once here and used for name formatting and for the cup's nation code.
      this.cup = edition.getCup();
    }
    
    /**
     * Builds the Referee root node and fills it section by section; each section that reads more
     * data also calls cacheMe for the matching taint (address, match, results, post), so the
     * session records every source the result was built from.
     */
    public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception
    {
      TreeNode root = new TreeNode("Referee");
      
      // Records the general taint and this referee's id taint before any data is read.
      cacheSession.cacheMe(Taints.general);
      cacheSession.cacheMe(Taints.referee_refereeId, referee.getId());
      
      root.setAttribute("id", referee.getId());
      root.setAttribute("name", referee.getName().get("name"));
      root.setAttribute("lastName", referee.getName().get("lastName"));
      root.setAttribute("birthDate", referee.getBirthDate());
      root.setAttribute("email", referee.getEmail());
      root.setAttribute("phoneNr", referee.getPhone());
      // The personNrSuffix attribute is written only when the suffix is neither null nor empty.
      if (!Util.isNullOrEmpty(referee.getPersonNrSuffix()))
      {
        root.setAttribute("personNrSuffix", referee.getPersonNrSuffix());
      }
      
      // The local post wrapper returned here is reused for the address below; when it is null,
      // street, postal code, city and nation all become empty strings.
      LocalRefereePostWrapper lrpw = setRefereeNumbers(root, referee, cacheSession);
      // A null shirt size prints as Unknown; the empty-string prefix turns the enum into text.
      root.setAttribute("shirtSize", "" + Util.coalesce(referee.getShirtSize(), Referee.RefereeShirtSizes.Unknown));
      
      TreeNode address = root.addChild("Address");
      cacheSession.cacheMe(Taints.address_entityId, referee.getId());
      
      address.setAttribute("street", lrpw == null ? "" : lrpw.getStreet());
      address.setAttribute("code", lrpw == null ? "" : lrpw.getPostal());
      address.setAttribute("city", lrpw == null ? "" : lrpw.getCity());
      Nation nation = lrpw == null ? null : lrpw.getNation();
      // The nation name is given in the context's language, with svenska used when the context has
      // none.
      address.setAttribute("nation", 
          nation == null ? "" : nation.getNameString(Context.getContext().getLanguage().or(LanguageImpl.svenska())));
      address.setAttribute("nationCode", nation == null ? "" : nation.getCode());
      
      // The cup's nation is looked up through the nation id on the cup's address, which is
      // separate from the referee's own nation above.
      int cupNationId = new EntityAddressWrapper(cup).getNationId();
      Nation cupNation = EntityFactory.get(cupNationId, NationImpl.class);
      address.setAttribute("cupNationCode", cupNation.getCode());

      TreeNode licenses = root.addChild("Licenses");
      for (License l : referee.getLicenses())
      {
        TreeNode licenseNode = licenses.addChild("License");
        
        String name = EntityDescriptionWrapper.describe(l, EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName).get();
        
        licenseNode.setAttribute("name", name);
      }
      
      TreeNode times = root.addChild("Times");
      // Times without a time value are skipped; the rest are split into day, month, weekday name
      // and from/to hours. For example, a slot from 09:00 to 17:00 gives from "09:00" and to
      // "17:00", and the weekday name follows the default locale of SimpleDateFormat.
      for (Referee.RefereeTime time : referee.getTimes())
      {
        if (time.hasTime())
        {
          TreeNode timeNode = times.addChild("Time");
          Calendar c = time.getCalendar();
          
          timeNode.setAttribute("day", new SimpleDateFormat("dd").format(c.getTime()));
          timeNode.setAttribute("month", new SimpleDateFormat("MM").format(c.getTime()));
          timeNode.setAttribute("dayName", new SimpleDateFormat("EEEE").format(c.getTime()));
          timeNode.setAttribute("from", new SimpleDateFormat("HH:mm").format(c.getTime()));
          timeNode.setAttribute("to", new SimpleDateFormat("HH:mm").format(time.getTo().getTime()));
          timeNode.setAttribute("interval", time.getInterval().toString());
        }
      }
      
      String personBank = this.referee.getBank();
      // The BankAccount node is written only when bank, account number or BIC is non-blank;
      // clearing number and IBAN alone do not create it, but once it exists all five values are
      // written.
      if (!StringUtils.isBlank(personBank) || !StringUtils.isBlank(referee.getBankAccount()) ||
          !StringUtils.isBlank(this.referee.getBankBIC()))
      {
        TreeNode account = root.addChild("BankAccount");
        
        account.setAttribute("bank", personBank);
        account.setAttribute("accountNr", this.referee.getBankAccount());
        account.setAttribute("clearingNr", this.referee.getBankClearing());
        account.setAttribute("BIC", this.referee.getBankBIC());
        account.setAttribute("IBAN", this.referee.getBankIBAN());
      }
      
      // Built detached and attached to the root only after every match has been added.
      TreeNode matches = new TreeNode("Matches");
      
      cacheSession.cacheMe(Taints.match);
      // Matches come from the match cache, limited to this referee, edition and subcup.
      List<CachedMatch> ms = MatchCache.me().getRefereeMatches(referee.getId(), edition.getId(), subcup.getId());
      
      for (CachedMatch cm : ms)
      {
        // With a day set, a match is skipped unless its day index equals the day's index; with no
        // day, every cached match is kept.
        if (day != null && cm.getDayIndex() != day.getIndex())
        {
          continue;
        }        
        Match m = cm.getEntity();        
        TreeNode match = new TreeNode("Match");
        
        Name mName = m.getName();
        
        match.setAttribute("id", m.getId());
        match.setAttribute("nr", mName.format("<'nr'>"));
        match.setAttribute("home", Nameable.format(mName, cup, "<*format='source(home)' 'matchActor_short'*>"));
        match.setAttribute("away", Nameable.format(mName, cup, "<*format='source(away)' 'matchActor_short'*>"));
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
        match.setAttribute("day", Nameable.format(mName, cup, "<'date' format='date(dd)'>"));
        match.setAttribute("month", Nameable.format(mName, cup, "<'date' format='date(MM)'>"));
        match.setAttribute("date_real", Nameable.format(mName, cup, "<'date'>"));
        match.setAttribute("date_day", Nameable.format(mName, cup, "<'date' format='date(EEEE HH:mm,en)'>"));
        match.setAttribute("time", Nameable.format(mName, cup, "<'date' format='date(HH:mm)'>"));
        // The match name's date value is parsed as epoch milliseconds and converted to a calendar
        // twice, once for the day of year and once for the year.
        long matchDate = new Long(mName.get("date"));
        int doy = Util.createFromMillis(matchDate).get(Calendar.DAY_OF_YEAR);
        match.setAttribute("doy", "" + doy);
        match.setAttribute("year", "" + Util.createFromMillis(matchDate).get(Calendar.YEAR));
        match.setAttribute("dayIndex", cm.getDayIndex());
        match.setAttribute("arena", Nameable.format(mName, cup, "<*format='source(arena)' 'arena_short'*>"));
        match.setAttribute("areaName", Nameable.format(mName, cup, "<'arena.area.name'>"));        
        match.setAttribute("arenaId", cm.getArenaId());
        match.setAttribute("roundRank", m.getRoundRank());
        match.setAttribute("round", m.getRound().rank());
        match.setAttribute("roundName", Nameable.format(m.getRound().getName(), cup, "<*'round_short'*>"));      
        match.setAttribute("categoryShort", Nameable.format(mName, cup, "<'category.shortName'>"));      
        match.setAttribute("category", Nameable.format(mName, cup, "<'category.name'>"));      
        match.setAttribute("divisionShort", Nameable.format(mName, cup, "<*format='source(division)' 'division_short'*>"));
        match.setAttribute("division", Nameable.format(mName, cup, "<*format='source(division)' 'division_simple'*>"));
        match.setAttribute("stage", mName.format("<'stage.name'>"));
        match.setAttribute("divisionRank", mName.format("<'division.rank'>"));
        // Period length comes from the match's rule template, evaluated for the stage that the
        // match's round and division belong to.
        match.setAttribute("periodLengths", m.getRuleTemplate().getMatchPeriodLength(m.getRound().getDivision().getStage()));

        // This list holds every referee on the match, the printed referee included.
        List<Referee> referees = RefereeImpl.getReferees(m.getId());
        MatchTimeWrapper mtw = null;
        
        // Position of the printed referee in this match, with None as the default.
        match.setAttribute("position", referee.getPosition(m, Referee.RefereePositions.None).description());
        
        if (!referees.isEmpty())
        {
          TreeNode refNode = match.addChild("Referees");
          for (Referee r : referees)
          {
            // Inside this loop the name referee is this tree node and hides the field; the
            // co-referee being described is r.
            TreeNode referee = refNode.addChild("Referee");
            referee.setAttribute("name", r.getName().get("name"));
            referee.setAttribute("lastName", r.getName().get("lastName"));
            referee.setAttribute("phoneNr", r.getPhone());
            referee.setAttribute("id", r.getId());
            referee.setAttribute("position", r.getPosition(m, Referee.RefereePositions.None).description());
            referee.setAttribute("positionEnum", r.getPosition(m, Referee.RefereePositions.None).toString());

            // Each co-referee gets its own refereeNr and groupNr, and a post taint when it has a
            // local post; the returned wrapper is not used here.
            setRefereeNumbers(referee, r, cacheSession);
          }
        }

        cacheSession.cacheMe(Taints.results);
        // Goal-decided matches get one home and away result on the match node. Other matches get a
        // Result node with one Period per entry of the home array, pairing home and away values by
        // index: home [2, 1] and away [0, 3] give periods 2–0 and 1–3.
        if (cm.getRuleTemplate().getWinBy() == RuleTemplate.WinBy.goals)
        {
          match.setAttribute("homeResult", cm.getHomeResult());
          match.setAttribute("awayResult", cm.getAwayResult());
        }
        else
        {
          TreeNode result = new TreeNode("Result");
          match.addChild(result);
          int[] homeResults = cm.getHomePeriodResults();
          int[] awayResults = cm.getAwayPeriodResults();
          for (int i = 0; i < homeResults.length; i++)
          {
            TreeNode period = new TreeNode("Period");
            period.setAttribute("homeResult", homeResults[i]);
            period.setAttribute("awayResult", awayResults[i]);
            result.addChild(period);
          }
        }
        
        matches.addChild(match);
        
      }
      
      root.addChild(matches);
      
      // Costs are computed from the task's referee field, not from the loop's node variable.
      RefereeMoneyWrapper rmw = new RefereeMoneyWrapper(this.referee);
      Receipt r = rmw.getCosts();
      FormattedReceipt fr = new FormattedReceipt(r);        
      // Costs are nested in this order: mode, lodging, position, category, stage, then cost rule.
      // Because RefereeCost is the innermost level, createFormattedReceipt turns it into leaves.
      fr.groupBy(RefereeCost.Modes.class, LodgingAlternative.class, Referee.RefereePositions.class, Category.class, Stage.class, RefereeCost.class);
      TreeNode receipt = new TreeNode("Receipt");
      // The total is taken from the ungrouped receipt.
      receipt.setAttribute("total", r.amount());
      // A single top Group node without name or amount holds all first-level groups.
      TreeNode group = receipt.addChild("Group");
      for (FormattedReceipt child : fr.getChildren())
      {
        createFormattedReceipt(child, group);
      }
      root.addChild(receipt);
      
      return new PrintDataResult(root);
    }
     
    /**
     * Sets refereeNr and groupNr from the referee's local post. Without a local post, the referee
     * id stands in as refereeNr and groupNr is "-".
     */
    private static LocalRefereePostWrapper setRefereeNumbers(TreeNode node, Referee referee, TaskCacheSession cacheSession)
    {
      LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getLocal(referee);
      if (lrpw == null)
      {
        node.setAttribute("refereeNr", referee.getId());
        node.setAttribute("groupNr", "-");
      }
      else
      {
        // The post taint is recorded only when a local post exists, since its id is needed.
        cacheSession.cacheMe(Taints.post_ancestorId, lrpw.getPost().getId());
        node.setAttribute("refereeNr", lrpw.getName().get("refereeNr"));
        node.setAttribute("groupNr", lrpw.getName().get("groupNr"));
      }
      return lrpw;
    }

    /**
     * Recursively maps the grouped receipt: a node whose pivot is null or RefereeCost becomes a
     * Leaf. Any other pivot becomes a Group with its name, amount and paid sum, and its children
     * are mapped into that group.
     */
    private void createFormattedReceipt(FormattedReceipt fr, TreeNode parent)
    {
      if (fr.getPivotClass() == null || fr.getPivotClass().equals(RefereeCost.class))
      {
        TreeNode leaf = parent.addChild("Leaf");
        createReceiptLeaf(fr, leaf);
      }
      else
      {        
        TreeNode group = parent.addChild("Group");
        group.setAttribute("name", getPivotName(fr.getPivotObject()));
        group.setAttribute("amount", fr.getReceipt().amount());
        group.setAttribute("payed", fr.getReceipt().payed());
        for (FormattedReceipt child : fr.getChildren())
        {
          createFormattedReceipt(child, group);
        }
      }
    }
    
    /**
     * An entity pivot is named by its name value. The price is the amount divided by the count, so
     * an amount of 300 over a count of 3 gives "100.0". The sum is the full amount.
     */
    private void createReceiptLeaf(FormattedReceipt fr, TreeNode parent)
    {
      if (fr.getPivotObject() instanceof Entity)
      {
        parent.setAttribute("name", new Nameable((Entity)fr.getPivotObject()).getName().get("name"));
      }
      else
      {
        parent.setAttribute("name", getPivotName(fr.getPivotObject()));
      }
      parent.setAttribute("price", "" + (fr.getReceipt().amount() / fr.getReceipt().count()));
      parent.setAttribute("count", "" + fr.getReceipt().count());
      parent.setAttribute("sum", fr.getReceipt().amount());
    }  
    
    /**
     * Label for a grouping pivot. Entities use their name, the four cost modes get translated
     * labels, and a position uses its short description. The Modes, Stage and RefereePositions
     * class pivots get an empty label, and anything else, including a mode not matched above,
     * falls through to toString.
     */
    private String getPivotName(Object pivot)
    {
      if (pivot instanceof Entity)
      {
        return new Nameable((Entity)pivot).getName().get("name");
      }
      if (pivot instanceof RefereeCost.Modes)
      {
        if (pivot == RefereeCost.Modes.base)
        {
          return common.T.T("Grundbetalning");
        }
        else if (pivot == RefereeCost.Modes.none)
        {
          return common.T.T("Tillägg");
        }
        else if (pivot == RefereeCost.Modes.finale)
        {
          return common.T.T("Final");
        }
        else if (pivot == RefereeCost.Modes.elite)
        {
          return common.T.T("Elitgrupp");
        }
      }      
      if (pivot == RefereeCost.Modes.class)
      {
        return "";
      }
      if (pivot == Stage.class)
      {
        return "";
      }
      if (pivot instanceof Referee.RefereePositions)
      {
        return ((Referee.RefereePositions)pivot).shortDescription();
      }
      if (pivot == Referee.RefereePositions.class)
      {
        return "";
      }
      return pivot.toString();
    }

    /**
     * The key is built from referee, edition, subcup and day; a null day stands for every day.
     */
    public Object getKey()
    {
      return createKey(referee, edition, subcup, day);
    }
  }
  
  public RefereePrintWrapper(Referee referee)
  {
    // Cup, edition and subcup for the base class all come from the referee's own edition and
    // subcup.
    super(referee, referee.getEdition().getCup(), referee.getEdition(), referee.getSubCup());
    this.referee = referee;
    this.edition = referee.getEdition();
    this.subcup = referee.getSubCup();
  }

  public TreeNode getPrintData()
  {
    // The day set at the time of this call goes into the task and so into its key; the cast relies
    // on GetPrintData returning a PrintDataResult.
    PrintDataResult result = (PrintDataResult)TaskManager.me().run(new GetPrintData(referee, edition, subcup, day));
    return result.getTreeNode();
  }
  
  public Referee getEntity()
  {
    return referee;
  }

  /**
   * Passing null removes the day filter for later getPrintData calls.
   */
  public void setEditionDay(EditionDay day)
  {
    this.day = day;
  }
}
