/*
 * Sends an Excel workbook for a team, built by ExcelTool and named after the cup, edition, team
 * and category. It needs both the team and a cup; otherwise it answers with status 1 and HTTP 400.
 */
package modules.web.service;

import common.Util;
import common.context.Context;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;
import modules.web.core.WebRequest;
import modules.web.tools.ExcelTool;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

@ReadInBulk
public class GetTeamExcelService implements Service {

    private WebRequest wr;

    public GetTeamExcelService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        int teamId = Integer.parseInt(params.get("teamId"));

        Team team = EntityFactory.get(teamId, TeamImpl.class);
        // The cup of the global context wins, and the request's cup is only the fallback.
        Cup cup = Util.coalesce(Context.getContext().getCup(), wr.getCup());
        if (team != null && cup != null) {
            resp.format = ServiceResponse.OutputFormat.Raw;
            wr.getResponse().setContentType("application/ms-excel;charset=utf-8");
            // The parts are joined as cup_edition_team_category and then passed through
            // toUnlimitedAlphaName. The team part uses the cup's name formats in the request
            // language, and the category part uses its short name.
            String filename =
                    Util.toUnlimitedAlphaName(cup.getName().get("name") + "_" + team.getEdition().getName().get("name")
                            + "_" + team.getName().format("<*'team_simple'*>", cup.getFormats()).get(wr.getLanguage())
                            + "_" + team.getLocalCategory().getName().get("shortName"));
            wr.getResponse().setHeader("Content-Disposition", "filename=" + filename + ".xls");
            HSSFWorkbook workbook = new ExcelTool(wr).getTeamWorkbook(team);
            PrintStream out = new PrintStream(resp.getOutputStream());

            try {
                workbook.write(out);
            } catch (IOException e) {
                // The write failure is rethrown unchecked, because service cannot declare
                // IOException.
                throw new RuntimeException(e);
            }
            out.flush();
        } else {
            resp.setStatus(1, "invalid id");
            resp.setResponseCode(400);
        }
    }
}
