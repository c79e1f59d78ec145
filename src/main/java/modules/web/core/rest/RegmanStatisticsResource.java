/*
 * Serves REST statistics for a single registration form held in the form field, which setForm must
 * fill before any GET endpoint runs. Endpoints read the form, its edition and its posts, either
 * through cached SQL queries or through the regman entity API, and turn the results into plain
 * objects, maps and lists for serialization. Payment and registration-date series are built for
 * the current edition and for the first two entries of getPrevious, with older dates moved forward
 * by whole years so they line up on one time axis. Each team, lodging and shop row is given a
 * TeamStatus by the same four-step order, and is also counted under all. Several endpoints cast
 * form to RegClubForm or LocalRefereeFormImpl, so the form must be of the type that endpoint
 * expects.
 */
package modules.web.core.rest;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.RegistrationClub;
import modules.referee.iface.Referee.RefereeShirtSizes;
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.Invoice.InvoiceRest;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision.Action;
import modules.regman.iface.Revision.Status;
import modules.regman.iface.TeamType;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.VAT;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.impl.shop.ShopProductVariantImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.FormatTool;

public class RegmanStatisticsResource
{
  /**
   * Gives, for each post of one form, the earliest revision date and the removal date, keeping
   * only posts with at least one APPROVED or PENDING revision, in ascending creation order; the %d
   * form id comes from the argument given to runQuery.
   */
  @Cached(Taints.regman)
  private final static Query query_formPostsCreationDates = new Query(RegmanStatisticsResource.class, 1,
    "SELECT posts.id, "+
    " (SELECT min(creationdate) FROM regman.entityview_postrevisions AS rev "+
    "WHERE rev.postid = posts.id) AS creationdate, "+
    "regman.getPostRemoveDate(posts.id) AS removedate "+
    "\tFROM regman.posts where formid = %d "+
    "\tAND (SELECT count(*) FROM regman.entityview_postrevisions AS rev WHERE "+
    "rev.postid=posts.id AND rev.status IN ('APPROVED','PENDING')) > 0 "+
    "\tORDER BY creationdate");
  
  /**
   * Selects every post of one form for which regman.isPostRemoved returns 0; getTeams wraps each
   * row as a team post.
   */
  @Cached(Taints.regman)
  private final static Query query_formPosts = new Query(RegmanStatisticsResource.class, 2,
    "SELECT * "+
    "\tFROM regman.entityview_posts AS posts where formid = %d "+
    "\tAND regman.isPostRemoved(posts.id) = 0");
  
  /**
   * Lodging posts of one form that are not removed, joined with their parent team post (teamid,
   * standbyIndex) and with the latest revision of their ancestor club post, whose status and
   * action getLA uses to classify the row.
   */
  @Cached(Taints.regman)
  private final static Query query_lodgingPosts = new Query(RegmanStatisticsResource.class, 3,
    "SELECT lposts.*, tposts.teamid, tposts.categoryid, tposts.standbyIndex, crev.status AS club_status, crev.action AS club_action "+
    " FROM regman.entityview_postrevisions AS crev, regman.view_lodgingposts AS lposts "+
    " JOIN regman.view_teamposts AS tposts ON tposts.id = lposts.parentid "+
    " JOIN regman.posts AS cposts ON cposts.id = lposts.ancestorid "+
    "WHERE crev.id = cposts.lastrevisionid AND lposts.formId = %d "+
    " AND regman.isPostRemoved(lposts.id)=0");
  
  /**
   * Same shape as the lodging query but over shopping posts, giving productVariantId and quantity
   * together with team and club columns for getShopping.
   */
  @Cached(Taints.regman)
  private final static Query query_shoppingPosts = new Query(RegmanStatisticsResource.class, 4,
    "SELECT sposts.*, tposts.teamid, tposts.categoryid, tposts.standbyIndex, crev.status AS club_status, crev.action AS club_action "+
    "\tFROM regman.entityview_postrevisions AS crev, regman.view_shoppingposts AS sposts "+ 
    "  \t JOIN regman.view_teamposts AS tposts ON tposts.id = sposts.parentid "+
    "\t JOIN regman.posts AS cposts ON cposts.id = sposts.ancestorid "+
    "\tWHERE crev.id = cposts.lastrevisionid AND sposts.formid = %d "+
    "\tAND regman.isPostRemoved(sposts.id) = 0");
  
