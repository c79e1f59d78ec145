package modules.print;

import common.Util;
import common.context.Context;
import common.log.Logga;

import java.awt.print.PrinterException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.apps.PageSequenceResults;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Printer for PDF documents; saves to hard drive
 * 
 */
public class ReportPDFPrinter implements ReportPrinter {

	/**
	 * Fop factory for building fop instances
	 */
	private FopFactory fopFactory;

	/**
	 * Fop user agent for defining PDF properties
	 */
	private FOUserAgent userAgent;

	/**
	 * Output stream for saving data
	 */
	private OutputStream out;

	/**
	 * Creates a PDF printer which outputs a PDF file
	 * 
	 * @param fileName The filename of the pdf file to create
	 * 
	 * @throws PrinterException
	 * @throws FileNotFoundException thrown if the output file cannot be created
	 */
	public ReportPDFPrinter(String fileName) throws PrinterException, FileNotFoundException {

		out = new FileOutputStream(new File(fileName));
		// Only the buffered wrapper is kept, so closing out also closes the underlying file
		// stream.
		out = new BufferedOutputStream(out);
		fopFactory = FopFactory.newInstance();
		userAgent = fopFactory.newFOUserAgent();
	}

	/**
	 * Creates a PDF printer which outputs to a specific stream
	 * 
	 * @param out Stream to write data
	 */
	public ReportPDFPrinter(OutputStream out) {

		this.out = out;
		fopFactory = FopFactory.newInstance();
		userAgent = fopFactory.newFOUserAgent();
	}

	/**
	 * Prints a report with its template
	 * 
	 * @param pr Report to print
	 */
	@Override
	public void print(PrintReport pr) {
		print(pr, pr.getTemplate());
	}

	/**
	 * Prints a report with another template
	 * 
	 * @param pr Report to print
	 * @param template Template to render
	 */
	@Override
	public void print(PrintReport pr, PrintTemplate template) {
		// This method never throws: any failure is only printed to standard error, and the caller
		// gets no signal that nothing was written.
		try {

			// Setup fop
			Fop fop = fopFactory.newFop("application/pdf", userAgent, out);

			// Setup transformer
			TransformerFactory factory = TransformerFactory.newInstance();
			// A transformer built without a stylesheet is an identity copy; it feeds the finished
			// XSL-FO file unchanged into FOP's SAX handler.
			Transformer transformer = factory.newTransformer();

			// Build the report input document
			Document inputDoc = Util.newDocument();
			Node root = pr.build(inputDoc);
			inputDoc.appendChild(root);

			// Only in a developer context is the raw report data written, as fop.data.xml in the
			// working directory.
			if (Context.getContext().isDeveloperContext()) {
				// Save the input document for reference
				FileOutputStream inputOut = new FileOutputStream("fop.data.xml");
				Util.transform(new DOMSource(inputDoc), new StreamResult(inputOut));
				Logga.Debug("Print", "Transformed from inputDoc to fop.data.xml");
				inputOut.close();
			}

			// Get xSLT document
			Document xsltDoc = template.getXSLT();

			// Load preview & print templates
			// Load default XSLTs
			Document previewXslt = Util.parse(new FileInputStream("templates/print_template.xslt"));

			// Build the preview
			File previewFile = File.createTempFile("preview", "xml");
			File fopFile = File.createTempFile("fop", "xml");
			FileOutputStream previewOut = new FileOutputStream(previewFile);
			// First pass: the report's own template turns the report data into an intermediate
			// document.
			Util.transformXSLT(inputDoc, xsltDoc, new StreamResult(previewOut));
			previewOut.close();
			FileOutputStream fopOut = new FileOutputStream(fopFile);

			// Build the fop fow xml file
			FileInputStream previewIn = new FileInputStream(previewFile);
			// Second pass: print_template.xslt turns that intermediate document into the XSL-FO
			// that FOP reads.
			Util.transformXSLT(new StreamSource(previewIn), previewXslt, new StreamResult(fopOut));
			previewIn.close();
			fopOut.close();
			previewFile.delete();
			// The last XSL-FO input is kept as fop.success.xml in the working directory and is
			// overwritten on every print.
			Util.copyFile(fopFile, new File("fop.success.xml"));

			// Transform into final fop
			FileInputStream fopIn = new FileInputStream(fopFile);
			Source src = new StreamSource(fopIn);
			Result res = new SAXResult(fop.getDefaultHandler());
			transformer.transform(src, res);
			fopIn.close();
			fopFile.delete();

			// Cleanup
			out.flush();
			// The output stream is closed here, so each instance can print only once; a second
			// call would write to a closed stream.
			out.close();

			// Page counts are only available after the transform has finished feeding FOP.
			FormattingResults foResults = fop.getResults();
			@SuppressWarnings("rawtypes")
			java.util.List pageSequences = foResults.getPageSequences();
			Iterator it = pageSequences.iterator();
			while (it.hasNext()) {
				PageSequenceResults pageSequenceResults = (PageSequenceResults) it.next();
				Logga.Debug("Print", "PageSequence " + (String.valueOf(pageSequenceResults.getID()).length() > 0 ? pageSequenceResults.getID() : "<no id>") + " generated " + pageSequenceResults.getPageCount() + " pages.");
			}
			Logga.Debug("Print", "Generated " + foResults.getPageCount() + " pages in total.");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
