/*
 * Collects the transaction-carrying messages of a bank-giro import into an in-memory Excel
 * workbook and offers to save it when the task ends. handleMessage turns each message into a row
 * on a sheet named after the message group, writing a header row first on a new sheet.
 * taskFinished adds a save button only if at least one sheet exists, that is, only if some message
 * carried a transaction. The button writes the workbook to the chosen path and can open it with
 * the desktop's default application.
 */
package renterio.regman.manager.tasks;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.bg.CMBgTransaction;
import common.context.Context;
import common.log.Logga;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

import renterio.dialog.ProgressDialog_New;

/**
 * ProgressDialogListener for this importation
 *
 */
public class ImportBgPaymentsProgressDialogListener implements ProgressDialog_New.ProgressDialogListener {
	/**
	 * Filled by handleMessage during the task and written to disk later by the save button, so it
	 * holds every row collected so far.
	 */
	private HSSFWorkbook workbook = new HSSFWorkbook();
	/**
	 * Path of the imported file, used only to suggest the name of the saved result file.
	 */
	private String filename;
	private boolean openFileAutomatically;

	public ImportBgPaymentsProgressDialogListener(String filename, boolean openFileAutomatically) {
		this.filename = filename;
		this.openFileAutomatically = openFileAutomatically;
	}

	public HSSFWorkbook getWorkbook() {
		return workbook;
	}

	@Override
	public void handleVariable(ProgressDialog_New dialog, String name, String value) { }

	@Override
	public void taskFinished(ProgressDialog_New dialog, LocalTask task) {
		int sheets = workbook.getNumberOfSheets();
		if (sheets > 0) {
			Button b = dialog.createButton(100, T.T("Spara som excelfil"));
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
					dialog.setText(T.T("Spara som excelfil"));
					dialog.setFileName("RESULT_" + Util.toAlphaName(new File(filename).getName()) + ".xls");
					dialog.setFilterExtensions(new String[] { "*.xls" });
					// This local shadows the field; a null result means the dialog was cancelled,
					// and the workbook is then written to a temporary file instead.
					String filename = dialog.open();
					if (filename == null) {
						try {
							Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
							filename = File.createTempFile("registrations", ".xls").getAbsolutePath();
						} catch (IOException e1) {
							Logga.Crash(e1);
						}
					}
					// Appends the extension when the chosen name lacks it, so the saved file
					// always ends in .xls.
					if (!filename.endsWith(".xls"))
						filename += ".xls";
		
					try {
						FileOutputStream fo = new FileOutputStream(filename);
						workbook.write(fo);
						fo.flush();
						fo.close();
		
						if (openFileAutomatically)
							Desktop.getDesktop().open(new File(filename));
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void handleMessage(ProgressDialog_New dialog, String group, ProgressListener.ProgressPriority priority, String message, Serializable object) {
		// Messages without an object, such as file read errors, produce no row; a failed read
		// therefore leaves the workbook empty and no save button appears.
		if (object == null)
			return;

		CMBgTransaction t = (CMBgTransaction) object;

		// Save to workbook
		String sheetName = WorkbookUtil.createSafeSheetName(group);
		HSSFSheet sheet = workbook.getSheet(sheetName);
		if (sheet == null)
			sheet = workbook.createSheet(sheetName);

		// On a sheet with no rows this lookup gives null, which is the signal to write the header
		// at row 0; after that the last row always exists.
		HSSFRow row = sheet.getRow(sheet.getLastRowNum());
		if (row == null) {
			HSSFRow header = sheet.createRow(0);
			header.createCell(0).setCellValue(T.T("Referens"));
			header.createCell(1).setCellValue(T.T("Datum"));
			header.createCell(2).setCellValue(T.T("Namn"));
			header.createCell(3).setCellValue(T.T("Inbetald summa"));
			header.createCell(4).setCellValue(T.T("Kommentar"));
		}

		// Data rows are appended after the current last row, so they start at row 1, below the
		// header.
		row = sheet.createRow(sheet.getLastRowNum() + 1);
		row.createCell(0).setCellValue(t.getReference());
		row.createCell(1).setCellValue(new SimpleDateFormat("dd MMMM yyyy").format(t.getDate()));
		row.createCell(2).setCellValue(t.getName());
		// Amounts are formatted in the cup's default currency when a cup is set in the context;
		// otherwise the raw number is stored.
		if (Context.getContext().getCup() != null)
			row.createCell(3).setCellValue(T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
		else
			row.createCell(3).setCellValue(t.getAmount());
		row.createCell(4).setCellValue(message);
	}

}
