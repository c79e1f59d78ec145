/*
 * Builds a scrollable settings form that works as a JFace StructuredViewer. Its content provider
 * maps each Settings key to a Setting object, or to null when that key does not apply. Widget
 * listeners write every edit straight back through Setting.set, and refresh() copies the stored
 * values into the widgets, disabling any widget whose setting is null. show() must run first,
 * because it creates all the widgets that refresh(), setCategory() and the period helpers use. The
 * period count combo drives a chain of helpers that rebuild the per-period rows and length fields
 * and store them as comma- and semicolon-joined strings.
 */
package renterio.settings;

import common.Matrix;
import common.T;
import common.Util;

import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import modules.common.iface.Capability.Feature;
import modules.common.iface.Setting;
import modules.common.impl.CapabilityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate.PeriodGoalStrategies;
import modules.cup.iface.RuleTemplate.PeriodTypes;
import modules.cup.iface.RuleTemplate.ResultOrders;
import modules.cup.iface.RuleTemplate.RoundTemplates;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.ClubUtils.Conflicts;
import modules.cup.impl.Transitions;
import modules.referee.iface.Referee.RefereePositions;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.CategoryArenaWrapper;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.Surface;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.MultiSelector;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.FormatManager;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;

/**
 * The item and selection hooks required by StructuredViewer are left empty. All real work happens
 * in show(), refresh() and the listeners, which read and write Setting objects taken from the
 * content provider.
 */
public class SettingsViewer extends StructuredViewer {

    /**
     * Supplies the rows listed by the size combo through an EntityProvider; the rows are the
     * capability view entries whose feature is 'Size'.
     */
    private static final Query getSizes = new Query(SettingsViewer.class, 0, "SELECT * FROM public.entityView_capabilities WHERE feature ='Size'");
    /**
     * Supplies the surface combo's rows, the capability view entries whose feature is 'Surface',
     * listed after the SURFACE_NOT_MATTER entry.
     */
    private static final Query getSurfaces = new Query(SettingsViewer.class, 1, "SELECT * FROM public.entityView_capabilities WHERE feature ='Surface'");

    /**
     * An extra first entry in the surface combo. Listeners test for it by reference identity,
     * which works because getFirst hands out this same constant. Choosing it stores an empty
     * string, and refresh selects it again whenever the surface setting has no value.
     */
    private static final String SURFACE_NOT_MATTER = "Spelar ingen roll";

    /**
     * The root control, returned by getControl(); it holds the column grid as its scrolled
     * content.
     */
    private ScrolledComposite sc;
    private ComboViewer sizeViewer;
    private ComboViewer roundCountViewer;
    /**
     * Holds one Text in same-length mode, or one Text per stage in different-length mode.
     * setSameMatchLength replaces the whole array each time it runs.
     */
    private Text[] matchLength;
    private Text pauseLength;
    private Text pointsWin, pointsTie, pointsLoose, pointsSmallWin, pointsSmallLoss;
    private Button winByPeriods, winByGoals;
    private Button bronzeMatch;

    private MultiSelector resultOrder;
    private ColumnGrid column;
    private ComboViewer vsCountViewer;
    private ComboViewer periodCountViewer;
    private Button simpleGoals;
    private Button advancedGoals;
    private MultiSelector conflicts;
    private Button cluster;
    private Button spread;
    private Button ranking;
    private Button lexi;
    private Button random;
    private Button round;
    private Button division;
    private Button sm;
    private Button hideTableResults;
    private Button hideMatchResults;

    /**
     * Holds one child ColumnGrid per period. Its child count is how updatePeriodControls knows how
     * many period rows already exist.
     */
    private ColumnGrid periodSettingsGrid;
    /**
     * periodTypesViewers, periodGoalStrategyViewers and periodLengthRows are parallel lists
     * indexed by period number. They grow and shrink together with the children of
     * periodSettingsGrid.
     */
    private List<ComboViewer> periodTypesViewers = new ArrayList<ComboViewer>();
    /**
     * Rows are stage groups (one in same-length mode, three otherwise) and columns are periods. It
     * is cleared and refilled by updatePeriodLengthControls and read by
     * updatePeriodLengthSettings.
     */
    private Matrix<Text> periodLengthTexts = new Matrix<Text>();
    private List<RowGrid> periodLengthRows = new ArrayList<RowGrid>();
    private List<ComboViewer> periodGoalStrategyViewers = new ArrayList<ComboViewer>();
    private Group pointsGroup;
    private Group sortGroup;
    private Group dealerGroup;
    private Group templateGroup;
    private MultiSelector capabilities;
    private ComboViewer surfaceViewer;
    private MultiSelector refereePositions;
    private ColumnGrid matchLenghtColumn;
    private Button sameMatchLengthButton;
    private Button differentMatchLengthButton;
    private Text nightRest;
    private Text groupRest;
    private Text maxGroupRest;
    private Text playoffRest;
    private Text interStageRest;
    private Text playoffJitter;
    private Text playoffJitterSameDay;
    private Text latestGameTime;
    private CheckboxCombo tabuArenas;
    /**
     * Set by setCategory and read each time a tabu-arena checkbox changes, so the check listener
     * always works on the most recently set category.
     */
    private Category category;
    private Button oneArena;

    /**
     * Creates only the scrolled composite and its column with no spacing. No setting groups exist
     * until show() or showDateSetting() adds them.
     */
    public SettingsViewer(Composite parent, int type) {
        sc = new ScrolledComposite(parent, type);
        column = new ColumnGrid(sc, 0);
        column.removeSpacing();
        sc.setContent(column);
    }

    /**
     * Not cached: each call asks the current content provider again, so listeners always write to
     * the Setting the provider returns at that moment. It takes element 0 of the array returned
     * for the key; a null element is what every caller treats as "setting not applicable".
     */
    private Setting getSetting(Settings key) {
        IStructuredContentProvider p = (IStructuredContentProvider) getContentProvider();
        Setting setting = (Setting) p.getElements(key)[0];
        return setting;
    }

