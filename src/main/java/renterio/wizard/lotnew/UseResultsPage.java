/*
 * A wizard page where each category is set as without results or with results, and where the
 * playoffs are chosen for categories with results. createPage builds one Row of widgets per
 * category and pairs it with a Template that holds the category's editable values, starting from
 * the wizard's current settings. Each widget listener updates its Template, re-enables or disables
 * the playoff selector, and then calls save, which writes every Template back to the wizard. init
 * re-applies values and hides rows whose category is no longer among the wizard's categories.
 */
package renterio.wizard.lotnew;

import common.T;
import common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;

public class UseResultsPage implements IWizardPage {

    private LotWizardNew wizard;
    private InputGrid grid;
    /**
     * Template does not override equals or hashCode, so keys match by identity, and each Template
     * is reached only through iteration or the listeners that hold it.
     */
    private Map<Template, Row> rows = new HashMap<>();

    /**
     * Widgets for one category: two radio buttons and a playoff checkbox combo inside one RowGrid,
     * whose label cell shows the category name.
     */
    private class Row {
        public RowGrid rg;

        Button noResults;
        Button results;
        CheckboxCombo playoffs;

        /**
         * Highlights both the row and its label cell so that the whole line, including the
         * category name, gets the stripe.
         */
        public void highlight() {
            GUI.highlight(rg);
            GUI.highlight(grid.getLabelControl(rg));
        }
    }

    /**
     * Working copy of one category's settings; the listeners change it, and save copies it to the
     * wizard.
     */
    private class Template {
        LocalCategory category;
        boolean noResults;
        List<Integer> playoffs;
    }

    public UseResultsPage(LotWizardNew wizard) {
        this.wizard = wizard;
    }

    public Control createPage(Composite parent) {
        ColumnGrid cg = new ColumnGrid(parent, 0);
        cg.setMargin(10);

        TipControl tip = cg.createControl(TipControl.class, SWT.BORDER, false);
        tip.setTitle(T.T("Vad är kämpande och tävlande klasser?"));
        tip.setText(T.T("Kämpande klasser är yngre ålersklasser där man inte kommer rapportera resultat (eller alternativt inte utse vinnare).\nCup Manager kommer inte skapa några slutspel i sådana klasser, utan kommer istället fokusera på att få till så roliga gruppspelsmatcher som möjligt.\n\nI Tävlande klasser rapporterar ni resultat som vanligt och gruppspelet följs av de slutspel ni väljer i rullistan."));

        Group g = cg.createControl(Group.class, 0, true);
        g.setText(T.T("Kämpande (utan resultat) eller tävlande klasser (med resultat)?"));

        ScrolledComposite sc = g.createBody(ScrolledComposite.class, SWT.V_SCROLL);
        grid = new InputGrid(sc, 0);
        grid.removeSpacing();
        sc.setContent(grid);

        createHeader();

        // Clears pairings from an earlier call, so that init and save see only the rows built
        // here.
        rows.clear();
        List<LocalCategory> categories = wizard.getCategories();
        int i = 0;

        for (Category category : categories) {
            Template template = createTemplate(category);

            Row row = createRow();
            
            // Highlights rows 0, 2, 4 and so on, which gives alternating stripes.
            if (i++ % 2 == 0)
                row.highlight();

            rows.put(template, row);

            // The order matters: values are set before the listeners are attached, and validate
            // then sets whether the playoff combo is enabled to match noResults.
            setRowValues(row, template);
            attachListeners(row, template);
            validate(row, template);
        }

        return cg;
    }

    public void init() {
        // Rows are never removed, only hidden, so a category removed from the wizard keeps its row
        // and Template and is still written by save.
        for (Template template : rows.keySet()) {
           if (wizard.getCategories().contains(template.category.getCategory()))
               rows.get(template).rg.setVisible(true);
           else
               rows.get(template).rg.setVisible(false);
            setRowValues(rows.get(template), template);
         }
    }

    public boolean leave() {
        save();
        return true;
    }

    public boolean run() {
        save();
        return true;
    }

    /**
     * Writes every Template, hidden ones included, so each change resends the settings of all
     * categories.
     */
    private void save() {
        for (Template template : rows.keySet()) {
            wizard.setPlayoffs(template.category, template.playoffs);
            wizard.setNoResults(template.category, template.noResults);            
        }
    }

