/*
 * Lets the user find an organizer by name and hands the chosen entry to the wizard. Typing at
 * least three non-blank characters runs a search against two sources and fills a six-column table
 * with the combined list. Selecting a row calls the wizard's setOrganisation. Leaving the page
 * goes through run, which asks the wizard to refresh the organizer and either sets or clears the
 * wizard's error message.
 */
package renterio.wizard.newedition.basic;

import common.T;
import common.Util;
import common.stripe.StripeMode;

import java.util.Collections;
import java.util.List;

import modules.common.OrganisationRegister;
import modules.common.OrganisationRegister.OrganisationEntry;
import modules.cup.impl.OrganizerImpl;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SyncRunnable;
import renterio.providers.content.CollectionContentProvider;
import renterio.wizard.WizardPage;
import renterio.wizard.newedition.CreateBasicEditionWizard;

public class BasicOrganizerPage extends WizardPage
{
	private CreateBasicEditionWizard wizard;
	private Button  newEdition, oldEdition;
	private Text    name;
	private Text    searchText;
	private TableViewer postViewer;
	
	public BasicOrganizerPage(CreateBasicEditionWizard w)
	{
		wizard = w;
	}
	
	@Override
	public void init()
	{
	}
	
	@Override
	public boolean leave()
	{
		// Leaving the page depends entirely on run, so a false result there keeps the user on this
		// page.
		return run();
	}
	

	@Override
	public boolean run()
	{
		// When refreshOrganizer reports failure, the error text is posted inside a SyncRunnable,
		// and returning false blocks navigation.
		if (!wizard.refreshOrganizer()) {
			
			new SyncRunnable<Object>(){
				public Object run() {
					wizard.setErrorMessage("Gammalt Stripekonto! Prata med Erik och Lisa");
					return null;
				}
			};
			return false;
		}
		// On success any earlier error message is cleared, so it does not stay visible after the
		// organizer has been refreshed.
		new SyncRunnable<Object>(){
			public Object run() {
				wizard.setErrorMessage(null);
				return null;
			}
		};
		return true;
	}
	
	@Override
	public String getTipText()
	{
		return T.T("");
	}

	@Override
	public String getLabel()
	{
		return T.T("Sök efter organisatör");
	}

	@Override
	public Control createControl(Group g)
	{
		ColumnGrid grid = g.createBody(ColumnGrid.class, 0);
		
		// Name

		InputGrid ig = grid.createControl(InputGrid.class, 0, false);
		
		searchText = ig.createInputControl(T.T("Sök efter:"), Text.class, SWT.SEARCH);
		searchText.setMessage(T.T("Namn"));
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String search = searchText.getText();
				search = search.trim();
				// The text is trimmed before the length check: "abc" starts a search, while "  ab
				// " trims to two characters and empties the table.
				if (search.length() >= 3) {
					final String name = search;
					// postViewer is assigned further down in createControl, but this listener only
					// runs after the user types, so the viewer exists by then.
					postViewer.setInput(searchOrganisations(name));
				}
				else {
					postViewer.setInput(Collections.EMPTY_LIST);
				}
			}
		});
		
		// Organizer
		postViewer = grid.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
		postViewer.setContentProvider(new CollectionContentProvider());
		postViewer.setLabelProvider(new LabelProviderImpl());
		// The selected row's OrganisationEntry is passed straight to the wizard; the wizard state
		// is set here, not when the page is left.
		postViewer.addSelectionChangedListener(new SelectionChangedListener<OrganisationEntry>(){
			public void selectionChanged(OrganisationEntry object) {
				wizard.setOrganisation(object);
		}});

		// The column order here must match the indexes 0 to 5 that LabelProviderImpl.getColumnText
		// uses.
		TableColumn col = new TableColumn ( postViewer.getTable (), SWT.LEFT ) ;
		col.setText ( T.T("Namn") ) ;
		col.setWidth ( 120 ) ;
		col = new TableColumn ( postViewer.getTable (), SWT.LEFT ) ;
		col.setText ( T.T("Orgnr") ) ;
		col.setWidth ( 100 ) ;
		col = new TableColumn ( postViewer.getTable (), SWT.LEFT ) ;
		col.setText ( T.T("Stad") ) ;
		col.setWidth ( 70 ) ;
		col = new TableColumn ( postViewer.getTable (), SWT.LEFT ) ;
		col.setText ( T.T("Finns?") ) ;
		col.setWidth ( 70 ) ;
		col = new TableColumn ( postViewer.getTable (), SWT.LEFT ) ;
		col.setText ( T.T("Stripe?") ) ;
		col.setWidth ( 70 ) ;
		col = new TableColumn ( postViewer.getTable (), SWT.LEFT ) ;
		col.setText ( T.T("Turneringar nu") ) ;
		col.setWidth ( 150 ) ;

		postViewer.getTable().setHeaderVisible(true);		
		
		return grid;
	}
	/**
	 * Matches from OrganizerImpl come first and register matches are appended with addAll, so the
	 * first list must be modifiable; no de-duplication is done.
	 */
	protected List<OrganisationEntry> searchOrganisations(String name) {
		List<OrganisationEntry> entries = OrganizerImpl.search(wizard.getCup().getNation().getId(), name);
		entries.addAll(OrganisationRegister.search(wizard.getCup().getNation(), name));
		return entries;
	}
	
	/**
	 * Renders each OrganisationEntry as text only, with getColumnImage returning null for every
	 * cell.
	 */
	private static class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			OrganisationEntry oe = (OrganisationEntry)element;
			if (columnIndex == 0)
				return oe.name;
			if (columnIndex == 1)
				return oe.orgnr;
			if (columnIndex == 2)
				return oe.city;
			// "Ja" marks entries that already carry an organizer object; entries without one show
			// blank.
			if (columnIndex == 3)
				return oe.organizer == null ? "" : "Ja";
			// Stripe - keep both  4 and 5 below this one when adding more rows!
			if (columnIndex == 5) {
				// 6, turneringarna nu
				if (oe.organizer != null) {
					// Shows the cup count, then the cup names joined by Util.join with the given
					// template and the ", " and " och " separators.
					return oe.organizer.getCups().size()+" st - "+Util.join(oe.organizer.getCups(), "<'name'>", ", ", " och ");
				}
				else
					return "";
			}
			if (columnIndex == 4) {
				if (oe.organizer != null) {
					// Only the live-mode Stripe settings are checked; the account id is shown only
					// when the settings exist and have a managed account id.
					OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(oe.organizer, StripeMode.live);
					if (oss != null && oss.getManagedAccountId() != null)
						return "Ja - "+oss.getManagedAccountId();
				}
				return "";
			}
			// Any column index outside 0 to 5 renders as an empty string.
			return "";
		}

	}
	@Override
	public boolean isHidden() {
		return false;
	}

}