  /**
   * Injected per request; used to build receipt URLs and to create the FormatTool that formats
   * referee day labels.
   */
  @Context
  WebRequest wr;
  
  /**
   * Set through setForm; every endpoint dereferences it, so a resource used before setForm fails
   * with a NullPointerException.
   */
  private CupForm<?> form;
  
  @GET
  @Path("daysLeft")
  public int getDaysLeft()
  {
    // Counts down to the first play day's beginning when play days exist, otherwise to the
    // edition's first date after Util.cleanSmallTimes has been applied to it.
    Calendar firstDay = null;
    if(form.getEdition().getPlayDays().size()>0)
    {
      firstDay = form.getEdition().getPlayDays().get(0).getBeginningOfDay();
    }
    else
    {
      firstDay = Calendar.getInstance();
      firstDay.setTime(form.getEdition().getFirstDate());
      Util.cleanSmallTimes(firstDay);
    }
    Calendar today = Calendar.getInstance();
    if(firstDay.after(today))
    {
      // Rounds up partial days: a start 36 hours away gives 1.5 and returns 2. A start that is now
      // or in the past returns 0.
      return (int) Math.ceil((firstDay.getTimeInMillis()-today.getTimeInMillis())/86400000.0);
    }
    else
    {
      return 0;
    }
  }
  
  /**
   * One bucket of payments, with time taken from the Calendar given to the constructor and amount
   * the sum of the int-truncated payment amounts.
   */
  public static class ExternalPaymentDay
  {
    public long time;
    public int amount;
    public static class ExternalPayment
    {
      public int amount;
      public String payer; 
      public String payerName;
      public boolean forRemoved;
      public String receiptPdfUrl;
      public String dateString;

      /**
       * Copies a Payment into plain fields; the int cast drops fractions, so 99.9 becomes 99.
       * forRemoved is true when the post's ancestor wrapper matches the REMOVE action.
       */
      public ExternalPayment(Payment p, WebRequest wr)
      {
        amount = (int)p.amount();
        forRemoved = p.getPost().getAncestor().wrap().actionMatches(Action.REMOVE);
        dateString = new SimpleDateFormat("EEEE dd MMMM yyyy, HH:mm").format(p.getDate());
        UrlGenerator urlgen = new UrlGenerator(wr);
        urlgen.getIdsGenerator().rest(false);
        // The receipt link points to PdfService with a payment print wrapper, an XSLT and the
        // payment id, built through a UrlGenerator whose ids generator has rest set to false.
        receiptPdfUrl = urlgen.path("/service/PdfService?pw=modules.regman.wrap.util.PaymentPrintWrapper"
            + "&xslt=payment_receipt.xslt&ids="
            + p.getId()).getUrl();
        payerName = p.getPayerName();
        payer = p.getPost().getName().format("<'name'> (<'registrationNumber'>)");
      }
      
      /**
       * Returns null for a null payment instead of throwing in the constructor.
       */
      public static ExternalPayment from(Payment payment, WebRequest wr)
      {
        if(payment!=null)
        {
          return new ExternalPayment(payment, wr);
        }
        return null;
      }
    }
    public List<ExternalPayment> payments = new ArrayList<>();
    public ExternalPaymentDay(Calendar c)
    {
      this.time = c.getTimeInMillis();
    }
    /**
     * The bucket total grows by the same truncated amount that the ExternalPayment stores, so
     * amount equals the sum of its payments' amounts.
     */
    public void addPayment(Payment payment, WebRequest wr)
    {
      ExternalPayment externalPayment = new ExternalPayment(payment, wr);
      amount += (int)payment.amount();
      payments.add(externalPayment);
    }
    
    /**
     * Compares only DAY_OF_YEAR, so the same calendar day in different years counts as equal; the
     * year shift in getPayments depends on this.
     */
    public boolean sameDay(Calendar c2)
    {
      Calendar c1 = Util.createFromMillis(time);
      return c2.get(Calendar.DAY_OF_YEAR) == c1.get(Calendar.DAY_OF_YEAR);
    }
  }

