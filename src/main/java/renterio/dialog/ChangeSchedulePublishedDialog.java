/*
 * Builds a dialog that switches publication of one subcup's schedule on or off and can narrow it
 * to chosen play days and to chosen category/stage pairs. The dialog then writes those choices
 * back to the edition, its days and its categories. createDialogArea first loads the currently
 * published state into selectedDays and selectedStages, then builds the widgets. Each listener
 * updates those collections or the publish flags and then calls refreshEnabled, validate or both.
 * runTask applies the flags and collections and then queues the tournament and its matches on
 * ApiPoller.
 */
package renterio.dialog;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.ProgressListener;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.web.api.ApiPoller;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

/**
 * Dialog to decide if the scheduling is published.
 */
public class ChangeSchedulePublishedDialog extends ActionTitleAreaDialog {
  private Button publishAllDaysButton;
  private Button publishSingleDayButton;
  private CheckboxCombo singleDayCombo;
  private Button publishAllStagesButton;
  private Button publishButton;
  /**
   * These flags mirror the master checkbox and the two radio groups, and runTask reads them.
   * publish starts from the edition's status tag, while publishAllDays and publishAllStages start
   * from whether every day or every stage is already selected.
   */
  private boolean publish;
  private boolean publishAllDays;
  private boolean publishAllStages;

  private Edition edition;
  private SubCup subcup;
  private Button publishSingleStageButton;
  private Composite stageGrid;
  /**
   * Holds the stages to publish for each category. It is seeded from each category's published
   * stages, filled with every stage when none were published, and then edited by the grid
   * checkboxes and the per-column links.
   */
  private HashListMap<Category, Stage> selectedStages = new HashListMap<Category, Stage>();
  private List<EditionDay> selectedDays = new ArrayList<EditionDay>();
  /**
   * Holds every grid checkbox of a stage column, so that column's link can tick or clear all of
   * them together.
   */
  private HashListMap<Stage, Button> buttons = new HashListMap<Stage, Button>();
  private List<EditionDay> days;
  private List<LocalCategory> categories;
  private Set<Stage> stages;

