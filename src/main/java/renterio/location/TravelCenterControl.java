/*
 * Shows four check buttons, one per arrival method, for the travel center of a location in the
 * current edition. setLocation picks that travel center and sets each button from its arrival
 * methods; each button's listener adds or removes its one method and writes the set back.
 * setSelectionHandler must be called before setLocation because the edition comes from the
 * handler, and the buttons must not be clicked before setLocation because their listeners read the
 * travel center it stores.
 */
package renterio.location;

import java.util.Set;

import modules.common.iface.Location;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.TravelCenterImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;

public class TravelCenterControl extends RowGrid implements LocationHolder {
	
	private SelectionHandler sh;
	private LocationSettings settings;
	private Button busButton;
	private Button trainButton;
	private Button boatButton;
	private Button flightButton;
	/**
	 * Set by setLocation; the button listeners read it and assume it is not null.
	 */
	private TravelCenterImpl travelCenter;

	public TravelCenterControl(Composite parent, int type) {
		super(parent, type);
		
		ColumnGrid column = createControl(ColumnGrid.class, 0, true);
		column.removeMargins();
		column.removeSpacing();
		ColumnGrid cg = column.createControl(ColumnGrid.class, 0, true);
		
		busButton = cg.createControl(Button.class, SWT.CHECK, false);
		busButton.setText("Ankomst via Buss");
		busButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Set<ArrivalMethod> methods = travelCenter.getArrivalMethods();
				// Writes back only when the button and the stored set disagree, so a click that
				// leaves them matching changes nothing.
				if(busButton.getSelection() != methods.contains(ArrivalMethod.Bus)) {
					if(busButton.getSelection())
						methods.add(ArrivalMethod.Bus);
					else
						methods.remove(ArrivalMethod.Bus);
					travelCenter.setArrivalMethods(methods);
				}
			}
		});
		
		trainButton = cg.createControl(Button.class, SWT.CHECK, false);
		trainButton.setText("Ankomst via Tåg");
		trainButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Set<ArrivalMethod> methods = travelCenter.getArrivalMethods();
				if(trainButton.getSelection() != methods.contains(ArrivalMethod.Train)) {
					if(trainButton.getSelection())
						methods.add(ArrivalMethod.Train);
					else
						methods.remove(ArrivalMethod.Train);
					travelCenter.setArrivalMethods(methods);
				}
			}
		});
		
		boatButton = cg.createControl(Button.class, SWT.CHECK, false);
		boatButton.setText("Ankomst via Båt");
		boatButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Set<ArrivalMethod> methods = travelCenter.getArrivalMethods();
				if(boatButton.getSelection() != methods.contains(ArrivalMethod.Boat)) {
					if(boatButton.getSelection())
						methods.add(ArrivalMethod.Boat);
					else
						methods.remove(ArrivalMethod.Boat);
					travelCenter.setArrivalMethods(methods);
				}
			}
		});
		
		flightButton = cg.createControl(Button.class, SWT.CHECK, false);
		flightButton.setText("Ankomst via Flygplan");
		flightButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Set<ArrivalMethod> methods = travelCenter.getArrivalMethods();
				if(flightButton.getSelection() != methods.contains(ArrivalMethod.Airplane)) {
					if(flightButton.getSelection())
						methods.add(ArrivalMethod.Airplane);
					else
						methods.remove(ArrivalMethod.Airplane);
					travelCenter.setArrivalMethods(methods);
				}
			}
		});
	}

	@Override
	public void setLocation(Location location) {
		// Takes the first travel center of the edition; an empty list makes get(0) throw, so the
		// location is expected to have one.
		travelCenter = location.getChildren(TravelCenterImpl.class, sh.getEdition()).get(0);
		Set<ArrivalMethod> methods = travelCenter.getArrivalMethods();

		// Each button mirrors whether its method is in the set, so a travel center with no methods
		// shows all four unchecked.
		busButton.setSelection(methods.contains(ArrivalMethod.Bus));
		trainButton.setSelection(methods.contains(ArrivalMethod.Train));
		boatButton.setSelection(methods.contains(ArrivalMethod.Boat));
		flightButton.setSelection(methods.contains(ArrivalMethod.Airplane));
	}

	/**
	 * Stores the handler whose edition setLocation uses to find the travel center.
	 */
	public void setSelectionHandler(SelectionHandler sh, LocationSettings settings) {
		this.sh = sh;
		this.settings = settings;
	}

}
