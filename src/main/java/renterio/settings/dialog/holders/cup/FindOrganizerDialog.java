/*
 * Shows a modal search for organisations within one nation and returns the row the user picks.
 * Typing more than three trimmed characters calls searchOrganisations and shows the results in a
 * name and number table. Selecting a row stores it and enables OK, which starts disabled. After
 * the dialog closes, getOrganisation returns the last selection, or null if nothing was selected.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import java.util.Collections;
import java.util.List;

import modules.common.OrganisationRegister;
import modules.common.OrganisationRegister.OrganisationEntry;
import modules.common.iface.Nation;
import modules.cup.impl.OrganizerImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.CollectionContentProvider;

/**
 * A dialog that lets the user search for an organisation
 * and select it.
 */
public class FindOrganizerDialog extends TitleAreaDialog {
	private Text searchText;
	private TableViewer viewer;
	private OrganisationEntry organisation;
	/**
	 * Scopes both searches: the register search uses the nation itself, the organizer search uses
	 * its id.
	 */
	private Nation nation;
	
	public FindOrganizerDialog(Nation nation) {
		super(null);
		this.nation = nation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);

		ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
		column.setLayoutData(data);

		InputGrid ig = column.createControl(InputGrid.class, SWT.NONE, false);
		searchText = ig.createInputControl(T.T("S\u00f6k efter:"),
				Text.class, SWT.SEARCH);
		searchText.setMessage(T.T("Namn"));
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String search = searchText.getText();
				search = search.trim();

				// Input of three characters or fewer after trimming clears the table instead of
				// searching.
				if (search.length() > 3) {
					List<OrganisationEntry> entries = searchOrganisations(search);
					viewer.setInput(entries);
				} else {
					viewer.setInput(Collections.emptyList());
				}
			}
		});

		viewer = column.createViewer(TableViewer.class, SWT.FULL_SELECTION
				| SWT.BORDER, true, 350);
		viewer.setContentProvider(new CollectionContentProvider());
		viewer.setLabelProvider(new LabelProviderImpl());
		viewer
				.addSelectionChangedListener(new SelectionChangedListener<OrganisationEntry>() {
					@Override
					public void selectionChanged(OrganisationEntry object) {
						organisation = object;
						// OK stays enabled only while a row is selected.
						getButton(OK).setEnabled(organisation != null);
					}
				});

		// These headers must line up with getColumnText, where index 0 is the name and index 1 is
		// orgnr.
		TableColumn col = new TableColumn(viewer.getTable(), SWT.LEFT);
		col.setText(T.T("Namn"));
		col.setWidth(150);
		col = new TableColumn(viewer.getTable(), SWT.LEFT);
		col.setText(T.T("ID"));
		col.setWidth(150);
		viewer.getTable().setHeaderVisible(true);

		getShell().setText(T.T("Skapa eller hitta organisation"));
		setTitle(T.T("Skapa eller hitta organisation"));
		setMessage(T.T("Skapa eller hitta organisation"));

		return null;
	}
	
	/**
	 * Searches the organisation register and the organizers of the nation
	 * for entries matching the given name.
	 * @param name name to find
	 * @return matching entries
	 */
	protected List<OrganisationEntry> searchOrganisations(String name) {
		List<OrganisationEntry> entries = OrganisationRegister.search(nation,
				name);
		// Organizer matches are appended to the list the register returned, so that list must
		// accept additions. Register hits come first, and entries found by both searches are not
		// merged.
		entries.addAll(OrganizerImpl.search(nation.getId(), name));
		return entries;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		// OK is disabled until the selection listener sees a row.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	public OrganisationEntry getOrganisation() {
		return organisation;
	}
	
	private static class LabelProviderImpl extends LabelProvider implements
		ITableLabelProvider {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			OrganisationEntry oe = (OrganisationEntry) element;
			
			if(columnIndex == 0) {
				return oe.name;
			} else if(columnIndex == 1) {
				// The column headed "ID" shows the organisation number.
				return oe.orgnr;
			} else {
				return "";
			}
		}
	}
}
