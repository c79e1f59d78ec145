/*
 * Shows one match as a scoreboard made of SWT widgets. It includes team names, per-period or total
 * score fields, card counts, a status button and action buttons, and lets the user record, change,
 * switch or reset the result. setMatch must run before anything else, because every handler and
 * refreshMatch dereference match and sh. refreshMatch is the hub: it rebuilds the score fields
 * from the match's rule template, fills them from the cached match, and sets what each control
 * shows and allows from the hidden, ready, access, finished, live and editing states. Editing runs
 * through changeResult, then saveResults or undoResults. The cache listener reloads the match when
 * it changes and schedules a refresh.
 */
package renterio.result;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManager.CacheListenerPriorities;
import common.cache.CacheManagerListener;
import common.cache.Taints;
import common.context.Context;
import common.pusher.PusherManager;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.UserArenaLimitation;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.RuleTemplate.WinBy;
import modules.cup.impl.RedCard;
import modules.cup.impl.YellowCard;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.results.iface.Goal.Actor;
import modules.cup.results.impl.GoalImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchResultWrapper;
import modules.cup.wrap.MatchTimeWrapper;
import modules.web.app.iface.MatchComment;
import modules.web.app.iface.MatchImage;
import modules.web.website.iface.WebFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.dialog.ChangeRefereeDialog;
import renterio.dialog.QuestionDialog;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

/**
 * A row of columns: spacer, home column, status column, away column, two button columns, spacer.
 * Every result action ends with refreshMatch, a relayout of both score grids and, in most
 * handlers, sh.refresh().
 */
public class Scoreboard extends RowGrid {
	/**
	 * Score input cells, kept pairwise with awayTeamPeriodScores. In goals mode, index 0 is the
	 * total and index 1 the optional penalty/loss cell. Otherwise the index is the period number.
	 * saveResults reads away cells with home indexes, so both lists must have the same length,
	 * which createScoreBoard ensures by adding cells in pairs.
	 */
	private List<Text> homeTeamPeriodScores = new ArrayList<Text>();
	private List<Text> awayTeamPeriodScores = new ArrayList<Text>();

	/**
	 * Null until setMatch; the listener may replace it with a reloaded copy.
	 */
	private Match match;

	private ImageButton statusButton;
	private CLabel status;
	private CLabel matchNumber;
	private CLabel homeTeamLabel;
	private CLabel awayTeamLabel;
	private CLabel homeRedCardsLabel;
	private CLabel homeYellowCardsLabel;
	private CLabel awayRedCardsLabel;
	private CLabel awayYellowCardsLabel;
	private CLabel homePadding;
	private CLabel awayPadding;
	private ColumnGrid homeTeamScore;
	private ColumnGrid awayTeamScore;
	/**
	 * Supplies the sub-cup, the edition and a refresh hook; null until setMatch.
	 */
	private SelectionHandler sh;
	private Button switchButton;
	private Button advancedButton;
	private Button changeButton;
	/**
	 * Created in the constructor, registered in setMatch and unregistered in dispose.
	 */
	private CacheManagerListener listener;
	private Button penaltiesButton;
	private Button walkoverButton;
	private Button refereesButton;
	private Button resetButton;
	private Menu dropDownMenu;
	private MenuItem changeMenu;
	private MenuItem phoneMenu;
	private MenuItem reportMenu;
	/**
	 * Readiness seen by the last refreshMatch; the cache listener compares it with the reloaded
	 * match to detect a readiness change.
	 */
	private boolean ready;
	/**
	 * True from changeResult until saveResults or undoResults. While set, the status button saves
	 * and the change button undoes.
	 */
	private boolean isEditing;
	/**
	 * Stays null unless the cup uses the team scheduling module, hence the null checks in
	 * refreshMatch.
	 */
	private Hyperlink matchReportLink;

	@SuppressWarnings("unused")
	public Scoreboard(Composite parent, int style) {
		super(parent, style);
		// The grabbing spacer labels at both ends center the fixed-width home, status and away
		// columns.
		createControl(CLabel.class, 0, true);
		ColumnGrid home = createControl(ColumnGrid.class, 0, false, 150);
		ColumnGrid stat = createControl(ColumnGrid.class, 0, false, 150);
		ColumnGrid away = createControl(ColumnGrid.class, 0, false, 150);
		ColumnGrid buttons = createControl(ColumnGrid.class, 0, false);
		ColumnGrid buttons2 = createControl(ColumnGrid.class, 0, false);
		createControl(CLabel.class, 0, true);
		buttons.createControl(CLabel.class, 0, false);
		buttons2.createControl(CLabel.class, 0, false);

		stat.removeSpacing();
		matchNumber = stat.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false, 40);
		// Placeholder shown until setMatch lets refreshMatch fill in the real number, division,
		// arena and time.
		matchNumber.setText("--------" + " /   /   \n--:--");
		GUI.setGray(matchNumber);

