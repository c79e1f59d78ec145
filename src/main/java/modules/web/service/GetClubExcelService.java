/*
 * Sends an Excel workbook for a club, built by ExcelTool for the request's edition and sub-cup.
 * The download name joins the cup, edition and club names with underscores and passes the result
 * through Util.toUnlimitedAlphaName. An id that names no club gives status 1 and HTTP 400.
 */
package modules.web.service;

import common.Util;
import common.context.Context;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.impl.NameClubImpl;
import modules.web.core.WebRequest;
import modules.web.tools.ExcelTool;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

@ReadInBulk
public class GetClubExcelService implements Service {

    private WebRequest wr;

    public GetClubExcelService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        // The raw format and the content type are set before the club lookup, so they stay set on
        // the 400 path too.
        resp.format = ServiceResponse.OutputFormat.Raw;
        wr.getResponse().setContentType("application/ms-excel;charset=utf-8");
        // Integer.parseInt throws for a missing or non-numeric clubId, while the calendar service
        // uses toIntSafe for the same parameter.
        int clubId = Integer.parseInt(params.get("clubId"));

        NameClubImpl club = EntityFactory.get(clubId, NameClubImpl.class);
        if (club != null) {
            String filename =
                    Util.toUnlimitedAlphaName(Context.getContext().getCup().getName().get("name") + "_"
                            + wr.getEdition().getName().get("name") + "_" + club.getName().get("name"));
            wr.getResponse().setHeader("Content-Disposition", "filename=" + filename + ".xls");
            HSSFWorkbook workbook = new ExcelTool(wr).getClubWorkbook(club, wr.getEdition(), wr.getSubCup());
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
            resp.setStatus(1, "Invalid clubId specified");
            resp.setResponseCode(400);
        }
    }
}
