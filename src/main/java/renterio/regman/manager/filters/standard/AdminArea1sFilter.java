/*
 * Lets the user tick first-level administrative areas in a checklist and then keeps only club
 * registrations whose address lies in one of them. The choices come from getAreas, which turns the
 * postal codes of the form's registered clubs into area names. The checked list becomes adminAreas
 * when the dialog closes, and accept tests each registration against it, so init must run before
 * accept can match anything.
 */
package renterio.regman.manager.filters.standard;

import common.PostalCodeRegister;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.StandardForm;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperFilter;

public class AdminArea1sFilter extends PostWrapperFilter<RegClubPostWrapper> implements
		InteractiveFilter {

	/**
	 * Returns distinct nation-code and postal-code pairs of addresses belonging to registration
	 * clubs; the two %d slots take the edition and subcup handed to runQuery, in that order.
	 */
	@Cached(Taints.address)
	private final static Query getPostalCodes = new Query(AdminArea1sFilter.class, 0,
			"SELECT DISTINCT n.code AS ncode, a.code AS acode "
					+ "FROM addresses AS a, club.registrationClubs AS c, nations AS n"
					+ "\tWHERE n.id = a.nationId AND a.entityId = c.id AND c.editionId = %d AND c.subcupId = %d");

	/**
	 * Each row is looked up in PostalCodeRegister, and its first-level area name goes into a set,
	 * so several postal codes in one area yield a single entry. Codes the register does not know
	 * give null and are skipped. HashSet order is arbitrary, so the dialog's sorter puts the list
	 * in order for display.
	 */
	private static List<String> getAreas(Edition edition, SubCup subCup) {

		Set<String> areas = new HashSet<String>();

		DataSet ds = getPostalCodes.runQuery(edition, subCup);

		while (ds.next()) {
			PostalCodeRegister.PostalCodeInfo pci = PostalCodeRegister.get(ds.getString("ncode"),
					ds.getString("acode"));
			if (pci != null)
				areas.add(pci.adminName1);
		}

		return new ArrayList<String>(areas);
	}

	/**
	 * Empty until init runs, and while empty accept rejects every registration.
	 */
	private List<String> adminAreas = new ArrayList<String>();
	private StandardForm form;

	public AdminArea1sFilter(StandardForm form) {
		this.form = form;
	}

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		if (rcpw.getRegClub() != null) {
			String aa1 = rcpw.getRegClub().getAddress().getPostalAdminArea1();
			// A club with no first-level area on its address is rejected.
			if (Util.isNullOrEmpty(aa1))
				return false;
			return adminAreas.contains(aa1);
		}

		return false;
	}

	@Override
	public String toString() {
		return T.T("Anmälda från X", Util.join(adminAreas, ", ", T.T(" eller ")));
	}

	@Override
	public void init() {
		// With a null shell the dialog makes its own Shell, and open blocks until it closes. The
		// return code is not checked, so the last checked set is kept however the dialog is
		// closed.
		AdminAreaDialog dialog = new AdminAreaDialog(null);
		dialog.open();
		adminAreas = dialog.adminAreas;
	}

	private class AdminAreaDialog extends TitleAreaDialog {

		public List<String> adminAreas = new ArrayList<String>();

		public AdminAreaDialog(Shell shell) {
			super(shell == null ? new Shell() : shell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
			ColumnGrid column = new ColumnGrid(parent, SWT.NULL);
			column.setLayoutData(data);

			CheckboxTableViewer viewer = column.createViewer(CheckboxTableViewer.class, SWT.BORDER,
					true);
			viewer.setContentProvider(new ListContentProvider());
			viewer.setLabelProvider(new StandardLabelProvider() {});
			viewer.setSorter(new ViewerSorter());
			// Rebuilds the dialog's own list from all checked rows on each change, so it always
			// mirrors the table.
			viewer.addCheckStateListener(new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					adminAreas = Util.convertList(Arrays.asList(viewer.getCheckedElements()));
				}
			});
			// getAreas runs again each time the dialog area is built, using the form's current
			// edition and subcup.
			viewer.setInput(getAreas(form.getEdition(), form.getSubCup()));

			getShell().setText(T.T("Vilka landskap?"));
			setTitle(T.T("Välj vilka landskap"));
			setMessage(T.T("Vilka landskap ska filtreras fram?"));
			return null;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Only an OK button is created; the dialog has no Cancel.
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}
	}
}
