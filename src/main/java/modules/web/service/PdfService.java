/*
 * Builds a PDF from request parameters: pw names a PrintWrapper class, each comma-separated id in
 * ids is loaded as an entity and wrapped, and the wrappers' print data is laid out with the xslt
 * template and written raw to the response as PDF. Any failure inside the try is logged and
 * answered with status 1 and the message.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;
import modules.print.PrintWrapper;
import modules.print.ReportPDFPrinter;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

@ReadInBulk
public class PdfService implements Service {

	private WebRequest wr;

	public PdfService(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse response, Map<String, String> params) {
		String pwName = params.get("pw");
		String[] ids = params.get("ids").split(",");
		String xslt = params.get("xslt");
		String filename = params.get("filename");

		try {
			// Loads the class without initializing it, and checks the PrintWrapper type before any
			// constructor is looked up, so only print wrappers are built from the name.
			Class<?> loaded = Class.forName(pwName, false,
					PdfService.class.getClassLoader());
			if (!PrintWrapper.class.isAssignableFrom(loaded)) {
				throw new IllegalArgumentException("Not a print wrapper: " + pwName);
			}
			@SuppressWarnings("unchecked")
			Class<? extends PrintWrapper<?>> pwClass = (Class<? extends PrintWrapper<?>>) loaded;
			
			// The wrapper needs a public constructor taking (Object, Cup, Edition, SubCup); the
			// request's cup, edition and subcup are passed for every id.
			Constructor<? extends PrintWrapper<?>> constructor = pwClass
					.getConstructor(Object.class, Cup.class, Edition.class, SubCup.class);
			
			PrintReport report = new PrintReport(templatePath(xslt));

			for (String id : ids) {
				Entity entity = EntityFactory.get(Util.toInt(id));
				PrintWrapper<?> pw = constructor.newInstance(entity, wr.getCup(), wr.getEdition(), wr.getSubCup());
				
				// MatchesPrintWrapper takes an optional title
				if (pw instanceof MatchesPrintWrapper) {
					String title = params.get("title"); 
					if (!StringUtils.isBlank(title))
						((MatchesPrintWrapper) pw).setTitle(title); 
				}
				
				report.addPrintData(pw.getPrintData());
			}

			report.setLanguage(wr.getLanguage());
			ReportPDFPrinter printer = new ReportPDFPrinter(
					response.getOutputStream());
			response.setContentType("application/pdf"); 
			if (filename != null){
				// Line breaks would split the header
				String safeFilename = filename.replaceAll("[\\r\\n]", "");
				wr.getResponse().setHeader("Content-Disposition", "attachment; filename=" + safeFilename + ".pdf;"); 
			}
			response.format = ServiceResponse.OutputFormat.Raw;
			printer.print(report);

		} catch (Exception e) {
			Logga.Crash(e);
			e.printStackTrace();
			response.setStatus(1, "Failed generating pdf due to: "
					+ e.getMessage());
		}
	}

	/**
	 * Resolves the name against the canonical templates directory, collapsing .. and links, and
	 * rejects any result outside it; for example, ../conf/x.xsl fails. The returned path is still
	 * relative: templates/ plus the name as given.
	 */
	private static String templatePath(String xslt) throws IOException {
		File base = new File("templates").getCanonicalFile();
		File file = new File(base, xslt).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath())) {
			throw new IllegalArgumentException("Invalid template: " + xslt);
		}
		return "templates/" + xslt;
	}

}
