/*
 * Pairs RFID-tagged phone devices with arenas one at a time, then with one reserve slot, creating
 * a lease for each. A 14-character tag triggers a device lookup: an unregistered tag enables
 * manual id and phone entry, a free device is leased and the flow advances automatically, and a
 * leased one waits for Next, which ends its old leases first. index walks the arena list, and
 * reset redraws the page for the current index, returning to the start page once past the reserve.
 * setInput must be called before reset, since reset reads arenas and edition.
 */
package renterio.result.rfid;

import common.T;
import common.Util;
import common.name.Format;

import java.util.List;

import modules.common.iface.Device;
import modules.common.iface.Lease;
import modules.common.impl.DeviceImpl;
import modules.common.impl.DeviceImpl.DeviceAdressType;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.util.GUI;

class SelectComposite extends ColumnGrid {
	private Text rfidText;
	private Text idText;
	private Text phoneText;
	private List<Arena> arenas;
	private boolean live;
	/**
	 * Position in the flow: 0 to arenas.size()-1 are arenas, arenas.size() is the reserve slot,
	 * and arenas.size()+1 means done.
	 */
	private int index;
	private Button nextButton;
	private Arena currentArena;
	private CLabel label;
	private Label warning;
	private Device currentDevice = null;
	private Edition edition;
	private RfidManagerComposite parent;

