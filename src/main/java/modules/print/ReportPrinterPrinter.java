package modules.print;

import common.Util;
import common.log.Logga;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.print.PageableRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A report printer which sends data to a printer
 * 
 */
public class ReportPrinterPrinter implements ReportPrinter {

	/**
	 * Stays null when the user cancels the print dialog.
	 */
	private PrintService printService;
	/**
	 * Stays null when no service was chosen; print then does nothing.
	 */
	private DocPrintJob printerJob;

	/**
	 * Fop factory for building fop instances
	 */
	private FopFactory fopFactory;

	/**
	 * User agent for defining PDF options
	 */
	private FOUserAgent userAgent;

	/**
	 * A renderer for creating paged graphics
	 */
	private PageableRenderer renderer;

	/**
	 * Generally attributes to give to the printer job
	 */
	private HashPrintRequestAttributeSet attributes;

	/**
	 * Creates an object for sending data to the current printer
	 * 
	 * @param jobName The name of the printing job
	 * 
	 * @throws PrinterException
	 */
	public ReportPrinterPrinter(String jobName) throws PrinterException {

		// Load the print service
		if (loadPrintService()) {
			// If the dialog was cancelled, none of the FOP objects are created; print relies on
			// its printerJob null check to skip them.
			loadPrinterJob(jobName);
			fopFactory = FopFactory.newInstance();
			userAgent = fopFactory.newFOUserAgent();
			renderer = new PageableRenderer();
			renderer.setUserAgent(userAgent);
			userAgent.setRendererOverride(renderer);
		}
	}

	/**
	 * Gets the print service available via a prompt
	 * 
	 * @return true if a print service was selected by the user
	 * 
	 * @throws PrinterException
	 */
	private boolean loadPrintService() throws PrinterException {

		// Get the default print service
		PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		// Only services that accept a Pageable are listed, because the renderer itself is handed
		// to the job as the document.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);

		// Get the user to select another print service, if one exists
		if (services.length == 0) {
			return false;
		}
		if (service == null || !service.isDocFlavorSupported(DocFlavor.SERVICE_FORMATTED.PAGEABLE)) {
			// Used when there is no default service or it cannot take a Pageable; at least one
			// matching service exists here.
			service = services[0];
		}

		// Set up the printer's attributes
		attributes = new HashPrintRequestAttributeSet();
		// The dialog has no parent window and opens at screen position 50,50; it fills attributes
		// with the user's choices, which are reused for the print job.
		printService = ServiceUI.printDialog(null, 50, 50, services, service, null, attributes);

		return printService != null;
	}

	/**
	 * Loads the printer job used when printing to the printer
	 * 
	 * @param jobName The name of the printer job
	 */
	private void loadPrinterJob(String jobName) {

		// The job is created on the service the user chose in the dialog.
		printerJob = printService.createPrintJob();
	}

	/**
	 * Prints a report using its own template
	 * 
	 * @param pr Report to print
	 */
	@Override
	public void print(PrintReport pr) {

		print(pr, pr.getTemplate());
	}

	/**
	 * Prints a report to the printer using another template
	 * 
	 * @param pr Report to print
	 * @param template Template to use in rendering
	 */
	@Override
	public void print(PrintReport pr, PrintTemplate template) {

		if (printerJob != null) {
			try {
				Fop fop = fopFactory.newFop(userAgent);

				// Setup transformer
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer = factory.newTransformer();

				// Build the report input document
				Document inputDoc = Util.newDocument();
				Node root = pr.build(inputDoc);
				inputDoc.appendChild(root);

				// Get xSLT document
				Document xsltDoc = template.getXSLT();

				// Load preview & print templates
				// Load default XSLTs
				Document previewXslt = Util.parse(new FileInputStream("templates/print_template.xslt"));

				// Build the preview
				File previewFile = File.createTempFile("preview", "xml");
				File fopFile = File.createTempFile("fop", "xml");
				FileOutputStream previewOut = new FileOutputStream(previewFile);
				Util.transformXSLT(inputDoc, xsltDoc, new StreamResult(previewOut));
				previewOut.close();
				FileOutputStream fopOut = new FileOutputStream(fopFile);

				// Build the fop fow xml file
				FileInputStream previewIn = new FileInputStream(previewFile);
				Util.transformXSLT(new StreamSource(previewIn), previewXslt, new StreamResult(fopOut));
				previewIn.close();
				fopOut.close();
				previewFile.delete();

				// Transform into final fop
				FileInputStream fopIn = new FileInputStream(fopFile);
				Source src = new StreamSource(fopIn);
				Result res = new SAXResult(fop.getDefaultHandler());
				// The transform must finish before the job is submitted, because this is what lays
				// out the pages held by the renderer.
				transformer.transform(src, res);

				Doc doc = new SimpleDoc(renderer, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
				// The renderer is submitted as a Pageable together with the attributes collected
				// in the dialog.
				printerJob.print(doc, attributes);

				// Cleanup
				fopIn.close();
				fopFile.delete();
			}
			catch (Exception e) {
				// Failures are logged and not rethrown, so callers cannot tell whether anything
				// was printed.
				Logga.Debug("Print", "Failed to print due to " + e.getMessage());
				Logga.Crash(e);
			}
		}
	}
}
