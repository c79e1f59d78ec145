/*
 * Exports one month of Stripe payouts for the context cup's organizer to an Excel workbook and
 * opens it. The workbook is filled inside a progress dialog before a save dialog asks for the
 * path. The suggested name joins the organizer name (spaces as underscores), the year and the
 * two-digit month. If no path is chosen, a temporary file is used; ".xls" is appended if missing,
 * and the written file is opened with the desktop's default handler.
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

import modules.regman.stripe.ClientStripeUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

import renterio.dialog.ProgressDialog;

public class ExportMonthlyStripeTransfersSelectionListener extends SelectionAdapter {

	private Calendar calendar;

	public ExportMonthlyStripeTransfersSelectionListener(Calendar calendar) {
		this.calendar = calendar;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		
		final HSSFWorkbook workbook = new HSSFWorkbook();
		
		ProgressDialog dialog = new ProgressDialog(new LocalTask() {
			@Override
			public void run(ProgressListener pl) {
				// Calendar.MONTH is passed zero-based here, while the file name below adds 1;
				// January is 0 here and "01" in the name.
				ClientStripeUtil.getPayoutWorkbook(workbook, Context.getContext().getCup().getOrganizer(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), pl);
			}
		});
		
		dialog.open();
		dialog.run();

		FileDialog fd = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		fd.setText(T.T("Spara som excelfil"));
		String fileName = "STRIPE_PAYOUTS_" + Context.getContext().getCup().getOrganizer().getNameString().replaceAll(" ", "_") + "_" + calendar.get(Calendar.YEAR) + "_" + Util.pad(calendar.get(Calendar.MONTH)+1, "0", 2);
		fd.setFileName(fileName);
		fd.setFilterExtensions(new String[] { "*.xls" });
		String filename = fd.open();
		// A null path from the save dialog falls back to a temporary file whose name starts with
		// "registrations".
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
		
		// Write and open errors are only printed, so a failed save shows the user nothing.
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
