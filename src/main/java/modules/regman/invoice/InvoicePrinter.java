/*
 * Prints rendered invoices into a single PDF report built from an XSLT template. Each invoice is
 * wrapped with its cup, edition and sub-cup to supply print data, and the finished report is
 * written to the given stream.
 */
package modules.regman.invoice;

import common.Util;

import java.io.OutputStream;
import java.util.Collection;

import modules.common.iface.Language;
import modules.print.PrintReport;
import modules.print.ReportPDFPrinter;
import modules.regman.iface.Invoice;
import modules.regman.iface.RenderedInvoice;

public class InvoicePrinter
{
    public static void print(Collection<RenderedInvoice> invoices, OutputStream os)
    {
        PrintReport report = new PrintReport("templates/invoice.xslt");
        // The report language comes from the first invoice alone, so a collection of mixed
        // languages is printed entirely in that language.
        Language language = Util.first(invoices).getLanguage();
        report.setLanguage(language);

        for (RenderedInvoice invoice : invoices)
        {
            Invoice i = invoice.getInvoice();
            RenderedInvoicePrintWrapper printWrapper = new RenderedInvoicePrintWrapper(
                    invoice, i.getCup(), i.getEdition(), i.getSubCup());
            report.addPrintData(printWrapper.getPrintData());
        }

        ReportPDFPrinter printer = new ReportPDFPrinter(os);
        printer.print(report);
    }
}