		statusButton = stat.createControl(ImageButton.class, 0, false, 110);
		statusButton.setToolTipText("");
		statusButton.setImageSize(new Point(64, 64));
		statusButton.setImage("images/results/boring.png");
		// Starts disabled; only refreshMatch enables it, once a visible, ready and accessible
		// match is set.
		statusButton.setEnabled(false);
		statusButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Three roles: save edits while editing, open the confirmation menu for a finished
				// match, or save and mark an unplayed match finished.
				if (isEditing) {
					saveResults();
				} else {
					if (match.isFinished()) {
						// The anchor is the middle of the button's bottom edge. It is converted to
						// display coordinates because Menu.setLocation expects them, then shifted
						// 65 pixels left. Example: bounds x=20, width=110, height=110 gives stat
						// point (75,110), so the menu opens 65 pixels left of that point's display
						// x.
						Rectangle rect = statusButton.getBounds();
						Point pt = new Point(rect.x + rect.width / 2, rect.y + rect.height);
						pt = stat.toDisplay(pt);
						dropDownMenu.setLocation(pt.x - 75 + 10, pt.y);
						dropDownMenu.setVisible(true);
					} else {
						saveResults();
						PusherManager.pushMatchFinishedChange(match.getId(),
								match.isFinished());
					}
				}
			}
		});
		// A pop-up on the shell; it is made visible only from the finished branch of the status
		// button.
		dropDownMenu = new Menu(getShell(), SWT.POP_UP);
		changeMenu = new MenuItem(dropDownMenu, 0);
		changeMenu.setText(T.T("Byt resultat"));
		changeMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeResult();
			}
		});
		// A check item; refreshMatch sets its tick from match.isConfirmedByPhone().
		phoneMenu = new MenuItem(dropDownMenu, SWT.CHECK);
		phoneMenu.setText(T.T("Inrapporterad via telefon"));
		phoneMenu.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The flag is toggled from the stored match value rather than the item's tick, and
				// refreshMatch then syncs the tick back to the stored value.
				match.setConfirmedByPhone(!match.isConfirmedByPhone());
				refreshMatch();
				// Relayout is needed because refreshMatch recreates the Text children of both
				// score grids.
				homeTeamScore.layout();
				awayTeamScore.layout();
				sh.refresh();
			}
		});
		// A check item like phoneMenu, synced from match.isConfirmedByReport() in refreshMatch.
		reportMenu = new MenuItem(dropDownMenu, SWT.CHECK);
		reportMenu.setText(T.T("Kontrollerad mot matchrapport"));
		reportMenu.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				match.setConfirmedByReport(!match.isConfirmedByReport());
				refreshMatch();
				homeTeamScore.layout();
				awayTeamScore.layout();
				sh.refresh();
			}
		});

		status = stat.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(status);
		GUI.setGray(status);
		status.setText(T.T("Ingen match vald"));

		home.setPack(false);
		// The padding labels sit above the team names; createScoreBoard disposes them the first
		// time a template that is not won by goals is shown.
		homePadding = home.createControl(CLabel.class, 0, false);
		homeTeamLabel = home.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
		homeTeamLabel.setText("");
		GUI.setLarge(homeTeamLabel);
		away.setPack(false);
		awayPadding = away.createControl(CLabel.class, 0, false);
		awayTeamLabel = away.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
		awayTeamLabel.setText("");
		GUI.setLarge(awayTeamLabel);

		homeTeamScore = home.createControl(ColumnGrid.class, 0, false);
		homeTeamScore.setPack(false);
		((GridData) homeTeamScore.getLayoutData()).horizontalAlignment = SWT.FILL;
		GUI.highlight(homeTeamScore);

		RowGrid rg = home.createControl(RowGrid.class, 0, false);
		rg.setPack(false);
		((GridData) rg.getLayoutData()).verticalIndent = -9;
		((GridData) rg.getLayoutData()).horizontalIndent = 2;
		rg.removeMargins();
		rg.removeSpacing();
		homeRedCardsLabel = rg.createControl(CLabel.class, 0, false);
		homeYellowCardsLabel = rg.createControl(CLabel.class, 0, false);
		GUI.setImage(homeYellowCardsLabel, "images/silk/hand_yellow_card.png");
		GUI.setImage(homeRedCardsLabel, "images/silk/hand_red_card.png");
		// Hidden until the card lookup in refreshMatch finds at least one card of that kind.
		homeRedCardsLabel.setVisible(false);
		homeYellowCardsLabel.setVisible(false);

		awayTeamScore = away.createControl(ColumnGrid.class, 0, false);
		awayTeamScore.setPack(false);
		((GridData) awayTeamScore.getLayoutData()).horizontalAlignment = SWT.FILL;
		GUI.highlight(awayTeamScore);
		rg = away.createControl(RowGrid.class, 0, false);
		rg.setPack(false);
		((GridData) rg.getLayoutData()).verticalIndent = -9;
		((GridData) rg.getLayoutData()).horizontalIndent = 2;
		rg.removeMargins();
		rg.removeSpacing();
		awayRedCardsLabel = rg.createControl(CLabel.class, 0, false);
		awayYellowCardsLabel = rg.createControl(CLabel.class, 0, false);
		GUI.setImage(awayYellowCardsLabel, "images/silk/hand_yellow_card.png");
		GUI.setImage(awayRedCardsLabel, "images/silk/hand_red_card.png");
		awayRedCardsLabel.setVisible(false);
		awayYellowCardsLabel.setVisible(false);

		Image switsh = GUI.loadImage("images/silk/switch.png", false);
		Image table = GUI.loadImage("images/silk/table.png", false);
		Image undo = GUI.loadImage("images/silk/arrow_undo.png", true);
		Image refresh = GUI.loadImage("images/silk/refresh.png", false);
		Image referee = GUI.loadImage("images/silk/person.png", false);

		GUI.disposer(this, switsh, table, undo, refresh, referee);

		buttons.setSpacing(1);
		buttons2.setSpacing(1);
		buttons2.setPack(false);
		buttons.setPack(false);

		changeButton = buttons.createControl(Button.class, SWT.LEFT, false);
		changeButton.setText(T.T("Ändra resultat"));
		changeButton.setToolTipText(T.T("Ändra matchens resultat"));
		changeButton.setEnabled(false);
		changeButton.setImage(undo);
		changeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The same button undoes while editing and starts editing otherwise; refreshMatch
				// changes its text to match.
				if (isEditing) {
					undoResults();
				} else {
					changeResult();
				}
			}
		});

		switchButton = buttons.createControl(Button.class, SWT.LEFT, false);
		switchButton.setText(T.T("Växla resultat"));
		switchButton.setToolTipText(T.T("Sätt hemmalagets resultat till bortalaget och omvänt"));
		switchButton.setEnabled(false);
		switchButton.setImage(switsh);
		switchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Only a return of 0 continues; any higher value cancels.
				int result = QuestionDialog.openQuestion(T.T("Växla matchresultat"),
						T.T("Vill du verkligen ge bortalaget hemmalagets resultat och vise versa?"),
						T.T("Ja"), T.T("Nej, avbryt"));
				if (result > 0) {
					return;
				}
				// The match is unfinished while the goals change and finished again afterwards.
				// Each goal's actor is swapped, so a 3-1 home win becomes 1-3.
				match.setFinished(false);
				List<Goal> goals = GoalImpl.getGoalsForMatch(match.getId());
				for (Goal g : goals) {
					g.switchActor();
				}
				match.setFinished(true);
				// A huge-change push is sent because every goal of the match changed, not just the
				// finished flag.
				PusherManager.pushMatchHugeChange(match.getId());
				refreshMatch();
				homeTeamScore.layout();
				awayTeamScore.layout();
				sh.refresh();
			}
		});

		advancedButton = buttons.createControl(Button.class, SWT.LEFT, false);
		advancedButton.setText(T.T("Visa mål..."));
		advancedButton.setToolTipText(T.T("Visa avancerad vy med alla mål som gjorts"));
		advancedButton.setEnabled(false);
		advancedButton.setImage(table);

		listener = new CacheManagerListener() {
			public void reset() {
			}

			public void handle(CacheKey key) {
				// Only a general match taint, or a match_id taint carrying this match's id,
				// reloads the match; every other key is ignored.
				if (key.taint == Taints.match || (key.taint == Taints.match_id && key.getId(0) == match.getId())) {
					match = EntityFactory.reload(match);
				} else {
					return;
				}
				// Reads the status button state through SyncRunnable, whose start() returns
				// run()'s value; a disposed button counts as disabled.
				boolean isEnabled = new SyncRunnable<Boolean>() {
					public Boolean run() {
						if (statusButton.isDisposed()) {
							return false;
						}
						return statusButton.isEnabled();
					}
				}.start();
				// A refresh is scheduled when the match is finished, the status button is
				// disabled, or readiness changed since the last refreshMatch. An unfinished, ready
				// match with an enabled button and unchanged readiness is left as it is.
				if (match.isFinished() || !isEnabled || ready != match.isReady()) {
					new ASyncRunnable() {
						public void run() {
							// The check runs inside run because the scoreboard may be disposed
							// between scheduling and execution.
							if (!statusButton.isDisposed()) {
								refreshMatch();
								homeTeamScore.layout();
								awayTeamScore.layout();
							}
						}
					};
				}
			}
		};

		resetButton = buttons2.createControl(Button.class, 0, false);
		resetButton.setText(T.T("Återställ match..."));
		resetButton.setImage(undo);
		resetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int result = QuestionDialog.openQuestion(T.T("Återställa match?"),
						T.T("Vill du verkligen återställa matchen?\n Alla resultat kommer att raderas!"),
						T.T("Ja"), T.T("Nej, avbryt"));
				// Only a return of 0 continues.
				if (result != 0) {
					return;
				}
				// The events are taken from a time wrapper built for the current edition. Comments
				// and images survive; every other event is removed while the match is unfinished.
				// The wrapper is updated after the push.
				MatchTimeWrapper mtw = new MatchTimeWrapper(match, sh.getEdition());
				List<BaseEvent> events = mtw.getEvents();
				match.setFinished(false);
				for (BaseEvent event : events) {
					if (event instanceof MatchComment) {
						continue;
					}
					if (event instanceof MatchImage) {
						continue;
					}
					event.remove();
				}
				PusherManager.pushMatchHugeChange(match.getId());

				mtw.update();

				refreshMatch();
				homeTeamScore.layout();
				awayTeamScore.layout();
				sh.refresh();
			}
		});

		// The referee button exists only for cups using the referee module; later code null-checks
		// refereesButton for this reason.
		if (Context.getContext().getCup().uses(Cup.Modules.referee)) {
			refereesButton = buttons2.createControl(Button.class, 0, false);
			refereesButton.setText(T.T("Byt domare..."));
			refereesButton.setImage(referee);
			refereesButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					ChangeRefereeDialog dialog = new ChangeRefereeDialog(match);
					// The dialog's task runs synchronously and only when the dialog returns 0. The
					// selection handler refreshes either way.
					if (dialog.open() == 0) {
						dialog.getTask().run(new ProgressAdapter());
					}
					sh.refresh();
				}
			});
			// A 5-pixel spacer after the referee button.
			buttons2.createControl(CLabel.class, 0, false, 5);
		}

		penaltiesButton = buttons2.createControl(Button.class, SWT.CHECK, false);
		penaltiesButton.setText(T.T("Straffar"));
		penaltiesButton.setEnabled(false);
		penaltiesButton.setToolTipText(T.T("Matchen avgjordes efter straffar"));
		penaltiesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Writes only when the check state differs from the stored flag. The refresh then
				// lets updateResults show or hide the penalty cell, which is visible only while
				// isPenalties() is true.
				if (match.isPenalties() != penaltiesButton.getSelection()) {
					match.setPenalties(penaltiesButton.getSelection());
					refreshMatch();
					homeTeamScore.layout();
					awayTeamScore.layout();

				}
			}
		});
		walkoverButton = buttons2.createControl(Button.class, SWT.CHECK, false);
		walkoverButton.setText(T.T("Walk-over"));
		walkoverButton.setEnabled(false);
		walkoverButton.setToolTipText(T.T("Ett utav lagen lämnade Walk-over"));
		walkoverButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the stored flag changes here; no refresh follows.
				if (match.isWalkover() != walkoverButton.getSelection()) {
					match.setWalkover(walkoverButton.getSelection());
				}
			}
		});
		if (Context.getContext().getCup().uses(Cup.Modules.teamScheduling)) {
			matchReportLink = buttons2.createControl(Hyperlink.class, 0, false);
			GUI.makeLinky(matchReportLink);
			matchReportLink.setText(T.T("Match report"));
			matchReportLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent arg0) {
					WebFile file = match.getMatchReport();
					// Opens the report's URL in the desktop's associated program; refreshMatch
					// enables the link only when getMatchReport() is non-null.
					Program.launch(file.getWebPath().getUrl());
				}
			});
		}
	}

	/**
	 * Enters edit mode. The refresh that follows leaves the score fields enabled, disables the
	 * other actions and turns the change button into an undo button.
	 */
	public void changeResult() {
		isEditing = true;
		refreshMatch();
		homeTeamScore.layout();
		awayTeamScore.layout();
		sh.refresh();
	}

	/**
	 * Writes the typed scores through MatchResultWrapper, one call per team and period, then marks
	 * the match finished, pushes the change and leaves edit mode. Util.toInt converts each field's
	 * text.
	 */
	public void saveResults() {
		// Finished is cleared before any goal count is written and set again at the end.
		if (match.isFinished()) {
			match.setFinished(false);
		}

		boolean winByGoals = match.getRuleTemplate().getWinBy() == WinBy.goals;

		// Only one cell per team exists in goals mode without penalty boxes, or with a template of
		// a single period. The total is then stored with period -1.
		if (homeTeamPeriodScores.size() == 1) {
			int homeValue = Util.toInt(homeTeamPeriodScores.get(0).getText());
			int awayValue = Util.toInt(awayTeamPeriodScores.get(0).getText());
			new MatchResultWrapper(match).setGoalCount(homeValue, Goal.Actor.home, -1);
			new MatchResultWrapper(match).setGoalCount(awayValue, Goal.Actor.away, -1);
		}
		else {
			if (winByGoals) {
				int homeValue = Util.toInt(homeTeamPeriodScores.get(0).getText());
				int awayValue = Util.toInt(awayTeamPeriodScores.get(0).getText());
				new MatchResultWrapper(match).setGoalCount(homeValue, Goal.Actor.home, 0);
				new MatchResultWrapper(match).setGoalCount(awayValue, Goal.Actor.away, 0);
				// Penalty goals go to the period after the ordinary ones. Example: 2 ordinary
				// periods store penalties as period 2, while the main score uses period 0.
				int penaltyPeriod = match.getCachedMatch().getOrdinaryPeriodCount();

				int homePenaltiesValue = Util.toInt(homeTeamPeriodScores.get(1).getText());
				int awayPenaltiesValue = Util.toInt(awayTeamPeriodScores.get(1).getText());
				new MatchResultWrapper(match).setGoalCount(homePenaltiesValue, Goal.Actor.home, penaltyPeriod);
				new MatchResultWrapper(match).setGoalCount(awayPenaltiesValue, Goal.Actor.away, penaltyPeriod);
			}
			else {
				// One cell per period: cell i is stored as period i for both teams.
				for (int i = 0; i < this.homeTeamPeriodScores.size(); i++) {
					int homeValue = Util.toInt(homeTeamPeriodScores.get(i).getText());
					int awayValue = Util.toInt(awayTeamPeriodScores.get(i).getText());
					new MatchResultWrapper(match).setGoalCount(homeValue, Goal.Actor.home, i);
					new MatchResultWrapper(match).setGoalCount(awayValue, Goal.Actor.away, i);
				}
			}
		}
		match.setFinished(true);
		PusherManager.pushMatchFinishedChange(match.getId(), match.isFinished());

		// Edit mode ends before the refresh, so the refresh disables the fields of the now
		// finished match.
		isEditing = false;
		refreshMatch();
		homeTeamScore.layout();
		awayTeamScore.layout();
		sh.refresh();
	}

	/**
	 * Leaves edit mode without saving. createScoreBoard rebuilds the fields and updateResults
	 * refills them with the stored values, which drops anything typed.
	 */
	public void undoResults() {
		isEditing = false;
		refreshMatch();
		homeTeamScore.layout();
		awayTeamScore.layout();
		sh.refresh();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Stops cache callbacks once the widgets are gone.
		CacheManager.me().unregister(listener);
	}

	/**
	 * Added alongside the internal status button listener, so it fires for save, menu and finish
	 * clicks alike.
	 */
	public void addFinishSelectionListener(SelectionListener listener) {
		statusButton.addSelectionListener(listener);
	}

	/**
	 * Must run before any user action or refresh; it stores the match and handler, renders them,
	 * then starts listening to cache changes.
	 */
	public void setMatch(Match match, SelectionHandler sh) {
		this.match = match;
		this.sh = sh;

		refreshMatch();
		CacheManager.me().register(listener, CacheListenerPriorities.external);
	}

	/**
	 * Updates every widget from the current match, then starts an asynchronous card lookup.
	 * Requires match and sh to be set.
	 */
	public void refreshMatch() {
		// For individual sports, each team label shows the players above the actor name.
		if (!sh.getSubCup().getSport().isIndividual()) {
			GUI.setFormatText(homeTeamLabel, "<*'matchActor_simple' format='source(home)'*>", sh, match);
			GUI.setFormatText(awayTeamLabel, "<*'matchActor_simple' format='source(away)'*>", sh, match);
		}
		else {
			GUI.setFormatText(homeTeamLabel, "<'home.players'>\n<*'matchActor_simple' format='source(home)'*>",
					sh,
					match);
			GUI.setFormatText(awayTeamLabel, "<'away.players'>\n<*'matchActor_simple' format='source(away)'*>",
					sh,
					match);
		}

		GUI.setFormatText(matchNumber,
				"<'nr'>/<'division.category.shortName'>/<*'division_short' format='source(division)'*>" + "\n"
						+ "<*'arena_simple' format='source(arena)'*> - <'date' format='date(HH:mm)'>", sh, match);

		// The readiness read here is remembered in the ready field for the cache listener.
		boolean hidden = match.isHidden();
		boolean finished = match.isFinished();
		ready = match.isReady();
		boolean hasAccess = UserArenaLimitation.currentUserHasAccessToMatch(match);

		// Reset and the report link start disabled; only the finished, live and report-present
		// cases below enable them again.
		resetButton.setEnabled(false);
		if (matchReportLink != null) {
			matchReportLink.setEnabled(false);
		}
		// Full controls need a visible, ready and accessible match. Otherwise no access takes
		// precedence over hidden, which takes precedence over not ready; each of these clears the
		// score fields and disables the actions.
		if (!hidden && ready && hasAccess) {
			// The score fields are rebuilt on every refresh, so values typed but not saved are
			// replaced with stored ones.
			createScoreBoard();
			updateResults();
			walkoverButton.setSelection(match.isWalkover());
			penaltiesButton.setSelection(match.isPenalties());
			walkoverButton.setEnabled(true);
			penaltiesButton.setEnabled(true);
			if (refereesButton != null) {
				refereesButton.setEnabled(true);
			}
			if (finished) {
				resetButton.setEnabled(true);
				// While editing, only the image and tooltip change, to offer saving; the status
				// text keeps its previous value.
				if (isEditing) {
					statusButton.setImage("images/results/boring.png");
					statusButton.setToolTipText(T.T("Spara ändringar"));
				}
				else if (match.isConfirmedByPhone() && match.isConfirmedByReport()) {
					statusButton.setImage("images/results/done.png");
					status.setText(T.T("Inrapporterad"));
				}
				else if (match.isConfirmedByPhone()) {
					statusButton.setImage("images/results/phone.png");
					status.setText(T.T("Inringd"));
				}
				else if (match.isConfirmedByReport()) {
					statusButton.setImage("images/results/report.png");
					status.setText(T.T("Inrapporterad"));
				}
				else {
					statusButton.setImage("images/results/finished.png");
					status.setText(T.T("Färdigspelad"));
				}
				if (matchReportLink != null) {
					boolean hasMatchReport = match.getMatchReport() != null;
					matchReportLink.setEnabled(hasMatchReport);
				}
				phoneMenu.setSelection(match.isConfirmedByPhone());
				reportMenu.setSelection(match.isConfirmedByReport());
				statusButton.setEnabled(true);
				advancedButton.setEnabled(true);
				changeButton.setEnabled(true);
				switchButton.setEnabled(true);
			}
			else {
				// Live state comes from MatchCache by id. A live match keeps its score fields
				// disabled and offers finishing or resetting.
				if (MatchCache.me().getMatch(match.getId()).isLive()) {
					resetButton.setEnabled(true);
					statusButton.setImage("images/results/live.png");
					statusButton.setEnabled(true);
					statusButton.setToolTipText(T.T("Sätt matchen som färdigspelad"));
					for (Text t : homeTeamPeriodScores) {
						t.setEnabled(false);
					}
					for (Text t : awayTeamPeriodScores) {
						t.setEnabled(false);
					}
					status.setText(T.T("Live!"));
				}
				else {
					statusButton.setImage("images/results/boring.png");
					statusButton.setEnabled(true);
					statusButton.setToolTipText(T.T("Sätt matchen som färdigspelad"));
					status.setText(T.T("Ospelad"));
				}
				// An unfinished match can be viewed in detail but not changed or switched.
				advancedButton.setEnabled(true);
				changeButton.setEnabled(false);
				switchButton.setEnabled(false);
			}
		}
		else if (!hasAccess) {
			statusButton.setImage("images/results/hidden.png");
			statusButton.setEnabled(false);
			statusButton.setToolTipText(T.T("Du har inte tillgång"));
			status.setText(T.T("Ej tillgång"));
			awayTeamPeriodScores.clear();
			homeTeamPeriodScores.clear();
			homeTeamScore.clear();
			awayTeamScore.clear();
			advancedButton.setEnabled(false);
			changeButton.setEnabled(false);
			switchButton.setEnabled(false);
			walkoverButton.setEnabled(false);
			penaltiesButton.setEnabled(false);
			if (refereesButton != null) {
				refereesButton.setEnabled(false);
			}
		}
		else if (hidden) {
			statusButton.setImage("images/results/hidden.png");
			statusButton.setEnabled(false);
			statusButton.setToolTipText(T.T("Matchen är gömd"));
			status.setText(T.T("Gömd"));
			awayTeamPeriodScores.clear();
			homeTeamPeriodScores.clear();
			homeTeamScore.clear();
			awayTeamScore.clear();
			advancedButton.setEnabled(false);
			changeButton.setEnabled(false);
			switchButton.setEnabled(false);
			walkoverButton.setEnabled(false);
			penaltiesButton.setEnabled(false);
			if (refereesButton != null) {
				refereesButton.setEnabled(false);
			}
		}
		else {
			statusButton.setImage("images/results/active.png");
			statusButton.setEnabled(false);
			statusButton.setToolTipText(T.T("Matchen har inte alla lag än"));
			status.setText(T.T("Inte redo"));
			// The tooltip gains the simple class name of each team object, which shows what
			// currently fills each slot.
			homeTeamLabel.setToolTipText(homeTeamLabel.getToolTipText() + " (" + match.getHomeTeam().getClass()
									.getSimpleName() + ")");
			awayTeamLabel.setToolTipText(awayTeamLabel.getToolTipText() + " (" + match.getAwayTeam().getClass()
									.getSimpleName() + ")");
			awayTeamPeriodScores.clear();
			homeTeamPeriodScores.clear();
			homeTeamScore.clear();
			awayTeamScore.clear();
			advancedButton.setEnabled(false);
			changeButton.setEnabled(false);
			switchButton.setEnabled(false);
			walkoverButton.setEnabled(false);
			penaltiesButton.setEnabled(false);
			if (refereesButton != null) {
				refereesButton.setEnabled(false);
			}
		}
		// A finished match is read-only unless in edit mode. An unfinished, non-live match keeps
		// its newly created, enabled fields.
		if (finished && !isEditing) {
			for (Text t : awayTeamPeriodScores) {
				t.setEnabled(false);
			}
			for (Text t : homeTeamPeriodScores) {
				t.setEnabled(false);
			}
		}
		// Editing disables every action except save on the status button and undo on the change
		// button.
		if (isEditing) {
			advancedButton.setEnabled(false);
			switchButton.setEnabled(false);
			resetButton.setEnabled(false);
			penaltiesButton.setEnabled(false);
			if (refereesButton != null) {
				refereesButton.setEnabled(false);
			}
			walkoverButton.setEnabled(false);

			changeButton.setText(T.T("Ångra"));
			GUI.setImage(changeButton, "images/silk/arrow_undo.png");
		}
		else {
			changeButton.setText(T.T("Ändra resultat"));
			changeButton.setImage(GUI.loadImage("images/silk/arrow_undo.png", true));
		}

		// The card lists are loaded in runTask and shown in updateGUI, which reads the lists
		// runTask filled. Each label lists shirt numbers and is hidden when its list is empty.
		new AsyncTask(GUI.PRIORITY_LONG_RUNNING) {
			List<YellowCard> homeYellowCards;
			List<YellowCard> awayYellowCards;
			List<RedCard> homeRedCards;
			List<RedCard> awayRedCards;

			@Override
			protected void updateGUI() {
				// All four labels live in the same scoreboard, so one disposal check covers them.
				if (!homeYellowCardsLabel.isDisposed()) {
					if (homeYellowCards.isEmpty()) {
						homeYellowCardsLabel.setVisible(false);
						homeYellowCardsLabel.setText("");
					}
					else {
						homeYellowCardsLabel.setVisible(true);
						homeYellowCardsLabel.setText(Util.join(homeYellowCards, "<'shirtnr'>", ", ", ", "));
						homeYellowCardsLabel.setToolTipText(homeYellowCardsLabel.getText());
					}
					if (awayYellowCards.isEmpty()) {
						awayYellowCardsLabel.setVisible(false);
						awayYellowCardsLabel.setText("");
					}
					else {
						awayYellowCardsLabel.setVisible(true);
						awayYellowCardsLabel.setText(Util.join(awayYellowCards, "<'shirtnr'>", ", ", ", "));
						awayYellowCardsLabel.setToolTipText(awayYellowCardsLabel.getText());
					}
					if (homeRedCards.isEmpty()) {
						homeRedCardsLabel.setVisible(false);
						homeRedCardsLabel.setText("");
					}
					else {
						homeRedCardsLabel.setVisible(true);
						homeRedCardsLabel.setText(Util.join(homeRedCards, "<'shirtnr'>", ", ", ", "));
						homeRedCardsLabel.setToolTipText(homeRedCardsLabel.getText());
					}
					if (awayRedCards.isEmpty()) {
						awayRedCardsLabel.setVisible(false);
						awayRedCardsLabel.setText("");
					}
					else {
						awayRedCardsLabel.setVisible(true);
						awayRedCardsLabel.setText(Util.join(awayRedCards, "<'shirtnr'>", ", ", ", "));
						awayRedCardsLabel.setToolTipText(awayRedCardsLabel.getText());
					}
					// Lays out the grandparent column, so the card row and score grid reflow after
					// visibility changes.
					homeYellowCardsLabel.getParent().getParent().layout();
					awayYellowCardsLabel.getParent().getParent().layout();
				}
			}

			@Override
			protected void runTask() {
				homeRedCards = RedCard.getCards(match, Actor.home);
				awayRedCards = RedCard.getCards(match, Actor.away);
				homeYellowCards = YellowCard.getCards(match, Actor.home);
				awayYellowCards = YellowCard.getCards(match, Actor.away);
			}

		}.start();

	}

	/**
	 * Discards the old score cells and creates new ones matching the rule template, refilling both
	 * grids and both lists in pairs.
	 */
	private void createScoreBoard() {
		RuleTemplate rt = match.getRuleTemplate();
		homeTeamScore.clear();
		awayTeamScore.clear();
		homeTeamPeriodScores.clear();
		awayTeamPeriodScores.clear();

		if (rt.getWinBy() == WinBy.goals) {
			// One total score cell per team, plus an optional penalties/loss cell
			Text text = homeTeamScore.createControl(Text.class, SWT.CENTER | SWT.BORDER | SWT.DOUBLE_BUFFERED, false);
			text.addVerifyListener(new VerifyNumberListener());
			GUI.setLarge(text);
			text.setText("0");
			homeTeamPeriodScores.add(text);
			// Selecting all on focus makes typing replace the old number.
			text.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent event) {
					((Text) event.widget).selectAll();
				}

				@Override
				public void focusLost(FocusEvent event) {
				}
			});

			text = awayTeamScore.createControl(Text.class, SWT.CENTER | SWT.BORDER | SWT.DOUBLE_BUFFERED, false);
			text.addVerifyListener(new VerifyNumberListener());
			GUI.setLarge(text);
			text.setText("0");
			awayTeamPeriodScores.add(text);
			text.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent event) {
					((Text) event.widget).selectAll();
				}

				@Override
				public void focusLost(FocusEvent event) {
				}
			});

			// The penalty/loss row is added only when win and small win, or loss and small loss,
			// give different points.
			if (showPenaltyBoxes(rt)) {
				RowGrid rg = homeTeamScore.createControl(RowGrid.class, 0, false);
				GUI.highlight(rg);
				rg.setPack(false);
				rg.removeMargins();
				CLabel label = rg.createControl(CLabel.class, 0, false);
				GUI.setGray(label);
				GUI.setSmall(label);
				GUI.highlight(label);
				label.setText(T.T("Str/Förl:"));
				text = rg.createControl(Text.class, SWT.CENTER | SWT.BORDER | SWT.DOUBLE_BUFFERED, true);
				GUI.setSmall(text);
				text.setText("0");
				homeTeamPeriodScores.add(text);

				rg = awayTeamScore.createControl(RowGrid.class, 0, false);
				rg.setPack(false);
				GUI.highlight(rg);
				rg.removeMargins();
				label = rg.createControl(CLabel.class, 0, false);
				GUI.setGray(label);
				GUI.setSmall(label);
				GUI.highlight(label);
				label.setText(T.T("Str/Förl:"));
				text = rg.createControl(Text.class, SWT.CENTER | SWT.BORDER | SWT.DOUBLE_BUFFERED, true);
				GUI.setSmall(text);
				text.setText("0");
				awayTeamPeriodScores.add(text);
			}
		}
		else {
			// The padding labels are disposed only once and set to null, so later rebuilds skip
			// this step.
			if (homePadding != null) {
				homePadding.dispose();
				homePadding = null;
				awayPadding.dispose();
				awayPadding = null;
			}

			for (int i = 0; i < rt.getPeriodCount(); i++) {
				final int j = i;
				Text text = homeTeamScore.createControl(Text.class, SWT.CENTER | SWT.BORDER, false);
				text.addVerifyListener(new VerifyNumberListener());
				GUI.setLarge(text);
				text.setText("0");
				homeTeamPeriodScores.add(text);
				// Tab goes from home cell i to away cell i. From away cell i it goes to home cell
				// i+1, or to the default next control after the last period. Example with 3
				// periods: H0, A0, H1, A1, H2, A2, then onwards.
				text.addTraverseListener(new TraverseListener() {
					public void keyTraversed(TraverseEvent e) {
						if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
							awayTeamPeriodScores.get(j).setFocus();
							e.doit = false;
						}
					}
				});
				text.addFocusListener(new FocusAdapter() {
					@Override
					public void focusGained(FocusEvent event) {
						((Text) event.widget).selectAll();
					}

					@Override
					public void focusLost(FocusEvent event) {
					}
				});

				text = awayTeamScore.createControl(Text.class, SWT.CENTER | SWT.BORDER, false);
				text.addVerifyListener(new VerifyNumberListener());
				GUI.setLarge(text);
				text.setText("0");
				awayTeamPeriodScores.add(text);
				text.addTraverseListener(new TraverseListener() {
					public void keyTraversed(TraverseEvent e) {
						if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
							if ((j + 1) < homeTeamPeriodScores.size()) {
								homeTeamPeriodScores.get(j + 1).setFocus();
								e.doit = false;
							}
							else {
								e.doit = true;
							}
						}
					}
				});
				text.addFocusListener(new FocusAdapter() {
					@Override
					public void focusGained(FocusEvent event) {
						((Text) event.widget).selectAll();
					}

					@Override
					public void focusLost(FocusEvent event) {
					}
				});
			}
		}
	}

	/**
	 * Example: win 3 points and small win 2 points gives true; if both pairs are equal, no penalty
	 * row is shown.
	 */
	public boolean showPenaltyBoxes(RuleTemplate rt) {
		return (rt.getPointsLoss() != rt.getPointsSmallLoss() || rt.getPointsWin() != rt.getPointsSmallWin());
	}

	public void addAdvancedSelectionListener(SelectionListener listener) {
		this.advancedButton.addSelectionListener(listener);
	}

	private boolean updating = false;

	/**
	 * Fills the rebuilt cells from the cached match, using the same three cases as saveResults. In
	 * goals mode the penalty cell's whole row is hidden unless the match is marked as decided by
	 * penalties.
	 */
	private void updateResults() {
		updating = true;
		CachedMatch cm = match.getCachedMatch();
		boolean winByGoals = match.getRuleTemplate().getWinBy() == WinBy.goals;

		if (homeTeamPeriodScores.size() == 1) {
			// A single cell shows the overall result for the team, with no period index.
			homeTeamPeriodScores.get(0).setText("" + cm.getResult(Goal.Actor.home));
		}
		else if (winByGoals) {
			homeTeamPeriodScores.get(0).setText("" + cm.getResult(Goal.Actor.home, 0));
			if (!match.isPenalties()) {
				homeTeamPeriodScores.get(1).getParent().setVisible(false);
			}
			else {
				homeTeamPeriodScores.get(1).getParent().setVisible(true);
				homeTeamPeriodScores.get(1).setText("" + cm.getPenaltiesResult(Goal.Actor.home));
			}
		}
		else {
			for (int i = 0; i < this.homeTeamPeriodScores.size(); i++) {
				homeTeamPeriodScores.get(i).setText("" + cm.getResult(Goal.Actor.home, i));
			}
		}

		// Away cells are handled the same way as home cells, using their own list size.
		if (awayTeamPeriodScores.size() == 1) {
			awayTeamPeriodScores.get(0).setText("" + cm.getResult(Goal.Actor.away));
		}
		else if (winByGoals) {
			awayTeamPeriodScores.get(0).setText("" + cm.getResult(Goal.Actor.away, 0));
			if (!match.isPenalties()) {
				awayTeamPeriodScores.get(1).getParent().setVisible(false);
			}
			else {
				awayTeamPeriodScores.get(1).getParent().setVisible(true);
				awayTeamPeriodScores.get(1).setText("" + cm.getPenaltiesResult(Goal.Actor.away));
			}
		}
		else {
			for (int i = 0; i < awayTeamPeriodScores.size(); i++) {
				awayTeamPeriodScores.get(i).setText("" + cm.getResult(Goal.Actor.away, i));
			}
		}
		updating = false;
	}
}
