/*
 * Builds the referee form tab that edits import group fields, answers to the form's questions,
 * held licenses and per-day availability, and keeps its buttons in step with the current referee
 * post. Text and combo fields are bound through the viewer's post value manager under keyed
 * fields, while license and time buttons are handled here. License clicks run SetLicensesTask and
 * then call refresh on the form wrapper's sh. Time clicks go through setInterval, which writes
 * From and To on a time post. doRefresh rebuilds all button state from the post's non-removed time
 * and license posts, and a control registered on the TimeForm calls it on each refresh once a post
 * is set.
 */
package renterio.regman.manager.tabs.referee;

import common.T;
import common.Tuple;
import common.Util;
import common.Util.Converter;
import common.context.Context;
import common.task.Local;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.translation.TranslationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.referee.iface.License;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.iface.RefereeQuestion;
import modules.referee.iface.RefereeQuestion.RefereeQuestionOption;
import modules.referee.iface.RefereeQuestion.RefereeQuestionType;
import modules.referee.impl.LicenseImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Revision;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper.Intervals;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper.RefereeTimeFields;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.async.ASyncRunnable;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.content.posts.PostValueManager.PostValueKey;
import renterio.providers.content.posts.PostValueObjectCombo;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.PostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.regman.manager.viewers.RefereeFormPostViewer;
import renterio.verifiers.VerifyNumberListener;

public class RefereeFormOtherTab extends PostViewerTab {

  private RefereeFormPostViewer viewer;
  /**
   * Interval radio buttons of the time grid per play day; filled in createControl only when the
   * form has RefereeTimeTask, so it can stay empty.
   */
  private Map<EditionDay, Map<Intervals, Button>> timeButtons = new HashMap<>();
  /**
   * Button of each license, check box or radio, cleared and set again by doRefresh.
   */
  private Map<License, Button> licenseButtons = new HashMap<>();
  /**
   * The no-license radio of each non-empty position set; the empty set has none.
   */
  private Map<Set<RefereePositions>, Button> noLicenseButtons = new HashMap<>();

  /**
   * Non-removed time post per day, rebuilt by doRefresh; setInterval reuses the day's post from
   * here before creating a new one.
   */
  private Map<EditionDay, LocalRefereeTimePostWrapper> timePosts = new HashMap<>();

  public RefereeFormOtherTab(RefereeFormPostViewer viewer) {
    super(viewer, 0);
    this.viewer = viewer;
    setText(T.T("Licenser, tider och mer"));

    // Apart from attaching dispose listeners to the parent, this control only runs doRefresh when
    // the tab has a post; setPost is a no-op because doRefresh reads the tab's own post field.
    viewer.formWrapper.pwm.register(PostViewer.Forms.TimeForm,
        // Render this for every change
        new PostValueControl() {
          @Override
          public void setManager(PostValueManager pvm) { }

          @Override
          public void refresh() {
            if (post != null) {
              doRefresh();
            }
          }

          @Override
          public void refresh(boolean updateControl) {
            refresh();
          }

          @Override
          public void addControlDisposeListener(DisposeListener disposeListener) {
            getParent().addDisposeListener(disposeListener);
          }

          @Override
          public void setPost(PostValueManager.PostTemplate post) {}

        });
  }

  /**
   * Adds one license post to a referee post and removes others, marking each touched license post
   * APPROVED. The add runs first, and a license in remove equal to add is skipped, so callers may
   * pass a whole position set as remove. Example: set {A, B, C} with add B adds B and removes A
   * and C; add null with the same set removes all three.
   */
  @Local
  public static class SetLicensesTask extends Task {
    private static final long serialVersionUID = -1006375805742368340L;
    private License add;
    private Collection<License> remove;
    private LocalRefereePostWrapper lrpw;

    public SetLicensesTask(LocalRefereePostWrapper lrpw, License add, Collection<License> remove) {
      this.add = add;
      this.remove = remove;
      this.lrpw = lrpw;
    }

