/*
 * Shows a modal search over Stripe managed accounts and returns either a chosen account or a
 * request to create a new one. Typing more than three trimmed characters queries StripeManager in
 * the dialog's mode. The results are narrowed by a compiled pattern and shown in a two-column
 * table. Selecting a row stores the account and enables OK, while the extra button with id 10
 * closes the dialog with return code 10. Callers read the return code of open() first and then
 * getSelectedAccount().
 */
package renterio.settings.dialog.holders.cup;

import com.google.common.base.Predicate;

import common.T;
import common.Util;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import java.util.Collections;
import java.util.List;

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
import renterio.regman.manager.filters.SearchFilter;

/**
 * A dialog that lets the user find an existing managed account
 * or create a new one.
 */
public class FindManagedAccountDialog extends TitleAreaDialog {
	private Text searchText;
	private TableViewer accountViewer;
	/**
	 * Last row selected in the table, or null before any selection.
	 */
	private StripeManagedAccount managedAccount;
	/**
	 * Passed to every search and used to append " DEMO" to the titles when it is the test mode.
	 */
	private StripeMode mode;
	
	public FindManagedAccountDialog(StripeMode mode) {
		super(null);
		this.mode = mode;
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
		searchText = ig.createInputControl(T.T("S\u00f6k efter (1h cash):"),
				Text.class, SWT.SEARCH);
		searchText.setMessage(T.T("Namn"));
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String search = searchText.getText();
				search = search.trim();

				// The search runs only for more than three characters after trimming: "abcd"
				// queries, while " abc " trims to three characters and empties the table.
				if (search.length() > 3) {
					List<StripeManagedAccount> entries = StripeManager.me()
							.searchForManagedAccount(mode, search);

					// The compiled pattern is applied with String.matches, so it has to match the
					// whole organisation number or name, not just part of it.
					String name = SearchFilter.compile(search);

					entries = Util.filter(entries,
							new Predicate<StripeManagedAccount>() {
								public boolean apply(StripeManagedAccount input) {
									// An account passes if its organisation number matches, with
									// null treated as "", or if its lowercased name matches.
									return Util.coalesce(input.meta_organisation_number,"").matches(name) ||
											input.name.toLowerCase().matches(name);
								}
							});

					accountViewer.setInput(entries);
				} else {
					accountViewer.setInput(Collections.emptyList());
				}
			}
		});

		// The viewer is created after the modify listener is added, but the listener runs only on
		// later edits, so accountViewer is set by the time it is used.
		accountViewer = column.createViewer(TableViewer.class, SWT.FULL_SELECTION
				| SWT.BORDER, true, 350);
		accountViewer.setContentProvider(new CollectionContentProvider());
		accountViewer.setLabelProvider(new LabelProviderImpl());
		accountViewer
				.addSelectionChangedListener(new SelectionChangedListener<StripeManagedAccount>() {
					@Override
					public void selectionChanged(StripeManagedAccount object) {
						managedAccount = object;
						// OK follows the selection: it is enabled while a row is selected and
						// disabled when the selection clears.
						getButton(OK).setEnabled(managedAccount != null);
					}
				});

		// Column order must agree with getColumnText, where index 0 is the name and index 1 is the
		// id.
		TableColumn col = new TableColumn(accountViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Namn"));
		col.setWidth(150);
		col = new TableColumn(accountViewer.getTable(), SWT.LEFT);
		col.setText(T.T("ID"));
		col.setWidth(150);
		accountViewer.getTable().setHeaderVisible(true);

		getShell().setText(
				T.T("Skapa eller hitta managed account")
						+ (mode == StripeMode.test ? " DEMO" : ""));
		setTitle(T.T("Skapa eller hitta managed account")
				+ (mode == StripeMode.test ? " DEMO" : ""));
		setMessage(T.T("Skapa eller hitta managed account")
				+ (mode == StripeMode.test ? " DEMO" : ""));

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Custom button id 10 is turned into return code 10 by buttonPressed, and the Stripe
		// settings holder treats that code as a request to create a new account.
		createButton(parent, 10, T.T("L\u00e4gg till nytt managed account (Farligt)"),
				true);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		// OK starts disabled and is enabled only by the selection listener.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == 10) {
			// Closes with code 10 without clearing managedAccount, so getSelectedAccount may still
			// return the last selected row.
			setReturnCode(10);
			close();
		} else {
			// OK and any other ids go through the default dialog handling.
			super.buttonPressed(buttonId);
		}
	}
	
	public StripeManagedAccount getSelectedAccount() {
		return managedAccount;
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
			StripeManagedAccount oe = (StripeManagedAccount) element;
			
			if(columnIndex == 0) {
				return oe.name;
			} else if(columnIndex == 1) {
				return oe.id;
			} else {
				// Any column index other than 0 or 1 shows empty text.
				return "";
			}
		}
	}
}
