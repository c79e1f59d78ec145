/*
 * Builds a wizard page that lists the registration categories of the wizard's current edition and
 * sub-cup in a four-column table, and lets the user edit the price and team limit of the selected
 * category. Selecting a row gets the category's local record for that sub-cup and edition, fills
 * the two text fields and enables them. Typing in a field writes the parsed number back to that
 * local record and calls refresh on the wizard's sh, but only when the value actually changed.
 * createControl must run before init, which fills the table.
 */
package renterio.wizard.forms.cup.economy;

import common.T;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.TournamentImpl;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.main.HeaderComposite;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.verifiers.VerifyNumberListener;
import renterio.wizard.WizardPage;
import renterio.wizard.forms.cup.CupFormWizard;

public class CategoryPage extends WizardPage {

	/**
	 * Supplies the sh object that gives the edition and sub-cup and receives refresh calls.
	 */
	private CupFormWizard wizard;
	/**
	 * Local record that both fields currently edit; only the table's selection listener sets it.
	 */
	private LocalCategory selectedCategory;
	private TableViewer categoryViewer;
	private Text categoryPrice;
	private Text categoryTeamLimit;

	public CategoryPage(CupFormWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createControl(Group parent) {
		ColumnGrid grid = parent.createBody(ColumnGrid.class, 0);
		categoryViewer = grid.createViewer(TableViewer.class,
				SWT.FULL_SELECTION | SWT.BORDER, true, 100);
		wizard.sh.addAnonymousViewer(categoryViewer);
		categoryViewer.setContentProvider(new ListContentProvider());
		categoryViewer.setLabelProvider(new NameableTableLabelProvider(
				categoryViewer, "<'name'>", "<'shortName'>", "<'price'> kr",
				"<'limit' post=' st' else='\u221e'>") {
			// Each row element is itself the object the label templates read, for every column.
			protected Object getObject(Object object, int column) {
				return object;
			}
		});
		// One column for each label template, in order: name, short name, price and limit.
		new TableColumn(categoryViewer.getTable(), 0).setWidth(80);
		new TableColumn(categoryViewer.getTable(), 0).setWidth(80);
		new TableColumn(categoryViewer.getTable(), 0).setWidth(80);
		new TableColumn(categoryViewer.getTable(), 0).setWidth(80);
		categoryViewer
				.addSelectionChangedListener(new SelectionChangedListener<Category>() {
					public void selectionChanged(Category object) {
						// Edits target the local record returned for the current sub-cup and
						// edition.
						selectedCategory = object.getLocal(wizard.sh.getSubCup(), wizard.sh.getEdition());
						categoryPrice.setEnabled(true);
						categoryTeamLimit.setEnabled(true);
						categoryPrice.setText(""
								+ (int) selectedCategory.getPrice());
						// Setting this text fires the limit field's modify listener, which parses
						// a value equal to the stored limit and so skips the write and the
						// refresh.
						categoryTeamLimit.setText(""
								+ selectedCategory.getTeamLimit());
					}
				});
		HeaderComposite group = grid.createControl(HeaderComposite.class,
				8388609, false);
		group.setHeaderText(T.T("Inst\u00e4llningar:"));
		InputGrid ig = group.createBody(InputGrid.class, 0);
		categoryPrice = ig.createInputControl(T.T("Pris:"), Text.class,
				SWT.BORDER);
		categoryPrice.addVerifyListener(new VerifyNumberListener());
		categoryPrice.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String p = categoryPrice.getText();
				// An empty field counts as zero, so clearing it stores 0 instead of throwing from
				// parseDouble.
				if (p.equals(""))
					p = p + "0";
				double price = Double.parseDouble(p);
				// Writing and refreshing only on a real change keeps the setText calls in the
				// selection listener from causing a refresh on their own.
				if (price != selectedCategory.getPrice()) {
					selectedCategory.setPrice(price);
					wizard.sh.refresh();
				}
			}
		});
		// Both fields stay disabled until a category is selected.
		categoryPrice.setEnabled(false);
		categoryTeamLimit = ig.createInputControl(T
				.T("Max. antal lag (0 = \u221e):"), Text.class, SWT.BORDER);
		categoryTeamLimit.addVerifyListener(new VerifyNumberListener());
		categoryTeamLimit.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String p = categoryTeamLimit.getText();
				// Empty text becomes "0", which the field's label defines as no limit.
				if (p.equals(""))
					p = p + "0";
				int limit = Integer.parseInt(p);
				if (limit != selectedCategory.getTeamLimit()) {
					selectedCategory.setTeamLimit(limit);
					wizard.sh.refresh();
				}
			}
		});
		categoryTeamLimit.setEnabled(false);
		return grid;
	}

	public String getLabel() {
		return T.T("Klassinst\u00e4llningar");
	}

	public String getTipText() {
		return "";
	}

	public void init() {
		// Reloads the table from the tournament for the current edition and sub-cup, and relies on
		// createControl having built the viewer.
		categoryViewer.setInput(TournamentImpl.get(wizard.sh.getEdition(), wizard.sh.getSubCup()).getRegistrationCategories());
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