    @Override
    public TaskResult run(TaskListener listener) throws Exception {
      if (add != null) {
        LocalRefereeLicensePostWrapper lrlpw = lrpw.addLicensePost(add);
        lrlpw.setStatus(Revision.Status.APPROVED);
        lrlpw.manifest();
      }

      for (License l: remove) {
        if (!Util.equals(add, l)) {
          LocalRefereeLicensePostWrapper lrlpw = lrpw.removeLicensePost(l);
          // A null result means there was no license post to remove, so nothing is marked.
          if (lrlpw != null) {
            lrlpw.setStatus(Revision.Status.APPROVED);
            lrlpw.removeManifestation();
          }
        }
      }

      return null;
    }
  }

  /**
   * Builds the sections top to bottom in rootcg: group membership, question answers, licenses and,
   * only if the form has RefereeTimeTask, the time grid with notes.
   */
  @Override
  protected Control createControl(Composite parent) {
    ColumnGrid rootcg = new ColumnGrid(parent, SWT.NONE);
    rootcg.setMargin(24);
    rootcg.setSpacing(24);

    RowGrid rg = rootcg.createControl(RowGrid.class, SWT.NONE, false);
    ExpandableGroup group = rg.createControl(ExpandableGroup.class, SWT.NONE, true);
    group.setText(T.T("Grupptillhörighet"));

    InputGrid ig = group.createBody(InputGrid.class, SWT.NONE);
    ig.setSpacing(1);

    // Group stuff
    PostValueText text = ig.createInputControl(T.T("Grupp-ID:"), PostValueText.class, SWT.BORDER);
    viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
    text.setKey(LocalRefereeForm.LocalRefereeFields.ImportGroupId);

    text = ig.createInputControl(T.T("Domarnummer:"), PostValueText.class, SWT.BORDER);
    viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
    text.setKey(LocalRefereeForm.LocalRefereeFields.ImportId);

    // Club and district code appear only when the cup uses the referee register module; the
    // district code is shown read-only.
    if (Context.getContext().getCup().uses(Cup.Modules.refereeRegister)) {
      text = ig.createInputControl(T.T("Domarklubb:"), PostValueText.class, SWT.BORDER);
      viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
      text.setKey(LocalRefereeForm.LocalRefereeFields.Club);

      text = ig.createInputControl(T.T("Distrikt-kod:"), PostValueText.class, SWT.BORDER);
      viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
      text.setKey(LocalRefereeForm.LocalRefereeFields.DistrictCode);
      text.setEditable(false);
    }

    // The sub-referee checkbox exists only when the form includes SubRefereeTask and is bound
    // through its own PostValueControl, which reads the flag in setPost and writes it on each
    // click.
    if (viewer.formWrapper.getForm().getFormTasks().contains(LocalRefereeForm.RefereeFormTasks.SubRefereeTask)) {
      final Button canEditSubReferees = ig.createInputControl("", Button.class, SWT.CHECK);
      canEditSubReferees.setText(T.T("Får ange underdomare"));
      viewer.formWrapper.pwm.register(PostViewer.Forms.Main,  new PostValueControl() {
        // The template from the last setPost; the click listener casts its post to
        // LocalRefereePostWrapper.
        private PostValueManager.PostTemplate post;
        {
          canEditSubReferees.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
              ((LocalRefereePostWrapper)post.getPost()).canEditSubReferees().set(canEditSubReferees.getSelection());
            }
          });
        }
        @Override
        public void setPost(PostValueManager.PostTemplate post) {
          this.post = post;
          boolean b = ((LocalRefereePostWrapper)post.getPost()).canEditSubReferees().isTrue();
          canEditSubReferees.setSelection (b);
        }
        @Override
        public void setManager(PostValueManager pvm) { }
        @Override
        public void refresh() { }
        @Override
        public void refresh(boolean updateControl) { }
        @Override
        public void addControlDisposeListener(DisposeListener disposeListener) {
          canEditSubReferees.addDisposeListener(disposeListener);
        }
      });
    }

    // Then questions
    rg = rootcg.createControl(RowGrid.class, SWT.NONE, false);
    rg.removeMargins();
    group = rg.createControl(ExpandableGroup.class, SWT.NONE, true);
    group.setText(T.T("Svar på frågor"));

    ig = group.createBody(InputGrid.class, SWT.NONE);
    ig.setSpacing(1);
    Language lang = TranslationManager.getLanguage();
    List<RefereeQuestion> questions = viewer.formWrapper.getForm().getAllQuestions();
    // Each question gets a control by its type, all keyed by QuestionAnswer_ plus the question id
    // so answers to different questions stay apart.
    for (final RefereeQuestion question: questions) {
      if (question.getQuestionType() == RefereeQuestionType.yesno) {
        final PostValueObjectCombo yesnoCombo = ig.createInputControl(question.getQuestion(lang), PostValueObjectCombo.class, SWT.READ_ONLY);
        yesnoCombo.getCombo().setContentProvider(new ArrayContentProvider());
        yesnoCombo.getCombo().setLabelProvider(new StandardLabelProvider() {
          public String getText(Object o) {
            // The combo values are the strings "true" and "false"; the label parses them back to
            // show a translated yes or no.
            Boolean b = Boolean.parseBoolean((String) o);
            return (b) ? T.T("Ja") : T.T("Nej");
          }
        });
        yesnoCombo.getCombo().setInput(new String[] { "true", "false" });
        viewer.formWrapper.pwm.register(PostViewer.Forms.Main, yesnoCombo);
        yesnoCombo.setKey(LocalRefereeForm.LocalRefereeFields.QuestionAnswer_, "" + question.getId());

      } else if (question.getQuestionType() == RefereeQuestionType.choice) {
        final PostValueObjectCombo choiceCombo = ig.createInputControl(question.getQuestion(lang), PostValueObjectCombo.class, SWT.READ_ONLY);

        choiceCombo.getCombo().setContentProvider(new ListContentProvider());
        choiceCombo.getCombo().setLabelProvider(new StandardLabelProvider() {
          public String getText(Object o) {
            // Values are option ids; the label looks each up on the question and names it in the
            // language current when drawn, not the lang captured above.
            RefereeQuestionOption option = question.getOption((String)o);
            return option.getNameString(TranslationManager.getLanguage());
          }
        });

        // Only active options are offered as values.
        List<String> optionIds = new ArrayList<>();
        for (RefereeQuestionOption o: question.getActiveOptions()) {
          optionIds.add(o.id);
        }

        choiceCombo.getCombo().setInput(optionIds);
        viewer.formWrapper.pwm.register(PostViewer.Forms.Main, choiceCombo);
        choiceCombo.setKey(LocalRefereeForm.LocalRefereeFields.QuestionAnswer_, "" + question.getId());

      } else {
        text = ig.createInputControl(question.getQuestion(lang), PostValueText.class, SWT.BORDER);
        // Number questions differ only by a verify listener on input; every other type that is
        // neither yesno nor choice is a plain text field.
        if (question.getQuestionType() == RefereeQuestionType.number) {
          text.addVerifyListener(new VerifyNumberListener());
        }
        viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
        text.setKey(LocalRefereeForm.LocalRefereeFields.QuestionAnswer_, "" + question.getId());
      }
    }

    // Licenses
    group = rootcg.createControl(ExpandableGroup.class, SWT.NONE, true);
    group.setText(T.T("Licenser"));
    ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
    final Map<Set<RefereePositions>, Set<License>> licenses = LicenseImpl.getMappedLicenses(viewer.formWrapper.sh.getEdition(), viewer.formWrapper.sh.getSubCup());
    // One block per position set: the empty set lists independent licenses as check boxes, and any
    // other set lists its licenses as radios under a titled Group, followed by a no-license radio.
    for (final Set<RefereePositions> positions: licenses.keySet()) {
      Composite c = null;
      if (positions.isEmpty()) {
        c = cg.createControl(Composite.class, SWT.NONE, false);
        ((GridData)c.getLayoutData()).horizontalIndent = 15;
      } else {
        Group g = cg.createControl(Group.class, SWT.NONE, false);
        ((GridData)g.getLayoutData()).verticalIndent = 5;
        // The title joins the position descriptions with commas and a translated final separator,
        // then adds a colon.
        g.setText(Util.join(Util.convertList(positions, new Converter<RefereePositions, String>() {
          public String convert(RefereePositions s) {
            return s.description();
          }}), ", ", T.T(" och ")) + ":");
        c = g.createBody(Composite.class, SWT.NONE);
      }

      RowLayout layout = new RowLayout();
      layout.pack = true;
      layout.marginTop = 12;
      c.setLayout(layout);

      for (final License l: licenses.get(positions)) {
        final Button b = new Button(c, positions.isEmpty() ? SWT.CHECK : SWT.RADIO);
        // License names use the cup's default language, not the translation language used for the
        // questions.
        lang = viewer.formWrapper.sh.getCup().getDefaultLanguage();
        b.setText(
            EntityDescriptionWrapper.describe(
                l,
                EntityDescriptionContext.RefereeLicenseName).get(lang));
        b.setEnabled(true);
        licenseButtons.put(l, b);

        b.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            // Buttons exist before any post is loaded, so clicks without a post are ignored.
            if (post == null) {
              return; // no post active
            }

            LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper)post;
            // A check box adds or removes only its own license. For a radio, a selected one adds
            // its license and removes the rest of its set, and the else branch, reached when the
            // button's selection is false, removes the whole set.
            if (positions.isEmpty()) {
              if (b.getSelection()) {
                TaskManager.me().run(new SetLicensesTask(lrpw, l, Collections.<License>emptyList()));
              } else {
                TaskManager.me().run(new SetLicensesTask(lrpw, null, Collections.singletonList(l)));
              }
            } else if (b.getSelection()) {
              TaskManager.me().run(new SetLicensesTask(lrpw, l, licenses.get(positions)));
            } else {
              TaskManager.me().run(new SetLicensesTask(lrpw, null, licenses.get(positions)));
            }

            RefereeFormOtherTab.this.viewer.formWrapper.sh.refresh();
          }
        });
      }
      // Extra radio that clears every license of the set; doRefresh selects it when no license of
      // the set is held.
      if (!positions.isEmpty()) {
        final Button b = new Button(c, SWT.RADIO);
        b.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper)post;
            TaskManager.me().run(new SetLicensesTask(lrpw, null, licenses.get(positions)));
            RefereeFormOtherTab.this.viewer.formWrapper.sh.refresh();
          }
        });
        b.setText(T.T("Ingen licens för X", Util.join(Util.convertList(positions, new Converter<RefereePositions, String>() {
          public String convert(RefereePositions s) {
            return s.description();
          }}), ", ", T.T(" och "))));
        noLicenseButtons.put(positions, b);
      }
    }

    cg.layout();

    // Then the individual days
    rootcg.layout();

    rg = rootcg.createControl(RowGrid.class, SWT.NONE, true);
    rg.removeMargins();
    rg.setSpacing(24);
    // Days here
    if (viewer.formWrapper.getForm().getFormTasks().contains(LocalRefereeForm.RefereeFormTasks.RefereeTimeTask)) {
      group = rg.createControl(ExpandableGroup.class, SWT.NONE, true);
      group.setText(T.T("Tider"));

      RowGrid row = group.createBody(RowGrid.class, SWT.NONE);
      Composite c = row.createControl(RowGrid.class, SWT.NONE, false);
      // Five equal columns: a blank corner cell and four header labels, then each play day adds
      // its date label and one cell per Intervals value.
      c.setLayout(new GridLayout(5, true));
      new Label(c, SWT.NONE);
      CLabel label = new CLabel(c, SWT.CENTER);
      label.setText(T.T("Förmiddag"));
      label = new CLabel(c, SWT.CENTER);
      label.setText(T.T("Eftermiddag"));
      label = new CLabel(c, SWT.CENTER);
      label.setText(T.T("Hela dagen"));
      label = new CLabel(c, SWT.CENTER);
      label.setText(T.T("Inte alls"));

      for (final EditionDay ed: viewer.formWrapper.sh.getEdition().getPlayDays()) {
        label = new CLabel(c, SWT.CENTER);
        label.setText(T.date_12july(ed.getDate()));

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        timeButtons.put(ed, new HashMap<Intervals, Button>());
        // Each cell puts the radio between two empty labels; selecting it calls setInterval for
        // that day and interval, and events with the button deselected are ignored.
        for (final Intervals ti: Intervals.values()) {
          RowGrid r = new RowGrid(c, SWT.NONE);
          r.setData(data);
          r.createControl(Label.class, SWT.NONE, true);
          final Button b = r.createControl(Button.class, SWT.RADIO, false);
          b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
              if (b.getSelection()) {
                setInterval(ed, ti);
              }
            }
          });

          r.createControl(Label.class, SWT.NONE, true);
          timeButtons.get(ed).put(ti, b);
        }
      }

      ColumnGrid column = row.createControl(ColumnGrid.class, SWT.NONE, true);
      column.createControl(CLabel.class, SWT.NONE, false)
      .setText(T.T("Manuella noteringar:"));

      // Free-text notes on the Main form, stored under TimeNotes.
      PostValueText notes = column.createControl(PostValueText.class, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER, true);
      viewer.formWrapper.pwm.register(PostViewer.Forms.Main, notes);
      notes.setKey(LocalRefereeForm.LocalRefereeFields.TimeNotes);
    }

    return rootcg;
  }

  /**
   * Writes the chosen interval as From and To on the day's time post, taken from timePosts or, if
   * there is none, created by addTimePost with both times 0. If getInterval already gives the
   * chosen interval, nothing changes. Example: a new post at 0/0 has equal From and To, so no
   * checkpoint lies strictly between them and it reads as none; choosing none then returns right
   * after creating the post.
   */
  private void setInterval(EditionDay ed, Intervals interval) {
    LocalRefereeTimePostWrapper post = timePosts.get(ed);
    if (post == null) {
      LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) this.post;
      post = lrpw.addTimePost(ed, 0l, 0l);
    }

    if (getInterval(post) == interval) {
      return; // this is already set!
    }

    // The day's other interval buttons are cleared here so that only the chosen one stays
    // selected.
    for (Intervals ti: Intervals.values()) {
      if (ti != interval) {
        timeButtons.get(ed).get(ti).setSelection(false);
      }
    }

    // Modify the post!
    viewer.formWrapper.pwm.setPost(post, Forms.TimeForm, true);
    Tuple<Long, Long> times = LocalRefereeTimePostWrapper.fromInterval(ed,
        interval);
    viewer.formWrapper.pwm.change(
        PostValueKey.make(RefereeTimeFields.From),
        post,
        "" + times.getFirst());
    viewer.formWrapper.pwm.change(
        PostValueKey.make(RefereeTimeFields.To),
        post,
        "" + times.getSecond());
  }

  /**
   * Reads the post's non-removed time and license posts and the mapped licenses first, then an
   * ASyncRunnable resets every button and selects the matching ones: each time post's interval in
   * its day row, each held license's button, and each no-license radio whose set holds no license.
   */
  @Override
  protected void doRefresh() {
    if (post == null) {
      return;
    }

    LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) post;
    final PostCollection<LocalRefereeTimePostWrapper> times = lrpw
        .getTimePosts().without("removed");
    final PostCollection<LocalRefereeLicensePostWrapper> licenses = lrpw
        .getLicensePosts().without("removed");
    // timePosts is emptied right away but refilled only inside the runnable.
    timePosts.clear();
    final Map<Set<RefereePositions>, Set<License>> mappedLicenses = LicenseImpl.getMappedLicenses(viewer.formWrapper.sh.getEdition(), viewer.formWrapper.sh.getSubCup());
    new ASyncRunnable() {
      @Override
      public void run() {
        for (Map<Intervals, Button> map : timeButtons.values()) {
          for (Button b : map.values()) {
            b.setSelection(false);
          }
        }

        for (LocalRefereeTimePostWrapper lrtpw : times) {
          timePosts.put(lrtpw.getDay(), lrtpw);
          for (Intervals ti : Intervals.values()) {
            // Days with no row in the grid, including every day when the time section was not
            // built, have no map and are skipped.
            Map<Intervals, Button> map = timeButtons.get(lrtpw.getDay());
            if (map != null) {
              Button b = map.get(ti);
              b.setSelection(ti == getInterval(lrtpw));
            }
          }
        }

        for (Button b : licenseButtons.values()) {
          b.setSelection(false);
        }

        for (LocalRefereeLicensePostWrapper rlpw : licenses) {
          Button b = licenseButtons.get(rlpw.getLicense());
          if (b != null) {
            b.setSelection(true);
          }

          // Loops over a copy of the keys because sets are removed from the map inside the loop.
          // Any set containing a held license drops out, so the keys left are sets with no held
          // license. Example: {X} with {A, B} and {Y} with {C}, holding only A, leaves {Y}, so Y's
          // no-license radio is selected and X's is not.
          for (Set<RefereePositions> positions: new ArrayList<>(mappedLicenses.keySet())) {
            if (mappedLicenses.get(positions).contains(rlpw.getLicense())) {
              mappedLicenses.remove(positions);
            }
          }
        }

        for (Set<RefereePositions> positions : noLicenseButtons.keySet()) {
          noLicenseButtons.get(positions).setSelection(mappedLicenses.containsKey(positions));
        }
      }
    };
  }

  /**
   * True when the range strictly spans 10:00 on the day of From. Example: 08:00 to 12:00 covers
   * it, but a range starting exactly at 10:00 does not, since before is strict.
   */
  public boolean coversMorning(LocalRefereeTimePostWrapper lrtpw) {
    Calendar from = Util
        .createFromMillis(viewer.formWrapper.pwm.getSetting(
            PostValueManager.PostValueKey.make(RefereeTimeFields.From), lrtpw)
            .getLong());
    Calendar to = Util.createFromMillis(viewer.formWrapper.pwm.getSetting(
        PostValueManager.PostValueKey.make(RefereeTimeFields.To), lrtpw)
        .getLong());
    // middle is built from From again, so the checkpoint uses From's date even when To falls on
    // another day.
    Calendar middle = Util
        .createFromMillis(viewer.formWrapper.pwm.getSetting(
            PostValueManager.PostValueKey.make(RefereeTimeFields.From), lrtpw)
            .getLong());
    middle.set(Calendar.HOUR_OF_DAY, 10);
    return from.before(middle) && to.after(middle);
  }

  /**
   * Same test with 14:00 as the checkpoint: 08:00 to 12:00 fails it, while 13:00 to 17:00 passes.
   */
  public boolean coversAfternoon(LocalRefereeTimePostWrapper lrtpw) {
    Calendar from = Util
        .createFromMillis(viewer.formWrapper.pwm.getSetting(
            PostValueManager.PostValueKey.make(RefereeTimeFields.From), lrtpw)
            .getLong());
    Calendar to = Util.createFromMillis(viewer.formWrapper.pwm.getSetting(
        PostValueManager.PostValueKey.make(RefereeTimeFields.To), lrtpw)
        .getLong());
    Calendar middle = Util
        .createFromMillis(viewer.formWrapper.pwm.getSetting(
            PostValueManager.PostValueKey.make(RefereeTimeFields.From), lrtpw)
            .getLong());
    middle.set(Calendar.HOUR_OF_DAY, 14);
    return from.before(middle) && to.after(middle);
  }

  /**
   * Both checks true give all, only the afternoon gives pm, only the morning gives am, and neither
   * gives none. Example: 08:00 to 12:00 spans only 10:00, so am.
   */
  public Intervals getInterval(LocalRefereeTimePostWrapper lrtpw) {
    if (coversAfternoon(lrtpw) && coversMorning(lrtpw)) {
      return Intervals.all;
    } else if (coversAfternoon(lrtpw)) {
      return Intervals.pm;
    } else if (coversMorning(lrtpw)) {
      return Intervals.am;
    } else {
      return Intervals.none;
    }
  }

}