  public ChangeSchedulePublishedDialog(Edition edition, SubCup subcup) {
    this.edition = edition;
    this.subcup = subcup;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    createTopSeparator(parent);

    // All distinct stages
    stages = edition.getInitialStage().getTransition().getAllTargets();
    // Only these lot categories get rows in the grid, and runTask writes only to them.
    categories = TournamentImpl.get(edition, subcup).getLotCategories();
    boolean allStagesChecked = true;
    boolean noStagesChecked = true;
    for (LocalCategory c : categories) {
      List<Stage> published = c.getSchedulePublishedStages();
      // A category that lacks any stage clears allStagesChecked, and a category with any published
      // stage clears noStagesChecked. For example, categories publishing {A,B} and {} with stages
      // {A,B} leave both flags false.
      if (!published.containsAll(stages))
        allStagesChecked = false;
      if (!published.isEmpty())
        noStagesChecked = false;
      selectedStages.put(c, published);
    }

    // If no stages selected - mark all of them.
    if (noStagesChecked) {
      // When nothing was published yet, every stage is ticked for every category and the
      // all-stages radio is chosen, so turning publishing on defaults to everything.
      allStagesChecked = true;
      for (Category c : selectedStages.keySet()) {
        selectedStages.addAll(c, stages);
      }
    }

    publishAllStages = allStagesChecked;

    // Days
    days = edition.getPlayDays();
    // Keeps the days already flagged as published. An empty result is replaced with all days,
    // which makes the all-days radio start selected.
    selectedDays = Util.filter(days, new Predicate<EditionDay>() {
      @Override
      public boolean apply(EditionDay in) {
        return in.isSchedulePublished();
      }
    });
    // If none is selected, all are.
    if (selectedDays.isEmpty())
      selectedDays.addAll(days);

    // Only this line sets publishAllDays to true initially; otherwise it stays false until a day
    // radio changes it.
    if (selectedDays.containsAll(this.days))
      publishAllDays = true;

    ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
    body.setLayoutData(getBodyGridData());

    RowGrid rg = body.createControl(RowGrid.class, SWT.NONE, false);
    rg.setMargin(13);
    // Publishing the schedule?
    publishButton = rg.createControl(Button.class, SWT.CHECK, false);
    publishButton.setText(T.T("Publicera schemat"));
    // The initial publish state is read from the Scheduling_published tag of this edition and
    // subcup.
    publish = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Scheduling_published);
    publishButton.setSelection(publish);
    publishButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        publish = publishButton.getSelection();
        refreshEnabled();
        validate();
      }
    });
    rg.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));

    Group g = body.createControl(Group.class, SWT.NONE, false);
    g.setHeaderText(T.T("Publicera per dag"));
    g.setVisible(!edition.getEditionDays().isEmpty());
    ColumnGrid cg = g.createBody(ColumnGrid.class, SWT.NONE);

    rg = cg.createControl(RowGrid.class, SWT.NONE, false);
    rg.removeMargins();
    rg.removeSpacing();
    publishAllDaysButton = rg.createControl(Button.class, SWT.RADIO, false);
    publishAllDaysButton.setText(T.T("Publicera matcher oberoende av dag"));
    publishAllDaysButton.setSelection(selectedDays.containsAll(days));
    publishAllDaysButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The two day radios sit in separate RowGrids. Each listener therefore sets the other
        // radio itself to keep them exclusive, and publishAllDays then follows the all-days radio.
        publishSingleDayButton.setSelection(!publishAllDaysButton.getSelection());
        publishAllDays = publishAllDaysButton.getSelection();
        refreshEnabled();
        validate();
      }
    });
    rg = cg.createControl(RowGrid.class, SWT.NONE, false);
    rg.removeMargins();
    rg.removeSpacing();
    publishSingleDayButton = rg.createControl(Button.class, SWT.RADIO, false);
    publishSingleDayButton.setText("Publicera bara matcher som spelas: ");
    publishSingleDayButton.setSelection(!selectedDays.containsAll(days));
    publishSingleDayButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        publishAllDaysButton.setSelection(!publishSingleDayButton.getSelection());
        publishAllDays = publishAllDaysButton.getSelection();
        refreshEnabled();
        validate();
      }
    });

    singleDayCombo = rg.createViewer(CheckboxCombo.class, SWT.BORDER, true);
    singleDayCombo.setContentProvider(new ListContentProvider());
    singleDayCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("den <'day'>/<'month'>", singleDayCombo), singleDayCombo, T.T("under alla dagar")));
    singleDayCombo.setInput(days);
    // The combo's checked items start equal to selectedDays, and the listener adds or removes each
    // day as it is ticked or unticked.
    singleDayCombo.setCheckedElements(selectedDays.toArray());
    singleDayCombo.addCheckStateListener(new ICheckStateListener() {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        if (event.getChecked())
          selectedDays.add((EditionDay) event.getElement());
        else
          selectedDays.remove((EditionDay) event.getElement());
        validate();
      }
    });

    // Stage and categories:
    g = body.createControl(Group.class, SWT.NONE, false);
    g.setHeaderText(T.T("Publicera per klass/stadie"));
    cg = g.createBody(ColumnGrid.class, SWT.NONE);
    cg.setSpacing(10);

    // Both stage radios share the parent cg, so SWT keeps them mutually exclusive without the
    // manual toggling the day radios need.
    publishAllStagesButton = cg.createControl(Button.class, SWT.RADIO, false);
    publishAllStagesButton.setText(T.T("Publicera matcher oberoende av klass och stadie"));
    publishAllStagesButton.setSelection(allStagesChecked);
    publishAllStagesButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        publishAllStages = publishAllStagesButton.getSelection();
        refreshEnabled();
        validate();
      }
    });

    publishSingleStageButton = cg.createControl(Button.class, SWT.RADIO, false);
    publishSingleStageButton.setText(T.T("Publicera följande klasser/stadier:"));
    publishSingleStageButton.setSelection(!allStagesChecked);
    publishSingleStageButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Both stage listeners read the all-stages radio, so publishAllStages is correct whichever
        // of the two buttons fires.
        publishAllStages = publishAllStagesButton.getSelection();
        refreshEnabled();
        validate();
      }
    });

    ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
    stageGrid = new Composite(sc, SWT.NONE);
    sc.setContent(stageGrid);
    // The grid has one column for the category name plus one column per stage. Its rows are the
    // stage names, then a row of select-all links, then one row per category. The "Klass" label
    // spans two rows so the link row lines up under the stage names.
    GridLayout layout = new GridLayout(stages.size() + 1, false);
    layout.verticalSpacing = 0;
    stageGrid.setLayout(layout);

    CLabel label = new CLabel(stageGrid, SWT.NONE);
    label.setText(T.T("Klass"));
    GridData data = new GridData();
    data.verticalSpan = 2;
    data.verticalAlignment = SWT.CENTER;
    label.setLayoutData(data);
    for (final Stage stage : stages) {
      new CLabel(stageGrid, SWT.NONE).setText(stage.getName().get("name"));
    }
    for (final Stage stage : stages) {
      Hyperlink link = new Hyperlink(stageGrid, SWT.NONE);
      GUI.setSmall(link);
      GUI.makeLinky(link);
      link.setText("Välj alla");
      data = new GridData();
      data.horizontalAlignment = SWT.CENTER;
      link.setLayoutData(data);
      link.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          // Each link toggles its whole column. If selectedStages.allContains reports the stage,
          // the stage is removed through removeFromAll and every checkbox in that column is
          // cleared. Otherwise it is added through addToAll and every checkbox is ticked.
          if (selectedStages.allContains(stage)) {
            selectedStages.removeFromAll(stage);
            for (Button b : buttons.get(stage))
              b.setSelection(false);
          } else {
            selectedStages.addToAll(stage);
            for (Button b : buttons.get(stage))
              b.setSelection(true);
          }
          validate();
        }
      });
    }
    for (final Category category : categories) {
      new CLabel(stageGrid, SWT.NONE).setText(category.getNameString());
      for (final Stage stage : stages) {
        final Button b = new Button(stageGrid, SWT.CHECK);
        buttons.add(stage, b);
        data = new GridData();
        data.horizontalAlignment = SWT.CENTER;
        b.setLayoutData(data);
        // Each checkbox starts from its category's entry in selectedStages. Ticking or unticking
        // it adds or removes just that one category/stage pair.
        b.setSelection(selectedStages.get(category).contains(stage));
        b.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            if (b.getSelection())
              selectedStages.add(category, stage);
            else
              selectedStages.remove(category, stage);
            validate();
          }
        });
      }
    }

    // Runs once every widget exists, because it touches all the radios, the combo and every child
    // of stageGrid.
    refreshEnabled();

    getShell().setText(T.T("Konfigurera vad som är publicerat"));
    setTitle(T.T("Konfigurera vad som är publicerat"));
    cg.layout();
    sc.update();
    return cg;
  }

  /**
   * With the master checkbox off, every day and stage control is disabled. With it on, all radios
   * are enabled, while the stage grid and the day combo are enabled only when their "single" radio
   * is selected.
   */
  private void refreshEnabled() {
    if (publishButton.getSelection()) {
      publishAllDaysButton.setEnabled(true);
      publishSingleDayButton.setEnabled(true);
      publishAllStagesButton.setEnabled(true);
      publishSingleStageButton.setEnabled(true);
      setStageGridEnabled(publishSingleStageButton.getSelection());
      singleDayCombo.setEnabled(publishSingleDayButton.getSelection());
    } else {
      publishAllDaysButton.setEnabled(false);
      publishSingleDayButton.setEnabled(false);
      publishAllStagesButton.setEnabled(false);
      publishSingleStageButton.setEnabled(false);
      setStageGridEnabled(false);
      singleDayCombo.setEnabled(false);
    }
  }

  /**
   * Labels are greyed by a gray foreground and restored with a null foreground. Links and
   * checkboxes are disabled through setEnabled.
   */
  private void setStageGridEnabled(boolean enabled) {
    for (Control c : stageGrid.getChildren()) {
      if (c instanceof CLabel) {
        if (enabled)
          GUI.setForeground(c, null);
        else
          GUI.setForeground(c, GUI.SWTColor(SWT.COLOR_GRAY));
      }
      if (c instanceof Hyperlink)
        c.setEnabled(enabled);
      if (c instanceof Button)
        c.setEnabled(enabled);
    }
  }

  @Override
  protected boolean doPrepare(int index) {
    // Only action index 0 is accepted.
    if (index == 0)
      return true;
    return false;
  }

  @Override
  protected void init() {
    getShell().layout();
  }

  /**
   * Checks the day choice first and the stage choice second, and the first failure sets the error
   * and disables button 0. For example, choosing the single-day radio and unticking every day
   * shows the day error. With publishing off, the dialog is always valid.
   */
  protected void validate() {
    if (publishButton.getSelection()) {
      if (selectedDays.isEmpty() && publishSingleDayButton.getSelection()) {
        setErrorMessage(T.T("Om du inte vill publicera någon dag alls gör du det genom att klicka ur 'Publicera schemat'."));
        getButton(0).setEnabled(false);
      } else {
        if (selectedStages.flatValues().isEmpty() && publishSingleStageButton.getSelection()) {
          setErrorMessage(T.T("Om du inte vill publicera något stadie alls gör du det genom att klicka ur 'Publicera schemat'."));
          getButton(0).setEnabled(false);
        } else {
          setErrorMessage(null);
          getButton(0).setEnabled(true);
        }
      }
    } else {
      setErrorMessage(null);
      getButton(0).setEnabled(true);
    }
  }

  @Override
  protected void runTask(ProgressListener pl, int index) {
    // Publishing adds both the Scheduling_published and the Lot_published tag. Unpublishing
    // removes only Scheduling_published and leaves Lot_published unchanged.
    if (publish) {
      edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Scheduling_published);
      edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Lot_published);
    } else
      edition.untagEditionStatus(subcup, Edition.EditionStatusTags.Scheduling_published);

    // Add or remove those days
    for (EditionDay day : days) {
      // Days are written even when publish is false. publishAllDays marks every day as published;
      // otherwise each day follows its membership in selectedDays.
      if (selectedDays.contains(day) || publishAllDays)
        day.setSchedulePublished(true);
      else
        day.setSchedulePublished(false);
    }

    // Categories and stages
    for (LocalCategory category : categories)
      if (publishAllStages) {
        // With all stages chosen, every category gets the full stage set as both
        // schedule-published and lot-published, and the per-category selection is ignored.
        category.setSchedulePublished(stages);
        category.setLotPublished(stages);
      }
      else {
        category.setSchedulePublished(selectedStages.get(category));
        category.setLotPublished(selectedStages.get(category));
      }

    // Runs after every write, so both queued items see the new flags.
    ApiPoller.queueApiTournament(edition, subcup);
    ApiPoller.queueApiMatches(edition, subcup);
  }
}
