/*
 * Shows the categories that can be drawn for the wizard's edition and subcup as a check table,
 * with every category checked at first. A check listener keeps the selected set in step with the
 * table and sets or clears the wizard's error message. run and leave both copy the set into the
 * wizard, which later pages and finish read.
 */
package renterio.wizard.lot.categories;

import common.T;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.impl.TournamentImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.wizard.WizardPage;
import renterio.wizard.lot.LotWizard;

public class CategoriesPage extends WizardPage {
	
	
	private LotWizard wizard;
	private CheckboxTableViewer table;
	/**
	 * A LinkedHashSet keeps the order of getLotCategories and drops duplicates, and that order
	 * carries into the list given to the wizard.
	 */
	private Set<Category> selected;

	public CategoriesPage(LotWizard wizard) {
		this.wizard = wizard;
	}
	

	
	@Override
	public void init() {
		// Rebuilt on every init, so earlier unchecks are lost and all categories start selected
		// again.
		selected = new LinkedHashSet<Category>(TournamentImpl.get(wizard.edition, wizard.subcup).getLotCategories());
		table.setInput(new ArrayList<Category>(selected));
		// Checking every row matches the set, which holds every input element at this point.
		table.setAllChecked(true);
	}

	@Override
	public boolean leave() { return run(); }

	@Override
	public boolean run() {
		// A copy is handed over, so later check changes do not alter the wizard's list.
		wizard.setCategories(new ArrayList<Category>(selected));
		return true;
	}
	
	@Override
	public String getTipText() {
		return T.T("Välj vilka klasser som skall lottas. Utelämnar du en klass som redan är lottad kommer den inte lottas om, " +
					"men hänsyn kommer tas till hur den är lottad när all grupper placeras ut i olika områden.\n");
	}

	@Override
	public String getLabel() {
		return T.T("Välj klasser");
	}

	@Override
	public Control createControl(Group g) {
		ColumnGrid cg = g.createBody(ColumnGrid.class, 0);
		table = cg.createViewer(CheckboxTableViewer.class, 0x800, true);
		table.setContentProvider(new ListContentProvider());
		table.setLabelProvider(new NameableLabelProvider("<'name'>", table));
		table.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Category c = (Category)event.getElement();
				if(event.getChecked()) {
					selected.add(c);
					// Any check makes the set non-empty, so the error is cleared.
					wizard.setErrorMessage(null);
				} else {
					selected.remove(c);
					// The error appears only when the last checked category is removed.
					if(selected.isEmpty()) {
						wizard.setErrorMessage( T.T("Du måste välja minst en klass att lotta!") );
					}
				}
			}
		});
		return cg;
	}
	@Override
	public boolean isHidden() { return false; }

}
