/*
 * Shows a one-screen playoff suggestion with one row per playoff category, covering the first two
 * playoffs (indexes 0 and 1), plus an "Avancerat" link that switches the chapter to the detailed
 * pages. createPage builds the header, then for each category it builds a Template from wizard
 * data, creates the row widgets and fills them through setRowValues. The rows map links each
 * Template to its Row, and init later shows or hides each row depending on whether its category is
 * still selected in the wizard. getDescription turns a team count into a knockout round name and a
 * match count.
 */
package renterio.wizard.lotnew.playoff;

import static common.LotUtil.filterSlots;

import algorithm.groupcalc.GroupCalc;

import common.CountMap;
import common.LotUtil.PseudoSlot;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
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

/**
 * A simplified page that shows a suggested playoff setup for each playoff category,
 * with a link to the advanced playoff pages.
 */
public class PlayoffSimplePage implements IWizardPage {
    /**
     * Source of every category, slot and playoff setting shown here; shared with
     * ResultsPlayoffChapter.
     */
    private LotWizardNew wizard;

    private GroupCalc groupCalc = new GroupCalc();
    private InputGrid grid;

    /**
     * Keyed by Template instances; Template does not override equals or hashCode, so lookup is by
     * identity. Filled only by createPage, so init and the other callbacks see nothing before the
     * page is created.
     */
    private Map<Template, Row> rows = new HashMap<>();

    /**
     * Owning chapter, called back when the advanced link is clicked.
     */
    private ResultsPlayoffChapter chapter;

    /**
     * Widgets of one category row; fields ending in A belong to playoff 0 and those ending in B to
     * playoff 1.
     */
    private class Row {
        CLabel teams;
        Label playoffA;
        Label playoffB;

        Label teamsA;
        Label teamsB;

        RowGrid rg;

        /**
         * Arrow labels, kept so their visibility can follow the matching playoff.
         */
        public Label lA;
        public Label lB;

        /**
         * Highlights both the row itself and the grid's label cell holding the category name, so
         * the whole line is shaded.
         */
        public void highlight() {
            GUI.highlight(rg);
            GUI.highlight(grid.getLabelControl(rg));
        }
    }

    /**
     * Snapshot of one category's playoff inputs, read from the wizard once in createTemplate; A
     * fields come from playoff index 0 and B fields from index 1.
     */
    private class Template {
        LocalCategory category;
        int teams;
        Map<Integer, PseudoSlot> pseudoSlotsA;
        Map<Integer, PseudoSlot> pseudoSlotsB;
        List<Integer> pseudoPlacesA;
        List<Integer> pseudoPlacesB;
        public boolean fillA;
        public boolean fillB;
    }

    public PlayoffSimplePage(LotWizardNew wizard, ResultsPlayoffChapter chapter) {
        this.wizard = wizard;
        this.chapter = chapter;
    }

    /**
     * Only toggles visibility of the existing rows, so categories deselected since createPage
     * disappear without the widgets being rebuilt.
     */
    @Override
    public void init() {
        for(Template template : rows.keySet()) {
            if(wizard.getCategories().contains(template.category.getCategory())) {
                rows.get(template).rg.setVisible(true);
            } else {
                rows.get(template).rg.setVisible(false);
            }
        }
    }

    @Override
    public boolean leave() {
        for(Template template : rows.keySet()) {
        }

        return true;
    }

    @Override
    public boolean run() {
        for(Template template : rows.keySet()) {
        }

        return true;
    }

