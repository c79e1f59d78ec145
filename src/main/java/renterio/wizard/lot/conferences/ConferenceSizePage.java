/*
 * Edits the conference sizes of each drawn category, and whether an extra conference is used, with
 * live feedback on how many teams fit. createControl builds a header and then one Template
 * (working values) and one Row (widgets) per category in the wizard's list. Listeners update the
 * Template and call validate, which uses GroupCalc to count placed teams. init only shows or hides
 * rows by the wizard's current categories. leave and run write every Template's sizes and extra
 * flag back into the category rule templates.
 */
package renterio.wizard.lot.conferences;

import algorithm.groupcalc.GroupCalc;

import common.T;
import common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.util.GUI;
import renterio.verifiers.VerifyRegexListener;
import renterio.wizard.WizardPage;
import renterio.wizard.lot.LotWizard;

public class ConferenceSizePage extends WizardPage {
	
	private LotWizard wizard;
	private GroupCalc groupCalc;
	private InputGrid grid;

	/**
	 * Keys are Template objects that compare by identity, so each category created in
	 * createControl has its own entry. A HashMap gives no fixed order when the map is walked.
	 */
	private Map<Template, Row> rows = new HashMap<Template, Row>();
	
	/**
	 * Holds the widgets of one category line.
	 */
	private class Row {
		Text sizes;
		CLabel teams, warning;
		public RowGrid rg;
		public Button extra;
	}
	
	
	/**
	 * A working copy of one category's values, edited by the listeners before leave or run writes
	 * it back.
	 */
	private class Template {
		LocalCategory category;
		List<Integer> sizes;
		int teams;
		
		/**
		 * Mirrors the row's checkbox, and validate uses it to switch to forceCalculateUp.
		 */
		protected boolean extra;
	}
	
	public ConferenceSizePage(LotWizard wizard) {
		groupCalc = new GroupCalc();
		this.wizard = wizard;
		tipwidth = 250;
	}
	
	
	
	@Override
	public void init() {
		// Only visibility changes here. Hidden rows keep their Template, and leave and run still
		// write those values back.
		for(Template template : rows.keySet())
			if(wizard.getCategories().contains(template.category.getCategory()))
				rows.get(template).rg.setVisible(true);
			else rows.get(template).rg.setVisible(false);
	}

	@Override
	public boolean leave() {
		for(Template template : rows.keySet()) {
			// Writes every Template, including rows hidden because their category was deselected.
			template.category.getRuleTemplate().setConferenceSizes(template.sizes);
			template.category.getRuleTemplate().setUseExtraConference(template.extra);
		}
		return true;
	}

	@Override
	public boolean run() {
		for(Template template : rows.keySet()) {
			template.category.getRuleTemplate().setConferenceSizes(template.sizes);
			template.category.getRuleTemplate().setUseExtraConference(template.extra);
		}
		return true;
	}
	
	@Override
	public String getTipText() {
		return T.T(	"Här kan du välja vilka gruppstorlekar Cup Manager ska använda sig av för att lotta gruppspel i er turnering." +
					"\n\n" +
					"Vill ni tillåta flera gruppstorlekar kan ni skriva in dem med kommatecken mellan. " +
					"Cup Manager kommer då i första hand försöka skapa grupper med den första storleken, därefter den andra storleken, o.s.v." +
					"\n\n" +
					"T.ex. kommer \"5,6,4\" leda till att:" +
					"\n\n" +
					"10 lag \u2192 2 st 5-lagsgrupper\n" +
					"11 lag \u2192 1 st 5-lags och 1 st 6-lagsgrupp\n" +
					"9 lag \u2192 1 st 5-lags och 1 st 4-lagsgrupp\n" +
					"26 lag \u2192 4 st 5-lags och 1 st 6-lagsgrupp\n" +
					"\n" +
					"OBS! Om man t.ex. skriver in \"5\" och har 12 lag, kommer Cup Manager skapa 2 st 5-lagsgrupper "+
					"och låta de resterande 2 lagen ligga kvar utanför lottningen.");
	}

	@Override
	public String getLabel() {
		return T.T("Gruppstorlekar");
	}

	@Override
	public Control createControl(Group g) {
		grid = g.createBody(InputGrid.class, 0);
		createHeader();
		
		// Cleared first so a repeated createControl does not keep entries for old widgets.
		rows.clear();
		List<Category> categories = wizard.getCategories();
		for(Category category : categories) {
			Template template = createTemplate(category);
			Row row = createRow();
			rows.put(template, row);
			setRowValues(row, template);
			attachListeners(row, template);
			// Runs once before any edit, so the warning and the checkbox visibility are right from
			// the start.
			validate(row, template);
		}
		return grid;
	}
	
