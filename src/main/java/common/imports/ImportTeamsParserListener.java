/*
 * Imports clubs and their teams from a spreadsheet into registration posts for one edition, subcup
 * and form. The parser takes a single sheet and a column mapping from the user, then drops rows
 * that carry neither a club id nor a team id. For each kept row, it asks the store to resolve
 * lookup cells (nation, shirt type, lodging, arrival day, colors, category, team type), and
 * realizeObject sends each one to an abstract hook that a subclass implements. Each row then runs
 * as an ImportTeamTask, which finds or creates the club post by import id, fills it, finds or
 * creates the team through getTeam, and approves both.
 */
package common.imports;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.log.Logga;
import common.task.Local;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.ClubUtils;
import modules.cup.usercup.UserCupManager;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.impl.DormsImpl;
import modules.lodging.impl.LodgingRegClubImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.TeamType;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.StandbyList;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamUtils;
import modules.regman.wrap.util.TeamLodgingWrapper;

import org.apache.poi.ss.usermodel.Sheet;

import renterio.regman.manager.imports.ChooseColorDialog;

public abstract class ImportTeamsParserListener extends ParserListener {
  
  /**
   * Finds the registration club whose post carries the given import id within the given form; the
   * id is placed into the quoted '%s' and the form into %d, so one row links back to the same post
   * on a later import.
   */
  @Cached({ Taints.general, Taints.post_formId, Taints.registrationClub, Taints.settings })
  @CachedId({ -1, 1, -1, -1 })
  private static final Query byID = new Query(ImportTeamsParserListener.class, 0x38,
      "SELECT rc.* FROM club.entityView_registrationClubs AS rc, " +
      "regman.view_regclubposts AS rcpw WHERE" +
      "		rcpw.importid = '%s' AND" +
      "		rcpw.id = rc.postId AND rcpw.formId = %d"
  );
  
  /**
   * Returns null when no club matches the import id in this form; otherwise returns the club's
   * wrapped post.
   */
  public static RegClubPostWrapper getRegClubPostWrapper(String importId, RegClubForm form) {
    RegistrationClub rc = (RegistrationClub) byID.getEntity(importId, form);
    if (rc == null)
      return null;
    RegClubPostWrapper spw = rc.getPostWrapped();
    return spw;
  }
  
  /**
   * Each label is both a column name offered in the column dialog and the key under which that
   * cell's text appears in the row value map.
   */
  private static final String CLUBID = T.T("Klubb-ID", T.RETURN_ORIGINAL);
  
  private static final String CLUBNAME = T.T("Klubbnamn", T.RETURN_ORIGINAL);
  
  private static final String CLUBNATION = T.T("Land", T.RETURN_ORIGINAL);
  
  private static final String CLUBADDRESS = T.T("Klubbadress", T.RETURN_ORIGINAL);
  
  private static final String CLUBPOSTAL = T.T("Postkod", T.RETURN_ORIGINAL);
  
  private static final String CLUBCITY = T.T("Klubbstad", T.RETURN_ORIGINAL);
  
  private static final String TEAMID = T.T("Lag-ID", T.RETURN_ORIGINAL);
  
  private static final String TEAMSUFFIX = T.T("Lagnamn (t.ex. 1,2,Blå,Röd:", T.RETURN_ORIGINAL);
  
  /**
   * Not a sheet column: it keys the joined color string requested in realizeObjects and the
   * resolved ShirtColors in the objects map.
   */
  private static final String TEAMCOLORS = T.T("Alla Tröjfärger", T.RETURN_ORIGINAL);
  
  private static final String TEAMCOLOR1 = T.T("Tröjfärg 1", T.RETURN_ORIGINAL);
  
  private static final String TEAMCOLOR2 = T.T("Tröjfärg 2", T.RETURN_ORIGINAL);
  
  private static final String TEAMCOLOR3 = T.T("Byxfärg", T.RETURN_ORIGINAL);
  
  private static final String TEAMSHIRT = T.T("Tröjtyp", T.RETURN_ORIGINAL);
  
  private static final String CATEGORY = T.T("Klass", T.RETURN_ORIGINAL);
  