    @Override
    public Control createPage(Composite parent) {

        // Vertical stack: tip box, title row with the advanced link, then a scrolled grid of
        // category rows.
        ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
        body.setMargin(10);

        TipControl tip = body.createControl(TipControl.class, SWT.BORDER, false);
        tip.setTitle(T.T("Låt Cup Manager fixa dina slutspel"));
        tip.setText(
                T.T("Cup Manager har här nedanför skapat ett förslag på hur slutspelen kan " +
                        "se ut i era tävlande klasser utifrån storleken på era gruppspel.\n\n" +
                        "Är ni inte nöjda med förslaget kan ni klicka på Avancerat för att få fler " +
                        "alternativ."));

        RowGrid rg = body.createControl(RowGrid.class, SWT.CENTER, false);
        rg.removeMargins();

        // Empty 150-wide cell that balances the 150-wide link cell on the right, keeping the title
        // centred.
        rg.createControl(CLabel.class, SWT.NONE, true, 150);

        CLabel title = rg.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setLarge(title);
        title.setText(T.T("Bygg upp slutspel"));

        Hyperlink advanced = rg.createControl(Hyperlink.class, SWT.NONE, true, 150);
        advanced.setText(T.T("Avancerat"));
        ((GridData) advanced.getLayoutData()).verticalIndent = 5;
        GUI.makeLinky(advanced);
        advanced.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // The chapter rebuilds its page list in advanced mode and shows its first page.
                chapter.showAdvanced(true);
            }
        });

        ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
        grid = new InputGrid(sc, SWT.NONE);
        grid.removeSpacing();
        sc.setContent(grid);

        createHeader();

        // Drops any Template keys from an earlier build so init only walks the rows created now.
        rows.clear();

        List<LocalCategory> categories = wizard.getPlayoffCategories();

        int i = 0;
        for(Category c : categories) {
            Template template = createTemplate(c);
            Row row = createRow();

            // Shades every other row, starting with the first (i = 0, 2, 4 ...).
            if(i++ % 2 == 0) {
                row.highlight();
            }

            rows.put(template, row);
            // Values are set before the listener and validation steps, so those steps see a filled
            // row.
            setRowValues(row, template);
            attachListeners(row, template);
            validate(row, template);
        }

        return body;
    }

    /**
     * Column header row; the 30-wide empty labels match the 30-wide separators in each row, and
     * the stage titles come from the wizard's names for playoffs 0 and 1.
     */
    private void createHeader() {
        RowGrid rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
        rg.removeVerticalMargins();

        CLabel l = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 70);
        GUI.setSmall(l);
        l.setText("Antal\nlag");
        GUI.setBold(l);

        rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 30);

        l = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 230);
        GUI.setSmall(l);
        l.setText(wizard.getPlayoffStageName(0));
        GUI.setBold(l);

        rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 30);

        l = rg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 230);
        GUI.setSmall(l);
        l.setText(wizard.getPlayoffStageName(1));
        GUI.setBold(l);
    }

    /**
     * The raw team count from getTeamCount is passed to every lookup, while template.teams keeps
     * the playoff-0 team count that the row shows.
     */
    private Template createTemplate(Category category) {
        Template template = new Template();

        // Resolves the category to its local form for the wizard's subcup, edition and the
        // edition's initial stage.
        template.category = category.getLocal(wizard.subcup, wizard.edition, wizard.edition.getInitialStage());

        int teams = wizard.getTeamCount(category);
        template.teams = wizard.getPlayoffTeamCount(category, 0, teams);

        template.pseudoSlotsA = wizard.getPseudoSlots(category, 0, teams);
        template.pseudoSlotsB = wizard.getPseudoSlots(category, 1, teams);
        template.fillA = wizard.getFillPlayoff(category, 0);
        template.pseudoPlacesA = wizard.getPseudoPlaces(category, 0, teams);
        template.pseudoPlacesB = wizard.getPseudoPlaces(category, 1, teams);
        template.fillB = wizard.getFillPlayoff(category, 1);

        return template;
    }

    /**
     * Builds the row widgets in the order teams, separator, A slots, arrow, A round, separator, B
     * slots, arrow, B round; setRowValues fills the text afterwards.
     */
    private Row createRow() {
        Row row = new Row();
        // The input grid adds a label cell to the left of each row; it is set not to grab space
        // but to fill its cell, so category names line up.
        row.rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).grabExcessHorizontalSpace = false;
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).horizontalAlignment = SWT.FILL;
        ((GridData) grid.getLabelControl(row.rg).getLayoutData()).verticalAlignment = SWT.FILL;

        row.teams = row.rg.createControl(CLabel.class, SWT.CENTER, false, 70);
        ((GridData) row.teams.getLayoutData()).verticalAlignment = GridData.CENTER;

        Label l = row.rg.createControl(Label.class, SWT.CENTER | SWT.SEPARATOR | SWT.VERTICAL, false);
        ((GridData) l.getLayoutData()).heightHint = 15;
        ((GridData) l.getLayoutData()).widthHint = 30;

        row.teamsA = row.rg.createControl(Label.class, SWT.WRAP, false, 125);
        ((GridData) row.teamsA.getLayoutData()).verticalAlignment = GridData.CENTER;
        ((GridData) row.teamsA.getLayoutData()).grabExcessVerticalSpace = true;
        GUI.setSmall(row.teamsA);
        row.teamsA.setText("");

        row.lA = row.rg.createControl(Label.class, SWT.CENTER, false, 20);
        row.lA.setText("⇒");
        GUI.setLarge(row.lA);
        ((GridData) row.lA.getLayoutData()).verticalAlignment = GridData.CENTER;

        row.playoffA = row.rg.createControl(Label.class, SWT.WRAP, false, 75);
        GUI.setBold(row.playoffA);
        ((GridData) row.playoffA.getLayoutData()).verticalAlignment = GridData.CENTER;
        ((GridData) row.playoffA.getLayoutData()).grabExcessVerticalSpace = true;
        // Initial text only; createPage calls setRowValues right after createRow, which replaces
        // it with getDescription output.
        row.playoffA.setText("1/8-Final\n10 matcher");

        l = row.rg.createControl(Label.class, SWT.CENTER | SWT.SEPARATOR | SWT.VERTICAL, false);
        ((GridData) l.getLayoutData()).heightHint = 15;
        ((GridData) l.getLayoutData()).widthHint = 30;

        row.teamsB = row.rg.createControl(Label.class, SWT.WRAP, false, 125);
        ((GridData) row.teamsB.getLayoutData()).verticalAlignment = GridData.CENTER;
        ((GridData) row.teamsB.getLayoutData()).grabExcessVerticalSpace = true;
        GUI.setSmall(row.teamsB);
        row.teamsB.setText("");

        row.lB = row.rg.createControl(Label.class, SWT.CENTER, false, 20);
        row.lB.setText("⇒");
        GUI.setLarge(row.lB);
        ((GridData) row.lB.getLayoutData()).verticalAlignment = GridData.CENTER;

        row.playoffB = row.rg.createControl(Label.class, SWT.WRAP, false, 150);
        GUI.setBold(row.playoffB);
        ((GridData) row.playoffB.getLayoutData()).verticalAlignment = GridData.CENTER;
        ((GridData) row.playoffB.getLayoutData()).grabExcessVerticalSpace = true;
        row.playoffB.setText("1/8-Final\n10 matcher");

        return row;
    }

    private void attachListeners(Row row, Template template) {

    }

    private void validate(Row row, Template template) {

    }

    /**
     * Fills one row from its Template and shows only the playoff columns that the category
     * actually has.
     */
    public void setRowValues(Row row, Template template) {
        String catName = template.category.getNameString();

        // Names over 17 characters fall back to the short name so the label column keeps its
        // width.
        if(catName.length() > 17){
            catName = template.category.getShortName();
        }
        grid.setLabel(row.rg, catName + ":");
        // Relayout needed because the label text length may have changed.
        grid.layout();

        row.teams.setText("" + template.teams);


        // countA totals the teams from the slots that filterSlots keeps for playoff 0; this total
        // drives both the "X lag" text and the round description.
        int countA = 0;
        List<String> teamsA = new ArrayList<>();
        for(PseudoSlot slot : filterSlots(template.pseudoSlotsA, template.pseudoPlacesA, template.fillA)) {
            countA += slot.availiable;
            // Slots flagged best read as "N st bästa R:orna" (a selection of the best teams of
            // that rank), the others as "N st R:or".
            if(slot.best == true) {
                teamsA.add(slot.availiable + " st bästa " + slot.rank + ":orna");
            } else {
                teamsA.add(slot.availiable + " st " + slot.rank + ":or");
            }
        }
        row.teamsA.setText(Util.join(teamsA, ",", T.T(" och ")) + " (" + T.T("X lag", countA) + ")");


        int countB = 0;
        List<String> teamsB = new ArrayList<>();
        Map<Integer, PseudoSlot> map = new LinkedHashMap<>(template.pseudoSlotsB);
        for(PseudoSlot slot : filterSlots(template.pseudoSlotsB, template.pseudoPlacesB, template.fillB)) {
            countB += slot.availiable;
            if(slot.best == true) {
                teamsB.add(slot.availiable + " st bästa " + slot.rank + ":orna");
            } else {
                teamsB.add(slot.availiable + " st " + slot.rank + ":or");
            }
        }
        row.teamsB.setText(Util.join(teamsB, ",", T.T(" och ")) + " (" + T.T("X lag", countB) + ")");

        // Example: slots giving 3 + 5 teams make countA 8, so getDescription(8) is shown.
        row.playoffA.setText(getDescription(countA));
        row.playoffB.setText(getDescription(countB));

        // Show each playoff column only if the category has that playoff.
        row.playoffA.setVisible(wizard.getPlayoffs(template.category).contains(0));
        row.teamsA.setVisible(wizard.getPlayoffs(template.category).contains(0));
        row.lA.setVisible(wizard.getPlayoffs(template.category).contains(0));

        row.playoffB.setVisible(wizard.getPlayoffs(template.category).contains(1));
        row.teamsB.setVisible(wizard.getPlayoffs(template.category).contains(1));
        row.lB.setVisible(wizard.getPlayoffs(template.category).contains(1));

        row.rg.layout();
    }



    /**
     * Single-elimination summary: count teams need count-1 matches. Zero or one team means no
     * playoff, which also keeps the log below from getting 0 or less. The round name follows rank,
     * the integer part of Util.log2(count-1): 0 Final, 1 Semifinal, 2 Kvartsfinal, any higher rank
     * "1/2^rank"-final, so rank 3 gives "1/8". Example: 8 teams give 7 matches.
     */
    public String getDescription(int count) {
        if(count == 0 || count == 1) {
            return T.T("Inget slutspel");
        }

        int rank = (int)Util.log2(count-1);
        String description = "";
        if(rank == 0) {
            description += T.T("Final");
        } else if(rank == 1) {
            description += T.T("Semifinal");
        } else if(rank == 2) {
            description += T.T("Kvartsfinal");
        } else {
            description += T.T("X-final", "1/" + (int)Math.pow(2, rank));
        }
        description += "\n";
        description += T.T("X (match|matcher):X", count-1);
        return description;
    }

    /**
     * Takes, for each slot, how many of its teams are used; a slot is phrased as "the best of rank
     * R" when it is flagged best or when fewer or more teams are used than it offers. Example: a
     * slot offering 3 with 2 used reads "2 st utav de bästa R:orna", and the total adds up all
     * used counts.
     */
    public String describe(CountMap<PseudoSlot> slots) {

        List<String> terms = new ArrayList<>();

        int count = 0;
        for(PseudoSlot slot : slots.keySet()) {
            boolean best = (slot.best) || (slot.availiable != slots.get(slot));

            if(best) {
                terms.add(slots.get(slot) + " st utav de bästa " + slot.rank + ":orna");
            } else {
                terms.add(slot.rank + ":orna");
            }

            count += slots.get(slot);
        }

        return Util.join(terms, ",", T.T(" och ")) + " (" + T.T("X lag", count) + ")";
    }

    public boolean isHidden() {
        return false;
    }
}
