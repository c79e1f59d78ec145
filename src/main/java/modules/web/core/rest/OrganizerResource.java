/*
 * Serves organizer dashboards under "organizers": each endpoint first recomputes an access code as
 * an MD5 over prefix, consumer and id and compares it with the caller's code. getOrganizerResponse
 * looks the organizer up and wraps each non-demo, non-snoozed tournament in a TournamentResponse.
 * That constructor does all the work at build time: it walks the edition's registration forms to
 * count teams, players, leaders and booked lodging products, and it builds the report links. The
 * report endpoint checks the code, then month and year, then the organizer, and only then returns
 * a spreadsheet that is built while the response is written.
 */
package modules.web.core.rest;

import common.CountMap;
import common.FieldObject;
import common.ProgressAdapter;
import common.Util;

import db.state.TournamentStateFSM;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Organizer;
import modules.cup.iface.Tournament;
import modules.cup.impl.OrganizerImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.CupForm;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.stripe.ClientStripeUtil;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.util.generator.ResultPath;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

@Path("organizers")
public class OrganizerResource {

  private static final String prefix =  "INVITE_SECRET_PLACEHOLDER";

  /**
   * Returns false as soon as either side is null, so a request without a code query parameter gets
   * 401. Otherwise it compares the UTF-8 bytes with MessageDigest.isEqual instead of
   * String.equals.
   */
  static boolean codeMatches(String code, String expected) {
    if(code == null || expected == null) {
      return false;
    }
    return MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Holds the requested id and one TournamentResponse per included tournament, filled by
   * getOrganizerResponse.
   */
  @ExternalPath("/organizers/{id}")
  public static class OrganizerResponse {
    public String id;
    public List<TournamentResponse> tournaments = new ArrayList<>();
    @ExternalPath("report")
    public String economicReportUrl;

    public List<TournamentResponse> getTournaments() {
      return tournaments;
    }

    /**
     * Builds a fresh CountMap on every call by merging each tournament's productCounts into it
     * with addAll, so the field maps are never changed.
     */
    public CountMap<String> getProducts() {
      CountMap<String> products = new CountMap<>();
      for(TournamentResponse t : tournaments) {
        products.addAll(t.productCounts);
      }
      return products;
    }
  }

  /**
   * Identity used to deduplicate people in TournamentResponse. The constructor lowercases and
   * trims each part, so "Anna Berg " and "anna berg" give the same values. A null argument throws
   * NullPointerException.
   */
  private static class UniquePerson extends FieldObject {
    public String name;
    public String birthDate;
    public String clubName;

    public UniquePerson(String name, String birthDate, String clubName) {
      this.name = name.toLowerCase().trim();
      this.birthDate = birthDate.toLowerCase().trim();
      this.clubName = clubName.toLowerCase().trim();
    }
  }

  /**
   * Per-tournament snapshot whose fields are all computed once in the constructor; the getters
   * only return them.
   */
  public static class TournamentResponse {
    public String cupName;
    public String editionName;
    public String sportName;
    public String displayName;
    public boolean archived;
    public int teamCount;
    public int playerCount;
    public int leaderCount;
    public int uniquePlayerCount;
    public int uniqueLeaderCount;
    public String registeredTeamsUrl;
    public String productsUrl;
    public String leadersReportUrl;
    public String hotelsUrl;
    public String frontPageUrl;
    public String startDate;
    public String endDate;
    public String logoUrl;
    public CountMap<String> productCounts = new CountMap<>();

    public TournamentResponse(Tournament t) {
      archived = t.getEdition().isArchived();
      cupName = t.getCup().getNameString();
      editionName = t.getEdition().getNameString();
      sportName = t.getSubCup().getSport().getNameString(t.getCup().getDefaultLanguage());
      // The sport goes into the display name only when the edition has more than one sub-cup:
      // "Spring Cup Ed1 (Football)" rather than "Spring Cup Ed1".
      if(t.getEdition().getSubCups().size() > 1) {
        displayName = cupName + " " + editionName + " (" + sportName + ")";
      } else {
        displayName = cupName + " " + editionName;
      }

      // Start and end come from the first and last edition day, so the list order decides the
      // range.
      List<EditionDay> days = t.getEdition().getEditionDays();
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      startDate = df.format(Util.first(days).getDate());
      endDate = df.format(Util.last(days).getDate());

      logoUrl = "https://static.tourney.example/images/logo_ball.png";

      Set<UniquePerson> players = new HashSet<>();
      Set<UniquePerson> leaders = new HashSet<>();

      // Only StandardForm instances contribute. Entries marked "removed" are filtered out at every
      // level: club posts, teams, lodgings, players and leaders.
      List<CupForm> forms = CupFormImpl.getCupForms(t.getEdition().getId(), t.getSubCup().getId());
      for(CupForm form : forms) {
        if(form instanceof StandardForm) {
          StandardForm sf = (StandardForm)form;
          for(StandardPostWrapper spw : sf.getFormPosts().without("removed")) {
            PostCollection<TeamSubPostWrapper> teams = spw.getTeams().without("removed");
            teamCount += teams.size();
            
            for(TeamSubPostWrapper tspw : teams) {
              for(LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
                // A lodging alternative tied to a lodging is keyed as the lodging's "name" entry
                // plus the alternative's described name; other alternatives use their complete
                // name. The booking's person count is added under that key.
                if(lspw.getLodgingAlternative().getForLodging() != null) {
                  productCounts.add(lspw.getLodgingAlternative().getForLodging().getName().get("name") + " " + lspw.getLodgingAlternative().getDescribedName(), lspw.getPersons());
                } else {
                  productCounts.add(lspw.getLodgingAlternative().getCompleteNameString(), lspw.getPersons());
                }
              }

              // These raw counts include a person once per team they appear on; the sets below
              // give the deduplicated figures.
              playerCount += tspw.getPlayers().without("removed").size();
              leaderCount += tspw.getTeamleaders().without("removed").size();

              for(TeamPlayerSubPostWrapper p : tspw.getPlayers().without("removed")) {
                // A player is keyed by name, birth date and club post name. The same player on two
                // teams of one club adds 2 to playerCount but 1 to uniquePlayerCount.
                players.add(new UniquePerson(p.getNameString(), p.getBirthDate(), spw.getNameString()));
              }
              for(TeamTeamleaderSubPostWrapper p : tspw.getTeamleaders().without("removed")) {
                // Leaders get an empty birth date, so two leaders with the same name in the same
                // club count once.
                leaders.add(new UniquePerson(p.getNameString(), "", spw.getNameString()));
              }
            }

          }
        }
      }

      uniqueLeaderCount = leaders.size();
      uniquePlayerCount = players.size();

      // The four generators all set the same cup, sub-cup, language and edition ids. This one
      // points at the registration host's clubs path, with an override flag and a secret hashed
      // from a fixed text and the cup id.
      UrlGenerator urlGen = new UrlGenerator();
      urlGen.getIdsGenerator().cup(t.getCup().getId());
      urlGen.getIdsGenerator().subCup(t.getSubCup().getId());
      urlGen.getIdsGenerator().lang(t.getCup().getDefaultLanguage());
      urlGen.getIdsGenerator().editionName(t.getEdition().getId());
      urlGen.setHostType(UrlGenerator.HostType.Registration);
      urlGen.setPath(ResultPath.clubs());
      urlGen.addParam("override", "true");
      urlGen.addParam("secret", Util.md5("REGISTRATION_SECRET_PLACEHOLDER_" + t.getCup().getId()));
      registeredTeamsUrl = urlGen.getUrl();

      frontPageUrl = t.getCup().getUrl();

      // The three XLSService links differ only in the xslt and filename parameters. Both the
      // products and the hotels links use filename "booked".
      urlGen = new UrlGenerator();
      urlGen.getIdsGenerator().cup(t.getCup().getId());
      urlGen.getIdsGenerator().subCup(t.getSubCup().getId());
      urlGen.getIdsGenerator().lang(t.getCup().getDefaultLanguage());
      urlGen.getIdsGenerator().editionName(t.getEdition().getId());
      urlGen.setHostType(UrlGenerator.HostType.Service);
      urlGen.setPath("XLSService");
      urlGen.addParam("pw", "modules.cup.wrap.EditionPostPrintWrapper");
      urlGen.addParam("xslt", "edition_bookings_perteam.xslt");
      urlGen.addParam("filename", "booked");
      urlGen.addParam("ids", t.getEdition().getId());
      productsUrl = urlGen.getUrl();

      urlGen = new UrlGenerator();
      urlGen.getIdsGenerator().cup(t.getCup().getId());
      urlGen.getIdsGenerator().subCup(t.getSubCup().getId());
      urlGen.getIdsGenerator().lang(t.getCup().getDefaultLanguage());
      urlGen.getIdsGenerator().editionName(t.getEdition().getId());
      urlGen.setHostType(UrlGenerator.HostType.Service);
      urlGen.setPath("XLSService");
      urlGen.addParam("pw", "modules.cup.wrap.EditionPostPrintWrapper");
      urlGen.addParam("xslt", "edition_leaders.xslt");
      urlGen.addParam("filename", "leaders");
      urlGen.addParam("ids", t.getEdition().getId());
      leadersReportUrl = urlGen.getUrl();

      urlGen = new UrlGenerator();
      urlGen.getIdsGenerator().cup(t.getCup().getId());
      urlGen.getIdsGenerator().subCup(t.getSubCup().getId());
      urlGen.getIdsGenerator().lang(t.getCup().getDefaultLanguage());
      urlGen.getIdsGenerator().editionName(t.getEdition().getId());
      urlGen.setHostType(UrlGenerator.HostType.Service);
      urlGen.setPath("XLSService");
      urlGen.addParam("pw", "modules.cup.wrap.EditionPostPrintWrapper");
      urlGen.addParam("xslt", "clubForm_lodgingBookingGroups.xslt");
      urlGen.addParam("filename", "booked");
      urlGen.addParam("ids", t.getEdition().getId());
      hotelsUrl = urlGen.getUrl();
    }

    public String getCupName() {
      return cupName;
    }

    public String getEditionName() {
      return editionName;
    }

    public String getProductsUrl() {
      return productsUrl;
    }

    public String getLeadersReportUrl() {
      return leadersReportUrl;
    }

    public String getSportName() {
      return sportName;
    }

    public String getDisplayName() {
      return displayName;
    }

    public boolean isArchived() {
      return archived;
    }

    public int getTeamCount() {
      return teamCount;
    }

    public int getLeaderCount() {
      return leaderCount;
    }

    public int getPlayerCount() {
      return playerCount;
    }

    public int getUniqueLeaderCount() {
      return uniqueLeaderCount;
    }

    public int getUniquePlayerCount() {
      return uniquePlayerCount;
    }

    public String getRegisteredTeamsUrl() {
      return registeredTeamsUrl;
    }

    public CountMap<String> getProductCounts() {
      return productCounts;
    }


  }

  /**
   * Public and static, and does no code check itself: get() checks the code before calling it. The
   * id may be an organizer id or a Stripe id, and an unknown one gives 404. Demo editions and
   * editions whose onboarding is Snoozed are left out of the list.
   */
  public static OrganizerResponse getOrganizerResponse(String id) {
    Organizer organizer = OrganizerImpl.byOrganizerOrStripeId(id);
    if(organizer == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

    OrganizerResponse response = new OrganizerResponse();
    response.id = id;
    for(Tournament t : organizer.getTournaments()) {
      if(t.getEdition().isDemo()) {
        // Skip
      } else if(t.getEdition().getOnboardingState() == TournamentStateFSM.OnboardingTournamentState.Snoozed) {
        // Skip
      } else {
        response.tournaments.add(new TournamentResponse(t));
      }
    }
    
    return response;
  }

  @GET
  @Path("{organizerOrStripeId}")
  public OrganizerResponse get(@PathParam("organizerOrStripeId") String id, @QueryParam("code") String code, @QueryParam("consumer") String consumer) {
    // The access code is an MD5 of the shared secret, the consumer and the id
    String _code = Util.md5(prefix + "_" + consumer + "_" + id);
    // The code is checked before the lookup, so a wrong code gives 401 even for an id that does
    // not exist.
    if(!codeMatches(code, _code)) {
      throw new WebApplicationException(Response.Status.UNAUTHORIZED);
    }

    return getOrganizerResponse(id);
  }

  @GET
  @Path("{organizerOrStripeId}/report")
  public Response getReport(@PathParam("organizerOrStripeId") String id, @QueryParam("month") final Integer month, @QueryParam("year") final Integer year, @QueryParam("code") String code, @QueryParam("consumer") String consumer) {
    String _code = Util.md5(prefix + "_" + consumer + "_" + id);
    if(!codeMatches(code, _code)) {
      throw new WebApplicationException(Response.Status.UNAUTHORIZED);
    }

    // Checks run in a fixed order: a bad code gives 401, then a missing month or year gives 400,
    // and only then can a missing organizer give 404.
    if(month == null || year == null) {
      throw new WebApplicationException(Response.Status.BAD_REQUEST);
    }

    final Organizer organizer = OrganizerImpl.byOrganizerOrStripeId(id);
    if(organizer == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
    // The workbook is only built when the runtime writes the entity to the client. The month is
    // passed as month-1, so query month 3 reaches getPaymentWorkbook as 2.
    StreamingOutput output = new StreamingOutput() {
      @Override
      public void write(OutputStream out) throws IOException, WebApplicationException {
        HSSFWorkbook workbook = new HSSFWorkbook();
        ClientStripeUtil.getPaymentWorkbook(workbook, organizer, year, month-1, new ProgressAdapter());

        workbook.write(out);
      }
    };

    // The organizer name is reduced by toUnlimitedAlphaName, and the month is padded with "0" to
    // two characters. Month 3 therefore gives "organizer-report-<name>-<year>-03.xls".
    String orgName = Util.toUnlimitedAlphaName(organizer.getNameString());
    String filename = "organizer-report-" + orgName + "-" + year + "-" + Util.pad(month, "0", 2);
    return Response.ok()
        .header("Content-Disposition", "attachment; filename=" + filename + ".xls;")
        .type("application/ms-excel;charset=utf-8")
        .entity(output)
        .build();
  }



}
