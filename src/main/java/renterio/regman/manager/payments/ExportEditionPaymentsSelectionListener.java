/*
 * Exports payments to an Excel workbook and opens the file. ClientStripeUtil fills the workbook
 * inside a progress dialog, then a save dialog asks for the target path. Which fields are null
 * chooses the scope: with no edition, a whole year for the context cup (this needs a calendar);
 * with an edition but no calendar, all of that edition; with both, one month of the edition. The
 * same null tests build the suggested file name. The workbook is written to the chosen path, with
 * ".xls" added if missing, and opened with the desktop's default handler.
 */
package renterio.regman.manager.payments;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.log.Logga;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import modules.cup.iface.Edition;
import modules.regman.stripe.ClientStripeUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

import renterio.dialog.ProgressDialog;

public class ExportEditionPaymentsSelectionListener extends SelectionAdapter {

	private Calendar calendar;
	private Edition edition;
	public ExportEditionPaymentsSelectionListener(Edition edition, Calendar calendar) {
		this.calendar = calendar;
		this.edition = edition;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		
		final HSSFWorkbook workbook = new HSSFWorkbook();
		
		ProgressDialog dialog = new ProgressDialog(new LocalTask() {
			@Override
			public void run(ProgressListener pl) {
				if(edition == null) {
					ClientStripeUtil.getAllPaymentsWorkbook(workbook, Context.getContext().getCup(), calendar.get(Calendar.YEAR), pl);
				} else if (calendar == null) {
					ClientStripeUtil.getAllPaymentsWorkbook(workbook, edition, pl);
				} else {
					ClientStripeUtil.getAllPaymentsWorkbook(workbook, edition, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), pl);
				}
			}
		});
		
		// Opening and running the progress dialog fills the workbook before the save dialog
		// appears.
		dialog.open();
		dialog.run();

		FileDialog fd = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		fd.setText(T.T("Spara som excelfil"));
		String fileName = null;
		
		if(edition == null) {
			fileName = "PAYMENTS_" + Context.getContext().getCup().getAlphaName() + "_COMPLETE_YEAR_" + calendar.get(Calendar.YEAR);
		} else if (calendar == null) {
			fileName = "PAYMENTS_" + (Context.getContext().getCup().getAlphaName() + edition.getNameString()).replaceAll(" ", "_") + "_all";
		} else {
			// Calendar.MONTH is zero-based, so 1 is added and the result padded to two digits;
			// March gives 2, then "03". Spaces in the cup and edition names become underscores.
			fileName = "PAYMENTS_" + (Context.getContext().getCup().getAlphaName() + edition.getNameString()).replaceAll(" ", "_") + "_" + calendar.get(Calendar.YEAR)
					+ "_" + Util.pad(calendar.get(Calendar.MONTH)+1, "0", 2);
		}
		
		fd.setFileName(fileName);
		fd.setFilterExtensions(new String[] { "*.xls" });
		String filename = fd.open();
		// When the save dialog returns null, a temporary file whose name starts with
		// "registrations" is used instead.
		if (filename == null) {
			try {
				Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
				filename = File.createTempFile("registrations", ".xls").getAbsolutePath();
			} catch (IOException e1) {
				Logga.Crash(e1);
			}
		}
		if(!filename.endsWith(".xls"))
			filename = filename + ".xls";
		
		// Write and open errors are only printed, so the user gets no message if saving fails.
		try {
			FileOutputStream fo = new FileOutputStream(filename);
			workbook.write(fo);
			fo.flush();
			fo.close();
			Desktop.getDesktop().open(new File(filename));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}


	}
}
