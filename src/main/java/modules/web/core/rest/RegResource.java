/*
 * Serves the registration REST endpoints under "reg". It signs registration links with access
 * codes and authorizes post access by login, edit rights or a valid code. It also answers lookups
 * for clubs, referees, coupons, discounts, colors and team names, and hands nested paths to
 * sub-resources obtained from the injected ResourceContext. The request-scoped WebRequest supplies
 * the session, current cup, user, language and query parameters to most methods. The static code
 * helpers are called by link builders such as emailTeams and are checked again when the link comes
 * back through get(postId).
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.Coupons;
import common.HashListMap;
import common.Util;
import common.log.Logga;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import modules.EntityFactory;
import modules.common.CommonAssociationRegister;
import modules.common.RefereeRegister;
import modules.common.iface.Color;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.ColorImpl;
import modules.common.impl.CompositeTextImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.TextImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.CupForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory;
import modules.regman.impl.economy.CouponDiscountFactory;
import modules.regman.impl.economy.FormDiscountFactory;
import modules.regman.impl.economy.ManifestBigClubTeamDiscountFactory;
import modules.regman.impl.economy.NameClubDiscountFactory;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.jangular.RegistrationController;
import modules.web.core.rest.reg.RegClubPostResource;
import modules.web.core.util.generator.ProfilePath;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

@Path("reg")
public class RegResource {

  /**
   * Injected by the JAX-RS runtime; every sub-resource returned by a locator method is created
   * through it so that its own injections are filled.
   */
  @Context ResourceContext context;
  /**
   * Per-request context: session guard, logged-in user, current cup, language, raw query
   * parameters and requested URL.
   */
  @Context WebRequest wr;
  
  /**
   * The code is bound to the topmost ancestor post, so every descendant of one registration shares
   * the same code. The ancestor's wrapper must be a RegClubPostWrapper, otherwise the cast throws
   * ClassCastException. Result is md5(formCode + "/" + registrationNumber).
   */
  public static String getCode(Post p, String consumer) {
    p = p.getAncestor();
    RegClubPostWrapper rcpw = (RegClubPostWrapper) p.wrap();
    int formId = p.getFormId();
    String regNr = rcpw.getRegistrationNumber();

    // The form code depends only on form id and consumer, so one consumer's codes differ from
    // another's for the same registration.
    String formCode = getFormCode(formId, consumer);
    return Util.md5(formCode + "/" + regNr);
  }
  
  public static String getFormCode(int formId, String consumer) {
    // A zero hash is replaced by 1 so the product, and therefore the code, still varies with
    // formId instead of collapsing to zero.
    int consumerHash = consumer.hashCode();
    return Util.md5(
        Long.toHexString(
            Math.abs(
                                RestUtilsWithoutDeps.SECRET_SAUCE * formId * (consumerHash != 0 ? consumerHash : 1))));
  }
  
  /**
   * Null code or consumer returns false before any hashing; getCode would otherwise call hashCode
   * on a null consumer.
   */
  public static boolean isValidCode(Post p, String code, String consumer) {
    if (code == null || consumer == null) {
      return false;
    }
    // Recomputes the expected code for this post and consumer and compares the strings exactly,
    // case included.
    return StringUtils.equals(code, getCode(p, consumer));
  }
  
  /**
   * Appends the query with '?', so the given url must not already contain a query string. The
   * consumer is inserted as given, without encoding.
   */
  public static String getSecureUrl(String url, Post p, String consumer) {
    String code = getCode(p, consumer);
    return url + "?code=" + code + "&consumer=" + consumer;
  }
  
  /**
   * Signs for the default consumer "CupManager", the same consumer a caller must send back as the
   * consumer parameter for isValidCode to succeed.
   */
  public static String getSecureUrl(String url, Post p) {
    return getSecureUrl(url, p, "CupManager");
  }
  
  /**
   * Carries the current request's code and consumer over to a new link, so a visitor who came in
   * by code keeps access on the next page. Without a code the builder is returned unchanged and no
   * consumer is added.
   */
  public static UriBuilder setRestCodeParams(UriBuilder uriBuilder, WebRequest wr) {
    String restCode = wr.getParam("code");
    String restCodeConsumer = wr.getParam("consumer");
    if (restCode != null) {
      return uriBuilder
          .queryParam("code", restCode)
          .queryParam("consumer", restCodeConsumer);
    } else {
      return uriBuilder;
    }
  }
  
  @Path("{postId}")
  public RegClubPostResource get(@PathParam("postId") int postId, @QueryParam("code") String code, @QueryParam("consumer") String consumer) {
    
    // Any of three grants admits the caller here: being logged in, a valid code for this post, or
    // a lineup path.
    PostWrapper pw = PostWrapper.byId(postId);
    boolean validCode = isValidCode(pw.getPost(), code, consumer);
    
    boolean isLineup = isLineupPath(wr.getRequestedURL());
    // Checked before the wrapper type, so an anonymous request without a grant gets 401 even for a
    // post that would otherwise yield 404.
    if (!wr.getSessionGuard().isLoggedIn() && !validCode && !isLineup) {
      throw new javax.ws.rs.WebApplicationException(Response.Status.UNAUTHORIZED);        
    }
    
    // A logged-in user who passed the first check still needs edit rights on this registration,
    // unless a code or lineup path grants access; that case gives 403, not 401.
    if (pw instanceof RegClubPostWrapper) {
      RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
      // without edit rights, access needs a valid code or a lineup request
      if (!wr.getSessionGuard().mayEdit(rcpw) && !validCode && !isLineup) {
        throw new javax.ws.rs.WebApplicationException(Response.Status.FORBIDDEN);        
      }

      RegClubPostResource res = context.getResource(RegClubPostResource.class);
      res.setPostWrapper((RegClubPostWrapper)pw);
      return res;
    } else if (pw instanceof LeaguePostWrapper) {
      // League posts are recognised but not served here; the exception produces an empty 204
      // response.
      throw new javax.ws.rs.WebApplicationException(Response.Status.NO_CONTENT);        
    } else {
      throw new javax.ws.rs.WebApplicationException(Response.Status.NOT_FOUND);        
    }
  }
  
  private static boolean isLineupPath(String url) {
    if (url == null) {
      return false;
    }
    int end = url.length();
    int query = url.indexOf('?');
    if (query >= 0) {
      end = query;
    }
    int fragment = url.indexOf('#');
    // A '#' only shortens the path when it comes before the query; one inside the query string is
    // already cut off.
    if (fragment >= 0 && fragment < end) {
      end = fragment;
    }
    String path = url.substring(0, end);
    int scheme = path.indexOf("://");
    if (scheme >= 0) {
      // Skips the authority so a host name containing "lineup" cannot match; a URL with no path
      // after the host leaves an empty path.
      int pathStart = path.indexOf('/', scheme + 3);
      path = pathStart >= 0 ? path.substring(pathStart) : "";
    }
    for (String segment : path.split("/")) {
      int matrix = segment.indexOf(';');
      if (matrix >= 0) {
        segment = segment.substring(0, matrix);
      }
      if (segment.contains("lineup")) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The registration pages' login, at the authUrl that UrlGenerator builds for them (rest/reg/auth).
   */
  @Path("auth")
  public AuthResource auth() {
    return context.getResource(AuthResource.class);
  }

  public static class ProfileInfo {
    public String url;
  }
  
  /**
   * Builds an absolute link to the profile page on the registration host. rest(false) makes the id
   * generator produce non-REST ids, so the link points at the web page rather than this API.
   */
  @Path("profile")
  @GET
  public ProfileInfo get() {
    ProfileInfo pi = new ProfileInfo();
    UrlGenerator urlgen = new UrlGenerator(wr);
    urlgen.setHostType(UrlGenerator.HostType.Registration);
    urlgen.getIdsGenerator().rest(false);
    urlgen.setPath(new ProfilePath());
    pi.url = urlgen.getAbsoluteUrl();
    return pi;
  }
  
  public static class EmailResponse {
    public String email;
    public EmailResponse(String email) {
      this.email = email;
    }
  }

  @GET
  @Path("meta/email")
  public EmailResponse getEmail(@QueryParam("email") String email) {
    // Responds only with the e-mail as stored on the matching user. An unknown address gives 404,
    // so callers can use this to test whether an account exists.
    User user = UserImpl.getUser(email);
    if (user != null) {
      return new EmailResponse(user.getEmail());
    }
    throw new javax.ws.rs.WebApplicationException(Response.Status.NOT_FOUND); 
  }
  
  public static class ExternalClub {
    public String name;
    public String street;
    public String postal;
    public String city;
    public int nationId;
    public Integer shirtColorId;
    
    public ExternalClub(RegistrationClub club) {
      // Only the "name" part of the club's composite name is exported.
      this.name = club.getName().get("name");
      EntityAddressWrapper addr = club.getAddress();
      // Without an address the constructor stops here, so nationId stays 0 and shirtColorId stays
      // null, even if the club has a color.
      if (addr.hasAddress()) {
        this.street = addr.getStreet();
        this.postal = addr.getPostal();
        this.city = addr.getCity();
        this.nationId = addr.getNationId();
      } else {
        return;
      }

      Color color = club.getColor1();
      if (color != null) {
        this.shirtColorId = club.getColor1().getId();
      } else {
        // A club with an address but no first color gets this fixed color id instead of null.
        this.shirtColorId = 266;
      }
    }
    
  }
  
  public static class ExternalReferee {
    private String name;
    private String phone;
    
    private String street;
    private String postal;
    private String city;
    private int nationId;

    public ExternalReferee(LocalRefereePostWrapper lrpw) {
      this.name = lrpw.getNameString();
      this.phone = lrpw.getPhone();
      this.street = lrpw.getStreet();
      this.postal = lrpw.getPostal();
      this.city = lrpw.getCity();
      // Stores the id of the referee's nation, resolved through EntityImpl.id.
      this.nationId = EntityImpl.id(lrpw.getNation());
    }
  }
  
  public static class ClubsResponse {
    public List<ExternalClub> clubs = new ArrayList<>();
  }
  
  public static class RegRefereesResponse {
    public List<ExternalReferee> referees = new ArrayList<>();
  }
  
  @GET
  @Path("me/clubs")
  public ClubsResponse getMeClubs() {
    // The 401 for a missing user is checked before the 400 for a missing cup, so an anonymous call
    // without a cup context reports 401.
    Cup cup = wr.getCup();
    User user = wr.getUser();
    if (user == null) {
      throw new javax.ws.rs.WebApplicationException(Response.Status.UNAUTHORIZED);
    }
    if (cup == null) {
      throw new javax.ws.rs.WebApplicationException(Response.Status.BAD_REQUEST);
    }
    RegistrationClub lastReg = null;
    // Takes the first registration, in the order byContactPerson returns them, whose edition
    // belongs to the current cup. The response therefore holds zero or one club.
    for (RegistrationClub rc : RegistrationClubImpl.byContactPerson(user.getEmail())) {
      if (rc.getEdition().getCup().equals(cup)) {
        lastReg = rc;
        break;
      }
    }
    
    ClubsResponse resp = new ClubsResponse();
    if (lastReg != null) {
      resp.clubs.add(new ExternalClub(lastReg));
    }
    return resp;
  }
  
  @GET
  @Path("me/referees")
  public RegRefereesResponse getMeRefereeRegistrations() {
    Cup cup = wr.getCup();
    User user = wr.getUser();
    if (user == null) {
      throw new javax.ws.rs.WebApplicationException(Response.Status.UNAUTHORIZED);
    }
    if (cup == null) {
      throw new javax.ws.rs.WebApplicationException(Response.Status.BAD_REQUEST);
    }
    
    LocalRefereePostWrapper lrpw = null;
    // Same selection as getMeClubs: the first referee post, in lookup order, whose form's edition
    // belongs to the current cup; zero or one entry is returned.
    for (LocalRefereePostWrapper _lrpw : LocalRefereePostWrapper.getByEmail(user.getEmail())) {
      if (_lrpw.getForm().getEdition().getCup().equals(cup)) {
        lrpw = _lrpw;
        break;
      }
    }
    
    RegRefereesResponse resp = new RegRefereesResponse();
    if (lrpw != null) {
      resp.referees.add(new ExternalReferee(lrpw));
    }
    return resp;
  }
  
  @Path("forms/{formId}/statistics")
  public RegmanStatisticsResource statistics(@PathParam("formId") int formId) {
    // Sub-resource locator: the form is resolved from the path id and injected before the
    // statistics resource handles the rest of the path.
    CupForm<?> form = EntityFactory.get(formId);
    RegmanStatisticsResource resource = context.getResource(RegmanStatisticsResource.class);
    resource.setForm(form);
    return resource;
  }

  public static class ExternalAssociationRegister {
    public String name;
    public String street;
    public String postal;
    public String city;
    
    public ExternalAssociationRegister(CommonAssociationRegister.CommonAssociationEntry clubs) {
      this.name = clubs.name;
      this.street = clubs.street;
      this.postal = clubs.postal;
      this.city = clubs.city;
    }
  }
  
  public static class AssociationRegisterSearchResult {
    public List<ExternalAssociationRegister> foundClubs = new ArrayList<>();
  }
  
  @GET
  @Path("forms/{formId}/associations/search")
  public AssociationRegisterSearchResult search(@PathParam("formId") int formId, @QueryParam("q") String q, @QueryParam("nationId") int nationId) {
    // The search is scoped to the form's tournament and the nation given by nationId, with q as
    // the search text.
    RegClubForm<?> form = EntityFactory.get(formId);
    Nation nation = EntityFactory.get(nationId, NationImpl.class);
    List<CommonAssociationRegister.CommonAssociationEntry> clubs = CommonAssociationRegister.search(form.getTournament(), nation, q);
    AssociationRegisterSearchResult result = new AssociationRegisterSearchResult();
    int i = 0;
    for (CommonAssociationRegister.CommonAssociationEntry club : clubs) {
      result.foundClubs.add(new ExternalAssociationRegister(club));
      // The counter is tested after adding, so the loop stops once 21 entries are in the result: i
      // reaches 21 on the 21st add.
      ++i;
      if (i > 20) {
        break;
      }
    }
    return result;
  }
  
  @GET
  @Path("forms/{formId}/refereeNr/search")
  public String searchRefereeNr(@PathParam("formId") int formId, @QueryParam("refereeNr") String refereeNr, @QueryParam("nationId") int nationId) {
    LocalRefereeForm form = EntityFactory.get(formId);
    Edition edition = form.getEdition();
    Nation nation = EntityFactory.get(nationId, NationImpl.class);

    // Three outcomes. A number found in the edition's register and not yet imported for this
    // edition and sub-cup returns "OK". One already imported gives 409 CONFLICT. One missing from
    // the register gives 404.
    RefereeRegister.RefereeRegisterEntry ref = RefereeRegister.find(edition, nation, refereeNr);
    if (ref != null) {
      LocalRefereePostWrapper pw = LocalRefereePostWrapper.getRefereeWithImportId(refereeNr, edition, form.getSubCup());
      if (pw == null) {
        return "OK";
      } else {
        throw new WebApplicationException(Response.Status.CONFLICT);
      }
    }
    throw new WebApplicationException(Response.Status.NOT_FOUND);
  }

  @GET
  @Path("forms/{formId}/refereeNr/get")
  public ExternalRefereeRegisterEntry getRefereeNr(@PathParam("formId") int formId, @QueryParam("refereeNr") String refereeNr, @QueryParam("nationId") int nationId, @QueryParam("birthDate") String birthDate) {
    CupForm<?> form = EntityFactory.get(formId);
    Edition edition = form.getEdition();
    Nation nation = EntityFactory.get(nationId, NationImpl.class);

    // The stored birth date must also match through Util.equals, so the number alone does not
    // reveal the referee's details; a mismatch gives the same 404 as an unknown number.
    RefereeRegister.RefereeRegisterEntry ref = RefereeRegister.find(edition, nation, refereeNr);
    if (ref != null && Util.equals(birthDate, ref.birthDate)) {
      return new ExternalRefereeRegisterEntry(ref);
    }
    throw new WebApplicationException(Response.Status.NOT_FOUND);
  }

  
  /**
   * Sub-resource locators: the {formId} segment is matched here but not read, and each resource is
   * created through the context so it receives its own injected request data.
   */
  @Path("forms/{formId}/registrations")
  public RegistrationResource registrations() {
    return context.getResource(RegistrationResource.class);
  }

  @Path("forms/{formId}/refereeRegistrations")
  public RefereeRegistrationResource refereeRegistrations() {
    return context.getResource(RefereeRegistrationResource.class);
  }

  @Path("forms/{formId}/leagueRegistrations")
  public LeagueRegistrationResource leagueRegistrations() {
    return context.getResource(LeagueRegistrationResource.class);
  }
  

 

  /**
   * Package-private fields filled only by emailTeams: a display name and a signed link to the team
   * page.
   */
  public static class ExternalBasicTeam {
    String teamName;
    String teamUrl;
    
  }
  
  @Path("test")
  @GET
  public String test() {
    // Responds with a constant text and reads no request data or state.
    return "HEJSaNA";
  }
  
  public static class ExternalCouponDiscountFactory {
    public String coupon;
    public List<Integer> entityIds = new ArrayList<>();
    public double registrationAmount;
    public double otherAmount;
    /**
     * The discount amount is copied into each field whose fee it covers. A coupon covering both
     * fees carries the same amount twice; one covering neither leaves both at 0.0. entityIds is
     * replaced by the factory's list.
     */
    public ExternalCouponDiscountFactory(CouponDiscountFactory cdf) {
      coupon = cdf.getCouponCode();
      entityIds = cdf.getEntityIds();
      if (cdf.discountLodgingFee()) {
        otherAmount = cdf.amount();
      }
      if (cdf.discountRegistrationFee()) {
        registrationAmount = cdf.amount();
      }
    }
  }
  
  public static class CouponResponse {
    public Boolean allowInvoice;
    public ExternalCouponDiscountFactory discountFactory;
  }
  
  @Path("forms/{formId}/coupon/{code}")
  @GET
  public CouponResponse coupons(
      @PathParam("code") String code,
      @PathParam("formId") int formId) {
    RegClubForm<?> form = EntityFactory.get(formId);
    // A coupon discount for the form takes precedence. Only if none exists is the code compared,
    // case-insensitively, with the edition's invoice-allowing coupon code.
    CouponDiscountFactory cdf = Coupons.get(form, code);
    
    if (cdf != null) {
      CouponResponse cr = new CouponResponse();
      cr.discountFactory = new ExternalCouponDiscountFactory(cdf);
      return cr;
    }
    
    PaymentSettings ps = PaymentSettingsImpl.byEdition(form.getEdition());
    if (ps != null) {
      if (Util.equalsIgnoreCase(ps.getAllowInvoiceCouponCode(), code)) {
        CouponResponse cr = new CouponResponse();
        cr.allowInvoice = true;
        return cr;
      }
    }
    
    // Neither match: the null result is sent as an empty response rather than an error status.
    return null;
  }
  
  public static class ExternalAssociationRegisterDiscountFactory {
    public String name;
    public int nationId;
    public double registrationAmount;
    public double otherAmount;
    /**
     * Both constructors copy name and nation id and split the amount by fee type, as
     * ExternalCouponDiscountFactory does.
     */
    public ExternalAssociationRegisterDiscountFactory(AssociationRegisterDiscountFactory ardf, AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry entry) {
      this.name = entry.name;
      this.nationId = entry.nationId;
      if (ardf.discountRegistrationFee()) {
        this.registrationAmount = ardf.amount();
      }
      if (ardf.discountLodgingFee()) {
        this.otherAmount = ardf.amount();
      }
    }
    
    public ExternalAssociationRegisterDiscountFactory(NameClubDiscountFactory ncdf, String name, int nationId) {
      this.name = name;
      this.nationId = nationId;
      if (ncdf.discountRegistrationFee()) {
        this.registrationAmount = ncdf.amount();
      }
      if (ncdf.discountLodgingFee()) {
        this.otherAmount = ncdf.amount();
      }
    }
  }
  
  @Path("forms/{formId}/associationDiscount")
  @GET
  public ExternalAssociationRegisterDiscountFactory getAssociationDiscount(
      @QueryParam("clubName") String clubName,
      @QueryParam("nationId") int nationId,
      @PathParam("formId") int formId) {
    // A blank club name returns null before any form or discount lookup.
    if (StringUtils.isBlank(clubName)) {
      return null;
    }
    RegClubForm<?> form = EntityFactory.get(formId);
    List<FormDiscountFactory> dfs = FormDiscountFactory.getFormDiscounts(form, AssociationRegisterDiscountFactory.class);
    for (FormDiscountFactory df : dfs) {
      AssociationRegisterDiscountFactory ardf = (AssociationRegisterDiscountFactory) df;
      // The first association-register entry, across all such factories, whose name matches
      // case-insensitively and whose nation id matches exactly wins.
      for (AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry entry : ardf.getEntries()) {
        if (Util.equalsIgnoreCase(entry.name, clubName) && entry.nationId == nationId) {
          ExternalAssociationRegisterDiscountFactory factory = new ExternalAssociationRegisterDiscountFactory(ardf, entry);
          return factory;
        }
      }
    }
    
    // Reached only when no association-register entry matched. The club is then looked up by name,
    // nation, edition and sub-cup, and offered to each name-club discount in turn.
    dfs = FormDiscountFactory.getFormDiscounts(form, NameClubDiscountFactory.class);
    for (FormDiscountFactory df : dfs) {
      NameClubDiscountFactory ncdf = (NameClubDiscountFactory) df;
      Nation nation = EntityFactory.get(nationId, NationImpl.class);
      NameClub nameClub = NameClubImpl.byName(clubName, nation, form.getEdition(), form.getSubCup());
      if (ncdf.hasEntity(nameClub)) {
        ExternalAssociationRegisterDiscountFactory factory = new ExternalAssociationRegisterDiscountFactory(ncdf, clubName, nationId);
        return factory;
      }
    }
    
    return null;
  }
  
  @Path("forms/{formId}/manifestBigClubTeamDiscount")
  @GET
  public ManifestBigClubTeamDiscountFactory.ManifestBigClubTeamDiscountState getManifestBigClubTeamDiscountState(
      @QueryParam("clubName") String clubName,
      @QueryParam("nationId") int nationId,
      @PathParam("formId") int formId) {
    RegClubForm<?> form = EntityFactory.get(formId);
    Nation nation = EntityFactory.get(nationId, NationImpl.class);
    NameClub nc = NameClubImpl.byName(clubName, nation, form.getEdition(), form.getSubCup());
    // An unknown club returns null, as does a form without this discount type.
    if (nc != null) {
      List<FormDiscountFactory> dfs = FormDiscountFactory.getFormDiscounts(form, ManifestBigClubTeamDiscountFactory.class);
      // More than one such discount is reported through Logga.Crash but not rejected; the first
      // factory in the list is still used.
      if (dfs.size() > 1) {
        Logga.Crash(new Exception("There are two ManifestBigClubTeamDiscount in the same cup which is not supported: " + form.getEdition().getCup().getNameString()));
      }
      ManifestBigClubTeamDiscountFactory ardf = (ManifestBigClubTeamDiscountFactory) Util.first(dfs);
      if (ardf != null) {
        return ardf.getState(nc, null);
      }
    }
    return null;
  }
  
  public static class CategoryTeamNames {
    public HashListMap<Integer, String> allowedCategoryNames = new HashListMap<>();
    public HashListMap<Integer, String> usedCategoryNames = new HashListMap<>();
    public Map<Integer, String> infoTexts = new HashMap<>();
    public List<Integer> hasOtherTeams = new ArrayList<>();
  }
  
  @Path("forms/{formId}/categoryTeamNames")
  @GET
  public CategoryTeamNames categoryTeamNames(
      @QueryParam("clubName") String clubName,
      @QueryParam("shirtColorId") Integer shirtColorId,
      @PathParam("formId") int formId) {
    CategoryTeamNames names = new CategoryTeamNames();
    RegClubForm<?> form = EntityFactory.get(formId);
    // Fills per-category suggestions and used-name lists for the club's next team. With team
    // numbers allowed, the suggestions are numeric; otherwise they are color names.
    List<LocalCategory> categories = TournamentImpl.get(form.getEdition(), form.getSubCup()).getRegistrationCategories();
    if (form.getTeamSubForm().shouldAllowTeamNumbers().isTrue(true)) {
      for (Category c : categories) {
        List<String> usedNames = RegClubTeamsWrapper.getUsedSuffixes(form, clubName, c);
        boolean hasOnlyNoNames = false;
        // Exactly one used name that is empty means the club's only team in this category has no
        // suffix. The suffix list is then left out of the info text.
        if ((usedNames.size() == 1) && usedNames.get(0).isEmpty()) {
          hasOnlyNoNames = true;
        }
        if (!usedNames.isEmpty()) {
          // The empty name is replaced by the localized "no name" text. That text, not "", is then
          // counted, listed and added lowercased to usedCategoryNames below.
          if (usedNames.remove("")) {
            usedNames.add(TextImpl.getStatic("Web.Reg.Form.AlreadyRegisteredTeams.NoName").get(wr.getLanguage()));
          }
          
          CompositeTextImpl ct = new CompositeTextImpl(CompositeTextImpl.Concatenations.and);
          ct.addAllStrings(usedNames);
          
          CompositeName name = new CompositeName();
          name.add("clubName", clubName);
          name.add("count", usedNames.size());
          name.add("category", c.getShortName());
          // Suffixes are also left out for individual sports in numbering mode.
          if (!hasOnlyNoNames && !form.getSubCup().getSport().isIndividual()) {
            name.add("suffixes", ct.get(wr.getLanguage()));
          }
          names.infoTexts.put(c.getId(), name.format("Web.Reg.Form.AlreadyRegisteredTeams", true).get(wr.getLanguage()));
        }
        int highest = RegClubTeamsWrapper.getHighestSuffix(form, c, clubName);
        // Offers the ten numbers after the highest used suffix, for example highest 3 yields "4"
        // through "13".
        for (int i = highest + 1; i < highest + 11; i++) {
          names.allowedCategoryNames.add(c.getId(), "" + i);
        }
        for (String usedName : usedNames) {
          names.usedCategoryNames.add(c.getId(), usedName.toLowerCase());
        }
        if (RegClubTeamsWrapper.hasOtherTeams(form, clubName, c)) {
          names.hasOtherTeams.add(c.getId());
        }
      }
    } else {
      // Color mode: every color is a candidate name for every category.
      List<Color> colors = ColorImpl.getAll.getEntities(Color.class);
      if (shirtColorId != null) {
        Color color = EntityFactory.get(shirtColorId, ColorImpl.class);
        Color antiColor = color.getAntiColor();
        
        // Moves the chosen shirt color to the front and its anti-color to second place: the
        // anti-color is inserted at 0 first, then pushed to 1 by the shirt color.
        colors.remove(color);
        colors.remove(antiColor);
        colors.add(0, antiColor);
        colors.add(0, color);
      }
      
      for (Category c : categories) {
        for (Color color : colors) {
          names.allowedCategoryNames.add(c.getId(), color.getNameString(wr.getLanguage()));
        }
        List<String> usedNames = RegClubTeamsWrapper.getUsedSuffixes(form, clubName, c);
        boolean hasOnlyNoNames = false;
        if ((usedNames.size() == 1) && usedNames.get(0).isEmpty()) {
          hasOnlyNoNames = true;
        }
        if (!usedNames.isEmpty()) {
          if (usedNames.remove("")) {
            usedNames.add(TextImpl.getStatic("Web.Reg.Form.AlreadyRegisteredTeams.NoName").get(wr.getLanguage()));
          }
          
          CompositeTextImpl ct = new CompositeTextImpl(CompositeTextImpl.Concatenations.and);
          ct.addAllStrings(usedNames);
          
          CompositeName name = new CompositeName();
          name.add("clubName", clubName);
          name.add("count", usedNames.size());
          name.add("category", c.getShortName());
          if (!hasOnlyNoNames) {
            name.add("suffixes", ct.get(wr.getLanguage()));
          }
          names.infoTexts.put(c.getId(), name.format("Web.Reg.Form.AlreadyRegisteredTeams", true).get(wr.getLanguage()));
        }
        // Used names are removed from the suggestions by exact string, so only names identical to
        // a localized color name disappear; the lowercased copy in usedCategoryNames serves
        // case-insensitive validation.
        for (String usedName : usedNames) {
          // Remove from list of possible names
          names.allowedCategoryNames.remove(Integer.valueOf(c.getId()), usedName);
          // Add to list for validation errors
          names.usedCategoryNames.add(c.getId(), usedName.toLowerCase());
        }
        if (RegClubTeamsWrapper.hasOtherTeams(form, clubName, c)) {
          names.hasOtherTeams.add(c.getId());
        }
      }
    }
    return names;
  }
  
  @Path("forms/{formId}/playerTeams")
  @GET
  public List<ExternalBasicTeam> playerTeams(@QueryParam("email") String email, @QueryParam("code") String code,
      @PathParam("formId") int formId) {
    // Alias path that returns exactly what emailTeams returns for the same parameters.
    return emailTeams(email, code, formId);
  }
  
  @Path("forms/{formId}/emailTeams")
  @GET
  public List<ExternalBasicTeam> emailTeams(@QueryParam("email") String email, @QueryParam("code") String code,
      @PathParam("formId") int formId) {
    // The code must equal the one derived from this form id and e-mail; any other value, or none,
    // gives 401.
    if (!Util.equals(code, RestUtilsWithoutDeps.makeEmailTeamsCode(formId, email))) {
      throw new javax.ws.rs.WebApplicationException(Response.Status.UNAUTHORIZED);
    }
    
    List<ExternalBasicTeam> list = new ArrayList<>();
    // Remembers teams already listed from the contact person's registrations, so the team-leader
    // pass below does not list them again.
    Set<Integer> teamSubPostIds = new HashSet<>();
    
    RegClubForm<?> form = EntityFactory.get(formId);
    PostCollection<RegClubPostWrapper> posts = RegClubPostWrapper.getByContactEmail(email, form.getEdition(), form.getSubCup());
    // Both levels skip entries marked "removed": whole registrations and individual teams.
    for (RegClubPostWrapper rcpw : posts.without("removed")) {
      for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
        teamSubPostIds.add(tspw.getPost().getId());
        
        ExternalBasicTeam t = new ExternalBasicTeam();
        // Team name is formatted with the cup's simple team format, followed by the category name
        // in parentheses.
        t.teamName = tspw.getName().format(form.getEdition().getCup().getFormats().format("<*'tspw_simple'*>")) + " (" + tspw.getCategory().getNameString() + ")";

        UrlGenerator urlGen = new UrlGenerator(wr);
        urlGen.getIdsGenerator().rest(true);
        UrlGenerator url = urlGen.path(String.format("/reg/%d/teams/%d", rcpw.getPost().getId(), tspw.getPost().getId()));
        // The link is signed with the registration post's code for the default consumer, so it
        // opens without a login.
        t.teamUrl = RegResource.getSecureUrl(url.getUrl(), rcpw.getPost());
        list.add(t);
      }
    }
    
    // Second source: teams where this e-mail is registered as team leader on the form's
    // team-leader sub-form.
    PostCollection<TeamTeamleaderSubPostWrapper> ts = TeamTeamleaderSubPostWrapper.getByEmail(email, form.getTeamSubForm().getTeamleaderSubForm());
    for (TeamTeamleaderSubPostWrapper ttspw : ts.without("removed")) {
      TeamSubPostWrapper tspw = ttspw.getParent();
      RegClubPostWrapper rcpw = tspw.getParent();
      
      if (!teamSubPostIds.contains(tspw.getPost().getId())) {
        ExternalBasicTeam t = new ExternalBasicTeam();
        // In this pass the name has no category suffix, and the link is built as a plain
        // "/rest/reg/..." path before signing.
        t.teamName = tspw.getName().format(form.getEdition().getCup().getFormats().format("<*'tspw_simple'*>"));
        t.teamUrl = RegResource.getSecureUrl(String.format("/rest/reg/%d/teams/%d", rcpw.getPost().getId(), tspw.getPost().getId()), rcpw.getPost());
        list.add(t);
      }
    }
    
    return list;
  }
  
  public static class ExternalRefereeRegisterEntry {
    public int editionId;
    public int nationId;
    public String refereeNr;
    public String firstName;
    public String lastName;
    public Integer districtId;
    public String club;
    public String birthDate;
    public String street;
    public String postal;
    public String city;
    public String phone;
    public String email;

    /**
     * Plain copy of every register field, so the caller gets the full entry once the number and
     * birth date have matched.
     */
    public ExternalRefereeRegisterEntry(RefereeRegister.RefereeRegisterEntry entry) {
      this.editionId = entry.editionId;
      this.nationId = entry.nationId;
      this.refereeNr = entry.refereeNr;
      this.firstName = entry.firstName;
      this.lastName = entry.lastName;
      this.districtId = entry.districtId;
      this.club = entry.club;
      this.birthDate = entry.birthDate;
      this.street = entry.street;
      this.postal = entry.postal;
      this.city = entry.city;
      this.phone = entry.phone;
      this.email = entry.email;
    }
  }
  
  @GET
  @Path("colors")
  public List<RegistrationController.ExternalColor> getColors() {
    List<RegistrationController.ExternalColor> list = new ArrayList<>();
    // Each color is exported with its name in the request's language.
    for (Color c : ColorImpl.getAll.getEntities(Color.class)) {
      list.add(new RegistrationController.ExternalColor(c, wr.getLanguage()));
    }
    return list;
  }
  
  @GET
  @Path("teamCodeValid")
  public String isTeamCodeValid(@QueryParam("teamCode") String teamCode) {
    try {
      // "OK" only when the code resolves to a team of a valid type that is not removed and whose
      // registration is manifested. Every other case, including a code that fails to parse, gives
      // 404.
      TeamSubPostWrapper tspw = TeamSubPostWrapper.fromNumericPublicAccessCode(teamCode);
      if (tspw != null && tspw.isValidType() && tspw.matches("!removed") && tspw.getParent().isManifested()) {
          return "OK";
      }
    } catch (TeamSubPostWrapper.NumericPublicAccessCode.NumericPublicAccessCodeException e) {
      // an unparsable code is reported as not found below
    }
    
    throw new javax.ws.rs.WebApplicationException(Response.Status.NOT_FOUND);
  }
}
