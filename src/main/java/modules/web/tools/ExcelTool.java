/*
 * Builds XLS (HSSF) workbooks that list matches, either for one team or for all teams of a club.
 * createWorkbook creates a single sheet with a translated header row of eight columns. The public
 * builders then add one row per cached match from row 1 on through createMatchRow, and finally
 * auto-size the columns. All labels are translated into the request's language.
 */
package modules.web.tools;

import common.context.Context;
import common.name.Format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.impl.TextImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.web.core.WebRequest;

import net.fortuna.ical4j.model.DateTime;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCreationHelper;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelTool {

  WebRequest wr;

  public ExcelTool(WebRequest wr) {
    this.wr = wr;
  }

  /**
   * The header columns are, in order: home team, away team, result, time, arena, match number,
   * division and round. createMatchRow writes cells 0–7 in the same order, so the two methods must
   * change together.
   */
  private HSSFWorkbook createWorkbook() {

    HSSFWorkbook workbook = new HSSFWorkbook();

    // POI's createSheet rejects names that Excel does not allow, so this translation must be a
    // valid sheet name.
    HSSFSheet sheet = workbook.createSheet(TextImpl.getStatic(
        "Web.TeamOverview.Matches.Matches").get(wr.getLanguage()));

    HSSFRow row = sheet.createRow(0);
    HSSFCell cell = row.createCell(0);
    cell.setCellValue(TextImpl.getStatic(
        "Web.Result.MatchTable.HomeTeam").get(wr.getLanguage()));
    cell = row.createCell(1);
    cell.setCellValue(TextImpl.getStatic(
        "Web.Result.MatchTable.AwayTeam").get(wr.getLanguage()));
    cell = row.createCell(2);
    cell.setCellValue(TextImpl.getStatic(
        "Web.Result.MatchTable.Result").get(wr.getLanguage()));
    cell = row.createCell(3);
    cell.setCellValue(TextImpl.getStatic(
        "Web.Result.MatchTable.Time").get(wr.getLanguage()));
    cell = row.createCell(4);
    cell.setCellValue(TextImpl.getStatic(
            "Web.Result.MatchTable.Gothia.Arena").get(wr.getLanguage()));
    cell = row.createCell(5);
    cell.setCellValue(TextImpl.getStatic(
        "Web.Result.MatchTable.Gothia.Matchnr")
        .get(wr.getLanguage()));
    cell = row.createCell(6);
    cell.setCellValue(TextImpl.getStatic(
            "Web.Result.MatchTable.Division").get(wr.getLanguage()));
    cell = row.createCell(7);
    cell.setCellValue(TextImpl.getStatic(
            "Web.Result.MatchTable.Round").get(wr.getLanguage()));

    return workbook;
  }

  public HSSFWorkbook getTeamWorkbook(Team team) {

    HSSFWorkbook workbook = createWorkbook();
    HSSFSheet sheet = workbook.getSheetAt(0);

    List<CachedMatch> matches = MatchCache.me().getMatchesWithTeam(
        team.getId());

    // Row 0 holds the header, so match rows start at 1; for example, three matches fill rows 1, 2
    // and 3.
    int i = 1;
    for (CachedMatch match : matches) {
      createMatchRow(match, team, sheet.createRow(i));
      i++;
    }

    // The workbook holds only the one sheet from createWorkbook, so this sizes columns 0–29 of
    // that sheet, of which 0–7 hold data.
    for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
      sheet = workbook.getSheetAt(s);
      for (int c = 0; c < 30; c++)
        sheet.autoSizeColumn(c);
    }

    return workbook;
  }

  public HSSFWorkbook getClubWorkbook(NameClub club, Edition edition,
      SubCup subcup) {

    HSSFWorkbook workbook = createWorkbook();
    HSSFSheet sheet = workbook.getSheetAt(0);

    List<Team> teams = club.getTeams();

    // Maps team id to team so that each club match row is written for the club's own team.
    Map<Integer, Team> teamIds = new HashMap<>();

    for (Team team : teams)
      teamIds.put(team.getId(), team);

    List<CachedMatch> matches = MatchCache.me()
        .getNameClubMatches(club.getId(), 20000);

    int i = 1;
    for (CachedMatch match : matches) {

      // The home team is chosen whenever it belongs to the club; otherwise the away team is looked
      // up.
      if (teamIds.containsKey(match.getHomeId()))
        createMatchRow(match, teamIds.get(match.getHomeId()),
            sheet.createRow(i));
      else
        createMatchRow(match, teamIds.get(match.getAwayId()),
            sheet.createRow(i));

      i++;
    }

    for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
      sheet = workbook.getSheetAt(s);
      for (int c = 0; c < 30; c++)
        sheet.autoSizeColumn(c);
    }

    return workbook;
  }

  /**
   * Fills cells 0–7 of the given row for one match. Team, arena, division and round texts come
   * from the match's names, formatted with the current cup's formats. The result cell stays empty
   * when the rule template hides results, and the arena cell stays empty when there is no
   * location.
   */
  public void createMatchRow(CachedMatch match, Team team, HSSFRow row) {

    MatchTimeWrapper mtw = new MatchTimeWrapper(match.getMatch());
    RuleTemplate rt = match.getRuleTemplate();
    DateTime dt = new DateTime(match.getStartTime());
    Goal.Actor other = null;
    if (match.getHomeId() == team.getId())
      other = Goal.Actor.away;
    else
      other = Goal.Actor.home;

    Format formats = Context.getContext().getCup().getFormats();
    HSSFCreationHelper createHelper = row.getSheet().getWorkbook()
        .getCreationHelper();

    HSSFCell cell = row.createCell(0);
    cell.setCellValue(match
        .getName()
        .format("<*'matchActor_short' format='source(home)'*>", formats)
        .get(wr.getLanguage()));
    cell = row.createCell(1);
    cell.setCellValue(match
        .getName()
        .format("<*'matchActor_short' format='source(away)'*>", formats)
        .get(wr.getLanguage()));
    cell = row.createCell(2);
    if (!rt.getHideMatchResults()) {
      cell.setCellValue(match.getResultText(false));
    }
    cell = row.createCell(3);
    // Formats the start time in the JVM's default locale and time zone, for example "Saturday
    // 14/07 09:30".
    cell.setCellValue(new SimpleDateFormat("EEEE dd/MM HH:mm")
        .format(new Date(match.getStartTime())));
    cell = row.createCell(4);
    
    // The cast expects the match location to be an Arena; any other Location type throws
    // ClassCastException.
    Arena arena = (Arena)mtw.getLocation();
    if(arena != null)
			cell.setCellValue(arena.getName()
        .format("<*'arena_simple'*>",
            formats).get(wr.getLanguage()));

    
    cell = row.createCell(5);
    cell.setCellValue(match.getMatchNr().getMatchNr());
    
    cell = row.createCell(6);
    // The division cell combines the category's short name and the short division name in one
    // string.
    cell.setCellValue(match.getName()
        .format("<'category.shortName'> <*format='source(division)' 'division_short'*>", formats)
        .get(wr.getLanguage()));
    
    cell = row.createCell(7);
    cell.setCellValue(match
        .getMatch()
        .getRound()
        .getName()
        .format("<*'round_simple'*>",
            formats).get(wr.getLanguage()));
  }
}
