/*
 * Builds an Excel report from entities chosen by id. The pw parameter names a PrintWrapper class
 * with a public constructor taking the entity, cup, edition and subcup. Each comma-separated id is
 * loaded, wrapped and added to one PrintReport built from an XSLT template under templates. The
 * report is then printed raw to the response in the request's language. Failures are logged and
 * answer status 1.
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
import modules.print.ReportExcelPrinter;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

@ReadInBulk
public class XLSService implements Service {

	private WebRequest wr;

	public XLSService(WebRequest wr) {

		this.wr = wr;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void service(ServiceResponse response, Map<String, String> params) {

		String pwName = params.get("pw");
		// This line runs outside the try, so a missing ids parameter throws from service itself
		// instead of setting a status.
		String[] ids = params.get("ids").split(",");
		String xslt = params.get("xslt");
		String filename = params.get("filename");

		try {

			// Passing false loads the class without running its static initializers, and the type
			// check below comes before any instance is made.
			Class<?> loadedClass = Class.forName(pwName, false, XLSService.class.getClassLoader());
			if (!PrintWrapper.class.isAssignableFrom(loadedClass)) {
				throw new IllegalArgumentException("Not a print wrapper: " + pwName);
			}
			Class<? extends PrintWrapper<?>> pwClass = (Class<? extends PrintWrapper<?>>) loadedClass;
			Constructor<? extends PrintWrapper<?>> constructor = pwClass.getConstructor(Object.class, Cup.class, Edition.class, SubCup.class);
			checkTemplatePath(xslt);
			PrintReport report = new PrintReport("templates/" + xslt);

			for (String id : ids) {

				Entity entity = EntityFactory.get(Util.toInt(id));
				PrintWrapper<?> pw = constructor.newInstance(entity, wr.getCup(), wr.getEdition(), wr.getSubCup());

				// Only matches wrappers take the optional title, and a blank title means setTitle
				// is not called.
				if (pw instanceof MatchesPrintWrapper) {

					String title = params.get("title");

					if (!StringUtils.isBlank(title)) {
						((MatchesPrintWrapper) pw).setTitle(title);
					}
				}

				report.addPrintData(pw.getPrintData());

			}
			report.setLanguage(wr.getLanguage());
			ReportExcelPrinter printer = new ReportExcelPrinter(response.getOutputStream());

			response.setContentType("application/xls");

			if (filename != null) {
				// Without a filename, no Content-Disposition header is set.
				wr.getResponse().setHeader("Content-Disposition", "attachment; filename=" + filename + ".xls;");
			}

			response.format = ServiceResponse.OutputFormat.Raw;
			printer.print(report);
		} catch (Exception e) {

			Logga.Crash(e);
			e.printStackTrace();
			response.setStatus(1, "Failed generating pdf due to: " + e.getMessage());
		}
	}

	/**
	 * Resolves the template against the templates directory and rejects any name whose canonical
	 * path leaves it: "a.xsl" passes and "../a.xsl" fails. The trailing separator also rejects
	 * "templates" itself and sibling folders such as "templates2". A null name is checked as the
	 * file "null".
	 */
	private static void checkTemplatePath(String xslt) throws IOException {

		File templateDir = new File("templates");
		String basePath = templateDir.getCanonicalPath() + File.separator;
		String templatePath = new File(templateDir, String.valueOf(xslt)).getCanonicalPath();
		if (!templatePath.startsWith(basePath)) {
			throw new IllegalArgumentException("Invalid template: " + xslt);
		}
	}

}
