/*
 * Lets the user tick any number of categories from the list given to the constructor and then
 * keeps teams registered in one of them. init opens a blocking checklist dialog over
 * allCategories, and whatever was checked when it closed becomes categories. acceptTeam compares
 * each team's category id with those choices, so no team passes before init or when nothing was
 * ticked. The dialog lists categories by name, while toString joins their short names.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.regman.wrap.team.TeamSubPostWrapper;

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
import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class CategoriesFilter extends PostWrapperTeamFilter implements InteractiveFilter {

	/**
	 * Categories chosen in the dialog, replaced whole by init; empty until then.
	 */
	private List<Category> categories = new ArrayList<Category>();
	/**
	 * Candidate categories shown in the dialog, held as the list passed in.
	 */
	private List<LocalCategory> allCategories;

	public CategoriesFilter(List<LocalCategory> categories) {
		allCategories = categories;
	}

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		// Linear scan by id, so one team is checked against each chosen category until a match.
		for (Category c : categories) {
			if (c.getId() == tspw.getCategoryId())
				return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return T.T("Anmälda till X",
				Util.join(categories, "<'shortName'>", ", ", T.T(" eller ")));
	}

	@Override
	public void init() {
		CategoryDialog dialog = new CategoryDialog(null);
		dialog.open();
		// The return code of open is not checked, so the last checked set is kept however the
		// dialog is closed.
		categories = dialog.categories;
	}

	private class CategoryDialog extends TitleAreaDialog {

		/**
		 * The dialog's own selection, which the check listener writes and init copies out.
		 */
		public List<Category> categories = new ArrayList<Category>();

		public CategoryDialog(Shell shell) {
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
			viewer.setLabelProvider(new NameableLabelProvider("<'name'>", viewer));
			viewer.addCheckStateListener(new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Rebuilt from every checked row on each change, so it always matches what the
					// table shows.
					categories = Util.convertList(Arrays.asList(viewer.getCheckedElements()));
				}
			});
			viewer.setInput(allCategories);

			getShell().setText(T.T("Vilka klasser?"));
			setTitle(T.T("Välj vilka klasser"));
			setMessage(T.T("Vilka klasser ska filtreras fram?"));
			return null;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}
	}

}