	private void createHeader() {
		RowGrid rg = grid.createInputControl("", RowGrid.class, 0);
		rg.removeMargins();
		rg.createControl(CLabel.class, SWT.CENTER, false, 50).setText(T.T("Lag"));
		rg.createControl(CLabel.class, 0, false, 100).setText(T.T("Gruppstorlekar"));
	}
	
	private Template createTemplate(Category category) {
		Template template = new Template();
		// The local category is bound to the initial stage, so the sizes read and written are
		// those of the first stage's rule template.
		template.category = category.getLocal(wizard.subcup, wizard.edition, wizard.edition.getInitialStage());
		template.sizes = template.category.getRuleTemplate().getConferenceSizes();
		template.teams = template.category.getTeams().size();
		template.extra = template.category.getRuleTemplate().getUseExtraConference();
		
		return template;
	}
	
	private Row createRow() {
		Row row = new Row();
		row.rg = grid.createInputControl("", RowGrid.class, 0);
		row.rg.removeMargins();
		
		row.teams = row.rg.createControl(CLabel.class, SWT.CENTER, false, 50);
		row.sizes = row.rg.createControl(Text.class, 0x800, false, 50);
		// The pattern describes an empty value or numbers split by commas, with optional spaces
		// after a comma and an optional trailing comma, such as "5, 6,4".
		row.sizes.addVerifyListener(new VerifyRegexListener("(^$|(\\d+,\\s*)*(\\d+,?))"));
		row.extra = row.rg.createControl(Button.class, SWT.CHECK, false, 120);
		row.extra.setText(T.T("Alla ska få plats"));
		
		GUI.setSmall(row.extra);
		
		// Stays hidden until validate finds that the sizes leave teams without a group.
		row.extra.setVisible(false);

		row.warning = row.rg.createControl(CLabel.class, 0, true);
		GUI.setForeground(row.warning, GUI.SWTColor(GUI.RGB_RED));

		return row;
	}
	
	private void attachListeners(final Row row, final Template template) {
		row.sizes.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The parsed list replaces the Template's sizes at once, so the warning follows
				// each keystroke.
				List<Integer> sizes = Util.toIntList(row.sizes.getText());
				template.sizes = sizes;
				validate(row, template);
			}
		});
		
		row.extra.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				template.extra = row.extra.getSelection();
				validate(row, template);
			}
		});
	}
	
	private void validate(Row row, Template template) {
		// This is the count of teams placed with the sizes. For example, if it returns 10 for 12
		// teams, the checkbox appears, and while extra is off the warning reports 2 teams without
		// a group.
		int teams = groupCalc.forceCalculateDown(template.teams, template.sizes);
		if(teams < template.teams) row.extra.setVisible(true);
		else row.extra.setVisible(false);
		
		// With extra on, the count comes from forceCalculateUp instead. If that returns 15 for 12
		// teams, the second branch below reports 3 free places.
		if(template.extra)
			teams = groupCalc.forceCalculateUp(template.teams, template.sizes);
		
		if(teams < template.teams) {
			row.warning.setText( T.T("X lag utan grupp", template.teams - teams));
			GUI.setForeground(row.warning, GUI.SWTColor(SWT.COLOR_DARK_RED));
		} else if(teams > template.teams) {
			row.warning.setText( T.T("X lediga platser", teams - template.teams));
			GUI.setForeground(row.warning, GUI.SWTColor(SWT.COLOR_DARK_RED));
		} else {
			// Only an exact match between placed teams and team count shows OK, in dark gray
			// instead of dark red.
			row.warning.setText( T.T("OK"));
			GUI.setForeground(row.warning, GUI.SWTColor(GUI.RGB_GRAY_DARK));
		}

	}

	public void setRowValues(Row row, Template template) {
		String catName = template.category.getNameString();
		// Names longer than 17 characters are replaced by the short name to keep the row label
		// narrow.
		if(catName.length()>17)
			catName = template.category.getShortName();

		grid.setLabel(row.rg, catName + ":");
		// Called before attachListeners, so this setText does not fire the modify listener.
		// Template.sizes already holds the same list from createTemplate.
		row.sizes.setText(Util.join(template.category.getRuleTemplate().getConferenceSizes(), ","));
		row.teams.setText(""+template.teams);
		row.extra.setSelection(template.extra);
	}
	
	@Override
	public boolean isHidden() { return false; }

}
