/*
 * Exports the current organizer's Stripe transfers to an .xls workbook with one sheet per month,
 * then saves and opens it. A progress task first collects the bookkeeping account names across all
 * transfers, so every sheet shares one column layout. It then appends one row per transfer to the
 * sheet for that transfer's month, writing a header when the sheet is new, and finally auto-sizes
 * the columns. After the progress dialog runs, the user picks a save path, or a temp file is used
 * if none is chosen; the workbook is written there and opened.
 */
package renterio.regman.manager.payments;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.context.Context;
import common.log.Logga;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.regman.iface.economy.StripeTransfer;
import modules.regman.impl.economy.StripeTransferImpl;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

import renterio.dialog.ProgressDialog;

public class ExportStripeTransfersSelectionListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		final HSSFWorkbook workbook = new HSSFWorkbook();
		

		final ProgressDialog dialog = new ProgressDialog(new LocalTask(){
			@Override
			public void run(ProgressListener pl) {


				List<StripeTransfer> transfers = StripeTransferImpl.byOrganizer(Context.getContext().getCup().getOrganizer());
				// The progress total is the transfer count; each transfer reports one unit at the
				// end of its loop pass.
				pl.begin(T.T("Hämtar inbetalningar..."), T.T("Hämtar inbetalningar..."), transfers.size());
				// First pass: builds the union of account names over all transfers and sorts it so
				// the column order is stable. The account at sorted index i goes to column 3 + i,
				// so accounts "3010" and "2610" land in columns 4 and 3.
				Set<String> _accounts = new HashSet<String>();
				for(StripeTransfer transfer:transfers){
					_accounts.addAll(transfer.getCostsPerBookkeepingAccount().keySet());					
				}
				List<String> accounts = new ArrayList<String>(_accounts);
				Collections.sort(accounts);
				
				for(StripeTransfer transfer:transfers){
					// Month names follow the default locale, and transfers of the same month and
					// year share one sheet whatever their order in the list.
					String sheetName = new SimpleDateFormat("MMMM yyyy").format(transfer.getDate());
					HSSFSheet sheet = workbook.getSheet(sheetName);
					if(sheet==null){
						sheet = workbook.createSheet(sheetName);
					}
					HSSFRow row;
					//Skriv ut header
					row = sheet.getRow(sheet.getLastRowNum());
					if(row==null){
						HSSFRow header = sheet.createRow(0);
						header.createCell(0).setCellValue(T.T("Datum"));
						header.createCell(1).setCellValue(T.T("Turneringen till godo"));
						header.createCell(2).setCellValue(T.T("Kund betalt"));
						for(int i=0;i<accounts.size();i++){
							header.createCell(3+i).setCellValue(accounts.get(i));
						}
					}
					
					//Skriv ut den nya
					row = sheet.createRow(sheet.getLastRowNum()+1);

					transfer.getCurrency().getJavaCurrency();
					row.createCell(0).setCellValue(new SimpleDateFormat("yyyy-MM-dd").format(transfer.getDate()));
					row.createCell(1).setCellValue(transfer.getAmount());
					row.createCell(2).setCellValue(transfer.getOrdersTotal());
					Map<String, Double> total = transfer.getCostsPerBookkeepingAccount();
					// Only accounts that this transfer has costs for get a cell; the other account
					// columns stay blank. The column comes from the sorted list built in the first
					// pass.
					for(String account:total.keySet()){
						row.createCell(accounts.indexOf(account)+3).setCellValue(total.get(account));
					}
					
					pl.work(1);
				}
				// Auto-sizing runs only after all rows are written, because column widths depend
				// on the cell contents.
				for(int i=0;i<workbook.getNumberOfSheets();i++){
					HSSFSheet sheet = workbook.getSheetAt(i);
					sheet.autoSizeColumn(0);
					sheet.autoSizeColumn(1);
					sheet.autoSizeColumn(2);
					for(int j=0;j<accounts.size();j++){
						sheet.autoSizeColumn(3+j);
					}
					
				}
			}
		});
		dialog.open();
		dialog.run();

		/*
		 * File Dialog
		 */
		FileDialog fd = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		fd.setText(T.T("Spara som excelfil"));
		fd.setFilterExtensions(new String [] { "*.xls" });

		String filename = fd.open();
		// When the save dialog returns null, a temporary ".xls" file from File.createTempFile is
		// used instead.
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
		if(!filename.endsWith(".xls")){
			filename = filename+".xls";
		}
		
		FileOutputStream fo;
		try {
			fo = new FileOutputStream(filename);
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