	public SelectComposite(Composite parent, int style){
		super(parent, style);
		this.parent = (RfidManagerComposite) parent;
		label = createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(label);	
		label.setText(T.T("Koppla telefon till ..."));

		InputGrid ig = createControl(InputGrid.class, 0, false);
		rfidText = ig.createInputControl("RFID", Text.class, SWT.BORDER);
		rfidText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String rfid = rfidText.getText();
				// The lookup runs only when the text is exactly 14 characters long; any other
				// length is ignored.
				if(rfid.length() == 14){	
					Device device = DeviceImpl.byAddress(DeviceImpl.DeviceAdressType.rfid, rfid);
					if(device == null){
						// Device not present, input id and phone number
						warning.setText(T.T("Enheten är inte registrerad\nFyll i informationen här:"));
						idText.setEnabled(true);
						phoneText.setEnabled(true);								
					}else{
						setDevice(device, true);
					}
				}
			}
		});
		rfidText.addTraverseListener(new TraverseListener(){
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Pressing Return does not traverse out of the field, so focus stays on the RFID
				// input.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});

		this.warning = ig.createInputControl("", Label.class, SWT.WRAP);
		warning.setText(" \n ");

		idText = ig.createInputControl(T.T("Enhets-ID"),
				Text.class, SWT.BORDER);
		idText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				Device d = (Device) DeviceImpl.SQL.getEntity(Util.toInt(idText.getText()));
				// setDevice writes idText itself after assigning currentDevice, so this equality
				// check stops that modify event from calling setDevice again.
				if(!Util.equals(d, currentDevice)){
					setDevice(d, false);
				}
			}
		});

		phoneText = ig.createInputControl(T.T("Telefonnummer"),
				Text.class, SWT.BORDER);

		ig.createSpacing();
		RowGrid rg = createControl(RowGrid.class, 0, false);
		rg.createControl(CLabel.class, SWT.NONE, true);			
		nextButton = rg.createControl(Button.class, 0, false);
		nextButton.setText(T.T("Nästa"));
		nextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (currentDevice != null) {
					// Active leases are removed one per pass until none remain, so taking over a
					// device in use ends its old lease before the new one is created.
					while(currentDevice.getActiveLease() != null) {
						currentDevice.getActiveLease().remove();
					}
					// The typed tag and phone number are stored on the device, which links a
					// manually entered id to the scanned tag.
					currentDevice.addAdress(DeviceAdressType.rfid, rfidText.getText());
					currentDevice.addAdress(DeviceAdressType.phoneNumber, phoneText.getText());
					warning.setText(" \n ");
					Lease l = currentDevice.lease();
					l.setCup(edition.getCup());
					l.setEdition(edition);
					List<EditionDay> days = edition.getEditionDays();
					if(!days.isEmpty()){
						// The lease ends at the end of the edition's last day, taken from the
						// final list entry; with no days the end time is left unset.
						l.setEndTime(days.get(days.size()-1).getEndOfDay().getTime());
					}
					if(currentArena != null){
						// The reserve slot has no arena, so its lease gets no location.
						l.setLocation(currentArena);
					}
					
					l.setLive(live);
					
					// Advancing and then resetting moves to the next arena, to the reserve slot,
					// or back to the start page.
					index++;
					reset();
				}
			}
		});
	}
	
	
	/**
	 * With autoTurn true, a free device is leased and the flow advances at once; with false, the
	 * user confirms with Next. A device that already has an active lease is not leased here: the
	 * warning names its cup, or a placeholder when the lease has none, and Next is enabled so the
	 * user can take it over.
	 */
	public void setDevice(Device device, boolean autoTurn) {
		currentDevice = device;
		if(currentDevice == null) {
			nextButton.setEnabled(false);
		}else{
			if (currentDevice.getActiveLease() != null) {
				// Device is already leased, show warning
				Lease l = currentDevice.getActiveLease();
				
				String cupname = T.T("[ingen cup]");
				if(l.getCup() != null) {
					cupname = l.getCup().getName().format("<'name'>");
				}
				
				warning.setText(T.T("Enheten används redan under\nX", cupname));
				idText.setText(""+currentDevice.getId());
				phoneText.setText(""+Util.coalesce(new String[]{
						currentDevice.getAddress(DeviceAdressType.phoneNumber),""}));
				nextButton.setEnabled(true);
			}else{
				if(autoTurn){
					// Device is available, autoadvance
					
					warning.setText(" \n ");
					Lease l = currentDevice.lease();
					l.setCup(edition.getCup());
					l.setEdition(edition);
					List<EditionDay> days = edition.getEditionDays();
					if(!days.isEmpty()){
						l.setEndTime(days.get(days.size()-1).getEndOfDay().getTime());
					}
					if(currentArena != null){
						l.setLocation(currentArena);
					}
					
					l.setLive(live);
					
					index++;
					reset();
					
				}else{
					// Device is available, enable button

					phoneText.setText(""+Util.coalesce(new String[]{
							currentDevice.getAddress(DeviceAdressType.phoneNumber),""}));
					nextButton.setEnabled(true);
				}
			}
			
		}
		
		
	}


	/**
	 * Restarts the flow at the first arena; with an empty list, index 0 already equals
	 * arenas.size(), so the first page shown is the reserve slot.
	 */
	public void setInput(Edition edition, List<Arena> arenas, boolean live) {
		this.edition = edition;
		this.arenas = arenas;
		this.live = live;
		index = 0;
		reset();
	}


	public void reset() {
		// With two arenas, indexes 0 and 1 show the arenas, 2 shows RESERV, and 3 returns to the
		// start page.
		if(index == arenas.size()+1){
			parent.showStart();
		}else if(index == arenas.size()){
			currentDevice = null;
			rfidText.setText("");
			idText.setText("");
			phoneText.setText("");
			nextButton.setEnabled(false);
			rfidText.setFocus();
			idText.setEnabled(false);
			phoneText.setEnabled(false);
			currentArena = null;
			label.setText(T.T("Koppla telefon till RESERV"));
		}else{
			currentDevice = null;
			rfidText.setText("");
			idText.setText("");
			phoneText.setText("");
			nextButton.setEnabled(false);
			rfidText.setFocus();
			idText.setEnabled(false);
			phoneText.setEnabled(false);
			currentArena = arenas.get(index);
			// The heading uses the arena_simple format of the arena's own cup.
			Format formats = currentArena.getCup().getFormats();
			String format = formats.format("<*'arena_simple'*>");
			label.setText(T.T("Koppla telefon till X", currentArena.getName().format(format)));
		}
	}
}
