/*
 * Builds the advanced wizard page for categories that report no results. Each category gets one
 * row for matches per team, whether to split into groups, the group sizes and whether every team
 * must fit. createPage pairs a Template of values read from the wizard with a Row of widgets,
 * fills the widgets, then attaches listeners. Each edit updates the Template, revalidates that row
 * and writes every Template back to the wizard through save. init shows only rows whose category
 * is among the wizard's selected categories, leave and run both save, and the Tillbaka link
 * switches the chapter back to the simple page.
 */
package renterio.wizard.lotnew.noresults;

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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.util.GUI;
import renterio.verifiers.VerifyRegexListener;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.lotnew.LotWizardNew;

public class NoResultsPage implements IWizardPage {

	private LotWizardNew wizard;
    private GroupCalc groupCalc = new GroupCalc();
	private InputGrid grid;
	/**
	 * Keyed by Template instances, which do not override equals or hashCode, so lookups work by
	 * identity; createPage clears and refills it each time it runs.
	 */
	private Map<Template, Row> rows = new HashMap<Template, Row>();
	private NoResultsChapter chapter;

	/**
	 * Widgets of one category row; rg is the row container, and its label cell in the grid shows
	 * the category name.
	 */
	private class Row {
		Spinner matchLimit;
		Button multipleGroups;
		Text sizes;
		CLabel teams;
		CLabel warning;
		RowGrid rg;
		Button extra;
		
		/**
		 * Shades both the row and its label cell, so the striping spans the full width of the grid
		 * line.
		 */
		public void highlight() {
			GUI.highlight(rg);
			GUI.highlight(grid.getLabelControl(rg));
		}
	}
	
	/**
	 * Editable values for one category, read from the wizard in createTemplate and written back by
	 * save; the listeners change it in place.
	 */
	private class Template {
		int matchLimit;
		boolean multipleGroups;
		LocalCategory category;
		List<Integer> sizes;
		int teams;
		protected boolean extra;
	}
	
	public NoResultsPage(LotWizardNew wizard, NoResultsChapter chapter) {
		this.wizard = wizard;
		this.chapter = chapter;
	}

	@Override
	public void init() {
		// Rows are never removed here: rows of unselected categories are only hidden, and save
		// still writes their values.
		for (Template template : rows.keySet()) {
			if (wizard.getCategories().contains(template.category.getCategory())) {
				rows.get(template).rg.setVisible(true);
			} else {
				rows.get(template).rg.setVisible(false);
			}
		}
	}

	@Override
	public boolean leave() {
		save();
		return true;
	}

	@Override
	public boolean run() {
		save();
		return true;
	}
	
	/**
	 * Pushes all four settings of every row to the wizard, hidden rows included, so a single edit
	 * anywhere rewrites every category's values.
	 */
	private void save() {
		for (Template template : rows.keySet()) {
			wizard.setConferenceSizes(template.category, template.sizes);
			wizard.setUseExtraConference(template.category, template.extra);
			wizard.setMatchLimit(template.category, template.matchLimit);
			wizard.setUseMultipleGroups(template.category, template.multipleGroups);
		}
	}
	
	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		body.setMargin(10);
		
		TipControl tip = body.createControl(TipControl.class, SWT.BORDER, false);
		tip.setTitle(T.T("Hur fungerar kämpande klasser?"));
		tip.setText(T.T("Cup Manager har avancerat stöd för att hantera yngre åldersklasser där man inte rapporterar resultat.\n\n" + 
				"Istället för att välja hur många och stora grupper du vill ha, väljer du istället " +
				"hur många matcher varje lag ska spela. Sedan sköter Cup Manager resten genom att ta " +
				"hänsyn till allt från vilken förening lagen tillhör till deras address."));
		
