/*
 * Builds a page with a large bold centred heading above a row that holds a column with a bordered
 * tip box. init does nothing, and leave and run just return true, so the page neither reads nor
 * writes the wizard's state.
 */
package renterio.wizard.location.settings;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.location.CreateLocationWizard;

public class FieldNamesPage implements IWizardPage {
	
	private CreateLocationWizard wizard;
	
	public FieldNamesPage(CreateLocationWizard wizard,int index) {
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

	
	@Override
	public Control createPage(Composite parent) {

		// main is returned as the page's control, so the heading and the row below are all added
		// to it.
		ColumnGrid main=new ColumnGrid(parent,0);
		
		CLabel label=main.createControl(CLabel.class,SWT.CENTER,false);
		label.setText(T.T(""));
		GUI.setLarge(label);
		GUI.setBold(label);
						

		RowGrid grid=main.createControl(RowGrid.class,0,true);
			
		ColumnGrid cg=grid.createControl(ColumnGrid.class,0,false,250);
		
		TipControl tip=cg.createControl(TipControl.class,SWT.BORDER,false);
		tip.setText(T.T(""));

		
		return main;
	}
	
	
	@Override
	public boolean isHidden() {
		return false;
	}


	
}