  @GET
  @Path("payments")
  public Map<String, List<ExternalPaymentDay>> getPayments()
  {
    // Insertion order is kept: the current edition comes first, then the previous editions in
    // getPrevious order. Editions sharing a name string overwrite each other's entry.
    Map<String, List<ExternalPaymentDay>> paymentMap = new LinkedHashMap<>();
    List<CupForm<?>> previousForms = form.getPrevious();
    List<ExternalPaymentDay> payments = new ArrayList<>();
    ExternalPaymentDay paymentDay = null;
    paymentMap.put(form.getEdition().getNameString(),payments);
    int currentYear = getYear(form.getEdition());
    for(Payment p:form.getPayments())
    {
      Calendar c = Util.createFromDate(p.getDate());
      Util.cleanSmallTimes(c);
      // Only the newest bucket is checked, so payments go into one bucket only when they arrive
      // one after another on the same day; a later payment for an earlier day opens a new bucket.
      if(paymentDay==null || !paymentDay.sameDay(c))
      {
        paymentDay = new ExternalPaymentDay(c); 
        payments.add(paymentDay);
      }
      paymentDay.addPayment(p,wr);
    }
    
    // Only the two most recent previous editions, shifted into the current year
    int i=0; 
    for(CupForm<?> previousForm:previousForms)
    {
      // Uses continue rather than break, so getPrevious is still iterated to the end but only its
      // first two entries are processed.
      if(++i>2) continue;
      // An edition two years older than the current one gives 2, so each of its payments is moved
      // forward two years before bucketing.
      int yearDifference = currentYear - getYear(previousForm.getEdition());
      
      payments = new ArrayList<>();
      // Each previous edition gets its own list and a reset paymentDay, so buckets never carry
      // over between editions.
      paymentMap.put(previousForm.getEdition().getNameString(), payments);
      paymentDay = null;

      for(Payment p:previousForm.getPayments())
      {
        Calendar c = Util.createFromDate(p.getDate());
        c.add(Calendar.YEAR, yearDifference);
        Util.cleanSmallTimes(c);
        if(paymentDay==null || !paymentDay.sameDay(c))
        {
          paymentDay = new ExternalPaymentDay(c); 
          payments.add(paymentDay);
        }
        paymentDay.addPayment(p,wr);
      }
    }
    
    
    
    
    return paymentMap;
  }

  @GET
  @Path("registrationDates")
  public Map<String, Map<Long, Integer>> getRegistrationDates()
  {
    Map<String,Map<Long, Integer>> registrationDatesMap = new LinkedHashMap<>();
    // The cast throws ClassCastException when form is not a RegClubForm; the local variable hides
    // the field for the rest of the method.
    RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) this.form;
    // A TreeMap keeps timestamps ascending, so a client can compute a running total by walking the
    // keys in order.
    Map<Long, Integer> registrationDates = new TreeMap<>();
    DataSet ds;
    registrationDatesMap.put(form.getEdition().getNameString(),registrationDates);
    int currentYear = getYear(form.getEdition());
    
    // Counts posts of the team sub form, not of the club form itself.
    ds = query_formPostsCreationDates.runQuery(form.getTeamSubForm());
    while(ds.next())
    {
      // Each post adds +1 at its creation time and, if removed, -1 at its removal time. With A
      // created at t1 and removed at t3 and B created at t2, the map is {t1:1, t2:1, t3:-1},
      // giving running totals 1, 2, 1.
      long creationdate = ds.getLong("creationdate");
      long removedate = ds.getLong("removedate");
      if(!registrationDates.containsKey(creationdate))
     {
        registrationDates.put(creationdate, 0);
      }
      registrationDates.put(creationdate, registrationDates.get(creationdate)+1);
      // Only a positive remove date is recorded, so posts still registered contribute only their
      // +1.
      if(removedate > 0)
      {
        if(!registrationDates.containsKey(removedate))
        {
          registrationDates.put(removedate, 0);
        }
        registrationDates.put(removedate, registrationDates.get(removedate)-1);
      }
    }
    
