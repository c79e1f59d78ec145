/*
 * Lets the user type a street and city and shows the geocoded spot on a map. Text edits go through
 * the Monitor into the wizard and raise a change flag. A daemon thread started in init() waits on
 * that flag, geocodes the latest address and redraws the marker when the match is better than
 * approximate. save(), called from both leave() and run(), interrupts that thread.
 */
package renterio.wizard.location.address;

import com.google.code.geocoder.model.GeocoderLocationType;

import common.T;

import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.async.ASyncRunnable;
import renterio.gmaps.GLatLng;
import renterio.gmaps.GMarker;
import renterio.gmaps.GoogleMap;
import renterio.wizard.WizardPage;
import renterio.wizard.location.CreateLocationWizard;

public class AddressPage extends WizardPage {

	private Text street, city;
	private CreateLocationWizard wizard;
	private Monitor monitor;
	private Thread thread;
	private GoogleMap map;
	
	/**
	 * Guards the wizard's address fields and a change flag, so the UI thread writes and the lookup
	 * thread reads them under one lock.
	 */
	private class Monitor {
		private boolean changed = false;
		public Monitor() {}
		/**
		 * Only a real change to the street raises the flag, so setting the same text again does
		 * not trigger a lookup.
		 */
		public synchronized void setStreet(String street) {
			if (!street.equals(wizard.getStreet())) {
				wizard.setStreet(street);
				changed = true;
				this.notifyAll();
			}
		}
		/**
		 * Unlike street and city, this setter raises the flag even when the value is the same.
		 */
		public synchronized void setCode(String code) {
			wizard.setCode(code);
			changed = true;
			this.notifyAll();
		}
		public synchronized void setCity(String city) {
			if (!city.equals(wizard.getCity())) {
				wizard.setCity(city);
				changed = true;
				this.notifyAll();
			}
		}
		/**
		 * Changing the nation does not raise the flag; the new nation is only used by the next
		 * lookup that another change triggers.
		 */
		public synchronized void setNation(Nation nation) {
			wizard.setNation(nation);
		}
		/**
		 * Blocks until the flag is set, then clears it and copies the address fields under the
		 * lock.
		 */
		public boolean waitForChange() throws InterruptedException {
			Nation nation;
			String street, city;
			synchronized (this) {
				while (!changed) {
					this.wait();
				}
				changed = false;
				nation = wizard.getNation();
				street = wizard.getStreet();
				city = wizard.getCity();
			}
			// Runs without the monitor held, so the setters are not held up by the lookup; edits
			// made meanwhile raise the flag again and lead to another lookup.
			EntityAddressWrapper.GeocodeResult geo = EntityAddressWrapper.generateCoordinates(nation, street, city);
			// Approximate matches are treated as not found, so the previously stored result and
			// marker stay in place.
			boolean found = geo != null && geo.accuracy != GeocoderLocationType.APPROXIMATE;
			if (found) {
				synchronized (this) {
					wizard.setGeocodeResult(geo);
				}
			}
			return found;
		}
	}
	
	public AddressPage(CreateLocationWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createControl(Group g) {
		final ColumnGrid body = g.createBody(ColumnGrid.class, SWT.NONE);
		InputGrid grid = body.createControl(InputGrid.class, SWT.NONE, false);
		
		street = grid.createInputControl(T.T("Gatuadress:"), Text.class, SWT.BORDER);
		street.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent event) {
				monitor.setStreet(street.getText());
			}
		});
		
		city = grid.createInputControl(T.T("Stad:"), Text.class, SWT.BORDER);
		city.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent event) {
				monitor.setCity(city.getText());
			}
		});
		
		map = body.createControl(GoogleMap.class, SWT.BORDER, true);
		map.load();
		return body;
	}

	@Override
	public String getLabel() {
		return T.T("Var ligger X?", wizard.getName());
	}

	@Override
	public String getTipText() {
		return T.T("Skriv först in adressen till platsen du ska läga till.\nCup Manager kommer sen automatiskt att leta upp adressen på kartan.\n\nOm du inte är helt nöjd med platsen som hittas så akn du enkelt ändra den genom att själv flytta den i kartan.");
	}

	@Override
	public void init() {
		monitor = new Monitor();
		map.setCenter(new GLatLng(wizard.getEdition().getCup()));
		// With no street yet, the city and nation come from the cup's own address; setting the
		// city text fires its modify listener, which can start a lookup.
		if (wizard.getStreet().isEmpty()) {
			EntityAddressWrapper eaw = new EntityAddressWrapper(wizard.getEdition().getCup());
			city.setText(eaw.getCity());
			monitor.setNation(eaw.getNation());
		} else {
			city.setText(wizard.getCity());
			street.setText(wizard.getStreet());
			map.setZoomLevel(15);
			map.removeAll();
			GMarker marker = map.add(wizard.getGeocodeResult());
			marker.show(true);
		}
		thread = new Thread() {
			@Override public void run() {
				try {
					while (true) {
						// The pause batches keystrokes: edits made during it only reset the flag,
						// so the next lookup uses the latest text instead of one lookup per key.
						Thread.sleep(2000);
						if (monitor.waitForChange()) {
							// The map is updated through an ASyncRunnable and not directly from
							// this background thread.
							new ASyncRunnable() {
								@Override
								public void run() {
									map.setZoomLevel(15);
									map.removeAll();
									GMarker marker = map.add(wizard.getGeocodeResult());
									marker.show(true);
								}
							};
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		// A daemon thread does not keep the JVM running if the page is never left.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public boolean leave() {
		return save();
	}

	@Override
	public boolean run() {
		return save();
	}
	
	/**
	 * Interrupting stops a sleep or wait with InterruptedException, which ends the lookup loop;
	 * this always returns true.
	 */
	public boolean save() {
		if (thread != null) {
			thread.interrupt();
		}
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