    private void createHeader() {
        // The empty-label header row gives the titles over the radio buttons and the playoff
        // combo; the blank 22-wide label in between spaces the two titles apart.
        RowGrid rg = grid.createInputControl("", RowGrid.class, 0);
        rg.removeVerticalMargins();

        CLabel l = rg.createControl(CLabel.class, SWT.CENTER, false, 210);
        l.setText(T.T("Kämpande/Tävlande"));
        GUI.setBold(l);

        rg.createControl(CLabel.class, SWT.CENTER, false, 22);
        l = rg.createControl(CLabel.class, 0, false, 100);
        GUI.setBold(l);
        l.setText(T.T("Slutspel?"));
    }

    private Template createTemplate(Category category) {
        Template template = new Template();
        // Stores the LocalCategory for the wizard's subcup and edition, which supplies the display
        // names; init compares its getCategory() with the wizard's list.
        template.category = category.getLocal(wizard.subcup, wizard.edition);
        template.noResults = wizard.getNoResults(category);
        template.playoffs = wizard.getPlayoffs(category);

        return template;
    }

    private Row createRow() {
        Row row = new Row();

        // Stops the category-name cell from taking extra width and makes it fill its cell, so the
        // highlight covers it.
        row.rg = grid.createInputControl("", RowGrid.class, 0);
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).grabExcessHorizontalSpace = false;
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).horizontalAlignment = SWT.FILL;
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).verticalAlignment = SWT.FILL;
        
        row.noResults = row.rg.createControl(Button.class, SWT.RADIO, false);
        row.noResults.setText(T.T("Kämpande klass"));
        row.results = row.rg.createControl(Button.class, SWT.RADIO, false);
        row.results.setText(T.T("Tävlande klass"));


        // A 30-wide, 15-high vertical separator between the radio buttons and the playoff
        // selector.
        Label l = row.rg.createControl(Label.class, SWT.SEPARATOR | SWT.VERTICAL | SWT.CENTER, false);
        ((GridData) l.getLayoutData()).heightHint = 15;
        ((GridData) l.getLayoutData()).widthHint = 30;
        
        row.playoffs = row.rg.createViewer(CheckboxCombo.class, SWT.BORDER, false, 150);
        row.playoffs.setContentProvider(new NumberContentProvider());
        row.playoffs.setLabelProvider(new CheckboxComboLabelProvider(new StandardLabelProvider() {
            public String getText(Object element) {
                int rank = (Integer) element;
                return wizard.getPlayoffStageName(rank);
            }
        }));
        // Input is the pair 0 and getInitialPlayoffCount() - 1, for example {0, 3} when the count
        // is 4; each element is an integer rank labeled through getPlayoffStageName.
        row.playoffs.setInput(new Object[] { 0, wizard.getInitialPlayoffCount() - 1 });

        return row;
    }
    
    private void attachListeners(final Row row, final Template template) {
        // SWT fires selection events on a radio button both when it is selected and when it is
        // deselected, so clicking either button runs both handlers, and both set the same
        // noResults value.
        row.noResults.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected (SelectionEvent e) {
                template.noResults = row.noResults.getSelection();
                validate(row, template);
                save();
            }
        });
        
        row.results.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected (SelectionEvent e) {
                template.noResults = !row.results.getSelection();
                validate(row, template);
                save();
            }
        });
        
        // Replaces the Template's playoff list with the converted list of checked ranks and saves
        // right away.
        row.playoffs.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                template.playoffs = Util.convertList(row.playoffs.getCheckedElementList());
                save();
            }
        });
    }

    private void validate(Row row, Template template) {
        // The playoff selector is enabled only for categories with results, since categories
        // without results get no playoffs.
        row.playoffs.getControl().setEnabled(!(template.noResults));
    }

    public void setRowValues(Row row, Template template) {
        String catName = template.category.getNameString();
        // Names over 17 characters are replaced by the category's short name to keep the label
        // column narrow; a 20-character name shows its short name.
        if (catName.length() > 17)
            catName = template.category.getShortName();

        grid.setLabel(row.rg, catName + ":");
        // Lays the grid out again after the label text changes, so the label column adjusts its
        // width to the new text.
        grid.layout();
                
        row.noResults.setSelection(template.noResults);
        row.results.setSelection(!template.noResults);

        row.playoffs.setCheckedElements(template.playoffs.toArray());
        row.playoffs.getControl().setEnabled(!template.noResults);
    }

    /**
     * This page never reports itself as hidden.
     */
    public boolean isHidden() {
        return false;
    }
}
