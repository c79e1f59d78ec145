/*
 * Builds a Stripe payment report for the current organizer and for the year and month of the
 * supplied calendar, then saves it as an .xls file and opens it. When the control is selected, a
 * progress dialog runs a task that fills a shared workbook. The listener asks for a save path only
 * after dialog.run() returns, so the workbook is written out after the task has filled it. If no
 * path is chosen, a temporary file is used instead.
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

public class ExportStripePaymentsSelectionListener extends SelectionAdapter{

	/**
	 * Supplies the year and month for both the report and the suggested file name; it is read on
	 * each selection, so later changes to the calendar take effect.
	 */
	private Calendar calendar;

	public ExportStripePaymentsSelectionListener(Calendar calendar){
		this.calendar = calendar;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {

		final HSSFWorkbook workbook = new HSSFWorkbook();
		
		final ProgressDialog dialog = new ProgressDialog(new LocalTask(){
			@Override
			public void run(ProgressListener pl) {
				// Calendar.MONTH is zero-based and is passed on unchanged here.
				ClientStripeUtil.getPaymentWorkbook(workbook, Context.getContext().getCup().getOrganizer(),calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), pl);
			}
		});
		dialog.open();
		dialog.run();
		
		/*
		 * File Dialog
		 */
		FileDialog fd = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		fd.setText(T.T("Spara som excelfil"));
		// The file name adds one to the zero-based month, so a March calendar (MONTH 2) passes 3
		// to Util.pad. Spaces in the organizer name become underscores.
		fd.setFileName("STRIPE_"+Context.getContext().getCup().getOrganizer().getNameString().replaceAll(" ", "_")+"_"+calendar.get(Calendar.YEAR)+"_"+Util.pad(calendar.get(Calendar.MONTH)+1, "0", 2));
		fd.setFilterExtensions(new String [] { "*.xls" });

		String filename = fd.open();
		// fd.open returns null when the dialog is closed without a choice; File.createTempFile
		// then supplies a path in the system temp directory ending in ".xls".
		if(filename==null){
			//Was cancel pressed?
			try {
				Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
				File temp = File.createTempFile("registrations", ".xls");
				filename = temp.getAbsolutePath();
			} catch (IOException e1) {
				Logga.Crash(e1);
			}
		}
		// Appends the extension when the chosen name lacks it, e.g. "report" becomes "report.xls".
		if(!filename.endsWith(".xls")){
			filename = filename+".xls";
		}
		
		FileOutputStream fo;
		try {
			fo = new FileOutputStream(filename);
			workbook.write(fo);
			fo.flush();
			fo.close();
			// Opens the written file with the desktop's associated application.
			Desktop.getDesktop().open(new File(filename));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
	}

}
