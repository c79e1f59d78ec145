/*
 * Wizard page with one checkbox row per wizard category, choosing whether that category's final
 * stages are drawn automatically. createControl builds a Template (local category plus flag) and a
 * Row for each category and keys them together in rows. init shows only rows whose category is
 * still selected in the wizard. leave and run write each template's flag back to its category's
 * rule template.
 */
package renterio.wizard.lot.stages;

import common.T;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.wizard.WizardPage;
import renterio.wizard.lot.LotWizard;

public class StagesPage extends WizardPage {
	private LotWizard wizard;
	private InputGrid grid;
	/**
	 * Template does not override equals or hashCode, so entries are keyed by instance identity.
	 */
	private Map<Template, Row> rows;
	
	private class Row {
		public Button include;
		public RowGrid rg;
	}
	
	private class Template {
		LocalCategory category;
		boolean onlyFirstStage; //= Lotta endast första omgången
	}
	
	public StagesPage(LotWizard wizard) {
		rows = new HashMap<Template, Row>();
		this.wizard = wizard;
	}

	/**
	 * Rows are hidden rather than removed, so their templates and flags are kept if the category
	 * is selected again.
	 */
	public void init() {
		for(Template template : rows.keySet()) {
			if(wizard.getCategories().contains(template.category.getCategory())) {
				rows.get(template).rg.setVisible(true);
			} else {
				rows.get(template).rg.setVisible(false);
			}
		}
	}
	
	/**
	 * Writes the flag for every template, including hidden rows.
	 */
	public boolean leave() {
		for(Template template : rows.keySet()) {
			template.category.getRuleTemplate().setLotOnlyFirstStage(template.onlyFirstStage);
		}
		
		return true;
	}

	public boolean run() {
		for(Template template : rows.keySet()) {
			template.category.getRuleTemplate().setLotOnlyFirstStage(template.onlyFirstStage);
		}
		
		return true;
	}

	public String getTipText() {
		return T.T("Här kan du välja om du vill lotta klassernas slutspel efter att du lottat gruppspelet.\n\nVäljer du att inte lotta dem automatiskt nu kan du lotta dem manuellt senare.\n\nHar du klasser där du inte vill ha med slutspel kan du helt enkelt klicka ur dem så kommer de inte skapas.");
	}

	public String getLabel() {
		return T.T("Lotta slutspel automatiskt?");
	}

	public Control createControl(Group g) {
		grid = g.createBody(InputGrid.class, SWT.NONE);
		
		List<Category> categories = wizard.getCategories();
		// Clearing first means a rebuilt control does not keep templates from an earlier build.
		rows.clear();
		for(Category category : categories) {
			Template template = createTemplate(category);
			Row row = createRow();
			rows.put(template, row);
			setRowValues(row, template);
			attachListeners(row, template);
		}
		
		return grid;
	}

	private Template createTemplate(Category category) {
		Template template = new Template();
		// The local category is resolved for the wizard's subcup, edition and that edition's
		// initial stage.
		template.category = category.getLocal(wizard.subcup, wizard.edition, wizard.edition.getInitialStage());
		template.onlyFirstStage = template.category.getRuleTemplate().lotOnlyFirstStage();
		return template;
	}
	
	private Row createRow() {
		Row row = new Row();
		
		row.rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
		row.rg.removeMargins();
		
		row.include = row.rg.createControl(Button.class, SWT.CHECK, false);
		row.include.setText(T.T("Lotta slutspel automatiskt"));
		
		return row;
	}

	private void attachListeners(final Row row, final Template template) {
		row.include.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checkbox is inverted against the flag: checked means onlyFirstStage false.
				template.onlyFirstStage = !row.include.getSelection();
			}
		});
	}
	
	public void setRowValues(Row row, Template template) {
		// The label is the category name, a colon, then spaces as padding.
		grid.setLabel(row.rg, template.category.getNameString() + ":" + "         ");
		row.include.setSelection(!template.onlyFirstStage);
	}
	
	public boolean isHidden() {
		return false;
	}
}
