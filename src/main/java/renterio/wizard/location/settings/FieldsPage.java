/*
 * Builds a page whose inputs depend on the sport of the wizard's subcup. For soccer it shows a
 * checkbox combo of soccer sizes and, each time the checks change, rebuilds one spinner per
 * checked size in a shared input grid; for any other sport it shows a single spinner for the
 * number of fields. init does nothing and leave and run just return true, so the spinner values
 * are not written to the wizard by this page.
 */
package renterio.wizard.location.settings;

import common.T;

import db.Query;

import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.location.CreateLocationWizard;

public class FieldsPage implements IWizardPage{
	
	private CreateLocationWizard wizard;

	/**
	 * Set only in the soccer branch of createPage and read by the combo's check listener, which
	 * rebuilds its contents on every check change.
	 */
	private InputGrid inputGrid;
		
	public FieldsPage(CreateLocationWizard wizard) {
		this.wizard=wizard;
	}
	
	@Override
	public void init() {
	}

	
	@Override
	public boolean leave() {
		return true;
	}

	
	@Override
	public boolean run() {
		return true;
	}

	private static final Query getSizes=new Query(FieldsPage.class,0,
			"SELECT * FROM public.entityView_capabilities WHERE feature = 'Size'\n"
	);

	@Override
	public Control createPage(Composite parent) {

		ColumnGrid main=new ColumnGrid(parent,0);		
		
		CLabel label=main.createControl(CLabel.class,SWT.CENTER,false);
		label.setText(T.T(""));
		GUI.setLarge(label);
		GUI.setBold(label);

		RowGrid grid=main.createControl(RowGrid.class,0,true);
			
		ColumnGrid cg=grid.createControl(ColumnGrid.class,0,false,250);
		
		TipControl tip=cg.createControl(TipControl.class,SWT.BORDER,false);
		tip.setText(T.T(""));		
		
		// Chooses between one spinner per checked soccer size and a single field-count spinner.
		if (wizard.getSubcup().getSport().isSoccer()) {
			
			InputGrid ig=cg.createControl(InputGrid.class,0,false);
			
			CheckboxCombo combo =ig.createInputViewer(T.T("Vilken typ av planer finns:"), CheckboxCombo.class,SWT.BORDER|SWT.READ_ONLY|SWT.DROP_DOWN);
			combo.setContentProvider(new ListContentProvider());
			combo.setLabelProvider(new NameableLabelProvider("<'name'>",combo));
			
			// The combo lists the soccer sizes, labelled by each size's "name" entry through the
			// template given above.
			combo.setInput(SizeImpl.getSoccerSizes());
						
			CLabel labeln=cg.createControl(CLabel.class,0,false);
			labeln.setText(T.T("Antal planer:"));
			
			inputGrid=cg.createControl(InputGrid.class,0,false);
			
			combo.addCheckStateListener(new ICheckStateListener(){

				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {		
							
					// Clearing first drops the spinners of sizes that are no longer checked before
					// the loop adds one per checked size, so checking two sizes and then
					// unchecking one leaves one spinner.
					inputGrid.clear();
					
					for (Object o:combo.getCheckedElements()) {
						Size s=(Size)o;
						Spinner c=inputGrid.createInputControl(T.T("Antal X",s.getName().get("name")),Spinner.class,SWT.BORDER);
					}
					
				}
				
			});
			
			
		} else {
			InputGrid ig=cg.createControl(InputGrid.class,0,false);

			wizard.getSubcup().getSport().getArenaSize();
			final Spinner c=ig.createInputControl(T.T("Antal planer:"),Spinner.class,SWT.BORDER);
		}
						
		return main;
	}
	
	@Override
	public boolean isHidden() {
		
		return false;
	}


	
}
