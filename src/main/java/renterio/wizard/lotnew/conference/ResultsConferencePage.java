/*
 * Builds a wizard page with one row per results category, where the user enters preferred group
 * sizes and sees how the category's teams split into groups and how many matches that gives. Each
 * row pairs a Template, holding the category's sizes, team count and extra flag as read from the
 * wizard, with a Row of widgets, and the rows map links the two. Editing the sizes or toggling the
 * checkbox updates the template, reruns validate to refresh the group summary and warning, and
 * then writes every template back to the wizard. init only toggles the visibility of rows that
 * createPage has already built.
 */
package renterio.wizard.lotnew.conference;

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
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.util.GUI;
import renterio.verifiers.VerifyRegexListener;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.lotnew.LotWizardNew;

public class ResultsConferencePage implements IWizardPage {

    private LotWizardNew wizard;
        
    /**
     * One calculator is shared by all rows; validate reads its group counts right after
     * calculating, so each row's summary comes from its own latest calculation.
     */
    private GroupCalc groupCalc = new GroupCalc(); 

    private InputGrid grid;
    
    /**
     * Template defines no equals or hashCode, so templates are keyed by identity, one entry per
     * row built in createPage.
     */
    private Map<Template, Row> rows = new HashMap<>();
    
    private class Row {
        Text sizes;
        CLabel teams;
        CLabel warning;
        CLabel result;
        RowGrid rg;
        Button extra;
        
        /**
         * Both the row and its label cell in the input grid are highlighted, so a stripe spans the
         * whole line.
         */
        public void highlight() {
            GUI.highlight(rg);
            GUI.highlight(grid.getLabelControl(rg));            
        }
    }
    
    private class Template {
        LocalCategory category;
        List<Integer> sizes;
        int teams;
        protected boolean extra;
    }
    
    public ResultsConferencePage(LotWizardNew wizard) {
        this.wizard = wizard;
    }

    @Override
    public void init() {
        // Rows for categories no longer selected in the wizard are hidden rather than removed, so
        // their entered sizes survive if the category is selected again.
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

    private void save() {
        // Every template is written back, including those whose rows init has hidden.
        for (Template template : rows.keySet()) {
            wizard.setConferenceSizes(template.category, template.sizes);
            wizard.setUseExtraConference(template.category, template.extra);
        }
    }

    @Override
    public Control createPage(Composite parent) {
        ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
        body.setMargin(10);

        TipControl tip = body.createControl(TipControl.class, SWT.BORDER,
                                            false);
        tip.setTitle(T.T("Låt Cup Manager generera ditt gruppspel"));
        tip.setText(T.T("Cup Manager kan hjälpa dig att skapa grupper och dela ut lag i grupperna automatiskt.\n"
                + "\n"
                + "Genom att fylla i vilka gruppstorlekar du vill ha här nedanför kommer Cup Manager räkna ut hur många av varje storlek som behövs. Vill du t.ex. i första hand ha 4-lagsgrupper, men om det inte går jämnt upp 5-lagsgrupper fyller du i 4,5.\n"
                + "Cup manager kommer då automatisk räkna ut hur många grupper av de olika storlekarna som behövs."));

        CLabel title = body.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setLarge(title);
        title.setText("Gruppspel - Tävlande klasser");

        ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);

        grid = new InputGrid(sc, SWT.NONE);
        grid.removeSpacing();
        
        sc.setContent(grid);
        
        createHeader();
        // Clearing drops templates left from an earlier build of the page, whose widgets belong to
        // the old grid.
        rows.clear();
        
        List<LocalCategory> categories = wizard.getResultsCategories();
        int i = 0;
        for (Category category : categories) {
            Template template = createTemplate(category);
            Row row = createRow();
            
            // Highlights the first, third, fifth row and so on, giving alternating stripes.
            if (i++ % 2 == 0) row.highlight();
            
            rows.put(template, row);   
            // Values are filled in before the listeners are attached, so setting the initial text
            // does not trigger the modify listener and save.
            setRowValues(row, template);
            
            attachListeners(row, template);
            // An initial validate fills in the result and warning labels that would otherwise stay
            // empty until the first edit.
            validate(row, template);
        }

        return body;
    }

    private void createHeader() {
        RowGrid rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
        rg.removeVerticalMargins();
        
        // The widths 50 and 100 match the team-count and sizes columns created in createRow, so
        // the header lines up with them.
        CLabel l = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 50);
        GUI.setSmall(l);
        l.setText("Antal\nlag");
        GUI.setBold(l);