    	// The equal 150-wide grabbing cells on either side keep the title centred; the left one is
    	// empty and the right one holds the link.
    	RowGrid rg = body.createControl(RowGrid.class, SWT.CENTER, false);
    	rg.removeMargins();
    	rg.createControl(CLabel.class, SWT.NONE, true, 150);
    	CLabel title = rg.createControl(CLabel.class, SWT.CENTER, false);
    	GUI.setLarge(title);
    	title.setText(T.T("Kämpande klasser - avancerat"));
    	Hyperlink advanced = rg.createControl(Hyperlink.class, SWT.NONE, true, 150);
    	advanced.setText(T.T("Tillbaka"));
    	((GridData) advanced.getLayoutData()).verticalIndent = 5;
    	GUI.makeLinky(advanced);
    	// Returns to the simple page and records that choice in the wizard.
    	advanced.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				chapter.showAdvanced(false, true);
				wizard.setAdvancedNoResults(false);
			}
    	});
    	
    	// Category rows sit inside a vertically scrolling grid, so long category lists stay
    	// reachable.
    	ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		grid = new InputGrid(sc, SWT.NONE);
		grid.removeSpacing();
		sc.setContent(grid);
		
		createHeader();
		
		rows.clear();
		
		List<LocalCategory> categories = wizard.getNoResultsCategories();
		
		int i = 0;
		for (Category category : categories) {

			Template template = createTemplate(category);
			Row row = createRow();
			
			// i starts at zero, so the first, third, fifth and later alternate rows are shaded.
			if (i++ % 2 == 0) {
				row.highlight();
			}
		
			rows.put(template, row);
			
			// Widgets are filled before listeners are attached, so setting their initial values
			// cannot reach the handlers and trigger a save.
			setRowValues(row, template);
			attachListeners(row, template);
			// Sets the enabled state, the extra checkbox and the warning from the values just
			// loaded.
			validate(row, template);
		}
		
    	return body;
	}
	
	/**
	 * Column headings are matched to the row widgets by fixed widths; the blank 166-wide label
	 * sits over the separator and the group checkbox.
	 */
	private void createHeader() {
		RowGrid rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
		rg.removeVerticalMargins();
		
		CLabel l = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 120);
		GUI.setSmall(l);
		l.setText("Antal matcher\nper lag");
		GUI.setBold(l);
		
		rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 166);
		
		l = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 50);
		GUI.setSmall(l);
		l.setText("Antal\nlag");
		GUI.setBold(l);
		
		l = rg.createControl(CLabel.class, SWT.NONE, false, 100);
		GUI.setSmall(l);
		l.setText(T.T("Gruppstorlekar"));
		GUI.setBold(l);
	}

	/**
	 * The category is resolved to its local form for the wizard's subcup and the edition's initial
	 * stage; its settings are then read from the wizard.
	 */
	private Template createTemplate(Category category) {
		Template template = new Template();
		
		template.category = category.getLocal(
			wizard.subcup, wizard.edition, wizard.edition.getInitialStage());

		template.sizes = wizard.getConferenceSizes(category);
		template.teams = wizard.getTeamCount(category);
		template.extra = wizard.getUseExtraConference(category);
		template.matchLimit = wizard.getMatchLimit(category);
		template.multipleGroups = wizard.getUseMultipleGroups(category);

		return template;
	}
	
	private Row createRow() {
		Row row = new Row();
		
		// The label cell fills its grid cell in both directions without grabbing extra width.
		row.rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
		
    	((GridData) grid.getLabelControl(row.rg).getLayoutData()).grabExcessHorizontalSpace = false;
    	((GridData) grid.getLabelControl(row.rg).getLayoutData()).horizontalAlignment = SWT.FILL;
    	((GridData) grid.getLabelControl(row.rg).getLayoutData()).verticalAlignment = SWT.FILL;

    	row.matchLimit = row.rg.createControl(Spinner.class, SWT.BORDER, false, 90);
    	
    	Label l = row.rg.createControl(Label.class, SWT.CENTER | SWT.SEPARATOR | SWT.VERTICAL, false);
    	((GridData) l.getLayoutData()).heightHint = 15;
    	((GridData) l.getLayoutData()).widthHint = 30;
    	
		row.multipleGroups = row.rg.createControl(Button.class, SWT.CHECK, false, 130);
		row.multipleGroups.setText("Dela upp i grupper:");
		
		row.teams = row.rg.createControl(CLabel.class, SWT.CENTER, false, 50);
		
		row.sizes = row.rg.createControl(Text.class, SWT.BORDER, false, 100);
		// The pattern accepts empty text, or numbers of one to three digits separated by commas
		// with optional spaces and an optional trailing comma, so partial input such as 4, can be
		// typed.
		row.sizes.addVerifyListener(new VerifyRegexListener("(^$|(\\d{1,3}+,\\s*)*(\\d{1,3},?))"));
		
		row.extra = row.rg.createControl(Button.class, SWT.CHECK, false, 100);
		row.extra.setText(T.T("Alla ska få plats"));
		GUI.setSmall(row.extra);
		// Stays hidden until validate finds that the sizes cannot hold all the teams.
		row.extra.setVisible(false);
		
		// Grabs the remaining width; validate sets its text and colour for each outcome.
		row.warning = row.rg.createControl(CLabel.class, SWT.NONE, true);
		GUI.setForeground(row.warning, GUI.SWTColor(GUI.RGB_RED));
		
		return row;
	}
	
	private void attachListeners(final Row row, final Template template) {

		// Match limit changes skip validation, since the warning does not depend on them.
		row.matchLimit.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				template.matchLimit = row.matchLimit.getSelection();
				save();
			}
		});

		row.multipleGroups.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				template.multipleGroups = row.multipleGroups.getSelection();
				validate(row, template);
				save();
			}
		});

		row.sizes.addModifyListener(new ModifyListener() {				
			@Override
			public void modifyText(ModifyEvent e) {
				// The parsed list becomes the sizes that validate checks and save writes.
				List<Integer> sizes = Util.toIntList(row.sizes.getText());
				template.sizes = sizes;
				validate(row, template);
				save();
			}
		});

		row.extra.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				template.extra = row.extra.getSelection();
				validate(row, template);
				save();
			}
		});
	}
	
	/**
	 * Compares the team count with the figure groupCalc derives from the group sizes, then sets
	 * which controls are usable and what the warning says.
	 */
	private void validate(Row row, Template template) {
		int teams = groupCalc.forceCalculateDown(template.teams, template.sizes);
		
		// Without group splitting, the sizes and extra controls are disabled and the warning is
		// hidden; the row is not laid out again.
		if (!template.multipleGroups) {
			row.sizes.setEnabled(false);
			row.extra.setEnabled(false);
			row.warning.setVisible(false);
		} else {
			row.sizes.setEnabled(true);
			row.extra.setEnabled(true);
			row.warning.setVisible(true);
			
			// The extra checkbox is offered only when the downward figure falls short of the team
			// count; a width hint of 0 collapses its cell while it is hidden.
			if (teams < template.teams) {
				row.extra.setVisible(true);
				((GridData) row.extra.getLayoutData()).widthHint = 100;
			} else {
				row.extra.setVisible(false);
				((GridData) row.extra.getLayoutData()).widthHint = 0;
			}
			
			// Ticking extra switches the warning to the upward figure, while the checkbox
			// visibility above still follows the downward one.
			if(template.extra) {
				teams = groupCalc.forceCalculateUp(template.teams, template.sizes);
			}
			
			// For example, with 10 teams, a figure of 8 reads as 2 teams without a group, a figure
			// of 12 reads as 2 free places, and 10 reads as OK.
			if (teams < template.teams) {
				row.warning.setText(T.T("X lag utan grupp", template.teams - teams));
				GUI.setForeground(row.warning, GUI.SWTColor(SWT.COLOR_DARK_RED));
			} else if (teams > template.teams) {
				row.warning.setText(T.T("X (ledig plats|lediga platser):X", teams - template.teams));
				GUI.setForeground(row.warning, GUI.SWTColor(SWT.COLOR_DARK_RED));
			} else {
				row.warning.setText(T.T("OK"));
				GUI.setForeground(row.warning, GUI.SWTColor(GUI.RGB_GRAY_DARK));
			}

			// Relayout is needed because the extra checkbox's width hint and the warning text may
			// have changed.
			row.rg.layout();
		}
	}

	/**
	 * Uses the short name when the full name exceeds 17 characters; the sizes are shown joined by
	 * commas, so a list of 4, 4 and 3 appears as 4,4,3.
	 */
	public void setRowValues(Row row, Template template) {
    	String catName = template.category.getNameString();
    	if (catName.length() > 17)
    		catName = template.category.getShortName();

        grid.setLabel(row.rg, catName + ":");
        grid.layout();
        
        row.matchLimit.setSelection(template.matchLimit);
        row.multipleGroups.setSelection(template.multipleGroups);
        row.sizes.setText(Util.join(template.sizes, ","));
        row.teams.setText("" + template.teams);
        row.extra.setSelection(template.extra);
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
