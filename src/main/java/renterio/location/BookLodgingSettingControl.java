/*
 * Edits, for the handler's current edition, how many teams may book a lodging and the description
 * teams see when booking. A status label explains whether booking is open. setSelectionHandler
 * must be called before setLocation, which takes the location's first LodgingImpl child and loads
 * the limit and description from it.
 */
package renterio.location;

import common.T;

import modules.common.iface.Location;
import modules.common.impl.EntityDescriptionWrapper;
import modules.lodging.iface.Lodging;
import modules.lodging.impl.LodgingImpl;
import modules.regman.impl.forms.club.StandardFormImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.RowGrid;
import renterio.SelectionHandler;

public class BookLodgingSettingControl extends RowGrid implements LocationHolder {
	
	private SelectionHandler sh;
	private Composite body;	
	private Lodging lodging;
	
	private Spinner bookMaxTeams;
	private LangTextArea lodgingInfo;
	
	private Label statusLabel;
	
	public BookLodgingSettingControl(Composite parent, int style) {
		super(parent, style);
		this.setSpacing(6);
		
		ColumnGrid column = this.createControl(ColumnGrid.class, 0, true);
		column.removeMargins();
		column.removeSpacing();
		
		ColumnGrid cg = column.createControl(ColumnGrid.class, 0, true);
		this.statusLabel = cg.createControl(Label.class, SWT.WRAP, false);

		InputGrid ig = cg.createControl(InputGrid.class, 0, true);

		// With a range of 0 to 10000, 0 is the value that disables booking, as the status text
		// says.
		this.bookMaxTeams = ig.createInputControl(T.T("Maximalt antal lag"), Spinner.class, SWT.BORDER);
		this.bookMaxTeams.setMaximum(10000);
		this.bookMaxTeams.setMinimum(0);
		this.bookMaxTeams.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {}
			// The limit is stored only when focus leaves the spinner; arrow clicks just refresh
			// the label, so the text can show a value that is not yet saved.
			public void focusLost(FocusEvent e) {
				lodging.setBookMaxTeams(sh.getEdition(), bookMaxTeams.getSelection());
				updateStatusLabel();
			}
		});
		this.bookMaxTeams.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				updateStatusLabel();
			}
		});
	
		this.lodgingInfo = ig.createInputControl(T.T("Beskrivning"), LangTextArea.class, 0);
		((GridData)this.lodgingInfo.getLayoutData()).grabExcessVerticalSpace = true;
		((GridData)this.lodgingInfo.getLayoutData()).verticalAlignment = GridData.FILL;
		ig.createInputControl("", CLabel.class, 0).setText("Denna text visas för lagen vid bokning");
		
		pack();
	}
	
	/**
	 * Branches on the spinner value, not the stored limit; above 0 it also counts the teams that
	 * already chose this lodging, through the team subform of the standard form for the current
	 * edition and sub-cup.
	 */
	protected void updateStatusLabel(){
		int booked = this.bookMaxTeams.getSelection();
		if(booked > 0){
			this.statusLabel.setText(T.T("Lag kan välja detta boende. Hittills har X lag valt detta boende. \n" +
					"Vill du inte att detta boende ska vara valbart alls, minska antalet lag till 0 nedan", 
					lodging.getBookedTeams(StandardFormImpl.getForm(sh.getEdition(), sh.getSubCup()).getTeamSubForm())));
		}
		else {
			this.statusLabel.setText(T.T("Val av detta boende är inte aktiverat. \n" +
			"Aktivera det genom att öka antalet lag som får välja det nedan."));
		}
		// The relayout lets the wrapped label resize to the new text length.
		this.statusLabel.getParent().layout();
	}
	
	public void setSelectionHandler(SelectionHandler sh){
		this.sh = sh;
	}
	
	public void setLocation(Location location){
		// Only the first lodging child is used, so the location is expected to have at least one.
		this.lodging = (Lodging) location.getChildren(LodgingImpl.class).get(0);
		this.bookMaxTeams.setSelection(this.lodging.getBookMaxTeams(sh.getEdition()));
		// The label is updated after the spinner is set, so it reflects the loaded limit.
		this.updateStatusLabel();
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this.lodging);
		this.lodgingInfo.setText(edw.getText(EntityDescriptionWrapper.EntityDescriptionContext.LodgingInfo));
	}
}