        l = rg.createControl(CLabel.class, SWT.NONE, false, 100);
        l.setText(T.T("Gruppstorlekar"));
        GUI.setBold(l);
        GUI.setSmall(l);
    }

    private Template createTemplate(Category category) {
        Template template = new Template();
        // The category is converted to its local form for the wizard's subcup, edition and the
        // edition's initial stage, and that local category is what save passes to the wizard.
        template.category = category.getLocal(wizard.subcup, wizard.edition, wizard.edition.getInitialStage());
        template.sizes = wizard.getConferenceSizes(category);
        template.teams = wizard.getTeamCount(category);
        template.extra = wizard.getUseExtraConference(category);
        return template;
    }

    private Row createRow() {
        Row row = new Row();
        row.rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).grabExcessHorizontalSpace = false;
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).horizontalAlignment = SWT.FILL;
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).verticalAlignment = SWT.FILL;
        

        row.teams = row.rg.createControl(CLabel.class, SWT.CENTER, false, 50);
        row.sizes = row.rg.createControl(Text.class, SWT.BORDER, false, 100);
        // The pattern accepts an empty field, or numbers of one to three digits separated by
        // commas with optional spaces after each comma and an optional trailing comma, for example
        // "4, 5,".
        row.sizes.addVerifyListener(new VerifyRegexListener("(^$|(\\d{1,3}+,\\s*)*(\\d{1,3},?))"));
        row.extra = row.rg.createControl(Button.class, SWT.CHECK, false, 100);
        row.extra.setText(T.T("Alla ska få plats"));
        GUI.setSmall(row.extra);
        // The checkbox starts hidden; validate shows it only when the chosen sizes cannot hold
        // every team.
        row.extra.setVisible(false);
        row.result = row.rg.createControl(CLabel.class, SWT.NONE, false);
        row.warning = row.rg.createControl(CLabel.class, SWT.NONE, true);
        GUI.setForeground(row.warning, GUI.SWTColor(GUI.RGB_RED));
        return row;
    }

    private void attachListeners(final Row row, final Template template) {
        row.sizes.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Each keystroke recomputes and saves immediately, so the wizard always holds the
                // sizes currently shown.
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

    private void validate(Row row, Template template) {
        // Calculating downward first shows whether the sizes can hold all teams; for example, if
        // 10 teams yield a return of 8, the checkbox is offered.
        int teams = groupCalc.forceCalculateDown(template.teams, template.sizes);
        
        if (teams < template.teams) {
            row.extra.setVisible(true);
            ((GridData) row.extra.getLayoutData()).widthHint = 100;
        } else {
            row.extra.setVisible(false);
            ((GridData) row.extra.getLayoutData()).widthHint = 0;
        }
        
        if (template.extra) {
            // With the flag set, the upward calculation replaces the result, and the group counts
            // read next then come from this calculation instead.
            teams = groupCalc.forceCalculateUp(template.teams, template.sizes);
        }
        
        Map<Integer, Integer> sizeMap = Util.count(groupCalc.getGroupCounts().toArray(new Integer[0]));
        String groupSizes = Util.join(sizeMap, "" , ", ", " och ");
        
        // Each group plays a single round robin: n * (n - 1) / 2 matches
        int matchCount = 0;
        for (int size : groupCalc.getGroupCounts()) {
            // This equals (size - 1) * size / 2; a group of 4 gives (9 + 3) / 2 = 6 matches.
            matchCount += ((size - 1) * (size - 1) + (size - 1)) / 2;
        }
        
        // Fewer placed teams shows how many are left without a group, more shows the free places,
        // and an exact fit clears the warning and resets its colour.
        if (teams < template.teams) {
            row.warning.setText(T.T("X lag utan grupp", template.teams - teams));
            GUI.setForeground(row.warning, GUI.SWTColor(SWT.COLOR_DARK_RED));
        } else if (teams > template.teams) {
            row.warning.setText(T.T("X (ledig plats|lediga platser):X", teams - template.teams));
            GUI.setForeground(row.warning, GUI.SWTColor(SWT.COLOR_DARK_RED));
        } else {
            row.warning.setText("");
            GUI.setForeground(row.warning, null);
        }
        
        row.result.setText(T.T("Grupper") + ": " + groupSizes + " ⇒ " + matchCount + " Matcher");

        row.rg.layout();
    }

    public void setRowValues(Row row, Template template) {
        String catName = template.category.getNameString();
        // Names longer than 17 characters are replaced by the category's short name to keep the
        // label column narrow.
        if (catName.length() > 17) catName = template.category.getShortName();
        grid.setLabel(row.rg, catName + ":");
        grid.layout();
        // Sizes are joined with plain commas, so [4, 5] is shown as "4,5", a form the input
        // pattern accepts.
        row.sizes.setText(Util.join(template.sizes, ","));
        row.teams.setText("" + template.teams);
        row.extra.setSelection(template.extra);
    }

    @Override
    public boolean isHidden() {
        return false;
    }

}