  private static final String LODGING = T.T("Boende", T.RETURN_ORIGINAL);
  
  private static final String ARRIVALDAY = T.T("Ankomstdag", T.RETURN_ORIGINAL);
  
  private static final String ARRIVALTIME = T.T("Ankomsttid", T.RETURN_ORIGINAL);
  
  private static final String LEADERNAME = T.T("Ledarnamn", T.RETURN_ORIGINAL);
  
  private static final String LEADERPHONE = T.T("Ledartelefonnummer", T.RETURN_ORIGINAL);
  
  private static final String LEADEREMAIL = T.T("Ledar-Epost", T.RETURN_ORIGINAL);
  
  private static final String RESERVE = T.T("Reserv (1=Ja", T.RETURN_ORIGINAL);
  
  private static final String TEAMTYPE = T.T("Lagtyp", T.RETURN_ORIGINAL);
  
  private static final String NOTES = T.T("Noteringar", T.RETURN_ORIGINAL);
  
  private static final String NUMBEROFPERSONS = T.T("Antal personer", T.RETURN_ORIGINAL);
  
  protected Edition edition;
  
  protected SubCup subcup;
  
  protected StandardForm form;
  
  public ImportTeamsParserListener(Edition edition, SubCup subcup, StandardForm form) {
    this.edition = edition;
    this.subcup = subcup;
    this.form = form;
  }
  
  /**
   * Only one sheet is imported; chooseSheet asks the user only when the workbook has more than
   * one.
   */
  @Override
  public Sheet[] handleSheets(XLSParser parser, Sheet sheets[], ProgressListener pl) {
    Sheet sheet = chooseSheet(sheets);
    return new Sheet[] { sheet };
  }
  
