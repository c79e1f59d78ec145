/*
 * Presents the first LOT wizard page. A checkbox combo selects which categories take part, and
 * below it a scrollable grid has one row per lot category. Each row shows the registered team
 * count, a spinner for how many slots to create, and a warning when the category already has
 * divisions. Each row's values live in a Template, which is mapped to the Row holding its widgets.
 * Checking or unchecking a category pushes the selection to the wizard and shows or hides the
 * matching rows. Every spinner change is written straight back to the wizard. createPage must run
 * before init, because init uses the combo and the rows it builds.
 */
package renterio.wizard.lotnew;

import common.T;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.TournamentImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;

/**
 * The first page of the LOT wizard.
 *
 *
 * @see IWizardPage
 */
public class FirstPage implements IWizardPage {

    private LotWizardNew wizard;
    private CheckboxCombo categoryCombo;
    private InputGrid grid;
    /**
     * Template does not override equals or hashCode, so keys are matched by identity and each
     * created row is its own entry. HashMap iteration order is unspecified.
     */
    private Map<Template, Row> rows = new HashMap<Template, Row>();

    /**
     * Holds the widgets of one category row inside the shared grid.
     */
    private class Row {

        Text realTeamCount;
        Spinner teamCount;
        CLabel description;
        public RowGrid rg;

        public void highlight() {
            GUI.highlight(rg);
            GUI.highlight(grid.getLabelControl(rg));
        }
    }

    /**
     * Holds one category's values. teamCount is kept up to date by the spinner listener and is
     * what save writes to the wizard.
     */
    private class Template {

        LocalCategory category;
        int teamCount;
        int realTeamCount;
        String description;
    }

    public FirstPage(LotWizardNew wizard) {
        this.wizard = wizard;
    }

    @Override
    public Control createPage(Composite parent) {
        ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
        cg.setMargin(10);

        // Tip
        TipControl tip = cg.createControl(TipControl.class, SWT.BORDER, false);
        tip.setTitle(T.T("Vad händer med klasser jag inte valt?"));
        tip.setText(T.T("De klasserna som du inte valt i rullistan kommer lämnas oberörda."
                + "\nÄr de inte lottade kommer de förtsätta vara icke lottade, och om du redan lottat dem kommer de fortsätta vara lottade."
                + "\nVill du kan du alltså lotta de olika klasserna i omgångar, alternativt lotta om en klass i efterhand om du inte är nöjd."));

        InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);

