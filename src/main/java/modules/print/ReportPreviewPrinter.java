package modules.print;

import common.Util;
import common.log.Logga;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.fop.render.awt.viewer.ImageProxyPanel;
import org.apache.fop.render.pdf.PDFSVGHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.XMLReaderFactory;

import renterio.util.GUI;

/**
 * Allows previewing of a report in a print preview
 * 
 */
public class ReportPreviewPrinter implements ReportPrinter {

	/**
	 * A panel which displays pages
	 */
	private ImageProxyPanel panel;

	/**
	 * The user agent for generating printing results
	 */
	private FOUserAgent userAgent;

	/**
	 * Fop factory for building fop instances
	 */
	private FopFactory fopFactory;

	/**
	 * A renderer for creating paged graphics
	 */
	private AWTRenderer renderer;

	/**
	 * Set to true to build a simplified report
	 */
	private boolean simplify = false;

	/**
	 * Creates a report preview printer. The simplify flag tells the printer to
	 * build a simplified version of the report.
	 * 
	 * @param simplify If set to true, then the report is simplified during
	 *        building
	 */
	public ReportPreviewPrinter(boolean simplify) {

		// this() must run first so the factory, user agent and renderer exist before the flag is
		// set.
		this();
		this.simplify = simplify;
	}

	/**
	 * Default constructor for creating preview printing
	 */
	public ReportPreviewPrinter() {

		fopFactory = FopFactory.newInstance();
		userAgent = fopFactory.newFOUserAgent();

		renderer = new AWTRenderer();
		// The renderer must not open its own viewer window, because pages are shown through the
		// panel built at the end of print.
		renderer.setPreviewDialogDisplayed(false);
		renderer.setUserAgent(userAgent);

		// With this override FOP renders into the AWT renderer, which is why newFop is later
		// called without a MIME type or output stream.
		userAgent.setRendererOverride(renderer);

		userAgent.getXMLHandlerRegistry().addXMLHandler(new PDFSVGHandler());
	}

	/**
	 * Gets the image proxy panel created for this preview printer
	 * 
	 * @return The image proxy panel this printer creates
	 */
	public ImageProxyPanel getPreviewPanel() {

		// Null until the first print has completed.
		return panel;
	}

	/**
	 * Gets the total number of pages this printer has created
	 * 
	 * @return The total number of pages
	 */
	public int getPageCount() {

		// Counts the pages held by the renderer from the last print.
		return renderer.getNumberOfPages();
	}

	/**
	 * Gets the current page being displayed
	 * 
	 * @return The current page number which is being displayed
	 */
	public int getCurrentPage() {

		return renderer.getCurrentPageNumber();
	}

	/**
	 * Clears off the viewport list
	 */
	public void dispose() {

		// Drops the rendered pages held by the renderer.
		renderer.clearViewportList();
	}

	/**
	 * Prints the report preview with its own template
	 * 
	 * @param pr Report to render
	 */
	@Override
	public void print(PrintReport pr) throws Exception {

		print(pr, pr.getTemplate());
	}

