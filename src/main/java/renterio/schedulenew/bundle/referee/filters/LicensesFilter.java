/*
 * Referee filter that keeps referees holding at least one license from a chosen set, drawn from
 * the licenses of the edition and subcup. init opens a modal checkbox dialog with nothing checked
 * at first and takes the checked licenses when it closes. accept intersects each referee's
 * licenses with that choice.
 */
package renterio.schedulenew.bundle.referee.filters;

import static common.T.T;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.impl.LicenseImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.filter.MultiFilterImpl;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;

public class LicensesFilter extends MultiFilterImpl<Referee> implements InteractiveFilter {
	private List<License> licenses = new ArrayList<License>();
	private List<License> allLicenses;
	private Edition edition;
	private SubCup subcup;
	
	public LicensesFilter(Edition e,SubCup subcup){
		this.allLicenses = LicenseImpl.getLicenses(e, subcup);
		this.edition = e;
		this.subcup = subcup;
	}
	@Override
	public String toString() {
		return T("Domare med X",T.or(Util.getNamedList(licenses, "<'name'>")));
	}
	@Override
	public void init() {
		LicenseDialog dialog = new LicenseDialog(null);
		dialog.open();
		this.licenses = dialog.licenses;		
	}
	private class LicenseDialog extends TitleAreaDialog {
		/**
		 * Starts empty, like the unchecked table, so closing without checking anything leaves an
		 * empty choice and accept rejects every referee.
		 */
		public List<License> licenses = new ArrayList<License>();
		public LicenseDialog(Shell shell) {
			super(shell != null ? shell : new Shell());
		}
		@Override
		protected Control createDialogArea(Composite parent) {		
			// grab both directions, fill horizontally, align to top
			GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);		
			ColumnGrid column = new ColumnGrid(parent,SWT.NONE);
			column.setLayoutData(data);
			final CheckboxTableViewer countText = column.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
			countText.setContentProvider(new ListContentProvider());
			countText.setLabelProvider(new NameableLabelProvider("<'name'>",countText));
			countText.addCheckStateListener(new ICheckStateListener() {				
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// This assigns the dialog's own field, which shadows the filter's licenses;
					// init copies it across after open returns.
					licenses = Util.convertList(Arrays.asList(countText.getCheckedElements()));
				}
			});
			countText.setInput(allLicenses);			
			getShell().setText(T("Vilka licenser?"));
			setTitle(T("Välj vilka licenser"));
			setMessage(T("Vilka licenser ska filtreras fram? det räcker med att domaren har en utav \n" +
					"licenserna du väljer för att den ska filtreras fram"));
			return null;
		}
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, OK, IDialogConstants.OK_LABEL,true);		
		}
		
	}
	@Override
	public boolean accept(Referee t) {
		List<License> licenses = t.getLicenses();
		// retainAll keeps only the referee's licenses that equal a chosen one. For example, a
		// referee holding A and B, with B and C chosen, keeps B, so the referee is accepted.
		licenses.retainAll(this.licenses);
		return !licenses.isEmpty();
	}

}
