/*
 * Builds the players tab for a club registration post: a team picker, an editable player table
 * with extra columns, and, unless the overage strategy is Allow, a panel for approving or
 * rejecting overage requests. doRefresh fills the team combo from the club post, and picking a
 * team calls setTeam. setTeam stores the team in the tspw field and loads the table. Picking a
 * player calls setPlayer, which binds the player to viewer.formWrapper.pwm and loads the overage
 * panel, while validate keeps its save and undo buttons in step with unsaved edits. createControl
 * must run first, because it reads overageStrategy and creates every widget the other methods
 * touch.
 */
package renterio.regman.manager.tabs.club;

import static common.T.T;

import com.google.common.base.Optional;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.context.Context;
import common.imports.XLSParser;
import common.log.Logga;
import common.mail.util.Receiver;
import common.translation.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.iface.Setting;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;
import modules.print.PrintReport;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LocalRefereeForm.LocalRefereeFields;
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.PlayerQuestion.PlayerQuestionOption;
import modules.regman.iface.PlayerQuestion.PlayerQuestionType;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.economy.Money;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl.OverageStrategy;
import modules.regman.util.CategoryOverageWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.OverageRequestMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.OverageRequestStatus;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.OverageWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.TeamPlayerFields;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper.TeamFields;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.regman.wrap.util.PlayerPostPrintWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;

