/*
 * Exports a print report as an .xls workbook. print transforms the report's data with the
 * template's meta XSLT, writes the result to a temporary file and replays it through a SAX
 * handler. The handler turns each fo:table into a sheet, each fo:table-row or fo:table-header into
 * a row and each fo:table-cell into a cell. Meta elements inside a table name its sheet, add a
 * description row or make the next table continue on the same sheet, and tables marked xls-ignore
 * are skipped. Finally, the first 30 columns of each sheet are auto-sized and the workbook is
 * written to the stream given at construction.
 */
package modules.print;

import common.Util;
import common.log.Logga;

import java.awt.print.PrinterException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReportExcelPrinter implements ReportPrinter {

	private OutputStream out;

	/**
	 * Collapses each run of whitespace to one space and trims the ends, so '  Total\n  sum '
	 * becomes 'Total sum'.
	 */
	private static String trim(String str) {
		str = str.replaceAll("\\s+", " ");
		return str.trim();
	}

	/**
	 * Holds the cursor state for one parse: the current sheet, row and cell, plus the counters
	 * that place each cell; all of it relies on events arriving in document order.
	 */
	private class SaxHandler extends DefaultHandler {

		private HSSFWorkbook workbook;
		private int sheetCounter = 1;
		private int rowCounter = 0;
		private int columnCounter = 0;
		/**
		 * Is -1 outside nested tables; from 0 upward it counts the cells in the current row of a
		 * table nested inside a cell.
		 */
		private int inCellColumnCount = -1;
		/**
		 * Number of open cells; a value above zero means that a starting fo:table is nested.
		 */
		private int inCellDepth = 0;
		private HSSFSheet currentSheet;
		private HSSFRow currentRow;
		private HSSFCell currentCell;
		private CellType cellType;
		private String color;
		private String backgroundColor;

		private StringBuilder cellContent;
		private StringBuilder titleContent;
		private StringBuilder descriptionContent;

		private boolean inCell, inTitle, inDesciption;
		/**
		 * Set by an xls-table-with-previous meta, so the next table continues on the current
		 * sheet.
		 */
		private boolean withPrevious;

		/**
		 * One entry per open fo:table; meta, row and cell handling read the top entry, so those
		 * elements are expected inside a table, and content of an ignored table is skipped.
		 */
		private Stack<Boolean> ignoreCurrentTable = new Stack<>();

		/**
		 * Keyed by color|backgroundColor, for example 'red|null', so cells with the same colour
		 * pair share one workbook style.
		 */
		private Map<String, HSSFCellStyle> styleCache = new HashMap<>();

		public SaxHandler(HSSFWorkbook workbook) {
			this.workbook = workbook;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

			if (Util.equals(qName, "fo:table")) {
				// Create new sheet if table
				// Create new row if nested table

				boolean ignore = attributes.getValue("xls-ignore") != null;
				ignoreCurrentTable.push(ignore);

				if (!ignore) {
					// Inside a cell, a table opens no sheet and its cells are placed relative to
					// the enclosing cell. After a with-previous meta, one empty row separates it
					// from the previous table on the same sheet. Otherwise, a new sheet named by
					// the counter, such as (1), starts at row 0.
					if (inCellDepth > 0) {
						// Nested table
						inCellColumnCount = 0;
					} else if (withPrevious) {
						currentSheet.createRow(rowCounter++);
					} else {
						currentSheet = workbook.createSheet("(" + sheetCounter++ + ")");
						rowCounter = 0;
					}
					// Cleared once a table that is not ignored has used it.
					withPrevious = false;
				}
			} else if (Util.equals(qName, "meta")) {
				if (!ignoreCurrentTable.peek()) {

					if (Util.equals(attributes.getValue("name"), "xls-table-title")) {
						inTitle = true;
						titleContent = new StringBuilder();
					}
					if (Util.equals(attributes.getValue("name"), "xls-table-description")) {
						inDesciption = true;
						descriptionContent = new StringBuilder();
					}
					if (Util.equals(attributes.getValue("name"), "xls-table-with-previous")) {
						withPrevious = true;
					}
				}
			} else if (Util.equals(qName, "fo:table-row") || Util.equals(qName, "fo:table-header")) {

				if (!ignoreCurrentTable.peek()) {
					// Create row at the bottom
					currentRow = currentSheet.createRow(rowCounter++);
				}
			} else if (Util.equals(qName, "fo:table-cell")) {

				if (!ignoreCurrentTable.peek()) {

					inCell = true;
					inCellDepth++;

					// Example: in a top-level row, the second cell makes columnCounter 2 and lands
					// in column 1. For a table nested in the third cell (columnCounter 3), its
					// first and second cells make inCellColumnCount 1 and 2 and land in columns 2
					// and 3.
					if (inCellColumnCount > -1) {
						inCellColumnCount++;
					} else {
						columnCounter++;
					}

					// inCellColumnCount > 0: within nested table.
					// inCellColumnCount - 1: starts at 0
					// columnCounter - 1: starts at 0
					// 0: no nested table
					currentCell = currentRow.createCell(Math.max(inCellColumnCount - 1, 0) + columnCounter - 1);

					String spanValue = attributes.getValue("number-columns-spanned");

					// Only 'string' forces a text cell; otherwise the type is chosen from the
					// content when the cell closes.
					if (Util.equals(attributes.getValue("x-cupman-cell-type"), "string")) {
						cellType = CellType.STRING;
					} else {
						cellType = null;
					}

					color = attributes.getValue("x-cupman-color");
					backgroundColor = attributes.getValue("x-cupman-background-color");
					// Example: a cell at columnCounter 2 with span 3 merges columns 1 to 3 of the
					// current row, and columnCounter becomes 4, so the next cell lands in column
					// 4.
					if (Util.isNumeric(spanValue)) {
						int span = Util.toInt(spanValue);

						if (span > 1) {
							// Merge cell span over columns
							currentSheet.addMergedRegion(new CellRangeAddress(rowCounter - 1, // First row
									rowCounter - 1, // Last row, same as first
									columnCounter - 1, // First column
									columnCounter - 1 + span - 1)); // Last column
							columnCounter += (span - 1);
						}
					}
					cellContent = new StringBuilder();
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

			// Text goes to at most one buffer, and cell content takes precedence over title and
			// description.
			if (inCell) {
				cellContent.append(ch, start, length);
			} else if (inTitle) {
				titleContent.append(ch, start, length);
			} else if (inDesciption) {
				descriptionContent.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (Util.equals(qName, "fo:table")) {
				// Closing any table ends nested column counting, so later cells of the outer row
				// are placed by columnCounter again.
				inCellColumnCount = -1;
				ignoreCurrentTable.pop();
			} else if (Util.equals(qName, "meta")) {
				if (!ignoreCurrentTable.peek()) {

					if (inTitle) {
						inTitle = false;
						// The title is trimmed, cut in the middle to the 31-character sheet-name
						// limit and stripped of characters not allowed in sheet names, and then
						// colons become underscores.
						String sheetname = trim(titleContent.toString());

						// Sheetname must be at most 31 chars
						sheetname = Util.cutStringMiddle(sheetname, 31);

						sheetname = WorkbookUtil.createSafeSheetName(sheetname);

						// Special handling for ":"
						sheetname = sheetname.replace(":", "_");

						System.out.println("Sheet:" + sheetname);

						// A title of 'empty' keeps the generated (n) name. A clashing name loses
						// its last two characters to a numbered suffix on each round, so 'Results'
						// becomes 'Resul_1', then 'Resul_2'.
						if (!Util.equals("empty", sheetname)) {

							// Sheetname can't be a duplicate
							int i = 0;
							while (workbook.getSheet(sheetname) != null) {
								i++;
								// Replace the last two chars with a numbered suffix
								sheetname = sheetname.substring(0, sheetname.length() - 2) + "_" + i;
							}
							workbook.setSheetName(workbook.getSheetIndex(currentSheet), sheetname);
						}
					} else if (inDesciption) {
						inDesciption = false;
						// The description is written as its own row in column 0, below the rows
						// written so far.
						HSSFRow row = currentSheet.createRow(rowCounter++);
						HSSFCell cell = row.createCell(0);
						cell.setCellValue(trim(descriptionContent.toString()));
					}
				}
			} else if (Util.equals(qName, "fo:table-row") || Util.equals(qName, "fo:table-header")) {

				if (!ignoreCurrentTable.peek()) {
					// After a nested row only the nested count resets, and columnCounter keeps its
					// place, so the next nested row starts at the same outer column.
					if (inCellColumnCount > -1) {
						inCellColumnCount = 0;
					} else {
						// Reset column counter for each new row
						columnCounter = 0;
					}
				}
			} else if (Util.equals(qName, "fo:table-cell")) {

				if (!ignoreCurrentTable.peek()) {

					String value = trim(cellContent.toString());

					if (cellType == null) {
						// Text that parses as a double, such as '12.5', is stored as a number,
						// while '12 kr' or an empty cell stays text; a forced string type keeps a
						// value such as '007' as written.
						double numeric = NumberUtils.toDouble(value, Double.NaN);
						if (!Double.isNaN(numeric)) {
							currentCell.setCellType(CellType.NUMERIC);
							currentCell.setCellValue(numeric);
						} else {
							currentCell.setCellValue(value);
						}
					} else {
						currentCell.setCellType(cellType);
						currentCell.setCellValue(value);
					}

					setCellStyle(currentCell);

					inCell = false;
					inCellDepth--;
				}
			}
		}

		/**
		 * Creates one style per colour combination and reuses it. Colour names match HSSFColor nested class names
		 * case-insensitively; unknown names leave that part of the style unset.
		 */
		private void setCellStyle(HSSFCell currentCell) {

			// Cells without colour attributes keep the workbook's default style.
			if (color == null && backgroundColor == null) {
				return;
			}
			String styleKey = color + "|" + backgroundColor;
			HSSFCellStyle cached = styleCache.get(styleKey);
			if (cached != null) {
				currentCell.setCellStyle(cached);
				return;
			}
			HSSFCellStyle header = workbook.createCellStyle();

			if (backgroundColor != null) {
				for (Class c : HSSFColor.class.getClasses()) {
					if (c.getSimpleName().equalsIgnoreCase(backgroundColor)) {
						try {
							// Reads the static field named index on the matching HSSFColor nested
							// class by reflection to get the palette index.
							header.setFillForegroundColor(c.getDeclaredField("index").getShort(null));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						header.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					}
				}
			}
			if (color != null) {
				for (Class c : HSSFColor.class.getClasses()) {
					if (c.getSimpleName().equalsIgnoreCase(color)) {
						HSSFFont font = workbook.createFont();
						try {
							font.setColor(c.getDeclaredField("index").getShort(null));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						header.setFont(font);
					}
				}
			}
			styleCache.put(styleKey, header);
			currentCell.setCellStyle(header);
		}
	}

	/**
	 * Writes through a buffer to the named file, creating or truncating it.
	 */
	public ReportExcelPrinter(String fileName) throws PrinterException, FileNotFoundException {

		out = new FileOutputStream(new File(fileName));
		out = new BufferedOutputStream(out);
	}

	public ReportExcelPrinter(OutputStream outputStream) {
		out = outputStream;
	}

	@Override
	public void print(PrintReport pr) {
		print(pr, pr.getTemplate());
	}

	@Override
	public void print(PrintReport pr, PrintTemplate template) {
		try {
			// Uses the meta copy of the template so that meta elements and custom attributes
			// survive into the transformed output read by SaxHandler.
			HSSFWorkbook workbook = new HSSFWorkbook();

			Document inputDoc = Util.newDocument();
			Node root = pr.build(inputDoc);
			inputDoc.appendChild(root);

			Document xsltDoc = template.getMetaXSLT();

			// Write the transformation result to a temporary file
			File printFile = File.createTempFile("print", "xml");

			FileOutputStream printOut = new FileOutputStream(printFile);
			Util.transformXSLT(inputDoc, xsltDoc, new StreamResult(printOut));
			printOut.close();

			// Parse the data
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// External general and parameter entities are switched off for the parse of the
			// transformation output.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = parserFactory.newSAXParser();
			FileInputStream printIn = new FileInputStream(printFile);
			parser.parse(printIn, new SaxHandler(workbook));
			printIn.close();
			printFile.delete();

			// Auto size the first 30 columns of every sheet
			for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
				HSSFSheet sheet = workbook.getSheetAt(s);
				// Only columns 0 to 29 are auto-sized; columns beyond that keep their default
				// widths.
				for (int c = 0; c < 30; c++) {
					sheet.autoSizeColumn(c);
				}
			}

			workbook.write(out);

			out.flush();
			// The output stream is closed here, so an instance writes a single workbook; any
			// exception along the way is logged and not rethrown.
			out.close();

		} catch (Exception e) {
			Logga.Crash(e);
		}
	}
}
