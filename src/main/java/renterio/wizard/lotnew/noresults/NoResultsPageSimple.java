/*
 * Builds the simple wizard page for categories that report no results. Each category gets one row
 * for the matches each team plays, with a live total of the matches that gives. createPage pairs a
 * Template of values read from the wizard with a Row of widgets, fills them, then attaches a
 * listener. Each spinner change updates the Template, refreshes the total and writes every match
 * limit back to the wizard. init shows only rows of selected categories, leave and run both save,
 * and the Avancerat link switches the chapter to the advanced page.
 */
package renterio.wizard.lotnew.noresults;

import algorithm.groupcalc.GroupCalc;

import common.T;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.lotnew.LotWizardNew;

public class NoResultsPageSimple implements IWizardPage {


	private LotWizardNew wizard;
    private GroupCalc groupCalc = new GroupCalc();
	private InputGrid grid;
	/**
	 * Keyed by Template instances compared by identity; createPage clears and refills it each time
	 * it runs.
	 */
	private Map<Template, Row> rows = new HashMap<Template, Row>();
	private NoResultsChapter chapter;

	private class Row {
		Spinner matchLimit;
		CLabel teams;
		RowGrid rg;
		public CLabel description;
		
		public void highlight() {
			GUI.highlight(rg);
			GUI.highlight(grid.getLabelControl(rg));
		}
	}
	
	/**
	 * Holds only the match limit and the team count; this page neither reads nor writes group
	 * settings.
	 */
	private class Template {
		int matchLimit;
		LocalCategory category;
		int teams;
	}
	
	public NoResultsPageSimple(LotWizardNew wizard, NoResultsChapter chapter) {
		this.wizard = wizard;
		this.chapter = chapter;
	}

	@Override
	public void init() {
		// Rows of unselected categories are only hidden, and save still writes their match limits.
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
	 * Writes only match limits, for hidden rows too, leaving the wizard's other category settings
	 * unchanged.
	 */
	private void save() {
		for (Template template : rows.keySet()) {
			wizard.setMatchLimit(template.category, template.matchLimit);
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
		
    	// The equal 150-wide grabbing cells on either side keep the title centred; the right one
    	// holds the link.
    	RowGrid rg = body.createControl(RowGrid.class, SWT.CENTER, false);
    	rg.removeMargins();
    	rg.createControl(CLabel.class, SWT.NONE, true, 150);
    	CLabel title = rg.createControl(CLabel.class, SWT.CENTER, false);
    	GUI.setLarge(title);
    	title.setText(T.T("Kämpande klasser"));
    	Hyperlink advanced = rg.createControl(Hyperlink.class, SWT.NONE, true, 150);
    	advanced.setText(T.T("Avancerat"));
    	((GridData) advanced.getLayoutData()).verticalIndent = 5;
    	GUI.makeLinky(advanced);
    	advanced.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Switches to the advanced page and records that choice in the wizard.
				chapter.showAdvanced(true, true);
				wizard.setAdvancedNoResults(true);
			}
    	});
    	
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
			
			// i starts at zero, so the first and every other row after it is shaded.
			if (i++ % 2 == 0) {
				row.highlight();
			}
		
			rows.put(template, row);
			
			// Widgets are filled before the listener is attached, so the initial values cannot
			// trigger a save.
			setRowValues(row, template);
			attachListeners(row, template);
			validate(row, template);
		}
		
    	return body;
	}
	
	/**
	 * The headings are 120 and 50 wide so they sit over the spinner and team-count columns.
	 */
	private void createHeader() {
		RowGrid rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
		rg.removeVerticalMargins();
		
		CLabel l = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 120);
		GUI.setSmall(l);
		l.setText("Antal matcher\nper lag");
		GUI.setBold(l);
		
		l = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 50);
		GUI.setSmall(l);
		l.setText("Antal\nlag");
		GUI.setBold(l);
	}

	private Template createTemplate(Category category) {
		Template template = new Template();
		
		// The category is resolved to its local form for the wizard's subcup and the edition's
		// initial stage.
		template.category = category.getLocal(
			wizard.subcup, wizard.edition, wizard.edition.getInitialStage());

		template.teams = wizard.getTeamCount(category);
		template.matchLimit = wizard.getMatchLimit(category);

		return template;
	}
	
	private Row createRow() {
		Row row = new Row();
		
		row.rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
		
    	((GridData) grid.getLabelControl(row.rg).getLayoutData()).grabExcessHorizontalSpace = false;
    	((GridData) grid.getLabelControl(row.rg).getLayoutData()).horizontalAlignment = SWT.FILL;
    	((GridData) grid.getLabelControl(row.rg).getLayoutData()).verticalAlignment = SWT.FILL;

    	row.matchLimit = row.rg.createControl(Spinner.class, SWT.BORDER, false, 90);
    	
		row.teams = row.rg.createControl(CLabel.class, SWT.CENTER, false, 50);
		
		// Grabs the remaining width and shows the match total set by validate.
		row.description = row.rg.createControl(CLabel.class, SWT.NONE, true);
		
		return row;
	}
	
	private void attachListeners(final Row row, final Template template) {

		// Each spinner change recomputes this row's total and saves every row's match limit.
		row.matchLimit.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				template.matchLimit = row.matchLimit.getSelection();
				validate(row, template);
				save();
			}
		});
	}
	
	private void validate(Row row, Template template) {
		// Each match involves two teams, so the total is half of teams times matches per team.
		// When both are odd, the product is odd and integer division drops a half, so one is
		// added. For example, 5 teams at 3 matches gives 15 / 2 = 7, plus 1 = 8, while 4 teams at
		// 3 matches gives 12 / 2 = 6, plus 0.
		int matchCount = (template.teams * template.matchLimit / 2) + ((template.teams % 2) * (template.matchLimit % 2));
		
		row.description.setText("⇒ " + T.T("X matcher", matchCount));
	}

	public void setRowValues(Row row, Template template) {
    	// Falls back to the short name when the full name exceeds 17 characters, keeping the label
    	// column narrow.
    	String catName = template.category.getNameString();
    	if (catName.length() > 17)
    		catName = template.category.getShortName();

        grid.setLabel(row.rg, catName + ":");
        grid.layout();
        
        row.matchLimit.setSelection(template.matchLimit);
        row.teams.setText("" + template.teams);
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
