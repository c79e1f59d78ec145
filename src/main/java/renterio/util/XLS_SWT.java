/*
 * Copies a JFace table's visible text into a new single-sheet Excel workbook. The column titles
 * become a bold header row, followed by one row of strings per table item.
 */
package renterio.util;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class XLS_SWT {

	public static HSSFWorkbook exportTableViewer(TableViewer v, String sheetName) {
		TableColumn[] columns= v.getTable().getColumns();
		HSSFWorkbook workbook= new HSSFWorkbook();
		HSSFCellStyle header= createHeaderStyle(workbook);
		// createSafeSheetName adapts the name to Excel's sheet-name rules.
		HSSFSheet sheet= workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
		sheet.createRow(0);
		int colIndex= 0;
		for (TableColumn col: columns)
			styled(header, sheet.getRow(0).createCell(colIndex++)).setCellValue(col.getText());

		// Row 0 is the header, so item rows start at 1.
		int rowIndex= 1;
		for (TableItem item: v.getTable().getItems()) {
			HSSFRow row= sheet.createRow(rowIndex);
			colIndex= 0;
			for (TableColumn col: columns) {
				String text= item.getText(colIndex);
				Image img= item.getImage(colIndex);
				// A cell that shows only an image is written as X so it is not exported empty.
				if (StringUtils.isBlank(text) && img != null)
					text= "X"; //$NON-NLS-1$
				row.createCell(colIndex++).setCellValue(text);
			}
			rowIndex++;
		}
		// Only the first 30 columns are auto-sized, whatever the table width.
		for (int c= 0; c < 30; c++)
			sheet.autoSizeColumn(c);

		return workbook;
	}

	public static HSSFCell styled(HSSFCellStyle style, HSSFCell cell) {
		cell.setCellStyle(style);
		return cell;
	}

	private static HSSFCellStyle createHeaderStyle(HSSFWorkbook workbook) {
		// One style is created and shared by all header cells.
		HSSFCellStyle header= workbook.createCellStyle();
		HSSFFont font= workbook.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		header.setFont(font);
		return header;
	}

}