    /**
     * Adds a group with one radio button per date format group. Each button's label is today's
     * date rendered with that group's "simple" pattern, so the user picks a format by example.
     * Selecting a button registers that format group with the subcup's cup.
     */
    public void showDateSetting(final SubCup subcup) {
        Group group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Utseende på datum:"));
        ColumnGrid grid = group.createBody(ColumnGrid.class, 0);
        for (final FormatManager.FormatGroup g : FormatManager.getGroups("date")) {
            final Button b = grid.createControl(Button.class, SWT.RADIO, false);
            b.setText(" " + new SimpleDateFormat(g.getFormat("simple")).format(new Date()));
            // Pre-selects the radio whose format group reports itself as already chosen for this
            // cup.
            if (g.isSelected(subcup.getCup()))
                b.setSelection(true);
            b.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // SWT sends a selection event to the radio being turned off as well as to the
                    // one being turned on, so only the button that is now selected records its
                    // group.
                    if (b.getSelection())
                        g.select(subcup.getCup());
                }
            });
        }
        // A text-less label added after the group's controls; the same trailing label closes every
        // group built in this class.
        grid.createControl(Label.class, 0, false);
    }

    private Edition edition;
    private SubCup subcup;

    /**
     * Stores edition and subcup for later use by setSameMatchLength, the tabu-arena listener and
     * setCategory. It then creates every group in a fixed order and hides each group whose key is
     * absent from s. Hidden groups are still built, so refresh() can set every field without null
     * checks. For example, show(e, sub, Settings.winBy) makes both the win-rule group and the
     * goal-information group visible, since both are keyed on winBy.
     */
    public void show(Edition edition, SubCup subcup, Settings... s) {
        this.edition = edition;
        this.subcup = subcup;
        List<Settings> sl = Arrays.asList(s);

        Group group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Storlek och underlag på matchplan:"));
        // A single key, arenaSize, controls visibility for both the size combo and the surface
        // combo.
        group.setVisible(sl.contains(Settings.arenaSize));
        ColumnGrid groupGrid = group.createBody(ColumnGrid.class, 0);

        InputGrid ig = groupGrid.createControl(InputGrid.class, 0, false);
        sizeViewer = ig.createInputViewer(T.T("Typ av plan:"), ComboViewer.class, SWT.READ_ONLY);
        sizeViewer.setContentProvider(new EntityProvider<Size>(Size.class, getSizes));
        sizeViewer.setLabelProvider(new NameableLabelProvider("<'name'>", sizeViewer));
        // A placeholder input. Calling setInput is what makes a JFace viewer ask its content
        // provider for elements.
        sizeViewer.setInput(new Object());

        sizeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // An empty selection yields null from getFirstElement; the guard skips storing in
                // that case.
                Size s = (Size) ((IStructuredSelection) sizeViewer.getSelection()).getFirstElement();
                if (s != null)
                    getSetting(Settings.arenaSize).set(s.getId());
            }
        });

        surfaceViewer = ig.createInputViewer(T.T("Kräver underlag:"), ComboViewer.class, SWT.READ_ONLY);
        // Wraps the surface entity provider so the SURFACE_NOT_MATTER string comes first in the
        // list, ahead of the queried surfaces.
        surfaceViewer.setContentProvider(new ExtraItemProvider(new EntityProvider<Size>(Size.class, getSurfaces)) {
            public Object[] getFirst() {
                return new Object[] { SURFACE_NOT_MATTER };
            }
        });
        surfaceViewer.setLabelProvider(new NameableLabelProvider("<'name'>", surfaceViewer));
        surfaceViewer.setInput(new Object());

        // Lets the dropdown show up to 100 entries before it scrolls.
        surfaceViewer.getCombo().setVisibleItemCount(100);

        surfaceViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                Object o = ((IStructuredSelection) surfaceViewer.getSelection()).getFirstElement();
                if (o != null) {
                    // Reference comparison against the sentinel constant. Every other element is a
                    // Surface whose id becomes the stored value.
                    if (o == SURFACE_NOT_MATTER)
                        getSetting(Settings.arenaSurface).set("");
                    else {
                        Surface s = (Surface) o;
                        getSetting(Settings.arenaSurface).set(s.getId());
                    }
                }
            }
        });
        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, true);
        group.setText(T.T("Krav på spelplanen:"));
        group.setVisible(sl.contains(Settings.capabilities));
        groupGrid = group.createBody(ColumnGrid.class, 0);

        capabilities = groupGrid.createControl(MultiSelector.class, 0, false);
        // Only these two features can be chosen. The chosen subset is stored as
        // capabilities.getString() and restored in refresh() through parseString.
        capabilities.setContent(new Object[] { Feature.Glue, Feature.Grandstand });
        capabilities.setLabelProvider(new LabelProvider() {
            public String getText(Object confl) {
                // Converting through valueOf("" + confl) accepts either a Feature constant or its
                // name string, since both print as the constant name.
                return translate(Feature.valueOf("" + confl));
            }
        });
        capabilities.setListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                getSetting(Settings.capabilities).set(capabilities.getString());
            }
        });

        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Rund och gruppinställningar:"));
        // A group keyed on roundCount that also holds the bronze-match checkbox and the
        // meeting-count combo.
        group.setVisible(sl.contains(Settings.roundCount));
        ColumnGrid cg = group.createBody(ColumnGrid.class, 0);
        cg.removeMargins();

        bronzeMatch = cg.createControl(Button.class, SWT.CHECK, false);
        bronzeMatch.setText(T.T("Slutspel har bronsmatch"));
        ((GridData) bronzeMatch.getLayoutData()).horizontalIndent = 6;
        ((GridData) bronzeMatch.getLayoutData()).verticalIndent = 6;
        bronzeMatch.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Stored as 1 or 0; refresh() reads it back with isTrue().
                getSetting(Settings.bronzeMatch).set(bronzeMatch.getSelection() ? 1 : 0);
            }

        });

        ig = cg.createControl(InputGrid.class, 0, false);
        roundCountViewer = ig.createInputViewer(T.T("Antal rundor:"), ComboViewer.class, SWT.READ_ONLY);
        roundCountViewer.setContentProvider(new NumberContentProvider());
        roundCountViewer.setLabelProvider(new RoundCountLabelProvider());
        // NumberContentProvider receives the bounds pair 0 and 20 as its input. The chosen number
        // is stored as its decimal string.
        roundCountViewer.setInput(new Object[] { 0, 20 });
        roundCountViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                Object o = ((IStructuredSelection) roundCountViewer.getSelection()).getFirstElement();
                if (o != null)
                    getSetting(Settings.roundCount).set("" + o);
            }
        });

        vsCountViewer = ig.createInputViewer(T.T("Antal möten:"), ComboViewer.class, SWT.READ_ONLY);
        vsCountViewer.setContentProvider(new NumberContentProvider());
        // The meeting-count combo uses bounds 1 and 20 and the viewer's default labels.
        vsCountViewer.setInput(new Object[] { 1, 20 });
        vsCountViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                Object o = ((IStructuredSelection) vsCountViewer.getSelection()).getFirstElement();
                if (o != null)
                    getSetting(Settings.vscount).set("" + o);
            }
        });

        cg.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Matcher:"));
        group.setVisible(sl.contains(Settings.matchLength));
        groupGrid = group.createBody(ColumnGrid.class, 0);

        ig = groupGrid.createControl(InputGrid.class, 0, false);

        RowGrid rg = ig.createInputControl(T.T("Matchlängd:"), RowGrid.class, 0);
        rg.removeMargins();
        rg.removeSpacing();
        // This radio and the next one switch between one shared match length and one length per
        // stage. Each listener acts only when its own button becomes selected, because SWT
        // notifies both radios.
        sameMatchLengthButton = rg.createControl(Button.class, SWT.RADIO, false);
        sameMatchLengthButton.setText(T.T("Samma eller "));
        sameMatchLengthButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (sameMatchLengthButton.getSelection())
                    setSameMatchLength(true);
            }
        });
        differentMatchLengthButton = rg.createControl(Button.class, SWT.RADIO, false);
        differentMatchLengthButton.setText(T.T("olika matchlängd i olika stadier"));
        differentMatchLengthButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (differentMatchLengthButton.getSelection())
                    setSameMatchLength(false);
            }
        });
        // A container with an empty label; setSameMatchLength clears it and refills it with one
        // Text or several.
        matchLenghtColumn = ig.createInputControl("", ColumnGrid.class, 0);
        matchLenghtColumn.removeMargins();

        pauseLength = ig.createInputControl(T.T("Paus mellan matcher:"), Text.class, SWT.BORDER);
        // The update override stores the field's raw text as the pause length.
        pauseLength.addModifyListener(new ModifyTextListener(pauseLength, 0) {
            public void update(String text) {
                getSetting(Settings.pauseLength).set(text);
            }
        });

        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Schemaläggning:"));
        // The scheduling group is keyed on nightRest. The playoff timing group and the arena group
        // further down use the same key, so all three appear or hide together.
        group.setVisible(sl.contains(Settings.nightRest));
        groupGrid = group.createBody(ColumnGrid.class, 0);

        ig = groupGrid.createControl(InputGrid.class, 0, false);

        nightRest = ig.createInputControl(T.T("Minsta nattvila:"), Text.class, SWT.BORDER);
        nightRest.addModifyListener(new ModifyTextListener(nightRest, 0) {
            public void update(String text) {
                getSetting(Settings.nightRest).set(text);
            }
        });

        groupRest = ig.createInputControl(T.T("Minsta vila i gruppspel:"), Text.class, SWT.BORDER);
        groupRest.addModifyListener(new ModifyTextListener(groupRest, 0) {
            public void update(String text) {
                getSetting(Settings.groupRest).set(text);
            }
        });

        maxGroupRest = ig.createInputControl(T.T("Längsta vila i gruppspel:"), Text.class, SWT.BORDER);
        maxGroupRest.addModifyListener(new ModifyTextListener(maxGroupRest, 0) {
            public void update(String text) {
                getSetting(Settings.maxGroupRest).set(text);
            }
        });

        playoffRest = ig.createInputControl(T.T("Minsta vila i slutspel:"), Text.class, SWT.BORDER);
        playoffRest.addModifyListener(new ModifyTextListener(playoffRest, 0) {
            public void update(String text) {
                getSetting(Settings.playoffRest).set(text);
            }
        });

        interStageRest = ig.createInputControl(T.T("Minsta vila mellan grsp och slsp:"), Text.class, SWT.BORDER);
        interStageRest.addModifyListener(new ModifyTextListener(interStageRest, 0) {
            public void update(String text) {
                getSetting(Settings.interStageRest).set(text);
            }
        });

        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Tidsskillnad mellan slutspelsmatcher som möts i trädet:"));
        group.setVisible(sl.contains(Settings.nightRest));
        groupGrid = group.createBody(ColumnGrid.class, 0);

        ig = groupGrid.createControl(InputGrid.class, 0, false);

        playoffJitterSameDay = ig.createInputControl(T.T("Nästa match är samma dag:"), Text.class, SWT.BORDER);
        playoffJitterSameDay.addModifyListener(new ModifyTextListener(playoffJitterSameDay, 0) {
            public void update(String text) {
                getSetting(Settings.playoffJitterSameDay).set(text);
            }
        });

        playoffJitter = ig.createInputControl(T.T("Nästa match är en annan dag:"), Text.class, SWT.BORDER);
        playoffJitter.addModifyListener(new ModifyTextListener(playoffJitter, 0) {
            public void update(String text) {
                getSetting(Settings.playoffJitter).set(text);
            }
        });

        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Senaste speltid för klass:"));
        group.setVisible(sl.contains(Settings.latestMatchtime));
        groupGrid = group.createBody(ColumnGrid.class, 0);

        ig = groupGrid.createControl(InputGrid.class, 0, false);

        latestGameTime = ig.createInputControl(T.T("Senaste speltid (hh:mm):"), Text.class, SWT.BORDER);
        // The mask listener limits what can be typed. The modify listener stores a value only once
        // the text is a complete hh:mm, so partial input such as "1" leaves the setting untouched.
        latestGameTime.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
        latestGameTime.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                String text = latestGameTime.getText();
                if (text.matches("\\d\\d:\\d\\d")) {
                    // Midnight is stored as the end of the day: "00:00" is rewritten to "24:00"
                    // before Util.parseTime, so it is not read as the start of the day.
                    if (text.matches("00:00"))
                        text = "24:00";
                    getSetting(Settings.latestMatchtime).set(Util.parseTime(text));
                }
            }
        });

        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Spelplatser:"));
        group.setVisible(sl.contains(Settings.nightRest));
        groupGrid = group.createBody(ColumnGrid.class, 0);

        ig = groupGrid.createControl(InputGrid.class, 0, false);

        // A checkbox combo of arenas the category should avoid. Its input and checked items are
        // loaded by setCategory, not here.
        tabuArenas = ig.createInputViewer(T.T("Spela inte här:"), CheckboxCombo.class, SWT.BORDER | SWT.READ_ONLY);
        tabuArenas.setContentProvider(new ListContentProvider());
        tabuArenas.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider(
                "<*'arena_simple'*>", tabuArenas, edition, subcup)));
        tabuArenas.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Builds a fresh wrapper on every check change from the current category, edition
                // and subcup. A checked arena is added to the category's tabu list and an
                // unchecked one is removed, so each click takes effect at once.
                CategoryArenaWrapper caw = new CategoryArenaWrapper(category, edition, subcup);
                if (event.getChecked())
                    caw.addTabuArena((Arena) event.getElement());
                else
                    caw.removeTabuArena((Arena) event.getElement());
            }
        });

        // Stored as 1 or 0; refresh() restores it with isTrue().
        oneArena = ig.createInputControl("", Button.class, SWT.CHECK);
        oneArena.setText(T.T("Ett lags matcher under en dag spelas på samma plan"));
        oneArena.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                getSetting(Settings.oneArenaForTeams).set(oneArena.getSelection() ? 1 : 0);
            }
        });
        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Visa inte resultat?"));
        group.setVisible(sl.contains(Settings.hideTableResults));
        cg = group.createBody(ColumnGrid.class, 0);
        hideTableResults = cg.createControl(Button.class, SWT.CHECK, false);
        hideTableResults.setText(T.T("Visa inga grupptabeller"));
        hideTableResults.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                getSetting(Settings.hideTableResults).set(hideTableResults.getSelection() ? 1 : 0);
            }
        });
        hideMatchResults = cg.createControl(Button.class, SWT.CHECK, false);
        hideMatchResults.setText(T.T("Visa inga matchresultat"));
        hideMatchResults.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                getSetting(Settings.hideMatchResults).set(hideMatchResults.getSelection() ? 1 : 0);
            }
        });
        cg.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Man vinner en match om man:"));
        group.setVisible(sl.contains(Settings.winBy));
        cg = group.createBody(ColumnGrid.class, 0);

        // These radios store "goals" or "periods". refresh() treats any stored value other than
        // "goals" as periods.
        winByGoals = cg.createControl(Button.class, SWT.RADIO, false);
        winByGoals.setText(T.T("Gör flest mål (Fotboll, Handboll)"));
        winByGoals.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (winByGoals.getSelection())
                    getSetting(Settings.winBy).set("goals");
            }
        });
        winByPeriods = cg.createControl(Button.class, SWT.RADIO, false);
        winByPeriods.setText(T.T("Vinner flest perioder (Volleyboll, Tennis)"));
        winByPeriods.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (winByPeriods.getSelection())
                    getSetting(Settings.winBy).set("periods");
            }
        });
        cg.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Perioder:"));
        group.setVisible(sl.contains(Settings.periodcount));
        cg = group.createBody(ColumnGrid.class, 0);

        ig = cg.createControl(InputGrid.class, 0, false);
        // The number of periods chosen here decides how many period rows updatePeriodControls
        // builds.
        periodCountViewer = ig.createInputViewer(T.T("Antal perioder per match:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
        periodCountViewer.setContentProvider(new NumberContentProvider());
        periodCountViewer.setLabelProvider(new RoundCountLabelProvider());
        periodCountViewer.setInput(new Object[] { 0, 8 });
        periodCountViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                Object o = ((IStructuredSelection) periodCountViewer.getSelection()).getFirstElement();
                if (o != null)
                    getSetting(Settings.periodcount).set("" + o);
                // The order of these calls matters. The count is stored first, because
                // updatePeriodControls reads it when it adds or disposes period rows.
                // updatePeriodSettings then rewrites the types and strategies for the new count.
                // The length fields are rebuilt in same or different mode depending on whether
                // matchLength contains a comma, and then written back. For example, going from 2
                // to 3 periods adds a third row with default selections and stores three types.
                updatePeriodControls();
                updatePeriodSettings();
                updatePeriodLengthControls(getSetting(Settings.matchLength) == null
                        || !getSetting(Settings.matchLength).get().contains(","));
                updatePeriodLengthSettings();
                // Re-lays out the column because period rows were created or disposed.
                column.layout();
            }
        });
        // The parent of the per-period ColumnGrids; its child count is compared with the period
        // count on every update.
        periodSettingsGrid = cg.createControl(ColumnGrid.class, 0, false);
        periodSettingsGrid.removeMargins();
        periodSettingsGrid.removeSpacing();
        cg.createControl(Label.class, 0, false);

        pointsGroup = column.createControl(Group.class, 0, false);
        pointsGroup.setText(T.T("Poäng:"));
        // The points group is keyed on pointsWin and holds five text fields, one per points
        // setting.
        pointsGroup.setVisible(sl.contains(Settings.pointsWin));
        groupGrid = pointsGroup.createBody(ColumnGrid.class, 0);

        ig = groupGrid.createControl(InputGrid.class, 0, false);
        pointsWin = ig.createInputControl(T.T("Poäng för vinst:"), Text.class, SWT.BORDER);
        pointsWin.addModifyListener(new ModifyTextListener(pointsWin, 0) {
            public void update(String text) {
                getSetting(Settings.pointsWin).set(text);
            }
        });

        pointsSmallWin = ig.createInputControl(T.T("... efter förlängning:"), Text.class, SWT.BORDER);
        pointsSmallWin.addModifyListener(new ModifyTextListener(pointsSmallWin, 0) {
            public void update(String text) {
                getSetting(Settings.pointsSmallWin).set(text);
            }
        });

        pointsTie = ig.createInputControl(T.T("Poäng för oavgjort:"), Text.class, SWT.BORDER);
        pointsTie.addModifyListener(new ModifyTextListener(pointsTie, 0) {
            public void update(String text) {
                getSetting(Settings.pointsTie).set(text);
            }
        });

        pointsLoose = ig.createInputControl(T.T("Poäng för förlust:"), Text.class, SWT.BORDER);
        pointsLoose.addModifyListener(new ModifyTextListener(pointsLoose, 0) {
            public void update(String text) {
                // The pointsLoose field reads and writes the pointsLoss key.
                getSetting(Settings.pointsLoss).set(text);
            }
        });

        pointsSmallLoss = ig.createInputControl(T.T("... efter förlängning:"), Text.class, SWT.BORDER);
        pointsSmallLoss.addModifyListener(new ModifyTextListener(pointsSmallLoss, 0) {
            public void update(String text) {
                getSetting(Settings.pointsSmallLoss).set(text);
            }
        });

        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Målinformation:"));
        // The goal-information group shares the winBy key with the win-rule group, so both are
        // shown together.
        group.setVisible(sl.contains(Settings.winBy));
        cg = group.createBody(ColumnGrid.class, 0);

        simpleGoals = cg.createControl(Button.class, SWT.RADIO, false);
        simpleGoals.setText(T.T("Bara totalsumman för varje match eller period"));
        simpleGoals.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (simpleGoals.getSelection())
                    getSetting(Settings.individualGoals).set(false);
            }
        });
        advancedGoals = cg.createControl(Button.class, SWT.RADIO, false);
        advancedGoals.setText(T.T("Mata in tidpunkt och/eller spelare för varje mål"));
        advancedGoals.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (advancedGoals.getSelection())
                    getSetting(Settings.individualGoals).set(true);
            }
        });

        cg.createControl(Label.class, 0, false);

        sortGroup = column.createControl(Group.class, 0, true);
        sortGroup.setText(T.T("Sortera resultat enligt:"));
        sortGroup.setVisible(sl.contains(Settings.resultOrder));
        groupGrid = sortGroup.createBody(ColumnGrid.class, 0);

        // An ordered multi-selector with up and down controls; the list order is part of the
        // stored string. refresh() restores it through setInput with a strictly parsed
        // ResultOrders list, not through parseString.
        resultOrder = groupGrid.createControl(MultiSelector.class, SWT.UP | SWT.DOWN, false);
        resultOrder.setContent(ResultOrders.values());
        resultOrder.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                return translate((ResultOrders) element);
            }
        });
        resultOrder.setListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                getSetting(Settings.resultOrder).set(resultOrder.getString());
            }
        });

        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, true);
        group.setText(T.T("Konflikter som bör undvikas:"));
        group.setVisible(sl.contains(Settings.conflicts));
        groupGrid = group.createBody(ColumnGrid.class, 0);

        conflicts = groupGrid.createControl(MultiSelector.class, SWT.UP | SWT.DOWN, false);
        // Lists every Conflicts constant. The selection is saved with getString() and restored
        // with parseString().
        conflicts.setContent(Conflicts.values());
        conflicts.setLabelProvider(new LabelProvider() {
            public String getText(Object confl) {
                return translate(Conflicts.valueOf("" + confl));
            }
        });
        conflicts.setListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                getSetting(Settings.conflicts).set(conflicts.getString());
            }
        });
        groupGrid.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, true);
        group.setText(T.T("Domarpositioner:"));
        group.setVisible(sl.contains(Settings.refereePositions));
        groupGrid = group.createBody(ColumnGrid.class, 0);

        refereePositions = groupGrid.createControl(MultiSelector.class, SWT.UP | SWT.DOWN, false);
        // Lists every RefereePositions constant, stored and restored the same way as conflicts.
        refereePositions.setContent(RefereePositions.values());
        refereePositions.setLabelProvider(new LabelProvider() {
            public String getText(Object confl) {
                return translate(RefereePositions.valueOf("" + confl));
            }
        });
        refereePositions.setListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                getSetting(Settings.refereePositions).set(refereePositions.getString());
            }
        });
        groupGrid.createControl(Label.class, 0, false);

        dealerGroup = column.createControl(Group.class, 0, false);
        dealerGroup.setText(T.T("Hur skall lagen delas ut?"));
        // Stores "Cluster" or "Spread". refresh() selects cluster for any value other than
        // "Spread".
        dealerGroup.setVisible(sl.contains(Settings.dealer));
        cg = dealerGroup.createBody(ColumnGrid.class, 0);

        cluster = cg.createControl(Button.class, SWT.RADIO, false);
        cluster.setText(T.T("Lägg de bästa lagen i den första gruppen osv."));
        cluster.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (cluster.getSelection())
                    getSetting(Settings.dealer).set("Cluster");
            }
        });
        spread = cg.createControl(Button.class, SWT.RADIO, false);
        spread.setText(T.T("Lika många bra lag i alla grupper"));
        spread.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (spread.getSelection())
                    getSetting(Settings.dealer).set("Spread");
            }
        });
        cg.createControl(Label.class, 0, false);

        group = column.createControl(Group.class, 0, false);
        group.setText(T.T("Hur skall lagen sorteras?"));
        // Stores "Ranking", "Lexicographic" or "Random". refresh() falls back to the alphabetical
        // radio for anything that is not "Ranking" or "Random".
        group.setVisible(sl.contains(Settings.sortOrder));
        cg = group.createBody(ColumnGrid.class, 0);

        ranking = cg.createControl(Button.class, SWT.RADIO, false);
        ranking.setText(T.T("Sortera lagen efter deras ranking"));
        ranking.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (ranking.getSelection())
                    getSetting(Settings.sortOrder).set("Ranking");
            }
        });
        lexi = cg.createControl(Button.class, SWT.RADIO, false);
        lexi.setText(T.T("Sortera lagen i bokstavsordning"));
        lexi.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (lexi.getSelection())
                    getSetting(Settings.sortOrder).set("Lexicographic");
            }
        });
        random = cg.createControl(Button.class, SWT.RADIO, false);
        random.setText(T.T("Sortera lagen i slumpvis ordning"));
        random.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (random.getSelection())
                    getSetting(Settings.sortOrder).set("Random");
            }
        });
        cg.createControl(Label.class, 0, false);

        templateGroup = column.createControl(Group.class, 0, false);
        templateGroup.setText(T.T("Vilken typ av spelordning skall användas"));
        templateGroup.setVisible(sl.contains(Settings.roundTemplate));
        cg = templateGroup.createBody(ColumnGrid.class, 0);

        // These radios store the toString() of a RoundTemplates constant. refresh() selects
        // division for any value other than Round or SM.
        round = cg.createControl(Button.class, SWT.RADIO, false);
        round.setText(T.T("LUGI Motion (Sprid ut lagen i varje runda)"));
        round.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (round.getSelection())
                    getSetting(Settings.roundTemplate).set(RoundTemplates.Round.toString());
            }
        });
        division = cg.createControl(Button.class, SWT.RADIO, false);
        division.setText(T.T("Automatisk (Sprid ut lagen över hela spelordningen)"));
        division.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (division.getSelection())
                    getSetting(Settings.roundTemplate).set(RoundTemplates.Division.toString());
            }
        });
        sm = cg.createControl(Button.class, SWT.RADIO, false);
        sm.setText(T.T("SM-slutspel Handboll (Special)"));
        sm.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (sm.getSelection())
                    getSetting(Settings.roundTemplate).set(RoundTemplates.SM.toString());
            }
        });
        cg.createControl(Label.class, 0, false);
        // Packs and lays out the column once, after all groups exist, so the scrolled content gets
        // its full size.
        column.pack();
        column.layout();
    }

    /**
     * Shows each result order by the enum's own description text.
     */
    private String translate(ResultOrders orderSpec) {
        return orderSpec.description();
    }

    /**
     * Maps the five known conflict kinds to display labels; any other constant falls back to its
     * enum name.
     */
    private String translate(Conflicts conflict) {
        if (conflict == Conflicts.Club)
            return T.T("Klubb/Förening");
        else if (conflict == Conflicts.City)
            return T.T("Stad");
        else if (conflict == Conflicts.Country)
            return T.T("Land");
        else if (conflict == Conflicts.Shirtcolor)
            return T.T("Tröjfärg");
        else if (conflict == Conflicts.Shirtcolor2)
            return T.T("Reservtröjfärg");
        else
            return conflict.toString();
    }

    /**
     * Gives display labels for the two features offered in the capability selector; any other
     * feature shows its enum name.
     */
    private String translate(Feature feature) {
        if (feature == Feature.Grandstand)
            return T.T("Planen måste ha läktare");
        else if (feature == Feature.Glue)
            return T.T("Planen tillåter bollklister");
        else
            return feature.toString();
    }

    /**
     * Shows each referee position by the enum's short description.
     */
    private String translate(RefereePositions position) {
        return position.shortDescription();
    }

    /**
     * Rebuilds the match-length fields in the chosen mode and stores the result. Same mode keeps
     * only the first comma-separated value, so "30,25,40" becomes "30". Different mode makes one
     * field per stage and pads missing values with the last one. With three stages, "30" becomes
     * "30,30,30" and "30,25" becomes "30,25,25". It also rebuilds the period length fields to
     * match the mode.
     */
    private void setSameMatchLength(boolean same) {
        // The stages reachable from the edition's initial stage set the number of per-stage
        // fields. This needs the edition stored by show().
        Set<Stage> stages = new Transitions(edition.getInitialStage()).getAllTargets();
        // Both radios are set here because refresh() also calls this method, and there no click
        // has updated them.
        sameMatchLengthButton.setSelection(same);
        differentMatchLengthButton.setSelection(!same);
        // With no setting the value is "", and splitting it gives one empty element, so values[0]
        // always exists.
        String value = getSetting(Settings.matchLength) == null ? "" : getSetting(Settings.matchLength).get();
        String[] values = value.split(",");
        if (same) {
            matchLenghtColumn.clear();
            InputGrid ig = matchLenghtColumn.createControl(InputGrid.class, 0, false);
            matchLength = new Text[1];
            matchLength[0] = ig.createInputControl(T.T("Matchlängd"), Text.class, SWT.BORDER);
            matchLength[0].setText(values[0]);
            matchLength[0].addModifyListener(new ModifyTextListener(matchLength[0], 0) {
                public void update(String text) {
                    getSetting(Settings.matchLength).set(text);
                }
            });
            // The collapsed single value is written back only when the key applies.
            if (getSetting(Settings.matchLength) != null)
                getSetting(Settings.matchLength).set(values[0]);
        } else {
            matchLenghtColumn.clear();
            matchLength = new Text[stages.size()];
            String string = "";
            int i = -1;
            for (Stage stage : stages) {
                i++;
                InputGrid ig = matchLenghtColumn.createControl(InputGrid.class, 0, false);
                matchLength[i] = ig.createInputControl(stage.getName().get("name"), Text.class, SWT.BORDER);
                // Stages beyond the stored list reuse the last stored value.
                matchLength[i].setText(i >= values.length ? values[values.length - 1] : values[i]);
                // Any edit rebuilds the full comma list from every field, in stage iteration
                // order. The inner i shadows the outer loop index.
                matchLength[i].addModifyListener(new ModifyTextListener(matchLength[i], 0) {
                    public void update(String text) {
                        String string = "";
                        for (int i = 0; i < matchLength.length; i++)
                            string += matchLength[i].getText() + ",";
                        // Drops the trailing comma the loop appends after each value.
                        string = string.substring(0, string.length() - 1);
                        getSetting(Settings.matchLength).set(string);
                    }
                });
                string += matchLength[i].getText() + ",";
            }
            // Drops the trailing comma left after the last stage's value.
            string = string.substring(0, string.length() - 1);
            if (getSetting(Settings.matchLength) != null)
                getSetting(Settings.matchLength).set(string);
        }
        // Lays out the column, the scrolled composite, the match-length container and their
        // parents. This gives the newly created Text fields sizes and positions inside the
        // scrolled area.
        column.layout();
        sc.layout();
        column.layout();
        matchLenghtColumn.getParent().layout();
        matchLenghtColumn.layout();
        sc.layout();
        sc.getParent().layout();
        // Keeps the period length grid in step with the match-length mode: one row when same,
        // three rows when different.
        updatePeriodLengthControls(same);
    }

    /**
     * Walks every key in a fixed order. A null setting disables its widgets; otherwise the widgets
     * are enabled and loaded. Period rows are rebuilt before match length, because
     * setSameMatchLength rebuilds the length fields inside the period rows that
     * updatePeriodControls creates.
     */
    @Override
    public void refresh() {
        Setting setting = getSetting(Settings.arenaSize);
        if (setting == null)
            sizeViewer.getControl().setEnabled(false);
        else {
            sizeViewer.getControl().setEnabled(true);
            // If no Size entity matches the stored id, ViewerHandler.select chooses a default
            // entry instead.
            Size s = (Size) SizeImpl.SQL.getEntity(setting.getInt());
            if (s == null)
                ViewerHandler.select(sizeViewer);
            else
                sizeViewer.setSelection(new StructuredSelection(s));
        }

        setting = getSetting(Settings.arenaSurface);
        if (setting == null)
            surfaceViewer.getControl().setEnabled(false);
        else {
            surfaceViewer.getControl().setEnabled(true);
            // A setting with no value is shown as the SURFACE_NOT_MATTER entry, the same value the
            // listener stores as "".
            if (!setting.hasValue())
                surfaceViewer.setSelection(new StructuredSelection(SURFACE_NOT_MATTER));
            else {
                Surface su = (Surface) CapabilityImpl.SQL.getEntity(setting.getInt());
                surfaceViewer.setSelection(new StructuredSelection(su));
            }

        }

        setting = getSetting(Settings.roundCount);
        if (setting == null)
            roundCountViewer.getControl().setEnabled(false);
        else {
            roundCountViewer.getControl().setEnabled(true);
            roundCountViewer.setSelection(new StructuredSelection(setting.getInt()));
        }

        setting = getSetting(Settings.vscount);
        if (setting == null)
            vsCountViewer.getControl().setEnabled(false);
        else {
            vsCountViewer.setSelection(new StructuredSelection(setting.getInt()));
            vsCountViewer.getControl().setEnabled(true);
        }

        setting = getSetting(Settings.bronzeMatch);
        if (setting == null)
            bronzeMatch.setEnabled(false);
        else {
            bronzeMatch.setEnabled(true);
            bronzeMatch.setSelection(setting.isTrue());
        }

        setting = getSetting(Settings.periodcount);
        if (setting == null)
            periodCountViewer.getControl().setEnabled(false);
        else {
            periodCountViewer.getControl().setEnabled(true);
            periodCountViewer.setSelection(new StructuredSelection(setting.getInt()));
        }
        // Runs even when periodcount is null; in that case the count is treated as 0 and all
        // period rows are removed.
        updatePeriodControls();

        setting = getSetting(Settings.matchLength);
        if (setting == null) {
            // Builds same-length mode so that matchLength[0] exists, then disables it and both
            // radios.
            setSameMatchLength(true);
            matchLength[0].setEnabled(false);
            sameMatchLengthButton.setEnabled(false);
            differentMatchLengthButton.setEnabled(false);
        } else {
            sameMatchLengthButton.setEnabled(true);
            differentMatchLengthButton.setEnabled(true);
            String value = setting.get();
            // A comma in the stored value means per-stage lengths. The fields filled by
            // setSameMatchLength are then set again from the split values.
            if (value.contains(",")) {
                setSameMatchLength(false);
                String[] values = value.split(",");
                for (int i = 0; i < values.length; i++) {
                    matchLength[i].setText(values[i]);
                }
            } else {
                setSameMatchLength(true);
                matchLength[0].setText(value);
            }
        }

        setting = getSetting(Settings.pauseLength);
        if (setting == null)
            pauseLength.setEnabled(false);
        else {
            pauseLength.setEnabled(true);
            // Pause length is shown through getInt(), while the rest fields that follow show the
            // raw stored text.
            pauseLength.setText("" + setting.getInt());
        }

        setting = getSetting(Settings.nightRest);
        if (setting == null)
            nightRest.setEnabled(false);
        else {
            nightRest.setEnabled(true);
            nightRest.setText("" + setting.get());
        }

        setting = getSetting(Settings.groupRest);
        if (setting == null)
            groupRest.setEnabled(false);
        else {
            groupRest.setEnabled(true);
            groupRest.setText("" + setting.get());
        }

        setting = getSetting(Settings.maxGroupRest);
        if (setting == null)
            maxGroupRest.setEnabled(false);
        else {
            maxGroupRest.setEnabled(true);
            maxGroupRest.setText("" + setting.get());
        }

        setting = getSetting(Settings.playoffRest);
        if (setting == null)
            playoffRest.setEnabled(false);
        else {
            playoffRest.setEnabled(true);
            playoffRest.setText("" + setting.get());
        }

        setting = getSetting(Settings.interStageRest);
        if (setting == null)
            interStageRest.setEnabled(false);
        else {
            interStageRest.setEnabled(true);
            interStageRest.setText("" + setting.get());
        }

        setting = getSetting(Settings.playoffJitter);
        if (setting == null)
            playoffJitter.setEnabled(false);
        else {
            playoffJitter.setEnabled(true);
            playoffJitter.setText("" + setting.get());
        }

        setting = getSetting(Settings.playoffJitterSameDay);
        if (setting == null)
            playoffJitterSameDay.setEnabled(false);
        else {
            playoffJitterSameDay.setEnabled(true);
            playoffJitterSameDay.setText("" + setting.get());
        }

        setting = getSetting(Settings.latestMatchtime);
        if (setting == null)
            latestGameTime.setEnabled(false);
        else {
            latestGameTime.setEnabled(true);
            // The stored minute-style value is turned back into text through Util.toInt and
            // Util.formatTime, the reverse of parsing in the modify listener.
            latestGameTime.setText("" + Util.formatTime(Util.toInt(setting.get())));
        }

        setting = getSetting(Settings.pointsLoss);
        if (setting == null)
            pointsLoose.setEnabled(false);
        else {
            pointsLoose.setEnabled(true);
            pointsLoose.setText(setting.get());
        }

        setting = getSetting(Settings.pointsTie);
        if (setting == null)
            pointsTie.setEnabled(false);
        else {
            pointsTie.setEnabled(true);
            pointsTie.setText(setting.get());
        }

        setting = getSetting(Settings.pointsWin);
        if (setting == null)
            pointsWin.setEnabled(false);
        else {
            pointsWin.setEnabled(true);
            pointsWin.setText(setting.get());
        }

        setting = getSetting(Settings.pointsSmallWin);
        if (setting == null)
            pointsSmallWin.setEnabled(false);
        else {
            pointsSmallWin.setEnabled(true);
            pointsSmallWin.setText(setting.get());
        }

        setting = getSetting(Settings.pointsSmallLoss);
        if (setting == null)
            pointsSmallLoss.setEnabled(false);
        else {
            pointsSmallLoss.setEnabled(true);
            pointsSmallLoss.setText(setting.get());
        }

        setting = getSetting(Settings.hideMatchResults);
        if (setting == null)
            hideMatchResults.setEnabled(false);
        else {
            hideMatchResults.setEnabled(true);
            hideMatchResults.setSelection(setting.isTrue());
        }

        setting = getSetting(Settings.hideTableResults);
        if (setting == null)
            hideTableResults.setEnabled(false);
        else {
            hideTableResults.setEnabled(true);
            hideTableResults.setSelection(setting.isTrue());
        }

        setting = getSetting(Settings.oneArenaForTeams);
        if (setting == null)
            oneArena.setEnabled(false);
        else {
            oneArena.setEnabled(true);
            oneArena.setSelection(setting.isTrue());
        }

        setting = getSetting(Settings.winBy);
        if (setting == null) {
            winByGoals.setEnabled(false);
            winByPeriods.setEnabled(false);
        } else {
            winByGoals.setEnabled(true);
            winByPeriods.setEnabled(true);
            // Only an exact "goals" selects the goals radio.
            if (setting.get().equals("goals")) {
                winByGoals.setSelection(true);
                winByPeriods.setSelection(false);
            } else {
                winByGoals.setSelection(false);
                winByPeriods.setSelection(true);
            }
        }

        setting = getSetting(Settings.dealer);
        if (setting == null) {
            spread.setEnabled(false);
            cluster.setEnabled(false);
        } else {
            spread.setEnabled(true);
            cluster.setEnabled(true);
            if ("Spread".equals(setting.get())) {
                spread.setSelection(true);
                cluster.setSelection(false);
            } else {
                spread.setSelection(false);
                cluster.setSelection(true);
            }
        }

        setting = getSetting(Settings.sortOrder);
        if (setting == null) {
            ranking.setEnabled(false);
            lexi.setEnabled(false);
            random.setEnabled(false);
        } else {
            ranking.setEnabled(true);
            lexi.setEnabled(true);
            random.setEnabled(true);
            if ("Ranking".equals(setting.get())) {
                ranking.setSelection(true);
                lexi.setSelection(false);
                random.setSelection(false);
            } else if ("Random".equals(setting.get())) {
                ranking.setSelection(false);
                random.setSelection(true);
                lexi.setSelection(false);
            } else {
                ranking.setSelection(false);
                random.setSelection(false);
                lexi.setSelection(true);
            }
        }

        setting = getSetting(Settings.roundTemplate);
        if (setting == null) {
            round.setEnabled(false);
            division.setEnabled(false);
            sm.setEnabled(false);
        } else {
            round.setEnabled(true);
            division.setEnabled(true);
            sm.setEnabled(true);
            if (RoundTemplates.Round.toString().equals(setting.get())) {
                round.setSelection(true);
                division.setSelection(false);
                sm.setSelection(false);
            } else if (RoundTemplates.SM.toString().equals(setting.get())) {
                round.setSelection(false);
                sm.setSelection(true);
                division.setSelection(false);
            } else {
                sm.setSelection(false);
                round.setSelection(false);
                division.setSelection(true);
            }
        }

        setting = getSetting(Settings.individualGoals);
        if (setting == null) {
            advancedGoals.setEnabled(false);
            simpleGoals.setEnabled(false);
        } else {
            advancedGoals.setEnabled(true);
            simpleGoals.setEnabled(true);
            advancedGoals.setSelection(getSetting(Settings.individualGoals).isTrue());
            simpleGoals.setSelection(!getSetting(Settings.individualGoals).isTrue());
        }

        setting = getSetting(Settings.resultOrder);
        if (setting == null)
            resultOrder.setEnabled(false);
        else {
            resultOrder.setEnabled(true);
            // Rebuilds the ordered list from the stored string with a strict enum parse, keeping
            // the user's order.
            resultOrder.setInput(Util.toEnumListStrict(setting.get(), ResultOrders.class));
        }

        setting = getSetting(Settings.conflicts);
        if (setting == null)
            conflicts.setEnabled(false);
        else {
            conflicts.setEnabled(true);
            // The three multi-selectors below restore their checked subset from the stored string.
            conflicts.parseString(setting.get());
        }

        setting = getSetting(Settings.capabilities);
        if (setting == null)
            capabilities.setEnabled(false);
        else {
            capabilities.setEnabled(true);
            capabilities.parseString(setting.get());
        }

        setting = getSetting(Settings.refereePositions);
        if (setting == null)
            refereePositions.setEnabled(false);
        else {
            refereePositions.setEnabled(true);
            refereePositions.parseString(setting.get());
        }

    }

    /**
     * Stores the category for the tabu-arena listener. The arena list is loaded only when the
     * combo is visible; SWT's isVisible is false if the control or any ancestor is hidden, as when
     * show() hid the arena group. A null category empties and disables the combo. Otherwise the
     * combo lists the edition's arenas of the current arena size and checks the category's
     * existing tabu arenas, so the arenaSize setting must exist.
     */
    public void setCategory(LocalCategory category) {
        this.category = category;
        if (tabuArenas.getControl().isVisible()) {
            if (category == null) {
                tabuArenas.setInput(new ArrayList<Arena>());
                tabuArenas.setEnabled(false);
            } else {
                Setting setting = getSetting(Settings.arenaSize);
                Size size = (Size) SizeImpl.SQL.getEntity(setting.getInt());
                CategoryArenaWrapper caw = new CategoryArenaWrapper(category, edition, subcup);
                List<Arena> arenas = ArenaImpl.getAllByEditionAndSize(edition, size);
                tabuArenas.setInput(arenas);
                tabuArenas.setCheckedElements(caw.getCategoryTabuArenas().toArray());
                tabuArenas.setEnabled(true);
            }
        }
    }

    /**
     * This viewer has no per-element items, so lookups find no widget.
     */
    @Override
    protected Widget doFindInputItem(Object element) {
        return null;
    }

    @Override
    protected Widget doFindItem(Object element) {
        return null;
    }

    @Override
    protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
    }

    /**
     * No element selection is tracked.
     */
    @Override
    protected List getSelectionFromWidget() {
        return null;
    }

    @Override
    protected void internalRefresh(Object element) {
    }

    @Override
    public void reveal(Object element) {
    }

    @Override
    protected void setSelectionToWidget(List selection, boolean reveal) {
    }

    /**
     * The scrolled composite made in the constructor is the control other code embeds.
     */
    @Override
    public Control getControl() {
        return sc;
    }

    /**
     * Writes the period types and goal strategies only when all three period keys apply. Each
     * viewer's selection is appended as ",value" and the leading comma is then removed, so
     * position i in the stored string matches period i. With no period rows both settings become
     * "".
     */
    private void updatePeriodSettings() {
        String types = "";
        String strategies = "";
        if (getSetting(Settings.periodcount) != null && getSetting(Settings.periodTypes) != null && getSetting(Settings.periodGoalStrategies) != null) {
            for (int i = 0; i < periodTypesViewers.size(); i++) {
                PeriodTypes type = (PeriodTypes) GUI.getSelection(periodTypesViewers.get(i));
                PeriodGoalStrategies strategy = (PeriodGoalStrategies) GUI.getSelection(periodGoalStrategyViewers.get(i));
                types += "," + type;
                strategies += "," + strategy;
            }
            getSetting(Settings.periodTypes).set(types.isEmpty() ? "" : types.substring(1));
            getSetting(Settings.periodGoalStrategies).set(strategies.isEmpty() ? "" : strategies.substring(1));
        }
    }

    /**
     * Joins period lengths with commas inside a row and separates stage rows with semicolons. Each
     * text passes through Util.toInt. One row of two periods gives "20,20"; three rows give, for
     * example, "20,20;15,15;10,10". The value is written only when the periodLengths key applies.
     */
    private void updatePeriodLengthSettings() {
        String lengths = "";
        for (int i = 0; i < periodLengthTexts.rows(); i++) {
            String _lengths = "";
            for (int j = 0; j < periodLengthTexts.columns(i); j++) {
                _lengths += "," + Util.toInt(periodLengthTexts.get(i, j).getText());
            }
            _lengths = _lengths.isEmpty() ? "" : _lengths.substring(1);
            lengths += ";" + _lengths;
        }
        if (getSetting(Settings.periodLengths) != null)
            getSetting(Settings.periodLengths).set(lengths.isEmpty() ? "" : lengths.substring(1));
    }

    /**
     * Brings the per-period rows up to the stored period count, sets each row's combos from the
     * stored types and strategies, and disposes any rows past the count. The parallel lists stay
     * the same size as the grid's children. If any of the three period keys is null, count stays
     * 0, so the types array, still null, is never read and every row is removed.
     */
    private void updatePeriodControls() {
        int count = 0;
        String[] types = null;
        String[] strategies = null;
        if (getSetting(Settings.periodcount) != null && getSetting(Settings.periodTypes) != null && getSetting(Settings.periodGoalStrategies) != null) {
            count = getSetting(Settings.periodcount).getInt();
            types = Util.coalesce(getSetting(Settings.periodTypes).get(), "").split(",");
            strategies = Util.coalesce(getSetting(Settings.periodGoalStrategies).get(), "").split(",");
        }
        for (int i = 0; i < count; i++) {
            // A row is created only for periods beyond those already present, so existing rows
            // keep their widgets and listeners.
            if (i >= periodSettingsGrid.getChildren().length) {
                ColumnGrid cg = periodSettingsGrid.createControl(ColumnGrid.class, 0, false);
                RowGrid rg = cg.createControl(RowGrid.class, 0, false);
                rg.removeMargins();
                CLabel label = rg.createControl(CLabel.class, 0, false);
                label.setText(T.T("Period X:", i + 1));
                GUI.setSmall(label);
                ComboViewer cv = rg.createViewer(ComboViewer.class, SWT.READ_ONLY, true);
                GUI.setSmall(cv.getControl());
                periodTypesViewers.add(cv);
                cv.setContentProvider(new ArrayContentProvider());
                cv.setLabelProvider(new EnumLabelProvider(T.T("Period/Halvlek"), T.T("Förlänging"), T.T("Straffar"), T.T("Shootout")));
                cv.setInput(PeriodTypes.values());
                // Any change of type or strategy in any row rewrites both stored lists.
                cv.addSelectionChangedListener(new SelectionChangedListener<PeriodTypes>() {
                    @Override
                    public void selectionChanged(PeriodTypes object) {
                        updatePeriodSettings();
                    }
                });

                cv = rg.createViewer(ComboViewer.class, SWT.READ_ONLY, true);
                GUI.setSmall(cv.getControl());
                periodGoalStrategyViewers.add(cv);
                cv.setContentProvider(new ArrayContentProvider());
                cv.setLabelProvider(new EnumLabelProvider("Alla mål räknas", "Inga mål räknas", "Ett mål per period", "Shootout"));
                cv.setInput(PeriodGoalStrategies.values());
                cv.addSelectionChangedListener(new SelectionChangedListener<PeriodGoalStrategies>() {
                    @Override
                    public void selectionChanged(PeriodGoalStrategies object) {
                        updatePeriodSettings();
                    }
                });
                // The second line of each period row has a hidden period label in its first cell,
                // then a time label. rg2 is the container that updatePeriodLengthControls fills
                // with length fields.
                rg = cg.createControl(RowGrid.class, 0, false);
                rg.removeMargins();
                label = rg.createControl(CLabel.class, 0, false);
                label.setText("Period " + (i + 1) + ":");
                GUI.setSmall(label);
                label.setVisible(false);
                label = rg.createControl(CLabel.class, 0, false);
                label.setText("Tid (min):");
                GUI.setSmall(label);
                RowGrid rg2 = rg.createControl(RowGrid.class, 0, false);
                rg2.removeMargins();
                periodLengthRows.add(rg2);
            }
            // A stored non-empty type at index i is used together with the strategy at the same
            // index. A period with no stored type gets default selections. With stored types for
            // two periods and a count of 3, the third period takes the defaults.
            if (i < types.length && !types[i].isEmpty()) {
                periodTypesViewers.get(i).setSelection(new StructuredSelection(PeriodTypes.valueOf(types[i])));
                periodGoalStrategyViewers.get(i).setSelection(new StructuredSelection(PeriodGoalStrategies.valueOf(strategies[i])));
            } else {
                ViewerHandler.select(periodTypesViewers.get(i));
                ViewerHandler.select(periodGoalStrategyViewers.get(i));
            }

        }
        // The child count is captured before the loop because each dispose shrinks getChildren().
        // Index count is always disposed because later children shift down. With 5 children and a
        // count of 2, the loop runs three times, each time disposing child 2 and removing entry 2
        // from each list.
        int stop = periodSettingsGrid.getChildren().length;
        for (int i = count; i < stop; i++) {
            periodSettingsGrid.getChildren()[count].dispose();
            periodTypesViewers.remove(count);
            periodLengthRows.remove(count);
            periodLengthTexts.removeColumn(count);
            periodGoalStrategyViewers.remove(count);
        }
    }

    /**
     * Clears all length fields and recreates them inside each period's row container. The stored
     * string is split on both ',' and ';' into one flat array. Same mode makes one field per
     * period from lengths[i], or lengths[0] when the array is short. Different mode makes three
     * fields per period from lengths[i + j*n], falling back to lengths[i] and then lengths[0]. For
     * example, with n=2 and stored "20,20;15,15", the third row repeats 20,20.
     */
    public void updatePeriodLengthControls(boolean sameMatchLength) {
        periodLengthTexts.clear();
        for (RowGrid rg : periodLengthRows) {
            rg.clear();
        }
        if (getSetting(Settings.periodLengths) != null) {
            // On an empty setting the split gives one empty element, so lengths[0] is always a
            // valid fallback.
            String lengths[] = Util.coalesce(getSetting(Settings.periodLengths).get(), "").split("(,|;)");

            if (sameMatchLength) {
                periodLengthTexts.addRow();
                for (int i = 0; i < periodLengthRows.size(); i++) {
                    RowGrid rg = periodLengthRows.get(i);
                    Text text = rg.createControl(Text.class, SWT.BORDER, true, 36);
                    GUI.setSmall(text);
                    periodLengthTexts.add(0, text);
                    text.setText(i < lengths.length ? lengths[i] : lengths[0]);
                    // The setting is saved on focus loss, not on every keystroke, so it updates
                    // when the user leaves a field.
                    text.addFocusListener(new FocusAdapter() {
                        public void focusLost(FocusEvent event) {
                            updatePeriodLengthSettings();
                        }
                    });
                }
            } else {
                periodLengthTexts.addRow();
                periodLengthTexts.addRow();
                periodLengthTexts.addRow();
                for (int i = 0; i < periodLengthRows.size(); i++) {
                    RowGrid rg = periodLengthRows.get(i);
                    for (int j = 0; j < 3; j++) {
                        Text text = rg.createControl(Text.class, SWT.BORDER, true, 36);
                        GUI.setSmall(text);
                        periodLengthTexts.add(j, text);
                        if (j * periodLengthRows.size() + i < lengths.length)
                            text.setText(lengths[i + j * periodLengthRows.size()]);
                        else if (i < lengths.length)
                            text.setText(lengths[i]);
                        else
                            text.setText(lengths[0]);

                        text.addFocusListener(new FocusAdapter() {
                            public void focusLost(FocusEvent event) {
                                updatePeriodLengthSettings();
                            }
                        });
                    }
                }
            }
            // Writes back what the fields now show, so values filled in by the fallbacks become
            // the stored setting.
            updatePeriodLengthSettings();
        } else { // Period length is not defined
            // Without a periodLengths setting, each period shows one disabled placeholder text. No
            // matrix entries are added, so nothing from these fields is ever stored.
            for (int i = 0; i < periodLengthRows.size(); i++) {
                RowGrid rg = periodLengthRows.get(i);
                Text text = rg.createControl(Text.class, SWT.BORDER, true, 36);
                GUI.setSmall(text);
                text.setText(T.T("Skiljer sig mellan klasserna"));
                text.setEnabled(false);
            }
        }
    }

    /**
     * Returns true for any sport.
     */
    public boolean valid(Sport sport) {
        return true;
    }

    /**
     * Edits are already written through Setting.set as the user makes them; this returns true
     * without touching the subcup.
     */
    public boolean save(SubCup subcup) {
        return true;
    }
}