    int i=0;
    List<RegClubForm<RegClubPostWrapper>> previousForms = form.getPrevious();
    for(RegClubForm<RegClubPostWrapper> previousForm:previousForms)
    {
      if(++i>2) continue;
      int yearDifference = currentYear - getYear(previousForm.getEdition());
      registrationDates = new TreeMap<>();
      registrationDatesMap.put(previousForm.getEdition().getNameString(), registrationDates);
      ds = query_formPostsCreationDates.runQuery(previousForm.getTeamSubForm());
      while(ds.next())
      {
        long creationdate = ds.getLong("creationdate");
        long removedate = ds.getLong("removedate");
        // Creation times of previous editions are shifted by whole years so their curves overlay
        // the current edition's curve.
        Calendar c = Util.createFromMillis(creationdate);
        c.add(Calendar.YEAR, yearDifference);
        creationdate = c.getTimeInMillis();
        if(!registrationDates.containsKey(creationdate))
        {
          registrationDates.put(creationdate, 0);
        }
        registrationDates.put(creationdate, registrationDates.get(creationdate)+1);
        if(removedate > 0)
        {
          c = Util.createFromMillis(removedate);
          c.add(Calendar.YEAR, yearDifference);
          removedate = c.getTimeInMillis();
          // Checked again after the shift, so only a positive shifted time is recorded as a
          // removal.
          if(removedate > 0)
          {
            if(!registrationDates.containsKey(removedate))
            {
              registrationDates.put(removedate, 0);
            }
            registrationDates.put(removedate, registrationDates.get(removedate)-1);
          }
        }
      }
    }
    return registrationDatesMap;
  }

  /**
   * Prefers the year of the first edition day; otherwise uses java.util.Date.getYear, which counts
   * from 1900, hence the +1900.
   */
  private int getYear(Edition edition)
  {
    List<EditionDay> days = edition.getEditionDays();
    if(days.size()>0)
    {
      return days.get(0).getYear();
    }
    return edition.getFirstDate().getYear()+1900;
  }
  
  /**
   * Inner, not static, because its constructor and ExternalOrigin read the enclosing resource's
   * form and call its getOriginType and getTeamStatus.
   */
  public class ExternalTeam
  {
    public String category;
    public TeamStatus status;
    public String teamType;

    public class ExternalOrigin
    {
      public OriginType type;
      public String nation;
      public String postalArea;
      /**
       * Nation is an empty string when the address has no nation; postalArea is the region that
       * EntityAddressWrapper derives from the postal code.
       */
      public ExternalOrigin(EntityAddressWrapper address)
      {
        this.type = getOriginType(address);
        nation = address.getNation()==null?"":address.getNation().getName().get("name");
        postalArea = EntityAddressWrapper.getRegion(address.getPostal());
      }
    };
    public ExternalOrigin origin;
    public ExternalTeam(TeamSubPostWrapper tspw)
    {
      category = tspw.getCategory().getNameString();
      TeamType tt = tspw.getTeamType();
      // The team type is described in the cup's default language and left null when the post has
      // no team type.
      teamType = tt==null?null:EntityDescriptionWrapper.
          describe(tt, EntityDescriptionContext.TeamTypeName)
          .get(form.getEdition().getCup().getDefaultLanguage());
      RegistrationClub rc = tspw.getParent().getRegClub();
      if(rc == null){
        System.out.println("null rc");
      }
      // A team post without a registration club gets a null origin instead of failing in
      // ExternalOrigin.
      origin = rc == null ? null : new ExternalOrigin(rc.getAddress());
      status = getTeamStatus(tspw);
    }
  }
  
  /**
   * Ordered from farthest to closest; getOriginType picks exactly one value per address.
   */
  public enum OriginType
  {
    exotic,foreign,scandinavia,remote,local
  }
  /**
   * all is never returned by a classification; getLA and getShopping use it as a bucket that also
   * counts every classified row.
   */
  public enum TeamStatus
  {
    all,unread,approved,standby,pending;
  }
  /**
   * Compares the team address against an address wrapper built from the cup for every call. Same
   * nation gives local when the postal regions match and remote otherwise.
   */
  private OriginType getOriginType(EntityAddressWrapper eaw)
  {
    EntityAddressWrapper cupAddress = new EntityAddressWrapper(form.getEdition().getCup());
    if(cupAddress.getNation().equals(eaw.getNation()))
    {
      if(EntityAddressWrapper.getRegion(eaw.getPostal()).equals(EntityAddressWrapper.getRegion(cupAddress.getPostal())))
         return OriginType.local;
      return OriginType.remote;
    }
    
    // A missing nation or area becomes an empty string, so such addresses fall through to exotic.
    String area = eaw.getNation()==null?"":Util.coalesce(eaw.getNation().getArea(),"");
    if(area.equals("Skandinavien"))
    {
      return OriginType.scandinavia;
    }
    
    if(area.equals("Europa"))
    {
      return OriginType.foreign;
    }

    return OriginType.exotic;
  }  
  /**
   * Order decides ties: a manifested team is approved even if it also has a standby index, and
   * unread applies only to a club post still PENDING with action ADD.
   */
  private TeamStatus getTeamStatus(TeamSubPostWrapper tspw)
  {
    if(tspw.isManifested())
    {
      return TeamStatus.approved;
    }
    if(tspw.isStandby())
    {
      return TeamStatus.standby;
    }
    if(tspw.getParent().statusMatches(Status.PENDING, Action.ADD))
    {
      return TeamStatus.unread;
    }
    return TeamStatus.pending;
  }
  

  
  @GET
  @Path("teams")
  public List<ExternalTeam> getTeams()
  {
    List<ExternalTeam> teams = new ArrayList<>();
    RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) this.form;
    // Only posts of the team sub form that are not removed are returned, each as an ExternalTeam.
    List<Post> teamposts = query_formPosts.getEntities(Post.class, form.getTeamSubForm());
    for(Post p:teamposts)
    {
      TeamSubPostWrapper tspw = new TeamSubPostWrapper(p);
      ExternalTeam ext = new ExternalTeam(tspw);
      teams.add(ext);
    }
    return teams;
  }
  /**
   * Per-alternative totals: persons sums the persons column and teams counts lodging rows.
   */
  private static class LodgingAlternativeStatistic
  {
    String name;
    int persons;
    int teams;
    public LodgingAlternativeStatistic(String name)
    {
      this.name = name;
    }
  }

  @GET
  @Path("lodgingAlternatives")
  public Map<TeamStatus,List<LodgingAlternativeStatistic>> getLA()
  {
    RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) this.form;
    // Every status, all included, gets a map pre-filled with every lodging alternative of the
    // edition, so alternatives with no bookings still appear with zero counts.
    List<LodgingAlternative> alts = LodgingAlternativeImpl.get(form.getEdition());
    Map<TeamStatus,Map<Integer, LodgingAlternativeStatistic>> _response = new LinkedHashMap<>();
    for(TeamStatus ts:TeamStatus.values())
    {
      Map<Integer, LodgingAlternativeStatistic> map = new LinkedHashMap<>();
      for(LodgingAlternative alt:alts)
      {
        String name = alt.getCompleteNameString(form.getEdition().getCup().getDefaultLanguage());
        map.put(alt.getId(), new LodgingAlternativeStatistic(name));
      }
      _response.put(ts, map);
    }

    
    DataSet ds = query_lodgingPosts.runQuery(form.getTeamSubForm().getLodgingSubForm());
    while(ds.next())
    {
      int lodgingAlternativeId = ds.getInt("lodgingAlternativeId");
      int teamId = ds.getInt("teamId");
      int persons = ds.getInt("persons");
      Action club_action = ds.getEnumStrict("club_action", Action.class);
      Status club_status = ds.getEnumStrict("club_status", Status.class);
      // A non-null standbyIndex marks the team as on standby.
      boolean standby = ds.getInteger("standbyIndex")!=null; 
      
      // Repeats getTeamStatus's order using row columns: a positive teamId stands where
      // getTeamStatus checks manifestation.
      TeamStatus status = null;
      if(teamId>0)
      {
        status = TeamStatus.approved;
      }
      else
      if(standby)
      {
        status = TeamStatus.standby;
      }
      else
      if(club_status==Status.PENDING && club_action==Action.ADD) 
      {
        status = TeamStatus.unread;
      }
      else
      {
        status = TeamStatus.pending;
      }
      
      
      Map<Integer, LodgingAlternativeStatistic> map = _response.get(status);
      // A row must name an alternative returned by LodgingAlternativeImpl.get for this edition;
      // otherwise map.get returns null and the increment throws.
      LodgingAlternativeStatistic altstat = map.get(lodgingAlternativeId);
      altstat.persons+=persons;
      altstat.teams++;
      
      // Every row is also added to all, so all's persons and teams equal the sums over the other
      // four statuses.
      map = _response.get(TeamStatus.all);
      altstat = map.get(lodgingAlternativeId);
      altstat.persons+=persons;
      altstat.teams++;
    }
    
    // The outer map does not keep status order, but each list keeps the alternatives in the order
    // they were inserted above.
    Map<TeamStatus,List<LodgingAlternativeStatistic>> response = new HashMap<>();
    for(Map.Entry<TeamStatus, Map<Integer, LodgingAlternativeStatistic>> e:_response.entrySet())
    {
      response.put(e.getKey(), new ArrayList<>(e.getValue().values()));
    }

    
    return response;
  }
  /**
   * quantity stays 0 while rows are read and is set to the sum of the variant quantities once all
   * rows are in.
   */
  private static class ProductStatistic
  {
    String name;
    int quantity;
    public ProductStatistic(String name)
    {
      this.name = name;
    }
    List<ProductVariantStatistic> variants = new ArrayList<>();
  }
  private static class ProductVariantStatistic
  {
    String name;
    int quantity;
    public ProductVariantStatistic(String name)
    {
      this.name = name;
    }
  }  
  @GET
  @Path("shopping")
  public Map<TeamStatus,List<ProductStatistic>> getShopping()
  {
    RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) this.form;
    List<ShopProduct> products = ShopProductImpl.byForm(form.getTeamSubForm().getShoppingSubForm());
    Map<TeamStatus,Map<Integer, ProductVariantStatistic>> idVariants = new HashMap<>();
    Map<TeamStatus,List<ProductStatistic>> response = new HashMap<>(); 
    
    // Every status gets its own statistic objects; _idVariants maps each variant id to the object
    // that already sits in that status's product list, so adding through the id updates the
    // response list.
    for(TeamStatus ts:TeamStatus.values())
    {
      List<ProductStatistic> list = new ArrayList<>();
      response.put(ts,list);
      Map<Integer, ProductVariantStatistic> _idVariants = new HashMap<>();
      idVariants.put(ts, _idVariants);
      
      for(ShopProduct product:products)
      {
        ProductStatistic stat = new ProductStatistic(product.getNameString());
        list.add(stat);
        for(ShopProductVariant variant:product.getVariants())
        {
          ProductVariantStatistic variantstat = new ProductVariantStatistic(variant.getNameString());
          stat.variants.add(variantstat);
          _idVariants.put(variant.getId(), variantstat);
        }
      }
    }
    
    

    
    DataSet ds = query_shoppingPosts.runQuery(form.getTeamSubForm().getShoppingSubForm());
    while(ds.next())
    {
      int productVariantId = ds.getInt("productVariantId");
      ShopProductVariant variant = EntityFactory.get(productVariantId, ShopProductVariantImpl.class);
      int teamId = ds.getInt("teamId");
      int quantity = ds.getInt("quantity");
      Action club_action = ds.getEnumStrict("club_action", Action.class);
      Status club_status = ds.getEnumStrict("club_status", Status.class);
      // Standby, approval and unread follow the same rules as in getLA.
      boolean standby = ds.getInteger("standbyIndex")!=null; 
      
      TeamStatus status = null;
      if(teamId>0)
      {
        status = TeamStatus.approved;
      }
      else
      if(standby)
      {
        status = TeamStatus.standby;
      }
      else
      if(club_status==Status.PENDING && club_action==Action.ADD) 
      {
        status = TeamStatus.unread;
      }
      else
      {
        status = TeamStatus.pending;
      }
      
      
      
      // Rows are counted under their own status and under all.
      Map<Integer, ProductVariantStatistic> map = idVariants.get(status);
      // Rows whose productVariantId is not a variant of the shopping sub form's products make
      // map.get return null, and the increment throws.
      ProductVariantStatistic productstat = map.get(productVariantId);
      productstat.quantity+=quantity;
      
      map = idVariants.get(TeamStatus.all);
      productstat = map.get(productVariantId);
      productstat.quantity+=quantity;
    }
    
    // Rolls each product's variant quantities into its total after every row has been counted, for
    // each status including all.
    for(List<ProductStatistic> statList:response.values())
    {
      for(ProductStatistic stat:statList)
      {
        for(ProductVariantStatistic vstat:stat.variants)
        {
          stat.quantity+=vstat.quantity;
        }
      }
    }
    
    return response;
  }
  
  /**
   * Filled by getEconomySummary; VAT fields stay 0 without the vat module, and invoice fields keep
   * zero values without the invoices module.
   */
  public static class EconomySummary implements Serializable
  {
    private static final long serialVersionUID = -5406552528230476835L;
    public double payedAmount;
    public double payedVatAmount;
    public double unpaidInvoicesAmount;
    public int lateInvoices;
    public double lateInvoicesAmount;
    public InvoiceRest notInvoicedAmount;
    public InvoiceRest notInvoicedAmount_registrationFees;
    public InvoiceRest notInvoicedAmount_other;
    public double totalAmount;
    public double totalVatAmount;
  }
  
  @GET
  @Path("economySummary")
  public EconomySummary getEconomySummary()
  {
    RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) this.form;
    // The cup's vat and invoices modules decide which parts of the summary are computed.
    boolean useVat = form.getEdition().getCup().uses(Modules.vat); 
    boolean useInvoices = form.getEdition().getCup().uses(Modules.invoices);
    EconomySummary result = new EconomySummary();
    result.notInvoicedAmount = new InvoiceRest(0.0);
    result.notInvoicedAmount_registrationFees = new InvoiceRest(0.0);
    result.notInvoicedAmount_other = new InvoiceRest(0.0);
  
    // Posts matching "removed" are skipped, so their costs are not counted in the totals or in the
    // not-invoiced amounts.
    for(RegClubPostWrapper rcpw:form.getFormPosts().without("removed"))
    {
      Receipt teamCosts = rcpw.getMoneyWrapper().getTeamCosts();
      
      // Calculate team costs
      result.totalAmount+=teamCosts.amount();
      if(useVat)
        result.totalVatAmount+=teamCosts.getVatAmount().totalVatAmount();

      // Calculations invoiced for team costs
      if(useInvoices)
      {
        // Invoice rest on team costs
        result.notInvoicedAmount = result.notInvoicedAmount.add(teamCosts.getInvoiceRest());
        // Invoice rest on registration fees
        FormattedReceipt fr = teamCosts.getFormatted();
        // After grouping the formatted receipt by form class, the child for TeamSubFormImpl holds
        // the registration fee lines; when no such child exists, no registration fee rest is added
        // for this club.
        fr.groupBy(Form.class);
        FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class); 
        if(registrationFees!=null)
        {
          Receipt receipt = registrationFees.getReceipt();
          result.notInvoicedAmount_registrationFees = result.notInvoicedAmount_registrationFees.add(receipt.getInvoiceRest());
        }
      }
    }
  
    // Amount payed
    for(Payment p:form.getPayments())
    {
      result.payedAmount += p.amount();
      if(useVat)
      {
        // A new VAT per payment adds the VAT of each money part, and only its total goes into
        // payedVatAmount.
        VAT v = new VAT();
        for(Money m:p.getMoneys())
          v.addAmount(m.getVatAmount());
        
        result.payedVatAmount += v.totalVatAmount();
      }
    }
    
    if(useInvoices)
    {
      // Unpaid and overdue amounts on active invoices
      List<Invoice> invoices = InvoiceImpl.getByEditionSubCup(form.getEdition(), form.getSubCup());
      for(Invoice invoice:invoices)
      {
        // Inactive invoices count neither toward unpaid nor toward late amounts.
        if(invoice.isActive())
        {
          // An overpaid invoice gives a negative unpaid value, which lowers the unpaid total.
          double unpaid = invoice.getToPay()-invoice.getPayed(); 
          result.unpaidInvoicesAmount += unpaid;
          
          Calendar dueDate = Util.createFromDate(invoice.getDueDate());
          // Both dates have their small time fields cleared, so an invoice is late only from the
          // day after its due date, and only while something is still owed.
          Util.cleanSmallTimes(dueDate);
  
          Calendar today = Calendar.getInstance();
          Util.cleanSmallTimes(today);
          if(today.after(dueDate) && unpaid > 0)
          {
            result.lateInvoices++;
            result.lateInvoicesAmount+=unpaid;
          }
        }
      }
      // The rest not invoiced for other costs is what remains after taking the registration fee
      // rest out of the total rest; without invoices it stays the zero value set at the start.
      result.notInvoicedAmount_other = result.notInvoicedAmount.remove(result.notInvoicedAmount_registrationFees);
    }
    return result;
  }
  
  
  /**
   * A label with a count, shared by the referee endpoints as day, shirt size and year rows.
   */
  public static class RefereeStatistic
  {
    public RefereeStatistic(String name, int referees)
    {
      this.name = name;
      this.referees = referees;
    }
    String name;
    int referees;
  }
  
  @GET
  @Path("referees/days")
  public List<RefereeStatistic> getRefereeDays()
  {
    FormatTool formatTool = new FormatTool(wr);
    List<EditionDay> days = form.getEdition().getPlayDays();
    List<RefereeStatistic> list = new ArrayList<>();
    // Throws ClassCastException unless the form is a LocalRefereeFormImpl.
    LocalRefereeFormImpl refform = (LocalRefereeFormImpl) form;
    for(EditionDay day:days)
    {
      // Each play day gives two rows, labelled dd/MM with "fm" and "em", which ask
      // getAvailiableReferees with 10 and 14 as the second argument.
      list.add(new RefereeStatistic(formatTool.formatDate("dd/MM", day.getDate())+" fm",refform.getAvailiableReferees(day, 10)));
      list.add(new RefereeStatistic(formatTool.formatDate("dd/MM", day.getDate())+" em",refform.getAvailiableReferees(day, 14)));
    }
    return list;
  }
  
  @GET
  @Path("referees/shirtSizes")
  public List<RefereeStatistic> getRefereeShirtSizes()
  {
    List<RefereeStatistic> list = new ArrayList<>();
    LocalRefereeFormImpl refform = (LocalRefereeFormImpl) form;
    Map<RefereeShirtSizes, Integer> data = refform.getShirtSizeCounts();
    // Row order follows the key order of the map returned by getShirtSizeCounts.
    for(RefereeShirtSizes size:data.keySet())
    {
      list.add(new RefereeStatistic(size.name(),data.get(size)));
    }
    return list;
  }

  @GET
  @Path("referees/birthYears")
  public List<RefereeStatistic> getRefereeBirthYears()
  {
    List<RefereeStatistic> list = new ArrayList<>();
    LocalRefereeFormImpl refform = (LocalRefereeFormImpl) form;
    Map<Integer, Integer> data = refform.getAgeCounts();
    // Each key of getAgeCounts becomes a string label with its count, in the map's key order.
    for(Integer year:data.keySet())
    {
      list.add(new RefereeStatistic(year+"",data.get(year)));
    }
    return list;
  }

  @GET
  @Path("referees/registrationDates")
  public Map<String, Map<Long, Integer>> getRefereeRegistrationDates()
  {
    Map<String,Map<Long, Integer>> registrationDatesMap = new LinkedHashMap<>();
    LocalRefereeFormImpl form = (LocalRefereeFormImpl) this.form;
    Map<Long, Integer> registrationDates = new TreeMap<>();
    DataSet ds;
    registrationDatesMap.put(form.getEdition().getNameString(),registrationDates);
    int currentYear = getYear(form.getEdition());
    
    // Builds the same delta series as getRegistrationDates, but queries the referee form itself
    // rather than a team sub form.
    ds = query_formPostsCreationDates.runQuery(form);
    while(ds.next())
    {
      long creationdate = ds.getLong("creationdate");
      long removedate = ds.getLong("removedate");
      if(!registrationDates.containsKey(creationdate))
     {
        registrationDates.put(creationdate, 0);
      }
      registrationDates.put(creationdate, registrationDates.get(creationdate)+1);
      if(removedate > 0)
      {
        if(!registrationDates.containsKey(removedate))
        {
          registrationDates.put(removedate, 0);
        }
        registrationDates.put(removedate, registrationDates.get(removedate)-1);
      }
    }
    
    int i=0;
    List<LocalRefereeFormImpl> previousForms = form.getPrevious();
    for(LocalRefereeFormImpl previousForm:previousForms)
    {
      // Like the team version, only the first two previous forms are used, each shifted by its
      // year difference.
      if(++i>2) continue;
      int yearDifference = currentYear - getYear(previousForm.getEdition());
      registrationDates = new TreeMap<>();
      registrationDatesMap.put(previousForm.getEdition().getNameString(), registrationDates);
      ds = query_formPostsCreationDates.runQuery(previousForm);
      while(ds.next())
      {
        long creationdate = ds.getLong("creationdate");
        long removedate = ds.getLong("removedate");
        Calendar c = Util.createFromMillis(creationdate);
        c.add(Calendar.YEAR, yearDifference);
        creationdate = c.getTimeInMillis();
        if(!registrationDates.containsKey(creationdate))
        {
          registrationDates.put(creationdate, 0);
        }
        registrationDates.put(creationdate, registrationDates.get(creationdate)+1);
        if(removedate > 0)
        {
          c = Util.createFromMillis(removedate);
          c.add(Calendar.YEAR, yearDifference);
          removedate = c.getTimeInMillis();
          if(removedate > 0)
          {
            if(!registrationDates.containsKey(removedate))
            {
              registrationDates.put(removedate, 0);
            }
            registrationDates.put(removedate, registrationDates.get(removedate)-1);
          }
        }
      }
    }
    return registrationDatesMap;
  }
  
  
  /**
   * Must be called before any endpoint; it only stores the reference without checking its type.
   */
  public void setForm(CupForm<?> form)
  {
    this.form = form;
  }
  
}