import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.ImageButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncFilter;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.ProgressDialog.ProgressDialogListener;
import renterio.dialog.QuestionDialog;
import renterio.dialog.SetTeamExceptionMaxDialog;
import renterio.main.HeaderComposite;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.content.posts.PostValueManager.PostValueKey;
import renterio.providers.content.posts.PostValueObjectCombo;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.dialog.AddPlayerDialog;
import renterio.regman.manager.imports.ImportSingleTeamPlayersParserListenerImpl;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;
import renterio.wizard.TipControl;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class PlayersTab extends PostViewerTab {
	/**
	 * ALL is the extra first item in the team combo and the first item in the filter combo, and
	 * the team code tests it with ==, so the same String instance must be used everywhere; the
	 * other four are compared with Util.equals in the player filter.
	 */
	private static final String ALL = common.T.T("(Alla)");
  private static final String OVERAGE = common.T.T("Överåriga spelare");
	private static final String OVERAGE_REJECTED = common.T.T("Avslagna dispenser");
	private static final String OVERAGE_APPROVED = common.T.T("Godkända dispenser");
	private static final String OVERAGE_PENDING = common.T.T("Obesvarade dispenser");

	private ColumnGrid grid;
	private ClubFormPostViewer viewer;

  /**
   * Both colours are handed to GUI.disposer together with the viewer's control in the constructor.
   */
  private Color gray = GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND);
  private Color black = GUI.SWTColor(SWT.COLOR_BLACK);

	private ComboViewer teamCombo;
	private TableViewer playerViewer;
	private ComboViewer overageFilterViewer;
	private ExpandableGroup overAgeGroup;
	private Button overageApprove;
	private Button overageReject;
	private Button overageSave;
	private Button overageChange;
	private Text overageRequest;
	private Text overageDecision;
	private Button overageUndo;
	private Button overageSaveAndSend;
	private Button saveAsDefault;
	private Button overageSend;
	private Button overagePrint;
	/**
	 * Set at the start of createControl. When it is Allow, none of the overage widgets, the filter
	 * combo or the player filter are created, so those fields stay null; setPlayer, validate and
	 * hasOverageRequestCost check this value before touching them.
	 */
	private OverageStrategy overageStrategy;
  /**
   * Only read by hasOverageRequestCost, which decides whether the payment column is shown.
   */
  private Setting overageRequestCostSetting;

	private Button addPlayerButton;
  private Button removePlayerButton;
  /**
   * Created only for the cups named in createControl; otherwise it stays null and
   * refreshMaxOverageWidget does nothing.
   */
  private CLabel maxOverageLabel;
  private ImageButton maxOverageButton;
  private Button ageCheck_signed_check;
  private Button ageCheck_paper_check;
  /**
   * The team chosen in the combo, or null when ALL or nothing is chosen; read by the age check
   * boxes, the import, remove-all and print-lineup actions.
   */
  private TeamSubPostWrapper tspw;
  private Button importPlayersButton;
  private Button removeAllPlayersButton;

	
  public PlayersTab(ClubFormPostViewer viewer) {
		super(viewer, 0, false);
		this.viewer = viewer;
    setText(T("Spelare/Dispenser"));

    GUI.disposer(viewer.getControl(), gray, black);
	}
	
	@Override
	protected Control createControl(Composite parent) {
		// OverageStrategy.Allow is passed to getEnum as the fallback, so a form without a stored
		// strategy takes the Allow path and gets no overage widgets.
		overageStrategy = viewer.formWrapper.getEntity().getTeamSubForm().getPlayerSubForm().getOverageStrategy().getEnum(OverageStrategy.Allow);
    overageRequestCostSetting = viewer.formWrapper.getEntity().getTeamSubForm().getPlayerSubForm().getOverageRequestCost();
		
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		grid = new ColumnGrid(sc, 0);
		grid.setMargin(24);
		grid.setSpacing(24);
		sc.setContent(grid);
		
		HeaderComposite g = grid.createControl(HeaderComposite.class, 0, false);
		g.setHeaderText(T("Välj lag:"));
		
		InputGrid ig = g.createBody(InputGrid.class, 0);
		teamCombo = ig.createInputViewer(T("Lag:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		// The ExtraItemProvider puts ALL in front of the team list that doRefresh sets as input,
		// so ALL is always the combo's first entry.
		teamCombo.setContentProvider(new ExtraItemProvider(new ListContentProvider()) {
			@Override
			public Object[] getFirst() {
				return new Object[] {ALL};
			}
		});

    String overAgeFormat = T("<'overage.total' plural='1 överårig spelare|<'overage.total'> överåriga spelare'>");
    // The label is the team's tspw_cat format followed by the overage total; the switch maps a
    // total of 0 to nothing and any other total to the plural text in parentheses, so a team with
    // two overage players gets the plural form appended.
    String format = "<*'tspw_cat'*><'overage.total' switch='0=>| (" + overAgeFormat + ")'>";
    // For individual sports the team's player names are put in front, matching the ordering by
    // playerNames in doRefresh.
    if (viewer.formWrapper.sh.getSubCup().getSport().isIndividual()) {
      format = "<'playerNames'> - " + "<*'tspw_cat'*><'overage.total' switch='0=>| (" + overAgeFormat + ")'>";
    }
		NameableLabelProvider nlp = new NameableLabelProvider(format, teamCombo, viewer.formWrapper.sh);
    if (Context.getContext().getCup().uses(Cup.Modules.agecheck)) {
      // The decorator only changes TeamSubPostWrapper items, so the ALL string is shown unchanged
      // even when age checks are on.
      nlp.setDecorator(new LabelDecorator() {
        @Override
        public String decorate(String original, Object object) {
          if (object instanceof TeamSubPostWrapper) {
            TeamSubPostWrapper _tspw = (TeamSubPostWrapper) object;
            if (_tspw.hasSignedAgeCheck()) {
              return original + " (signerad ålderskontroll)";
            }
          }
          return original;
        }
      });
    }
    teamCombo.setLabelProvider(nlp);
		teamCombo.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			@Override
			public void selectionChanged(Object object) {
				// ALL is tested by identity and turned into setTeam(null), which shows the players
				// of all teams and locks the team-only actions.
				if (object == ALL) {
					setTeam(null);
				} else {
					setTeam((TeamSubPostWrapper)object);				
				}				
			}
		});

		ViewerMenuManager menu = new ViewerMenuManager(viewer.formWrapper.sh);
		teamCombo.getCombo().setMenu(menu.createContextMenu(teamCombo));
		
		// The filter combo exists only when overage requests are handled; the player filter added
		// further down reads its selection and is guarded by the same test.
		if (overageStrategy != OverageStrategy.Allow) {
			overageFilterViewer = ig.createInputViewer(T("Visa:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
			overageFilterViewer.setContentProvider(new ArrayContentProvider());
			overageFilterViewer.setInput(new String[] {ALL, OVERAGE, OVERAGE_PENDING, OVERAGE_APPROVED, OVERAGE_REJECTED});
			ViewerHandler.select(overageFilterViewer);
			overageFilterViewer.addSelectionChangedListener(new SelectionChangedListener<String>() {
				@Override
				public void selectionChanged(String object) {
					// A refresh re-runs the viewer filter against the newly chosen entry.
					playerViewer.refresh();
				}
			});
		}

    // The age check boxes exist only when the cup uses the agecheck module, and setTeam guards its
    // access to them with the same test.
    if (Context.getContext().getCup().uses(Cup.Modules.agecheck)) {
      RowGrid agecheck_rg = ig.createInputControl("Ålderskontroll:", RowGrid.class, 0);
      ageCheck_signed_check = agecheck_rg.createControl(Button.class, SWT.CHECK, false);
      ageCheck_signed_check.setText("Signerat");
      ageCheck_signed_check.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // The value is written to the team setting for the current tspw through pwm; setTeam
          // disables both boxes when tspw is null.
          Setting s = viewer.formWrapper.pwm.getSetting(PostValueKey.make(TeamFields.AgeCheck_Signed), tspw);
          s.set(ageCheck_signed_check.getSelection());
        }
      });
      ageCheck_paper_check = agecheck_rg.createControl(Button.class, SWT.CHECK, false);
      ageCheck_paper_check.setText("Inlämnat i pappersform");
      ageCheck_paper_check.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          Setting s = viewer.formWrapper.pwm.getSetting(PostValueKey.make(TeamFields.AgeCheck_Paper), tspw);
          s.set(ageCheck_paper_check.getSelection());
        }
      });
    }

		ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, true);
    cg.removeMargins();
    final ButtonGrid buttonRow = cg.createControl(ButtonGrid.class, 0, false);
    buttonRow.removeMargins();

    addPlayerButton = buttonRow.createControl(Button.class, 0, false);
    GUI.setImage(addPlayerButton, "images/silk/add.png");
		addPlayerButton.setText(T("Lägg till spelare..."));
		addPlayerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				List<TeamPlayerFields> fields = viewer.formWrapper.getEntity().getTeamSubForm().getPlayerSubForm().getPlayerFields();
				// The dialog gets the combo's selection cast to a team; setTeam disables this
				// button in ALL mode, where that cast would not hold.
				AddPlayerDialog dialog = new AddPlayerDialog(viewer.formWrapper.sh, fields, (TeamSubPostWrapper) GUI.getSelection(teamCombo));
				if (dialog.open() == Window.OK) {
					// The dialog's task is run right here with a plain ProgressAdapter, and only
					// after OK, so the table is reloaded only after the players exist.
					dialog.getTask().run(new ProgressAdapter());
					refreshTeamList();
					// Cache entries keyed by this cup's id and the results taint are cleared. The
					// remove, remove-all, import, name edit and birth-date edit paths do the same
					// after changing players.
					CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.results));
					viewer.formWrapper.sh.refresh();
				}
			}
		});

    removePlayerButton = buttonRow.createControl(Button.class, 0, false);
    GUI.setImage(removePlayerButton, "images/silk/delete.png");
		removePlayerButton.setText(T("Ta bort spelare"));
    removePlayerButton.setEnabled(false);
		removePlayerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
        // This button is enabled only by the player table's selection listener, so a player is
        // selected here.
        TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer);
        int answer = QuestionDialog.openQuestion(T("Ta bort spelare"), T("Vill du ta bort X?", tpspw.getName().get("name")), T("Ja, ta bort X", tpspw.getName().get("name")), T("Nej"));
        // Index 0 is the first answer button, the one that confirms the removal.
        if (answer == 0) {
          tpspw.setRemoved();
          // The overage wrapper is updated straight after the player is marked removed, as the
          // birth-date edit does after a date change.
          tpspw.getOverageWrapper().update();
  				refreshTeamList();
  				CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.results));
  				viewer.formWrapper.sh.refresh();
        }
			}
		});

    importPlayersButton = buttonRow.createControl(Button.class, 0, false);
		importPlayersButton.setText(T("Importera spelare"));
    GUI.setImage(importPlayersButton, "images/silk/table.png");
		importPlayersButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				dialog.setText(T("Importera spelare från excelfil"));
				dialog.setFilterExtensions(new String[] {"*", "*.xls", "*.xlsx"});
				String filename = dialog.open();
				// A null name means the file dialog was cancelled, so nothing is imported.
				if (filename == null) {
					return;
				}
				// The parse runs inside a LocalTask with the progress listener. Parse errors are
				// handled inside the task and do not escape it: the OfficeXmlFileException case
				// shows a message asking for an older Excel format, and any other exception goes
				// to Logga.Crash.
				final ProgressDialog pd = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						XLSParser parser = new XLSParser();
						try {
							// The listener is bound to the current tspw, so players go into the
							// team chosen in the combo; setTeam disables this button in ALL mode.
							parser.parse(filename, new ImportSingleTeamPlayersParserListenerImpl(viewer.formWrapper.sh.getEdition(), viewer.formWrapper.sh.getSubCup(), tspw), pl);
            } 
            catch (OfficeXmlFileException e2) {
              MessageDialog.openMessage(T("Fel format"), T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
            }
            catch (Exception e2) {
              Logga.Crash(e2);
            }
					}

				});
				pd.open();
				// The refresh and cache clear happen in taskFinished, after the import has run.
				pd.runAsync(new ProgressDialogListener() {
				  @Override
				  public void taskFinished(LocalTask task) {
				    pd.close();
				    refreshTeamList();
				    CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.results));
				    viewer.formWrapper.sh.refresh();
				  }
				});
			}
		});

    removeAllPlayersButton = buttonRow.createControl(Button.class, 0, false);
    GUI.setImage(removeAllPlayersButton, "images/silk/delete.png");
    removeAllPlayersButton.setText(T("Ta bort alla spelare"));
    removeAllPlayersButton.setEnabled(false);
    removeAllPlayersButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        int answer = QuestionDialog.openQuestion(T("Ta bort alla spelare"), T("Vill du ta bort alla spelare ur laget?"), T("Ja"), T("Nej"));
        if (answer == 0) {
          // Players already marked removed are skipped, and each remaining player gets the same
          // setRemoved plus overage update as the single remove button.
          for (TeamPlayerSubPostWrapper tpspw : tspw.getPlayers().without("removed")) {
            tpspw.setRemoved();
            tpspw.getOverageWrapper().update();
          }
          refreshTeamList();
          CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.results));
          viewer.formWrapper.sh.refresh();
        }
      }
    });

    Button b = buttonRow.createControl(Button.class, 0, false);
    GUI.setImage(b, "images/silk/printer.png");
    b.setText(T("Print lineup"));
    b.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A lineup needs a single team, so nothing happens in ALL mode.
        if (tspw == null) {
          return;
        }
        PrintReport report = null;
        // The template is chosen in a fixed order: an Australian cup nation wins first, then the
        // match-number setting, and only then the plain lineup template.
        if (tspw.getForm().getParentForm().getEdition().getCup().getNation().isAustralia()) {
          report = new PrintReport("templates/team_lineup_consent.xslt");
        }
        else if (tspw.getForm().getPlayerSubForm().getShowMatchnumberFieldInParticipantsList().isTrue()) {
          report = new PrintReport("templates/team_lineup_matchnumber.xslt");
        }
        else {
          report = new PrintReport("templates/team_lineup.xslt");
        }
        StandardPostPrintWrapper sppw = (StandardPostPrintWrapper) tspw.getParent().getPrintWrapper();
        // The club's print wrapper is narrowed to this team before its print data is taken, so the
        // lineup lists only tspw's players.
        sppw.filterTeam(tspw);
        report.addPrintData(sppw.getPrintData());
        PrintWizard wizard = new PrintWizard(report);
        WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
        dialog.setWizard(wizard);
        dialog.open();
      }
    });

    String alpha = Context.getContext().getCup().getAlphaName();
    // The max-overage widgets are created only when the cup's alpha name is in this fixed list;
    // for any other cup maxOverageLabel stays null.
    if (Util.list("gothiaib", "gothiacupchina", "gothia", "partille").contains(alpha)) {
      RowGrid maxGrid = buttonRow.getFloat();
      maxGrid.removeMargins();
      maxOverageLabel = maxGrid.createControl(CLabel.class, 0, false);
      // The 0 here is only shown until setTeam calls refreshMaxOverageWidget.
      maxOverageLabel.setText(T("Max. överåriga: X (Standard)", 0));

      maxOverageButton = maxGrid.createControl(ImageButton.class, 0, false);
      maxOverageButton.setImage("images/silk/pencil.png");
      maxOverageButton.setToolTipText(T("Ändra max. överåriga"));
      maxOverageButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent arg0) {
          // This uses the club's first non-removed team, not the team chosen in the combo. A
          // club without one has nothing to change.
          RegClubPostWrapper rcpw = (RegClubPostWrapper) post;
          TeamSubPostWrapper tspw = rcpw.getTeams().without("removed").get(0);
          if (tspw == null) {
            return;
          }
          CategoryOverageWrapper cow = new CategoryOverageWrapper(viewer.formWrapper.sh.getEdition(), tspw.getCategory());
          SetTeamExceptionMaxDialog d = new SetTeamExceptionMaxDialog(cow, tspw);
          if (d.open() == Window.OK) {
            // The dialog's result is an Optional, which is stored for the team as is and then
            // shown again through refreshMaxOverageWidget.
            Optional<Integer> max = d.getExceptionMax();
            cow.setExceptionMax(tspw, max);
            refreshMaxOverageWidget(tspw);
          }
        }
      });
    }

    // Made final so the label provider can read it; its hasValue decides both the visibility of
    // the time-added column and whether that column gets a value.
    final Setting timeLimitSetting = viewer.formWrapper.getForm().getTeamSubForm().getPlayerSubForm().getTimeLimit();
		// One property per table column, by index: 0 name, 2 birth date, 5 shirt number, 6 height,
		// 7 passport number, 8 other club. An empty string marks a read-only column, since
		// canModify refuses empty properties. The order must match the columns, the label
		// templates and the cell editor array below.
		String[] columnProperties = new String[] {"NAME", "", "BIRTHDATE", "", "", "SHIRTNBR", "HEIGHT", "PASSPORTNR", "OTHERCLUB"};
  	playerViewer = cg.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true, 200);
    // One input per player question is placed in cg right after the table is created, so the
    // inputs sit below it.
    List<PlayerQuestion> questions = PlayerQuestionImpl.getQuestions(viewer.formWrapper.sh.getEdition(), viewer.formWrapper.sh.getSubCup());
    if (!questions.isEmpty()) {
      ig = cg.createControl(InputGrid.class, 0, false);
      Language lang = TranslationManager.getLanguage();
      for (final PlayerQuestion question : questions) {
        if (question.getQuestionType() == PlayerQuestionType.yesno) {
          // Yes/no answers are stored as the strings "true" and "false"; the label provider parses
          // them back to a boolean to pick the text shown.
          PostValueObjectCombo yesnoCombo = ig.createInputControl(question.getQuestion(lang), PostValueObjectCombo.class, SWT.READ_ONLY);
          yesnoCombo.getCombo().setContentProvider(new ArrayContentProvider());
          yesnoCombo.getCombo().setLabelProvider(new StandardLabelProvider() {
            @Override
            public String getText(Object o) {
              Boolean b = Boolean.parseBoolean((String)o);
              return b ? T("Ja") : T("Nej");
            }
          });
          yesnoCombo.getCombo().setInput(new String[] { "true", "false" });
          // Each input is registered under Forms.TeamPlayer and keyed by QuestionAnswer_ plus the
          // question id, which is the form setPlayer hands the selected player to through
          // pwm.setPost.
          viewer.formWrapper.pwm.register(Forms.TeamPlayer, yesnoCombo);
          yesnoCombo.setKey(LocalRefereeFields.QuestionAnswer_, "" + question.getId());
        }
        else if (question.getQuestionType() == PlayerQuestionType.choice) {
        PostValueObjectCombo choiceCombo = ig.createInputControl(question.getQuestion(lang), PostValueObjectCombo.class, SWT.READ_ONLY);
        choiceCombo.getCombo().setContentProvider(new ListContentProvider());
        choiceCombo.getCombo().setLabelProvider(new StandardLabelProvider() {
            @Override
            public String getText(Object o) {
              // The combo holds option ids, and each label is looked up by id on the question in
              // the language current at paint time.
              PlayerQuestionOption option = question.getOption((String)o);
              return option.getNameString(TranslationManager.getLanguage());
            }
        });
        List<String> optionIds = new ArrayList<String>();
        // Only active options are offered for choice.
        for (PlayerQuestionOption o : question.getActiveOptions()) {
          optionIds.add(o.id);
        }
        choiceCombo.getCombo().setInput(optionIds);
        viewer.formWrapper.pwm.register(Forms.TeamPlayer, choiceCombo);
        choiceCombo.setKey(LocalRefereeFields.QuestionAnswer_, "" + question.getId());
        }
        else if (question.getQuestionType() == PlayerQuestionType.textarea) {
          PostValueText text = ig.createInputControl(question.getQuestion(lang), PostValueText.class, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
          ((GridData) text.getLayoutData()).heightHint = 50;
          viewer.formWrapper.pwm.register(Forms.TeamPlayer, text);
          text.setKey(LocalRefereeFields.QuestionAnswer_, "" + question.getId());
        }
        else {
          final PostValueText text = ig.createInputControl(question.getQuestion(lang), PostValueText.class, SWT.BORDER);
          if (question.getQuestionType() == PlayerQuestionType.number) {
            // Only number questions get VerifyNumberListener; every other non-matching question
            // type is a plain one-line text.
            text.addVerifyListener(new VerifyNumberListener());
          }
          viewer.formWrapper.pwm.register(Forms.TeamPlayer, text);
          text.setKey(LocalRefereeFields.QuestionAnswer_, "" + question.getId());
        }
      }
    }

  	playerViewer.getTable().setHeaderVisible(true);
  	playerViewer.getTable().setLinesVisible(true);
  	playerViewer.setContentProvider(new ListContentProvider());
  	playerViewer.setColumnProperties(columnProperties);
  	// There is one template per column, 0 to 12; the four empty templates are for status, payment,
  	// time added and age check, whose values come from getObject instead.
  	playerViewer.setLabelProvider(new NameableTableLabelProvider(
  			playerViewer,
  			viewer.formWrapper.sh,
  		  "<'name'>", 
  		  "<'email'>", 
  		  "<'birthDate'>",
  		  "<'age'>",
  		  "<'team.category.shortName'>",
        "<'shirtNbr'>",
        "<'height'>",
        "<'passportNr'>",
        "<'otherClub'>",
        "",
        "",
        "",
        "") {
  		@Override
  		protected Object getObject(Object object, int column) {
  			TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) object;
  			// Column 3 shows an age computed by the overage wrapper, not a stored field.
  			if (column == 3) {
  				return tpspw.getOverageWrapper().calcPlayerAge();
  			}
  			else if (column ==  9) {
  				return tpspw.getOverageWrapper().getStatus().toSvenska();
  			}
  			else if (column == 10) {
  				// A receipt with an amount above zero shows paid or not paid; a receipt of zero or
  				// less shows that there is nothing to pay. With no receipt, control falls through
  				// and the element itself is returned.
  				Money money = tpspw.getOverageWrapper().getRequestMoneyWrapper().getReceipt();
  				if (money != null) {
  					if (money.amount() > 0) {
  						if (money.isPayed()) {
  							return T("Betald!");
  						}
  						else {
  							return T("Ej betald!");
  						}
  					}
  					return T("Inget att betala");
  				}
  			} else if (column == 11 && timeLimitSetting.hasValue()) {
          // The registration date is formatted with the pattern "EEE dd MMM HH:mm" (weekday, day,
          // month, hour and minute), only when a time limit is set.
          return new SimpleDateFormat("EEE dd MMM HH:mm").format(tpspw.getPost().getRegistrationDate());
        } else if (column == 12 && Context.getContext().getCup().uses(Cup.Modules.agecheck)) {
          // An approved age check shows the description of the ID type used; any other state
          // leaves the cell empty.
          if (tpspw.ageCheck_isApproved()) {
            return T("Godkänd (X)", tpspw.ageCheck_getIDType().description());
          } else {
            return "";
          }
        }
  			// Any column not handled above gets the element back unchanged.
  			return object;
  		}

      // The images are loaded once, when this provider is created, and reused for every row.
      private Image deny = GUI.loadImage("images/silk/user_delete.png", false);
      private Image accept = GUI.loadImage("images/silk/user_add.png", false);
      private Image coins = GUI.loadImage("images/silk/coins.png", false);
      private Image coins_disabled = GUI.loadImage("images/silk/coins_disabled.png", false);
      private Image empty = GUI.loadImage("images/silk/empty.png", false);
      private Image warning = GUI.loadImage("images/silk/warning.png", false);
      private Image user_orange = GUI.loadImage("images/silk/user_orange.png", false);

  		@Override
  		public Image doGetColumnImage(Object object, int column) {
  			TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) object;
  			if (column == 9) {
  				OverageWrapper wrapper = tpspw.getOverageWrapper();
  				OverageRequestStatus status = wrapper.getStatus();
  				// Pending and Invalid share the orange icon, the same pair the pending filter
  				// groups together.
  				if (status == OverageRequestStatus.Approved) {
  					return accept;
  				}
  				else if (status == OverageRequestStatus.Rejected) {
  					return deny;
  				}
  				else if (status == OverageRequestStatus.None) {
  					return empty;
  				}        
  				else if (status == OverageRequestStatus.Pending) {
  					return user_orange;
  				}
          else if (status == OverageRequestStatus.Invalid) {
            return user_orange;
          }
  			}
  			else if (column == 10) {
  				// Coins for paid, grey coins for unpaid, blank for nothing to pay; these mirror
  				// the texts in getObject.
  				Money money = tpspw.getOverageWrapper().getRequestMoneyWrapper().getReceipt();
  				if (money != null) {
  					if (money.amount() > 0) {
  						if (money.isPayed()) {
  							return coins;
  						}
  						else {
  							return coins_disabled;
  						}
  					}
  					return empty;
  				}
  			}
				// Column 10 with a receipt has already returned above, so the warning icon only
				// appears for a player added after the time limit who has no receipt.
				if (tpspw.wasAddedAfterTimeLimit() && (column == 10)) {
					return warning;
				}
  			return null;
  		}

  		@Override
  		public Color doGetColumnBackground(Object object, int column) {
  			TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) object;
				// The red background is added to column 10 for late players whether or not they
				// have a receipt.
				if (tpspw.wasAddedAfterTimeLimit() && (column == 10)) {
					return GUI.SWTColor(GUI.RGB_RED);
				}
  			return null;
  		}
  	});

		if (overageStrategy != OverageStrategy.Allow) {
	  	playerViewer.addFilter(new AsyncFilter(new ViewerFilter() {
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					// The filter is read from the combo on every call, so the combo's listener
					// only needs to refresh the viewer.
					String filter = (String) GUI.getSelection(overageFilterViewer);
					TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) element;
					if (Util.equals(filter, OVERAGE)) {
						return tpspw.getOverageWrapper().isOverage();
					}
					else if (Util.equals(filter, OVERAGE_PENDING)) {
						if (tpspw.getOverageWrapper().isOverage()) {
							// Pending also matches Invalid requests. For the three status filters
							// a player who is not overage is hidden by the final return false.
							return tpspw.getOverageWrapper().getStatus() == OverageRequestStatus.Pending || tpspw.getOverageWrapper().getStatus() == OverageRequestStatus.Invalid;
						}
					}
					else if (Util.equals(filter, OVERAGE_APPROVED)) {
						if (tpspw.getOverageWrapper().isOverage()) {
							return tpspw.getOverageWrapper().getStatus() == OverageRequestStatus.Approved;
						}
					}
					else if (Util.equals(filter, OVERAGE_REJECTED)) {
						if (tpspw.getOverageWrapper().isOverage()) {
							return tpspw.getOverageWrapper().getStatus() == OverageRequestStatus.Rejected;
						}
					}
					else {
						// ALL, and any other value, shows every player.
						return true;
					}
					return false;
				}
			}));
		}
		
		playerViewer.addSelectionChangedListener(new SelectionChangedListener<TeamPlayerSubPostWrapper>() {
			@Override
			public void selectionChanged(TeamPlayerSubPostWrapper object) {
        // setPlayer runs first so the pwm inputs and the overage panel follow the new selection
        // before the buttons change.
        setPlayer(object);
        playerViewer.getTable().showSelection();
        removePlayerButton.setEnabled(true);
        // A null selection goes to the no-argument handler, which disables the button again and
        // restores its plain label.
        if (object == null) {
          selectionChanged();
        } else {
          removePlayerButton.setText(T("Ta bort X", object.getName().get("name")));
          // The label now holds the player's name, so the row is laid out again to fit its new
          // width.
          removePlayerButton.getParent().layout();
        }
			}
      @Override
      public void selectionChanged() {
        removePlayerButton.setEnabled(false);
        removePlayerButton.setText(T("Ta bort spelare"));
        removePlayerButton.getParent().layout();
      }
		});
		
		List<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields = 
        viewer.formWrapper.getEntity().getTeamSubForm().getPlayerSubForm().getPlayerFields();
		
		TableColumn column;
		// Columns are added in the same order as columnProperties and the label templates; name
		// and class are the only columns always shown.
		column = new TableColumn(playerViewer.getTable(), SWT.NULL);
		column.setText(T("Namn"));
		column.setWidth(200);

		column = new TableColumn(playerViewer.getTable(), SWT.NULL);
		column.setText(T("Epost"));
		toggleColumn(column, 100, playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.Email));

		column = new TableColumn(playerViewer.getTable(), SWT.NULL);
		column.setText(T("Födelsedatum"));
		toggleColumn(column, 120, playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.BirthDate));

		column = new TableColumn(playerViewer.getTable(), SWT.NULL);
		column.setText(T("Ålder"));
		// Age is shown or hidden with the birth date field, since it is derived from it.
		toggleColumn(column, 80, playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.BirthDate));

		column = new TableColumn(playerViewer.getTable(), SWT.NULL);
		column.setText(T("Klass"));
		column.setWidth(80);
		
		column = new TableColumn(playerViewer.getTable(), SWT.NULL);
    column.setText(T("Tröjnummer"));
    toggleColumn(column, 120, playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.ShirtNr));

    column = new TableColumn(playerViewer.getTable(), SWT.NULL);
    column.setText(T("Längd"));
    toggleColumn(column, 80, playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.Height));

    column = new TableColumn(playerViewer.getTable(), SWT.NULL);
    column.setText(T("Passnummer"));
    toggleColumn(column, 80, playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.PassportNr));

    column = new TableColumn(playerViewer.getTable(), SWT.NULL);
    column.setText(T("Gästspelare från"));
    toggleColumn(column, 80, playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.OtherClub));

    column = new TableColumn(playerViewer.getTable(), SWT.NULL);
    column.setText(T("Dispensstatus"));
    column.setWidth(140);
    // The status column follows the same Allow test that controls the overage panel.
    toggleColumn(column, 140, overageStrategy != OverageStrategy.Allow);
    
		column = new TableColumn(playerViewer.getTable(), SWT.NULL);
		column.setText(T("Betalt dispensansökan"));
		column.setWidth(120);
    // The payment column needs both a non-Allow strategy and a stored request cost.
    toggleColumn(column, 120, hasOverageRequestCost());

    column = new TableColumn(playerViewer.getTable(), SWT.NULL);
    column.setText(T("Lades till"));
    column.setWidth(120);
    toggleColumn(column, 120, timeLimitSetting.hasValue());

    column = new TableColumn(playerViewer.getTable(), SWT.NULL);
    column.setText(T("Ålderskontroll"));
    column.setWidth(120);
    toggleColumn(column, 120, Context.getContext().getCup().uses(Cup.Modules.agecheck));

    playerViewer.setCellModifier(new ICellModifier() {
  		@Override
  		public boolean canModify(Object element, String property) {
        // Read-only columns have an empty property in columnProperties, so they never open an
        // editor.
        if (property.isEmpty()) {
          return false;
        }
        return true;
  		}
  		@Override
  		public Object getValue(Object element, final String property) {
      	TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) element;
      	// The values come from the player's name source by key; any property not handled here
      	// gives the editor an empty string.
      	if (property.equals("NAME")) {
      		return tpspw.getName().get("name");
      	}
      	else if (property.equals("BIRTHDATE")) {
      		return tpspw.getName().get("birthDate");
      	}
        else if (property.equals("SHIRTNBR")) {
          return tpspw.getName().get("shirtNbr");
        }
        else if (property.equals("HEIGHT")) {
          return tpspw.getName().get("height");
        }
        else if (property.equals("PASSPORTNR")) {
          return tpspw.getName().get("passportNr");
        }
        else if (property.equals("OTHERCLUB")) {
          return tpspw.getName().get("otherClub");
        }
      	return "";
      }

  		@Override
  		public void modify(Object element, String property, Object value) {
  			// The edit is applied to the viewer's selected player, not to the element argument.
  			TeamPlayerSubPostWrapper playerPost = (TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer);
  			if (property.equals("NAME")) {
  				String name = value + "";
  				// A blank name or an unchanged name is ignored; any accepted edit also sets the
  				// player's revision status to APPROVED.
  				if (!Util.equals(playerPost.getName().get("name"), name) && !name.isEmpty()) {
  					playerPost.setName(name);
  					playerPost.setStatus(Revision.Status.APPROVED);
  					CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.results));
  					playerViewer.refresh();
  				}
  			}
  			else if (property.equals("BIRTHDATE")) {
  				String birthDate = value + "";
  				// Only exactly eight digits with no separators are stored; for example, a date
  				// written with dashes fails the regex and is dropped without a message.
  				if (!Util.equals(playerPost.getName().get("birthDate"), birthDate) && birthDate.matches("\\d{8}")) {
  					playerPost.setBirthDate(birthDate);
  					playerPost.setStatus(Revision.Status.APPROVED);
  					// The overage data is updated after the date changes, and setPlayer then
  					// reloads the overage panel, because a new birth date can change the player's
  					// overage state.
  					playerPost.getOverageWrapper().update();
  					playerPost.setStatus(Revision.Status.APPROVED);
  					CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.results));
  					playerViewer.refresh();
  					setPlayer(playerPost);
  				}
  			}
        else if (property.equals("SHIRTNBR")) {
          // Text that toInteger cannot read as a number is ignored. The compare is on text, so a
          // stored "7" against a typed 7, which becomes "7", counts as no change.
          Integer shirtNr = Util.toInteger(value + "");
          if (shirtNr != null && !Util.equals(playerPost.getName().get("shirtNbr"), shirtNr + "")) {
            playerPost.setShirtNr(shirtNr);
            playerPost.setStatus(Revision.Status.APPROVED);
            playerViewer.refresh();
          }
        }
        else if (property.equals("HEIGHT")) {
          Integer height = Util.toInteger(value + "");
          if (height != null && !Util.equals(playerPost.getName().get("height"), height + "")) {
            playerPost.setHeight(height);
            playerPost.setStatus(Revision.Status.APPROVED);
            playerViewer.refresh();
          }
        }
        else if (property.equals("PASSPORTNR")) {
          String passportNr = value + "";
          // Passport number and other club take any text, including an empty one; only a changed
          // value is written.
          if (!Util.equals(playerPost.getName().get("passportNr"), value + "")) {
            playerPost.setPassportNr(passportNr);
            playerPost.setStatus(Revision.Status.APPROVED);
            playerViewer.refresh();
          }
        }
        else if (property.equals("OTHERCLUB")) {
          String otherClub = value + "";
          if (!Util.equals(playerPost.getName().get("otherClub"), value + "")) {
            playerPost.setOtherClub(otherClub);
            playerPost.setStatus(Revision.Status.APPROVED);
            playerViewer.refresh();
          }
        }
  		}
  	});

    TextCellEditor nameEditor = new TextCellEditor(playerViewer.getTable());
    TextCellEditor birthDateEditor = new TextCellEditor(playerViewer.getTable());
    TextCellEditor shirtNbrEditor = new TextCellEditor(playerViewer.getTable());
    TextCellEditor heightEditor = new TextCellEditor(playerViewer.getTable());
    TextCellEditor passportEditor = new TextCellEditor(playerViewer.getTable());
    TextCellEditor otherClubEditor = new TextCellEditor(playerViewer.getTable());
    // Editors line up with columnProperties by index; null entries are the read-only columns.
    playerViewer.setCellEditors(new CellEditor[] { nameEditor, null, birthDateEditor, null, null, shirtNbrEditor, heightEditor, passportEditor, otherClubEditor, null, null, null });
			
		if (overageStrategy != OverageStrategy.Allow) {
			overAgeGroup = grid.createControl(ExpandableGroup.class, 0, false);
			overAgeGroup.setText(T("Dispensansökan"));
			Composite composite = overAgeGroup.createBody(Composite.class, 0);
			// The panel is a grid of two equal-width columns, and the controls below fill it left
			// to right, row by row.
			GridLayout gridLayout = new GridLayout(2, true);
			composite.setLayout(gridLayout);

			GridData fillh = new GridData(GridData.FILL_HORIZONTAL);
			GridData fillh2 = new GridData(GridData.FILL_HORIZONTAL);
			fillh2.horizontalSpan = 2;
			// The request text spans two rows so it stands beside both the decision label and the
			// decision box.
			GridData fillhv = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
			fillhv.verticalSpan = 2;
			GridData fillhv2 = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
			fillhv2.heightHint = 150;
			
			CLabel label = new CLabel(composite, SWT.NULL);
			label.setText(T("Beskrivning från dispenssökande:"));
			label.setLayoutData(fillh);
			
			RowGrid row = new RowGrid(composite, 0);
			row.setLayoutData(fillh);
			row.removeMargins();
			row.createControl(CLabel.class, 0, false).setText(T("Beslut:"));
			overageApprove = row.createControl(Button.class, SWT.RADIO, false);
			overageApprove.setText(T("Godkänn"));
			overageApprove.setEnabled(false);
			overageApprove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer);
					if (overageApprove.getSelection()) {
						// A default approval text is filled in only when the decision box is
						// empty, so text the user typed is kept. The text is looked up in the
						// language of the player's club.
						if (overageDecision.getText().isEmpty()) {
							EntityDescriptionWrapper edw = new EntityDescriptionWrapper(tpspw.getForm(), tpspw.getParent().getParent().getLanguage());
							if (edw.hasDescription(EntityDescriptionContext.ApproveOveragePlayer)) {
								overageDecision.setText(edw.getString(EntityDescriptionContext.ApproveOveragePlayer));
							}
						}
					}
					// Selecting a radio can change the status against the stored one, so validate
					// runs to update the save and undo buttons.
					validate(tpspw);
				}
			});
			overageReject = row.createControl(Button.class, SWT.RADIO, false);
			overageReject.setText(T("Avslå"));
			overageReject.setEnabled(false);
			overageReject.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
          TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer);
					if (overageReject.getSelection()) {
						// Same prefill as approve, using the stored default for rejections.
						if (overageDecision.getText().isEmpty()) {
              EntityDescriptionWrapper edw = new EntityDescriptionWrapper(tpspw.getForm(), tpspw.getParent().getParent().getLanguage());
              if (edw.hasDescription(EntityDescriptionContext.RejectOveragePlayer)) {
                overageDecision.setText(edw.getString(EntityDescriptionContext.RejectOveragePlayer));
              }
						}
					}
					validate((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
				}
			});
			overageChange = row.createControl(Button.class, 0, false);
			overageChange.setText(T("Ändra beslut"));
			overageChange.setEnabled(false);
			overageChange.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Unlocks a decision that setPlayer had locked because the request was already
					// approved or rejected; the save buttons stay off until validate sees a
					// change.
					overageChange.setEnabled(false);
					overageDecision.setEditable(true);
          overageApprove.setEnabled(true);
          overageReject.setEnabled(true);
					validate((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
				}
			});
			
			// Read-only: the applicant's reasoning is shown, not edited, here.
			overageRequest = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.READ_ONLY);
			GUI.setMedium(overageRequest);
			overageRequest.setLayoutData(fillhv);
			
			label = new CLabel(composite, SWT.NULL);
			label.setText(T("Kompletterande information: (T.ex. speciella villkor eller motiv för avslag)"));
			label.setLayoutData(fillh);

			overageDecision = new Text(composite, SWT.BORDER | SWT.WRAP);
			GUI.setMedium(overageDecision);
			overageDecision.setLayoutData(fillhv2);
			// Every change to the text, including setText from setPlayer or the prefill, runs
			// validate against the selected player.
			overageDecision.addModifyListener(new ModifyListener() {				
				@Override
				public void modifyText(ModifyEvent arg0) {
					validate((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
				}
			});
			
			// An empty filler label takes the left cell, so the save-as-default box lands in the
			// right column under the decision box.
			label = new CLabel(composite, SWT.NULL);
			
			row = new RowGrid(composite, 0);
			row.removeMargins();
			row.setLayoutData(fillh);
      // setPlayer clears this box for each player; doSaveOverageDecision reads it to store the
      // decision text as the default reply.
      saveAsDefault = row.createControl(Button.class, SWT.CHECK, false);
      saveAsDefault.setText(T("Spara som standardsvar"));

      row = new RowGrid(composite, 0);
			// This row spans both grid columns and holds the action buttons after an empty label.
			row.setLayoutData(fillh2);
			row.createControl(CLabel.class, 0, true);

			overageSaveAndSend = row.createControl(Button.class, 0, false);
			overageSaveAndSend.setText(T("Spara och skicka beslut"));
      GUI.setImage(overageSaveAndSend, "images/silk/email.png");
			overageSaveAndSend.setEnabled(false);
			overageSaveAndSend.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					saveAndSendOverageDecision((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
					// setPlayer runs again after the save so the panel is reloaded from the
					// overage wrapper.
					setPlayer((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
				}
			});

 			overageSend = row.createControl(Button.class, 0, false);
			overageSend.setText(T("Skicka beslut"));
      GUI.setImage(overageSend, "images/silk/email.png");
			overageSend.setEnabled(false);
      overageSend.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Sends mail about the stored decision only; nothing typed in the panel is
					// saved first.
					sendOverageMail((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
				}
			});
 			
			overagePrint = row.createControl(Button.class, 0, false);
			overagePrint.setText(T("Skriv ut"));
      GUI.setImage(overagePrint, "images/silk/printer.png");
			overagePrint.setEnabled(false);
			overagePrint.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer);
					// The receipt's data combines the player's post with the edition, its cup and
					// the sub-cup of the club's form.
					RegClubForm<?> form = tpspw.getParent().getParent().getForm();
					PrintReport report = new PrintReport("templates/overageReceipt.xslt");
					report.addPrintData(new PlayerPostPrintWrapper(tpspw.getPost(),
            form.getEdition().getCup(),
            form.getEdition(),
            form.getSubCup())
              .getPrintData());
	        PrintWizard wizard = new PrintWizard(report);
	        WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
	        dialog.setWizard(wizard);
	        dialog.open();
				}
			});

			overageSave = row.createControl(Button.class, 0, false);
			overageSave.setText(T("Spara"));
      GUI.setImage(overageSave, "images/silk/disk.png");
			overageSave.setEnabled(false);
			overageSave.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					saveOverageDecision((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
					setPlayer((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
				}
			});
			
			overageUndo = row.createControl(Button.class, 0, false);
			overageUndo.setText(T("Ångra"));
			overageUndo.setEnabled(false);
			overageUndo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Discards unsaved panel edits by reloading everything from the selected
					// player's overage wrapper.
					setPlayer((TeamPlayerSubPostWrapper) GUI.getSelection(playerViewer));
				}
			});
      GUI.setImage(overageUndo, "images/silk/arrow_undo.png");

      // The minimized body shows a tip while the group is collapsed; the group starts collapsed
      // until setPlayer expands it for an overage player.
      TipControl control1 = overAgeGroup.createMinimizedBody(ColumnGrid.class, 0).createControl(TipControl.class, SWT.BORDER, false);
      control1.setText(T("Välj en överårig spelare i listan ovanför för att sköta dispenser här..."));
      overAgeGroup.setExpanded(false);
		}
		return sc;
	}
	
  private boolean hasOverageRequestCost() {
    // Both must hold, so a stored cost is ignored while overage requests are allowed outright.
    if (overageStrategy != OverageStrategy.Allow && overageRequestCostSetting.hasValue()) {
      return true;
    }
    return false;
  }

	@Override
	protected void doRefresh() {
		// No club post means nothing to list.
		if (post == null) {
			return;
		}
		RegClubPostWrapper cpw = (RegClubPostWrapper) post;
		// Removed teams are dropped; for individual sports the rest are sorted by player names,
		// matching the combo label.
		PostCollection<TeamSubPostWrapper> teams = cpw.getTeams().without("removed");
		if (viewer.formWrapper.sh.getSubCup().getSport().isIndividual()) {
			teams = teams.orderBy("<'playerNames'>");
		}
    final List<TeamSubPostWrapper> list = teams.getWrappedList();
		// Run in ASync
		new ASyncRunnable() {
      @Override
      public void run() {
        teamCombo.setInput(list);
        // With exactly one team, it is selected for the user; selecting it fires the combo
        // listener, which runs setTeam.
        if (list.size() == 1) {
          teamCombo.setSelection(new StructuredSelection(list.get(0)));
        }
        else {
          ViewerHandler.select(teamCombo);
        }        
      }
		};
	}
	
	private void refreshTeamList() {
		// Re-applies the combo's current choice through setTeam, so the table reloads after
		// players are added, removed or imported.
		Object selection = GUI.getSelection(teamCombo);
		if (selection == ALL) {
			setTeam(null);
		}
		else {
			setTeam((TeamSubPostWrapper)selection);
		}
	}
	
	private void setTeam(TeamSubPostWrapper tspw) {
    this.tspw = tspw;
		// Set team wrapper
		viewer.formWrapper.pwm.setPost(tspw, Forms.Team, false);
		
    if (tspw == null) {
      RegClubPostWrapper cpw = (RegClubPostWrapper) post;
      List<TeamPlayerSubPostWrapper> list = new ArrayList<>();
      // In ALL mode the table gets the non-removed players of the club's teams in one flat list.
      for (TeamSubPostWrapper tw : cpw.getTeams()) {
        list.addAll(tw.getPlayers().without("removed").getWrappedList());
      }
			playerViewer.setInput(list);
      // Disable add/remove buttons
      addPlayerButton.setEnabled(false);
      removeAllPlayersButton.setEnabled(false);
      importPlayersButton.setEnabled(false);
      // In "(Alla)" mode the max-overage label follows the club's first non-removed team.
      List<TeamSubPostWrapper> activeTeams = cpw.getTeams().without("removed").getWrappedList();
      if (!activeTeams.isEmpty()) {
        refreshMaxOverageWidget(activeTeams.get(0));
      }
      if (Context.getContext().getCup().uses(Cup.Modules.agecheck)) {
        ageCheck_signed_check.setEnabled(false);
        ageCheck_paper_check.setEnabled(false);
      }
		}
		else {
      // Enable add button
      addPlayerButton.setEnabled(true);
      importPlayersButton.setEnabled(true);
      removeAllPlayersButton.setEnabled(true);

			// Only non-removed players of the chosen team are loaded.
			playerViewer.setInput(tspw.getPlayers().without("removed").getWrappedList());
      // Both button labels take the team name through the cup's tspw_cat format, so they match the
      // team combo's wording.
      importPlayersButton.setText(T("Importera spelare till X...", tspw.getName().format(Context.getContext().getCup().getFormats().format("<*'tspw_cat'*>"))));
      removeAllPlayersButton.setText(T("Ta bort alla spelare i X...", tspw.getName().format(Context.getContext().getCup().getFormats().format("<*'tspw_cat'*>"))));
      removeAllPlayersButton.getParent().layout();

			refreshMaxOverageWidget(tspw);
      if (Context.getContext().getCup().uses(Cup.Modules.agecheck)) {
        ageCheck_signed_check.setEnabled(true);
        ageCheck_paper_check.setEnabled(true);
        // Both boxes are loaded from the stored settings here.
        boolean signed = viewer.formWrapper.pwm.getSetting(PostValueKey.make(TeamFields.AgeCheck_Signed), tspw).isTrue();
        ageCheck_signed_check.setSelection(signed);
        boolean paper = viewer.formWrapper.pwm.getSetting(PostValueKey.make(TeamFields.AgeCheck_Paper), tspw).isTrue();
        ageCheck_paper_check.setSelection(paper);
      }
		}
	}

	/**
	 * A no-op unless the max-overage label was created for this cup.
	 */
	private void refreshMaxOverageWidget(TeamSubPostWrapper tspw) {
		if (maxOverageLabel != null) {
			CategoryOverageWrapper cow = new CategoryOverageWrapper(viewer.formWrapper.sh.getEdition(), tspw.getCategory());
			int standard = cow.getExceptionMax();
			// A team-specific maximum wins and is shown bare; otherwise the category standard is
			// shown with the standard suffix. For example, a standard of 3 with no team value
			// shows the text for 3 (Standard), while a team value of 5 shows the text for 5.
			Optional<Integer> exceptionMax = cow.getExceptionMaxForTeam(tspw);
			String title = null;
			if (exceptionMax.isPresent()) {
				title = T("Max. överåriga: X", exceptionMax.get());
			}
			else {
				title = T("Max. överåriga: X (Standard)", standard);
			}
			maxOverageLabel.setText(title);
			// Lays out two parents up so the container holding the label makes room for its new
			// text.
			maxOverageLabel.getParent().getParent().layout();
		}
	}
	
	private void setPlayer(TeamPlayerSubPostWrapper tpspw) {
		// Binding the player to pwm with Forms.TeamPlayer makes the question inputs created
		// earlier show and store this player's answers; null unbinds them.
		viewer.formWrapper.pwm.setPost(tpspw, Forms.TeamPlayer, true);
		
		if (overageStrategy != OverageStrategy.Allow) {
			// The panel is used only for overage players; any other selection, or none, collapses
			// it.
			if (tpspw != null && tpspw.getOverageWrapper().isOverage()) {	
				// The panel stays collapsed while a table cell is being edited.
				overAgeGroup.setExpanded(!playerViewer.isCellEditorActive());
				if (tpspw.getOverageWrapper().getRequest().isEmpty()) {
					overageRequest.setText(T("Det finns ingen ifylld motivation än..."));
				}
				else {
					overageRequest.setText(tpspw.getOverageWrapper().getRequest());
				}
				overageDecision.setText(tpspw.getOverageWrapper().getDecision());
				
				OverageRequestStatus status = tpspw.getOverageWrapper().getStatus();
				overageReject.setSelection(status == OverageRequestStatus.Rejected);
				overageApprove.setSelection(status == OverageRequestStatus.Approved);
        saveAsDefault.setSelection(false);
				
				// A decided request is shown read-only, with change, send and print available. An
				// undecided one has editable text and radios, and the save buttons wait for
				// validate to find a change.
				if ((status == OverageRequestStatus.Approved) || (status == OverageRequestStatus.Rejected)) {
					overageDecision.setEditable(false);
					overageReject.setEnabled(false);
					overageApprove.setEnabled(false);
					overageSave.setEnabled(false);
					overageSaveAndSend.setEnabled(false);
					overageChange.setEnabled(true);
					overageUndo.setEnabled(false);
					overageSend.setEnabled(true);
          overagePrint.setEnabled(true);
				}
				else {
					overageDecision.setEditable(true);
					overageReject.setEnabled(true);
					overageApprove.setEnabled(true);
					overageSave.setEnabled(false);
					overageSaveAndSend.setEnabled(false);
					overageChange.setEnabled(false);
					overageUndo.setEnabled(false);
          overagePrint.setEnabled(false);
					overageSend.setEnabled(false);
				}
				// Run last, after the panel is loaded, so the undo and save state reflects this
				// player's stored values.
				validate(tpspw);
			}
			else {
				overAgeGroup.setExpanded(false);
			}
		}
	}
	
	private void validate(TeamPlayerSubPostWrapper tpspw) {
		if (overageStrategy != OverageStrategy.Allow) {
			OverageRequestStatus status = tpspw.getOverageWrapper().getStatus();
			String decision = tpspw.getOverageWrapper().getDecision();
			// Changed means the decision text differs from the stored one, or a selected radio
			// differs from the stored status. For example, a Pending request where Approve is
			// picked counts as changed, while an Approved one reopened with Change and left as is
			// does not.
			boolean changed = !Util.equals(overageDecision.getText(), decision);
			changed |= overageApprove.getSelection() && status != OverageRequestStatus.Approved;
			changed |= overageReject.getSelection() && status != OverageRequestStatus.Rejected;
			if (changed) {
				overageUndo.setEnabled(true);
			}
			else {
				overageUndo.setEnabled(false);
			}
			// Saving needs both a change and a chosen radio, so the status written later is always
			// one the user picked.
			if (changed && (overageApprove.getSelection() || overageReject.getSelection())) {
				overageSave.setEnabled(true);
				overageSaveAndSend.setEnabled(true);
			}
			else {
				overageSave.setEnabled(false);
				overageSaveAndSend.setEnabled(false);
			}
		}
	}
	
	private void saveOverageDecision(final TeamPlayerSubPostWrapper tpspw) {
		// The panel values are read into finals before the task is built, and the task works only
		// on these copies.
		final String decision = overageDecision.getText();
		// Reject gives Rejected and anything else Approved; validate enables the save buttons only
		// when one of the two radios is selected.
		final OverageRequestStatus status = overageReject.getSelection() ? OverageRequestStatus.Rejected : OverageRequestStatus.Approved;
		final boolean saveDefault = saveAsDefault.getSelection();
		ProgressDialog dialog = new ProgressDialog(new LocalTask() {
			@Override
			public void run(ProgressListener pl) {
				pl.begin(T("Sparar beslut"), T("Sparar ditt beslut om dispens..."), 0);
				doSaveOverageDecision(tpspw, decision, status, saveDefault);
				pl.end(null);
				new ASyncRunnable() {
					@Override
					public void run() {
						// The viewer refreshes are wrapped in an ASyncRunnable inside the task.
						playerViewer.refresh();
						viewer.formWrapper.sh.refresh();
					}
				};
			}
		});
		dialog.open();
		dialog.run();
	}	
	
  private void doSaveOverageDecision(TeamPlayerSubPostWrapper tpspw, String decision, OverageRequestStatus status, boolean saveDefault) {
    OverageWrapper overageWrapper = tpspw.getOverageWrapper();
    overageWrapper.setDecision(decision);
    overageWrapper.setStatus(status);
    tpspw.setStatus(Revision.Status.APPROVED); // Confirm when approved and rejected
    // Handle money wrapper
    OverageRequestMoneyWrapper wrapper = tpspw.getOverageWrapper().getRequestMoneyWrapper();
    // A rejection discounts the request fee only when the form's repay strategy is OnRejection.
    // Any approval removes a discount, and a rejection under any other strategy leaves the money
    // untouched.
    if (status == OverageRequestStatus.Rejected) {
      if (TeamPlayerSubFormImpl.OverageRequestRepayStrategy.OnRejection == tpspw.getForm().getOverageRequestRepayStrategy().getEnum()) {
        wrapper.discount();
      }
    } else {
      wrapper.removeDiscount();
    }
    if (saveDefault) {
      // The decision text is stored as the default for approvals or rejections in the club's
      // language, which is where the radio listeners prefill from.
      EntityDescriptionWrapper edw = new EntityDescriptionWrapper(tpspw.getForm(), tpspw.getParent().getParent().getLanguage());
      if (status == OverageRequestStatus.Approved) {
        edw.setDescription(EntityDescriptionContext.ApproveOveragePlayer, decision);
      }
      else {
        edw.setDescription(EntityDescriptionContext.RejectOveragePlayer, decision);
      }
    }
  }
  
  private void doSendOverageMail(TeamPlayerSubPostWrapper tpspw) {
    // Recipients are the club's contact plus every non-removed team leader of the player's team.
    PostCollection<TeamTeamleaderSubPostWrapper> teamLeaders = tpspw.getParent().getTeamleaders().without("removed");
    Set<Receiver> receivers = new HashSet<Receiver>();
    receivers.add(tpspw.getParent().getParent().getContactReceiver());
    for (TeamTeamleaderSubPostWrapper ttlspw : teamLeaders) {
      receivers.add(ttlspw.getReceiver());
    }
    // Receiver.unique is applied by email address, then each receiver it returns gets its own
    // status mail.
    for (Receiver r : Receiver.unique(receivers, Receiver.ReceiverAddressType.Email)) {
      tpspw.getOverageWrapper().sendStatusMail(r);
    }
  }
  
  private void sendOverageMail(final TeamPlayerSubPostWrapper tpspw) {
    // Unlike the two save paths, this task does not refresh the viewers after sending.
    ProgressDialog dialog = new ProgressDialog(new LocalTask() {
      @Override
      public void run(ProgressListener pl) {
        pl.begin(T("Skickar beslut"), T("Skickar mejl..."), 0);
        doSendOverageMail(tpspw);
        pl.end(null);
      }
    });
    dialog.open();
    dialog.run();
  }

  private void saveAndSendOverageDecision(final TeamPlayerSubPostWrapper tpspw) {
    final String decision = overageDecision.getText();
    final OverageRequestStatus status = overageReject.getSelection() ? OverageRequestStatus.Rejected : OverageRequestStatus.Approved;
    final boolean saveDefault = saveAsDefault.getSelection();
    ProgressDialog dialog = new ProgressDialog(new LocalTask() {
      @Override
      public void run(ProgressListener pl) {
        pl.begin(T("Sparar beslut"), T("Sparar och skickar mejl..."), 0);
        // Saving comes before mailing in the same task, so the mail is sent after the new status
        // and decision are stored.
        doSaveOverageDecision(tpspw, decision, status, saveDefault);
        doSendOverageMail(tpspw);
        pl.end(null);
        new ASyncRunnable() {
          @Override
          public void run() {
            playerViewer.refresh();
            viewer.formWrapper.sh.refresh();
          }
        };
      }
    });
    dialog.open();
    dialog.run();
  }


  /**
   * Hiding is done by width 0 and locking resize, so the column keeps its index and the
   * index-based properties, templates and editors stay aligned. Shown columns get the given width.
   */
  private static void toggleColumn(TableColumn col, int width, boolean show) {
		if (show) {
			col.setWidth(width);
		}
		else {
			col.setWidth(0);
			col.setResizable(false);
		}
	}
}