	/**
	 * Prints the report preview with another template
	 * 
	 * @param pr Report to render
	 * @param template Template to render
	 */
	@Override
	public void print(PrintReport pr, PrintTemplate template) throws Exception {

		// Setup renderer
		Logga.Debug("Print", "Preview: clearViewPortList()");
		// Pages from an earlier print are cleared first so a repeated print does not add to them.
		renderer.clearViewportList();

		// Setup fop
		Fop fop = fopFactory.newFop(userAgent);

		// Setup transformer
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();

		// Build the report input document
		Document inputDoc = Util.newDocument();
		Node root = null;

		// Should we perform minimal or complete printing?
		if (simplify) {
			Logga.Debug("Print", "Building simplified root from PrintReport");
			// The simplified build passes 50 to the report's build method.
			root = pr.build(inputDoc, 50);
		}
		else {
			Logga.Debug("Print", "Building complete root from PrintReport");
			root = pr.build(inputDoc);
		}
		inputDoc.appendChild(root);

		// Get xSLT document
		Document xsltDoc = template.getXSLT();

		// Load preview & print templates
		// Load default XSLTs
		Document previewXslt = Util.parse(new FileInputStream(GUI.getAbsoluteFilename("templates/preview_template.xslt")));

		// Locked on the class because the files fop.data.xml, fop.preview.xml and fop.success.xml
		// have fixed names shared by every instance.
		synchronized (ReportPreviewPrinter.class) {

			// Build the preview
			File previewFile = File.createTempFile("preview", "xml");
			File fopFile = File.createTempFile("fop", "xml");

			// Save XML data to disk
			FileOutputStream inputOut = new FileOutputStream(GUI.getAbsoluteFilename("fop.data.xml"));
			Util.transform(new DOMSource(inputDoc), new StreamResult(inputOut));
			Logga.Debug("Print", "Transformed from inputDoc to fop.data.xml");
			inputOut.close();

			// Build the fox template xml file
			FileOutputStream previewOut = new FileOutputStream(previewFile);
			Util.transformXSLT(inputDoc, xsltDoc, new StreamResult(previewOut));
			Logga.Debug("Print", "Transformed XSLT from inputDoc using xsltDoc to previewOut");
			previewOut.close();

			// A copy of the intermediate document is kept as fop.preview.xml.
			Util.copyFile(previewFile, new File(GUI.getAbsoluteFilename("fop.preview.xml")));

			FileOutputStream fopOut = new FileOutputStream(fopFile);

			// Build the fop fow xml file
			FileInputStream previewIn = new FileInputStream(previewFile);
			SAXSource previewSource = new SAXSource(new InputSource(previewIn));
			// Both SAX sources get an explicitly created XMLReader rather than relying on the
			// transformer's default parser.
			previewSource.setXMLReader(XMLReaderFactory.createXMLReader());
			Util.transformXSLT(previewSource, previewXslt, new StreamResult(fopOut));
			Logga.Debug("Print", "Transformed XSLT from previewSource using previewXslt to fopOut");
			previewIn.close();
			fopOut.close();
			previewFile.delete();

			// Transform into final fop
			FileInputStream fopIn = new FileInputStream(fopFile);
			SAXSource source = new SAXSource(new InputSource(fopIn));
			source.setXMLReader(XMLReaderFactory.createXMLReader());

			Result res = new SAXResult(fop.getDefaultHandler());
			try {
				// fop.success.xml is written before the transform, so it holds the XSL-FO input
				// even when the transform then fails.
				Util.copyFile(fopFile, new File(GUI.getAbsoluteFilename("fop.success.xml")));
				transformer.transform(source, res);
				Logga.Debug("Print", "Transformed to fop from fopOut to fop");
			}
			catch (TransformerException te) {
				// On failure the input is also kept as fop.error.xml and the exception is rethrown
				// to the caller.
				Logga.Debug("Print", "Failed to transform file " + template.getFileName());
				Logga.Crash(te);
				Util.copyFile(fopFile, new File(GUI.getAbsoluteFilename("fop.error.xml")));
				throw te;
			}

			fopIn.close();
			System.out.println(fopFile);
			System.gc();
		}

		// Create the preview panel
		panel = new ImageProxyPanel(renderer, 1);
	}

	/**
	 * Jumps to a specified page of the report
	 * 
	 * @param page The page number to set
	 */
	public void setCurrentPage(int page) {

		renderer.setCurrentPageNumber(page);
		// Before the first print there is no panel, so only the renderer's page number changes.
		if (panel != null) {
			panel.setPage(page);
		}
	}

	/**
	 * Sets the current zoom (scale) of the page
	 * 
	 * @param factor The new scale factor (ie: 2.0 for 200%)
	 */
	public void setScaleFactor(double factor) {

		renderer.setScaleFactor(factor);
	}

}
