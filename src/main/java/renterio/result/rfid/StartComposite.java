/*
 * Entry page of the RFID install flow: one button opens arena selection, and the other builds a
 * packing list of the devices leased for the edition, writes it as a PDF and opens it.
 * setSelectionHandler must be called before printing, since the report reads the cup and edition
 * from the handler.
 */
package renterio.result.rfid;

import common.T;
import common.log.Logga;
import common.tree.TreeNode;

import java.awt.Desktop;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import modules.common.iface.Device;
import modules.common.iface.Lease;
import modules.common.iface.Location;
import modules.common.impl.DeviceImpl;
import modules.print.PrintReport;
import modules.print.ReportPDFPrinter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.util.GUI;

class StartComposite extends ColumnGrid {
	
	private RfidManagerComposite parent;
	private SelectionHandler sh;

	public StartComposite(Composite parent, int style){
		super(parent, style);
		this.parent = (RfidManagerComposite)parent;
		CLabel label = createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(label);	
		label.setText(T.T("Installera telefoner med RFID"));
		
		RowGrid rg = createControl(RowGrid.class, 0, false);
		Button b = rg.createControl(Button.class, 0, false);
		b.setText(T.T("Välj spelplaner och installera telefoner"));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				StartComposite.this.parent.showArena();
			
			}
		});
		
		
		b = rg.createControl(Button.class, 0, false);
		b.setText(T.T("Skriv ut följesedel"));
		b.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent event) {
				try{
					PrintReport report = new PrintReport("templates/leases.xslt");
					List<Device> devices = DeviceImpl.getLeasedDevices(sh.getEdition());
					for(Device d : devices){
						// Only the device's last lease for this cup is used, and a lease with no
						// location marks the device as a spare.
						Lease lease = d.getLastLease(sh.getCup());
						Location l = lease.getLocation();
						String format = lease.getCup().getFormats().format("<*'arena_simple'*>");
						boolean spare = l == null;
						TreeNode node = new TreeNode("Device");
						node.setAttribute("id", d.getId());
						// Spares get order 1, the Reserv arena name and a spare flag; devices at
						// an arena get order 0 and the arena name in the lease cup's format.
						node.setAttribute("order", spare ? 1 : 0);
						node.setAttribute("arena", spare ? 
								T.T("Reserv") : 
								l.getName().format(format));
						node.setAttribute("number", d.getAddress(DeviceImpl.DeviceAdressType.phoneNumber));
						if(spare){
							node.setAttribute("spare", "true");
						}
						report.addPrintData(node);
					}
					
					// The edition node, made of the cup name and the edition name, is added after
					// all device nodes.
					TreeNode editionNode = new TreeNode("Edition");
					editionNode.setAttribute("name", 
							sh.getCup().getNameString() 
							+ " " + sh.getEdition().getName().get("name"));
					report.addPrintData(editionNode);
					
					// The file name is relative, so File resolves it against the working directory
					// when the PDF is opened with the desktop's default handler.
					ReportPDFPrinter printer = new ReportPDFPrinter("livetelefoner.pdf");
					printer.print(report);
					Desktop.getDesktop().browse(new File("livetelefoner.pdf").toURI());


				}catch(PrinterException e){
					// Print failures are logged through Logga.Crash, while file and I/O failures
					// only print a stack trace.
					Logga.Crash(e);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
			}
		});
			
	}

	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		
	}
	
}
