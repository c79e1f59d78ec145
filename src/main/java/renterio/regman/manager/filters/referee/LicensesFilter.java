/*
 * Lets the user tick licenses in a dialog, then accepts local referees holding at least one of
 * them. The constructor loads the selectable licenses for the given edition and subcup. init opens
 * LicenseDialog, whose check listener keeps the dialog's own list equal to the ticked rows, and
 * copies that list into the filter once the dialog closes. accept then intersects each referee's
 * licenses with that selection.
 */
package renterio.regman.manager.filters.referee;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.License;
import modules.referee.impl.LicenseImpl;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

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
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Only shows referees with specific licenses
 */
public class LicensesFilter extends PostWrapperFilter<LocalRefereePostWrapper> implements InteractiveFilter {

	/**
	 * The selection that accept matches against; it starts empty, so before init, or if nothing is
	 * ticked, no referee is accepted.
	 */
	private List<License> licenses = new ArrayList<>();
	private List<License> allLicenses;
	private Edition edition;
	private SubCup subcup;

	public LicensesFilter(Edition edition, SubCup subcup) {
		allLicenses = LicenseImpl.getLicenses(edition, subcup);
		this.edition = edition;
		this.subcup = subcup;
	}

	@Override
	public String toString() {
		return T.T("Domare med X", T.or(Util.getNamedList(licenses, "<'name'>")));
	}

	@Override
	public void init() {

		LicenseDialog dialog = new LicenseDialog(null);
		// JFace dialogs block in open by default, so the list read next holds the final ticked
		// set; the return code of open is not checked, so the selection is taken however the
		// dialog closes.
		dialog.open();

		licenses = dialog.licenses;

	}

	private class LicenseDialog extends TitleAreaDialog {

		public List<License> licenses = new ArrayList<>();

		public LicenseDialog(Shell shell) {
			// With no parent shell given, a fresh Shell is created to host the dialog.
			super(shell == null ? new Shell() : shell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
			ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
			column.setLayoutData(data);

			CheckboxTableViewer viewer = column.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);

			viewer.setContentProvider(new ListContentProvider());
			viewer.setLabelProvider(new NameableLabelProvider("<'name'>", viewer));

			viewer.addCheckStateListener(new ICheckStateListener() {

				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Each check change replaces the whole list with every element currently
					// ticked, so unticking a row drops it and the list mirrors the table.
					licenses = Util.convertList(Arrays.asList(viewer.getCheckedElements()));
				}

			});

			viewer.setInput(allLicenses);

			getShell().setText(T.T("Vilka licenser?"));
			setTitle(T.T("Välj vilka licenser"));
			setMessage(T.T("Vilka licenser ska filtreras fram? det räcker med att domaren har en utav \nlicenserna du väljer för att den ska filtreras fram"));

			return null;

		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		}

	}

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		List<License> licenses = new ArrayList<>();
		// Licenses are gathered from the license posts left after without("removed"); this local
		// list shadows the field that holds the selection.
		for (LocalRefereeLicensePostWrapper lrlpw : lrpw.getLicensePosts().without("removed")) {
			licenses.add(lrlpw.getLicense());
		}
		// Keeping only the licenses that are also selected gives the any-of rule: a referee
		// holding A and B, with B and C selected, is left with [B] and is accepted; retainAll
		// compares by License.equals.
		licenses.retainAll(this.licenses);
		return !licenses.isEmpty();
	}
}
