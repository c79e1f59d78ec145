/*
 * Builds a page that lists the lodging alternatives of the wizard's current edition, sorted by id,
 * and lets the user edit the price, deposit and maximum residents of the selected alternative. The
 * content provider is built with LodgingAlternativeImpl.getByEdition, and init sets the edition as
 * the viewer input. Selecting a row stores the alternative, then fills and enables the three
 * integer fields. Each field's modify listener parses its text, writes the value to that
 * alternative and calls refresh on the wizard's sh, but only when the value changed. The fields
 * start disabled, and createControl must run before init.
 */
package renterio.wizard.forms.cup.economy;

import common.T;

import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.main.HeaderComposite;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.verifiers.VerifyNumberListener;
import renterio.wizard.WizardPage;
import renterio.wizard.forms.cup.CupFormWizard;

public class LodgingPage extends WizardPage {

	private TableViewer laViewer;
	private CupFormWizard wizard;
	/**
	 * Alternative that all three fields edit; it is set only when the selection has a first
	 * element.
	 */
	private LodgingAlternative selectedLodgingAlternative;
	private Text lodgingAlternativePrice;
	private Text lodgingAlternativeDeposit;
	private Text lodgingAltternativeResidents;

	public LodgingPage(CupFormWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createControl(Group parent) {
		ColumnGrid grid = parent.createBody(ColumnGrid.class, 0);
		laViewer = grid.createViewer(TableViewer.class,
				SWT.FULL_SELECTION | SWT.BORDER, true, 100);
		laViewer
				.setContentProvider(new EntityProvider<LodgingAlternative>(
						LodgingAlternative.class,
						LodgingAlternativeImpl.getByEdition));
		laViewer.setLabelProvider(new NameableTableLabelProvider(laViewer,
				"<'name'>", "<'price'> kr<'deposit' pre=' + dep' format='remove'>", "<'limit' post=' st' else='\u221e'>") {
			protected Object getObject(Object object, int column) {
				return object;
			}
		});
		wizard.sh.addAnonymousViewer(laViewer);
		laViewer.setSorter(new ViewerSorter() {
			// Orders rows by ascending id, whatever order the provider returns them in. For
			// example, ids 3, 1 and 2 are shown as 1, 2, 3.
			public int compare(Viewer viewer, Object first, Object second) {
				return new Integer(((LodgingAlternative) first).getId())
						.compareTo(((LodgingAlternative) second).getId());
			}
		});
		// The widths follow the three label templates, in order.
		new TableColumn(laViewer.getTable(), 0).setWidth(200);
		new TableColumn(laViewer.getTable(), 0).setWidth(85);
		new TableColumn(laViewer.getTable(), 0).setWidth(50);
		laViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				LodgingAlternative la = (LodgingAlternative) ((IStructuredSelection) event
						.getSelection()).getFirstElement();
				// An empty selection leaves the last selected alternative and the field contents
				// as they were.
				if (la != null) {
					selectedLodgingAlternative = la;
					lodgingAlternativePrice.setEnabled(true);
					lodgingAlternativeDeposit.setEnabled(true);
					lodgingAltternativeResidents.setEnabled(true);
					// Price and deposit are shown as whole numbers through an int cast.
					lodgingAlternativePrice
							.setText(""
									+ (int) selectedLodgingAlternative
											.getPrice());
					lodgingAlternativeDeposit.setText(""
							+ (int) selectedLodgingAlternative.getDeposit());
					// This fires the residents field's modify listener, which finds the value
					// equal to getMaxResidents and so skips the write and the refresh.
					lodgingAltternativeResidents.setText(""
							+ selectedLodgingAlternative.getMaxResidents());
				}
			}
		});
		HeaderComposite group = grid.createControl(HeaderComposite.class,
				8388609, false);
		group.setHeaderText(T.T("Inst\u00e4llningar:"));
		InputGrid ig = group.createBody(InputGrid.class, 0);
		lodgingAlternativePrice = ig.createInputControl(T.T("Pris:"),
				Text.class, SWT.BORDER);
		lodgingAlternativePrice.addVerifyListener(new VerifyNumberListener());
		lodgingAlternativePrice.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String p = lodgingAlternativePrice.getText();
				// Empty text is read as 0, so clearing the field stores a price of 0 instead of
				// failing in parseInt.
				if (p.equals(""))
					p = p + "0";
				int price = Integer.parseInt(p);
				// Comparing first means that only a real edit writes the value and refreshes.
				if (price != selectedLodgingAlternative.getPrice()) {
					selectedLodgingAlternative.setPrice(price);
					wizard.sh.refresh();
				}
			}
		});
		lodgingAlternativePrice.setEnabled(false);
		lodgingAlternativeDeposit = ig.createInputControl(T.T("Dep. avgift:"),
				Text.class, SWT.BORDER);
		lodgingAlternativeDeposit.addVerifyListener(new VerifyNumberListener());
		lodgingAlternativeDeposit.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String p = lodgingAlternativeDeposit.getText();
				// The same empty-as-zero rule applies: clearing the deposit stores 0.
				if (p.equals(""))
					p = p + "0";
				int deposit = Integer.parseInt(p);
				if (deposit != selectedLodgingAlternative.getDeposit()) {
					selectedLodgingAlternative.setDeposit(deposit);
					wizard.sh.refresh();
				}
			}
		});
		lodgingAlternativeDeposit.setEnabled(false);
		lodgingAltternativeResidents = ig.createInputControl(T
				.T("Max. boende (0 = \u221e):"), Text.class, SWT.BORDER);
		lodgingAltternativeResidents.addVerifyListener(new VerifyNumberListener());
		lodgingAltternativeResidents.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String p = lodgingAltternativeResidents.getText();
				if (p.equals(""))
					p = p + "0";
				// A value of 0 means no resident limit, as the field label states.
				int max = Integer.parseInt(p);
				if (max != selectedLodgingAlternative.getMaxResidents()) {
					selectedLodgingAlternative.setMaxResidents(max);
					wizard.sh.refresh();
				}
			}
		});
		// All three fields start disabled until a row is selected.
		lodgingAltternativeResidents.setEnabled(false);
		lodgingAlternativePrice.setEnabled(false);
		lodgingAltternativeResidents.setEnabled(false);
		lodgingAlternativeDeposit.setEnabled(false);
		return grid;
	}

	public String getLabel() {
		return T.T("Boendealternativ") ;
	}

	public String getTipText() {
		return "";
	}

	public void init() {
		// The edition becomes the input that the entity provider receives; this relies on
		// createControl having built laViewer.
		laViewer.setInput(wizard.sh.getEdition());
	}

	public boolean leave() {
		return false;
	}

	public boolean run() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

}