        // CategoryCombo
        categoryCombo = ig.createInputViewer(T.T("Välj klasser:"),
                CheckboxCombo.class, SWT.BORDER);
        GUI.setBold(ig.getLabelControl(categoryCombo.getControl()));
        categoryCombo.setLabelProvider(new CheckboxComboLabelProvider(
                new NameableLabelProvider(
        "<'name'>", categoryCombo)));
        categoryCombo.setContentProvider(new CollectionContentProvider());
        categoryCombo.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // The wizard's category list is replaced with the checked elements first, because
                // refreshRows reads visibility from that list.
                wizard.setCategories(categoryCombo.getCheckedElementList());
                refreshRows();
            }
        });

        // scrolledComposite
        ScrolledComposite sc = cg.createControl(ScrolledComposite.class,
                SWT.V_SCROLL, true);

        // the grid containing a row per category
        grid = new InputGrid(sc, SWT.NONE);
        grid.removeSpacing();
        sc.setContent(grid);

        createHeader();
        // The map is cleared so that calling createPage again does not keep rows whose widgets
        // belong to an earlier grid.
        rows.clear();

        int i = 0;
        List<LocalCategory> categories = TournamentImpl.get(wizard.edition, wizard.subcup).getLotCategories();
        for (Category category : categories) {
            Template template = createTemplate(category);
            Row row = createRow();
            rows.put(template, row);
            // Shading alternates: the first, third and fifth rows (i = 0, 2, 4) are highlighted.
            if (i++ % 2 == 0) {
                row.highlight();
            }
            attachListeners(row, template);
            validate(row, template);
        }

        return cg;
    }

    @Override
    public void init() {
        // Input is set before the checked state, so the elements to check are present in the
        // combo. Visibility is refreshed before every row is filled from its Template.
        categoryCombo.setInput(TournamentImpl.get(wizard.edition, wizard.subcup).getLotCategories());
        categoryCombo.setCheckedElements(wizard.getCategories().toArray());
        refreshRows();
        for (Template template : rows.keySet()) {
            setRowValues(rows.get(template), template);
        }
    }

    protected void refreshRows() {
        for (Template template : rows.keySet()) {
            // The wizard holds Category objects while the template holds the local variant, so the
            // comparison goes through getCategory().
            if (wizard.getCategories().contains(template.category.getCategory())) {
                rows.get(template).rg.setVisible(true);
            } else {
                rows.get(template).rg.setVisible(false);
            }
        }
        // The grid is laid out again so the rows that were shown or hidden are placed anew.
        grid.layout();
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    /**
     * Leaving the page never blocks: values are saved and true is returned, as run also does.
     */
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
     * Every template is written, including those for unchecked categories, so hidden rows keep
     * passing their last slot count to the wizard.
     */
    private void save() {
        for (renterio.wizard.lotnew.FirstPage.Template template : rows.keySet()) {
            wizard.setNumberOfSlots(template.category, template.teamCount);
        }
    }

    // -----------------------------------------------------------------------
    // Gui Creation
    // -----------------------------------------------------------------------
    private void createHeader() {
        // The header row has an empty label cell, so its two captions sit over the control columns
        // of the category rows.
        RowGrid rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
        rg.removeVerticalMargins();

        CLabel label = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false,
                100);
        GUI.setSmall(label);
        label.setText(T.T("Anmälda\nlag"));
        GUI.setBold(label);

        label = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 170);
        GUI.setSmall(label);
        label.setText(T.T("Hur många lag vill du skapa\nplats åt i lottningen"));
        GUI.setBold(label);
    }

    private Template createTemplate(Category category) {
        Template template = new Template();
        // The local category is fetched for the wizard's subcup and edition. Both team counts are
        // read from the wizard once, when the template is created.
        template.category = category.getLocal(wizard.subcup, wizard.edition);
        template.realTeamCount = wizard.getRealTeamCount(category);
        template.teamCount = wizard.getTeamCount(category);
        LocalCategory lc = category.getLocal(wizard.subcup, wizard.edition);
        List<Division> divisions = lc.getDivisions();
        // The warning text is set only when the local category already has divisions. Otherwise
        // the description is empty.
        template.description = divisions.isEmpty() ? "" : T.T("Lottningen som finns kommer ändras om du fortsätter!");
        return template;
    }

    private Row createRow() {
        Row row = new Row();
        row.rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).grabExcessHorizontalSpace = false;
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).horizontalAlignment = SWT.FILL;
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).verticalAlignment = SWT.FILL;

        row.realTeamCount = row.rg.createControl(Text.class, SWT.BORDER | SWT.READ_ONLY, false, 85);
        row.rg.createControl(CLabel.class, SWT.NONE, false, 25);
        row.teamCount = row.rg.createControl(Spinner.class, SWT.BORDER, false, 85);
        // The upper limit is 500; the lower limit is left at the Spinner default.
        row.teamCount.setMaximum(500);
        row.rg.createControl(CLabel.class, SWT.NONE, false, 25);
        row.description = row.rg.createControl(CLabel.class, SWT.NONE, true);
        GUI.setSmall(row.description);
        return row;
    }

    private void attachListeners(final Row row, final Template template) {

        row.teamCount.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Each change copies the spinner value into its template and saves every row at
                // once, so the wizard is current even without leaving the page.
                template.teamCount = row.teamCount.getSelection();
                save();
            }
        });
    }

    private void validate(Row row, Template template) {
    }

    public void setRowValues(Row row, Template template) {
        String catName = template.category.getNameString();
        // Names longer than 17 characters give way to the short name; an 18-character name, for
        // example, is shown by its short form.
        if (catName.length() > 17) {
            catName = template.category.getShortName();
        }
        grid.setLabel(row.rg, catName + ":");
        // Layout runs after the label is set, because the new text can change the label column's
        // width.
        grid.layout();
        row.realTeamCount.setText("" + template.realTeamCount);
        row.teamCount.setSelection(template.teamCount);
        row.description.setText(template.description);
    }
}
