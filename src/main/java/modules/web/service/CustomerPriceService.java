/*
 * Builds an Excel workbook of customer prices for one or more editions and sends it as a download.
 * For each edition id in the comma-separated "ids" parameter, every sub-cup is resolved to a
 * tournament. A CustomerPriceCalculator adds that tournament's own sheet to the workbook and
 * returns its price, and a summary row for it is appended to the "Totalt" sheet. The finished
 * workbook is written to the response stream under the "name" parameter as file name. Any
 * exception inside the try is logged and reported as status 1.
 */
package modules.web.service;

import common.Util;
import common.intercom.CustomerPrice;
import common.intercom.CustomerPriceCalculator;
import common.log.Logga;

import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Currency;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.TournamentImpl;
import modules.web.core.WebRequest;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;

@ReadInBulk
public class CustomerPriceService implements Service {

    private WebRequest wr;

    public CustomerPriceService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse response, Map<String, String> params) {
        String[] ids = params.get("ids").split(",");

        String name = params.get("name");

        try {
            HSSFWorkbook workbook = new HSSFWorkbook();
            Sheet sheet = workbook.createSheet("Totalt");

            // One row counter is shared across all editions, so the rows of the second id continue
            // after those of the first: two editions with 3 and 2 sub-cups fill rows 0 to 4.
            int index = 0;
            for (String id : ids) {
                Edition e = EntityFactory.get(Util.toInt(id), EditionImpl.class);
                for (SubCup sc : e.getSubCups()) {
                    Tournament t = TournamentImpl.get(e, sc);
                    CustomerPriceCalculator cpc = new CustomerPriceCalculator(t);
                    cpc.getCustomerPrice();

                    CustomerPrice price = cpc.insertSheet(workbook);

                    Row row = sheet.createRow(index++);
                    // The label goes through createSafeSheetName, which replaces characters Excel
                    // forbids in sheet names and cuts the text to 31 characters.
                    row.createCell(0).setCellValue(
                            WorkbookUtil.createSafeSheetName(t.getName().format("<'edition.cup.name'> <'edition.name'>")));
                    row.createCell(1).setCellValue((int) price.total);
                    // When the price carries no currency, the cup's default currency is written
                    // instead.
                    row.createCell(2).setCellValue(
                            Util.coalesce(price.currency, t.getCup().getDefaultCurrency()).getCode());
                }

            }

            // Columns are sized only after every row exists, so the widths fit the longest name
            // and total.
            sheet.autoSizeColumn(0);
            sheet.autoSizeColumn(1);
            sheet.getPrintSetup().setLandscape(true);

            response.setContentType("application/xls");
            // This header is set on the underlying servlet response through wr, while the content
            // type and the body go through the ServiceResponse.
            wr.getResponse().setHeader("Content-Disposition", "attachment; filename=" + name + ".xls;");

            workbook.write(response.getOutputStream());

            response.format = ServiceResponse.OutputFormat.Raw;
        } catch (Exception e) {
            Logga.Crash(e);
            e.printStackTrace();
            response.setStatus(1, "Failed generating pdf due to: " + e.getMessage());
        }
    }
}