  /**
   * TEAMCOLORS is left out on purpose, since it is built from the three color columns and not read
   * from the sheet.
   */
  @Override
  public ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex) {
    return chooseColumnIndices(sheet, savedData, CLUBID, CLUBNAME, CLUBNATION, CLUBADDRESS, CLUBPOSTAL, CLUBCITY,
        TEAMID, TEAMSUFFIX, TEAMCOLOR1, TEAMCOLOR2, TEAMCOLOR3, TEAMSHIRT, CATEGORY, RESERVE, LODGING, ARRIVALDAY,
        ARRIVALTIME, LEADERNAME, LEADEREMAIL, LEADERPHONE, NOTES, TEAMTYPE, NUMBEROFPERSONS);
  }
  
  /**
   * Each hook turns one cell's text into a domain object for the given edition or cup, wrapped in
   * an ImportObject.
   */
  public abstract ImportObject<Nation> getNation(String nationName);
  
  public abstract ImportObject<ChooseColorDialog.ShirtColors> getColor(String colorsName);
  
  public abstract ImportObject<ClubUtils.ShirtTypes> getShirtType(String shirtTypeName);
  
  public abstract ImportObject<Lodging> getLodging(Edition edition, String lodgingName);
  
  public abstract ImportObject<EditionDay> getEditionArrivalDay(Edition edition, String arrivalDayString);
  
  public abstract ImportObject<Category> getCategory(Edition edition, SubCup subCup, String categoryName);
  
  public abstract ImportObject<TeamType> getTeamType(Edition edition, String teamTypeName);
  
  /**
   * A row is kept when it has either id; a row with only TEAMID later uses that id as the club's
   * import id.
   */
  @Override
  public boolean discardRow(Map<String, String> rowValues, int sheetIndex) {
    if (!rowValues.containsKey(CLUBID) && !rowValues.containsKey(TEAMID))
      return true;
    return false;
  }
  
  /**
   * Nation, shirt type and colors are requested against the cup, and the rest against the edition.
   * Category is requested for every row, because getTeam throws when no category resolves.
   */
  @Override
  public void realizeObjects(Map<String, String> rowValues, RowObjectStore store) {
    Cup cup = edition.getCup();
    if (rowValues.containsKey(CLUBNATION))
      store.requestObject(cup, "nationKeys", CLUBNATION);
    if (rowValues.containsKey(TEAMSHIRT))
      store.requestObject(cup, "shirtTypeKeys", TEAMSHIRT);
    if (rowValues.containsKey(LODGING))
      store.requestObject(edition, "lodgingKeys", LODGING);
    if (rowValues.containsKey(ARRIVALDAY))
      store.requestObject(edition, "arrivalDayKeys", ARRIVALDAY);
    // Colors chain: color 2 counts only if color 1 is present, and color 3 only if color 2 is. For
    // example, Red, White and Blue become "Red,White,Blue" under TEAMCOLORS.
    if (rowValues.containsKey(TEAMCOLOR1)) {
      List<String> values = new ArrayList<String>();
      values.add(rowValues.get(TEAMCOLOR1));
      if (rowValues.containsKey(TEAMCOLOR2)) {
        values.add(rowValues.get(TEAMCOLOR2));
        if (rowValues.containsKey(TEAMCOLOR3))
          values.add(rowValues.get(TEAMCOLOR3));
      }
      store.requestObject(cup, "colorKeys",
          TEAMCOLORS, Util.join(values, ","));
    }
    store.requestObject(edition, "categoryKeys", CATEGORY);
    if (rowValues.containsKey(TEAMTYPE))
      store.requestObject(edition, "teamTypeKeys", TEAMTYPE);
    
  }
  
  /**
   * Category goes through the private getCategory, which tries a name match before the hook. Any
   * key not handled here throws, so every key requested in realizeObjects needs a branch.
   */
  @Override
  public ImportObject<?> realizeObject(String key, String value, Map<String, String> values,
      Map<String, Object> objects) {
    if (key.equals(CLUBNATION))
      return getNation(value);
    if (key.equals(TEAMSHIRT))
      return getShirtType(value);
    if (key.equals(LODGING))
      return getLodging(edition, value);
    if (key.equals(ARRIVALDAY))
      return getEditionArrivalDay(edition, value);
    if (key.equals(CATEGORY))
      return getCategory(value);
    if (key.equals(TEAMTYPE))
      return getTeamType(edition, value);
    if (key.equals(TEAMCOLORS))
      return getColor(value);
    throw new RuntimeException("Could not create Object for " + key + " AND " + value);
  }
  
  /**
   * One task per row; it receives copies of the row's text values and resolved objects.
   */
  @Override
  public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects, int sheetIndex) {
    return new ImportTeamTask(edition, subcup, form, values, objects);
  }
  
  /**
   * Holds everything a row needs. The constructor copies both maps, so later changes to the
   * caller's maps do not reach a running task.
   */
  @Local
  public static class ImportTeamTask extends Task {
    private static final long serialVersionUID = -991942000L;
    
    private Edition edition;
    
    private SubCup subcup;
    
    private StandardForm form;
    
    private Map<String, String> values;
    
    private Map<String, Object> objects;
    
    public ImportTeamTask(Edition edition, SubCup subcup, StandardForm form, Map<String, String> values,
        Map<String, Object> objects) {
      this.edition = edition;
      this.subcup = subcup;
      this.form = form;
      this.values = new HashMap<String, String>(values);
      this.objects = new HashMap<String, Object>(objects);
    }
    
    public boolean has(String key) {
      return values.containsKey(key);
    }
    
    public String get(String key) {
      return values.get(key);
    }
    
    /**
     * Order matters: the club post is filled, set to PENDING and manifested before its import id
     * is written. The team is then attached, and finally both club and team are set to APPROVED.
     */
    @Override
    public TaskResult run(TaskListener listener) throws Exception {
      RegistrationClub rc = null;
      StandardPostWrapper spw = null;
      // The same id choice (CLUBID, else TEAMID) is repeated when the import id is stored, so
      // lookup and storage stay consistent.
      if (has(CLUBID))
        rc = (RegistrationClub) byID.getEntity(get(CLUBID), form);
      else
        rc = (RegistrationClub) byID.getEntity(get(TEAMID), form);
      if (rc != null)
        spw = (StandardPostWrapper) rc.getPostWrapped();
      // A post created here starts muted.
      if (spw == null) {
        spw = form.createPost();
        spw.setMuted(true);
      }
      spw.setName(get(CLUBNAME));
      String email = get(LEADEREMAIL);
      email = Util.normalizeEmail(email);
      spw.setContactName(get(LEADERNAME));
      spw.setContactPhone(get(LEADERPHONE));
      spw.setContactEmail(email);
      // A user account is created only when the normalized email contains '@'.
      if (email != null && email.contains("@"))
        UserCupManager.me().createUser(email);
      
      spw.setStreet(get(CLUBADDRESS));
      spw.setPostal(get(CLUBPOSTAL));
      spw.setCity(get(CLUBCITY));
      Nation nation = (Nation) objects.get(CLUBNATION);
      // Falls back first to the nation of the cup's address, then to Sweden.
      if (nation == null) {
        nation = new EntityAddressWrapper(edition.getCup()).getNation();
        if (nation == null)
          nation = NationImpl.getSweden();
      }
      spw.setNation(nation);
      
      ChooseColorDialog.ShirtColors colors = (ChooseColorDialog.ShirtColors) objects.get(TEAMCOLORS);
      // Colors are applied only when the first one resolved; a missing second or third color
      // leaves the existing value in place.
      if (colors != null && colors.color1 != null) {
        spw.setColor1(colors.color1);
        if (colors.color2 != null)
          spw.setColor2(colors.color2);
        if (colors.color3 != null)
          spw.setColor3(colors.color3);
      }
      ClubUtils.ShirtTypes shirtType = (ClubUtils.ShirtTypes) objects.get(TEAMSHIRT);
      if (shirtType != null)
        spw.setShirtType(shirtType);
      
      EditionDay arrivalDay = (EditionDay) objects.get(ARRIVALDAY);
      String arrivalTime = get(ARRIVALTIME);
      // Arrival time is used only with an arrival day. Lowercase letters, including å, ä and ö,
      // and whitespace are removed, so "kl 14.30" becomes "14.30". Anything not shaped like dd.dd
      // or dd:dd becomes "12:00". The parsed time is added to the day's date in milliseconds.
      if (arrivalDay != null) {
        arrivalTime = Util.coalesce(arrivalTime, "").replaceAll("([a-zåäö]|\\s)", "");
        if (!arrivalTime.matches("\\d\\d[.:]\\d\\d"))
          arrivalTime = "12:00";
        long date = Util.parseTime(arrivalTime);
        date += arrivalDay.getDate().getTime();
        Calendar c = Util.createFromMillis(date);
        spw.setArrival(c.getTime());
      }
      
      if (has(NOTES))
        spw.setNotes(get(NOTES));
      spw.setStatus(Revision.Status.PENDING);
      RegistrationClub regClub = (RegistrationClub) spw.manifest();
      
      if (has(CLUBID))
        spw.setImportId(get(CLUBID));
      else
        spw.setImportId(get(TEAMID));
      
      // The team id is passed only when the row also has a club id. A TEAMID-only row therefore
      // reuses the club's first team.
      TeamSubPostWrapper tspw = getTeam(edition, spw, (Category) objects.get(CATEGORY), get(RESERVE),
          get(TEAMSUFFIX), (Lodging) objects.get(LODGING), (TeamType) objects.get(TEAMTYPE),
          has(CLUBID) ? get(TEAMID) : null);
      
      // Auto-booking requires a team type whose primary lodging alternative exists, whose
      // shouldAutoBook is true, and whose available() accepts a positive person count.
      if (has(NUMBEROFPERSONS)) {
        tspw.setPersonCount(Util.toInt(get(NUMBEROFPERSONS)));
        
        TeamType tt = (TeamType) objects.get(TEAMTYPE);
        if (tt != null) {
          LodgingAlternative la = tt.getPrimaryLodgingAlternative();
          if (la != null && tt.shouldAutoBook()) {
            int pc = tspw.getPersonCount();
            if (pc > 0 && la.available(pc)) {
              LodgingSubPostWrapper lspw = tspw.addLodging(la, null);
              lspw.setPersons(pc);
              lspw.setStatus(Revision.Status.PENDING);
            }
          }
        }
      }
      if (spw.isRevised(true) || spw.getStatus() != Revision.Status.APPROVED)
        spw.setStatus(Revision.Status.APPROVED);
      if (tspw.getStatus() != Revision.Status.APPROVED)
        tspw.setStatus(Revision.Status.APPROVED);
      return null;
    }
  }
  
  /**
   * Picks a team from the club's non-removed teams. With a team id it matches the post value
   * import.id; without one it takes the first team. If the matched team's category differs, the
   * team is moved to the new category and its suffix is recalculated.
   */
  private static TeamSubPostWrapper getTeam(Edition edition, StandardPostWrapper spw, Category category, String reserve,
      String suffix, Lodging lodging, TeamType teamType, String teamId) {
    if (category == null)
      throw new RuntimeException("No category!");
    
    TeamSubPostWrapper tspw = null;
    PostCollection<TeamSubPostWrapper> tspws = spw.getTeams().without("removed");
    if (!tspws.isEmpty()) {
      if (teamId != null) {
        for (TeamSubPostWrapper candidate : tspws) {
          String importId = candidate.getPost().getValue("import.id").get();
          if (Util.equals(importId, teamId)) {
            tspw = candidate;
            break;
          }
        }
      } else {
        tspw = tspws.get(0);
      }
    }
    if (tspw != null && !Util.equals(tspw.getCategory(), category)) {
      tspw.unrelateEntityPost(PostImpl.RelationTypes.TeamCategory);
      tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
      RegClubTeamsWrapper.calcAndSetSuffix(tspw);
      tspw.setStatus(Revision.Status.APPROVED);
    }
    // A new team stores the import id and is approved. Reserve "1" puts it on the standby list;
    // any other value, or none, manifests it.
    if (tspw == null) {
      tspw = spw.getTeamWrapper().addTeam(category, null);
      if (teamId != null)
        tspw.getPost().getValue("import.id").set(teamId);
      tspw.setStatus(Revision.Status.APPROVED);
      if (reserve != null) {
        if (!Util.equals(reserve, "1")) {
          tspw.manifest();
        } else {
          new StandbyList(tspw).addTeam(tspw);
        }
      } else
        tspw.manifest();
    }
    // The team name is suggested from the club name and the suffix cell.
    if (suffix != null) {
      suffix = TeamUtils.suggestTeamName(spw.getNameString(), suffix);
      tspw.setTeamName(suffix);
    }
    if (teamType != null)
      tspw.setTeamType(teamType);
    // If the club has no lodging entities yet, one place is requested for each lodging alternative
    // whose type matches the wanted lodging. Exactly one entity must result, or only a debug
    // warning is logged. That entity is moved into the wanted lodging, after adding a single
    // 20-place dorm named "Sal" when the lodging has no dorms for this edition.
    if (lodging != null) {
      List<LodgingEntity> les = LodgingRegClubImpl.getLodgingEntities(spw.getRegClub());
      if (les.isEmpty()) {
        for (LodgingAlternative la : LodgingAlternativeImpl.get(edition)) {
          if (la.getLodgingType().equals(lodging.getLodgingType())) {
            TeamLodgingWrapper wrapper = new TeamLodgingWrapper(tspw.getTeam());
            wrapper.requestLodgingAlternative(la, 1);
            les = LodgingRegClubImpl.getLodgingEntities(spw.getRegClub());
          }
        }
      }
      if (les.size() != 1) {
        Logga.Debug("WARNING!", "Could not create LodgingEntities");
      } else {
        LodgingEntity le = les.get(0);
        if (!Util.equals(le.getLodging(), lodging)) {
          if (lodging.getDorms(edition).isEmpty()) {
            Dorms d = EntityFactory.construct(DormsImpl.class, lodging, edition);
            d.setName("Sal");
            d.setSize(20);
            d.setDorms(1);
          }
          le.unlodge();
          lodging.lodge(edition, le);
        }
      }
    }
    return tspw;
  }
  
  /**
   * The category name is passed twice to the name query. If nothing matches, the result of the
   * subclass hook is used instead.
   */
  private ImportObject<Category> getCategory(String categoryName) {
    ImportObject<Category> category = new ImportObject<Category>(
        (Category) CategoryImpl.getCategoryByName.getEntity(subcup, edition, categoryName, categoryName), false);
    if (category.object == null)
      category = getCategory(edition, subcup, categoryName);
    return category;
  }
  
}
