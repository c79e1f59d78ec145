/*
 * Shows one league stage as a row of per-division controls under a toolbar of stage actions, and
 * colours leagues and team slots while a team is dragged between divisions. doRefresh rebuilds the
 * controls from the selection handler's current category divisions. startDrag and endDrag switch
 * the shared ColorManager state and refresh every control so its colours are recomputed. Each
 * colour comes from comparing a team's allowed week times with the week time of a league's time
 * alternative, queried on every call for the handler's current category, edition, sub-cup and
 * stage.
 */
package renterio.cup.league;

import common.LocalTask;
import common.ProgressListener;
import common.T;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;
import modules.cup.iface.League;
import modules.cup.iface.Stage;
import modules.cup.iface.TeamSlot;
import modules.cup.wrap.LeaguePrintWrapper;
import modules.print.PrintReport;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.DNDManager;
import renterio.ExpandableGroup;
import renterio.ImageLinkButton;
import renterio.ScrolledComposite;
import renterio.async.ASyncRunnable;
import renterio.cup.LotPart;
import renterio.cup.StageTab;
import renterio.cup.conference.ConferenceStageTab;
import renterio.cup.league.actions.CreateLeagueAction;
import renterio.cup.league.actions.DealTeamsAction;
import renterio.cup.league.actions.DealTimesAction;
import renterio.cup.league.actions.GenerateLeaguesAction;
import renterio.cup.league.actions.RemoveAllDivisionsAction;
import renterio.dialog.ProgressDialog;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.SimpleViewer;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class LeagueStageTab extends StageTab {

	/**
	 * Selects the stage's teams that have no row in a division.
	 */
	@Prepare
	private static final Query query01 = new Query(LeagueStageTab.class, 1,
			"SELECT * FROM cm.view_teams   \n\tWHERE cm.view_teams.categoryId=%s   \n\t\tAND cm.view_teams.stageId=%s   \n\t\tAND cm.view_teams.editionId=%d  \n\t\tAND cm.view_teams.subCupId=%d    \n\t\tAND cm.view_teams.id NOT IN (SELECT teamId FROM cm.view_teamDivisions\t\t\t\t\t\t\t\t\t WHERE divisionId IS NOT NULL) \n");

	@Prepare
	private static final Query query03 = new Query(LeagueStageTab.class, 3,
			"SELECT cm.happydrag(%d, d.id)        AS happyDrag, \n\t   cm.happydrag(ct.teamId, d.id) AS happyTarget, \n\t   cm.happydrag(ct.teamId, %d )  AS happyMove, \n\t   ct.conferenceRank \t\t     AS rank, \n\t   ct.conferenceId \t\t\t     AS leagueId \n\tFROM cm.rel_conferenceTeams AS ct, cm.divisions AS d \n\tWHERE ct.conferenceId = d.id \n\t\tAND d.categoryId = %d \n\t\tAND d.stageId = %d \n\t\tAND d.editionId = %d \n\t\tAND d.subCupId = %d\n");

	/**
	 * One row per allowed week time of each team in the current scope; the filter narrows it to a
	 * single teamId.
	 */
	@Filter("teamId=%d")
	private static final Query teamTimes = new Query(LeagueStageTab.class, 4,
			"SELECT tt.weekTime AS time, tt.teamId AS teamId \n\tFROM cm.rel_teamTimes AS tt,\n\t\tcm.baseTeams AS t\n\tWHERE tt.teamId = t.id AND\n\t\tt.categoryId = %d AND\n\t\tt.editionId = %d AND\n\t\tt.subcupId = %d AND\n\t\tt.stageId = %d\n");

	/**
	 * One row per league in scope that has a time alternative, giving that league's week time; the
	 * filter narrows it to one leagueId.
	 */
	@Filter("leagueId=%d")
	private static final Query leagueTime = new Query(LeagueStageTab.class, 5,
			"SELECT l.id AS leagueId, ta.weekTime AS time \n\tFROM cm.entityView_leagues AS l,\n\t\tcm.timeAlternatives AS ta\n\tWHERE l.timeALternativeId = ta.id AND\n\t\tl.categoryId = %d AND\n\t\tl.editionId = %d AND\n\t\tl.subcupId = %d AND\n\t\tl.stageId = %d\n");

	private TableViewer teamTable;
	private Composite stagePanel;
	private ExpandableGroup teamGroup;

	/**
	 * Fixed SWT system colours set in the constructor; bg stays null, so the default colour and
	 * the non-drag league colour are null.
	 */
	private Color gray, green, red, blue;
	private Color bg;

	/**
	 * Holds the drag state that both getColor overloads read: whether a drag is running, the
	 * league it started from and the team taken from DNDManager.
	 */
	public class ColorManager {

		private boolean dragging = false;
		private BaseTeam dragged = null;
		private League source = null;

		/**
		 * Must run before any drag-mode getColor call, because dragged and source are dereferenced
		 * there; endDrag clears only the flag and leaves both fields set.
		 */
		public void startDrag(League s) {
			source = s;
			dragged = (BaseTeam) DNDManager.peekDrag();
			dragging = true;
		}

		public void endDrag() {
			dragging = false;
		}

		/**
		 * Colours one team (element is a team id) inside league dt.
		 */
		public Color getColor(int element, League dt) {

			if (dragging) {

				DataSet ds = leagueTime.runQuery(dt.getId(), sh.getCategory(),
						sh.getEdition(), sh.getSubCup(), sh.getStage());
				// A league without a time alternative has no row, so its teams get no colour.
				if (!ds.next()) {
					return null;
				}
				long time_target = ds.getLong("time");

				// Gray marks every team in the source league and in any league whose time the
				// dragged team cannot play.
				if (!dt.equals(source) && hasTime(dragged.getId(), time_target)) {

					DataSet ds_source = leagueTime(source.getId());
					if (!ds_source.next()) {
						return null;
					}
					long time_source = ds_source.getLong("time");

					// A team that can play both the source and target times is blue, only the
					// source time green, only the target time red, neither null; with source at
					// 18:00 and target at 19:00, a team allowing just 19:00 turns red.
					if (hasTime(element, time_source)) {
						if (hasTime(element, time_target)) {
							return blue;
						} else {
							return green;
						}
					} else {
						if (hasTime(element, time_target)) {
							return red;
						} else {
							return null;
						}
					}


				} else {
					return gray;
				}
			}

			else {
				// Outside a drag, a team is red only when it cannot play its own league's time.
				DataSet ds = leagueTime(dt.getId());
				if (!ds.next()) {
					return null;
				}
				long time = ds.getLong("time");

				if (hasTime(element, time)) {
					return null;
				}
				return red;

			}

		}

		private DataSet teamTimes(int id) {
			return teamTimes.runQuery(id, sh.getCategory(), sh.getEdition(),
					sh.getSubCup(), sh.getStage());
		}

		private DataSet leagueTime(int id) {
			return leagueTime.runQuery(id, sh.getCategory(), sh.getEdition(),
					sh.getSubCup(), sh.getStage());
		}

		/**
		 * Scans every time row of the team; each call runs one query, so one colour can cost up to
		 * four queries.
		 */
		private boolean hasTime(int id, long time) {
			DataSet ds = teamTimes(id);
			while (ds.next()) {
				if (ds.getLong("time") == time) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Colours a league box: the default outside a drag or for the source, blue when the target
		 * has no time, green when the dragged team can play its time, red otherwise.
		 */
		public Color getColor(League league) {
			if (!dragging || source.equals(league)) {
				return bg;
			} else {
				DataSet ds = leagueTime(league.getId());
				if (!ds.next()) {
					return blue;
				}
				long time = ds.getLong("time");

				if (hasTime(dragged.getId(), time)) {
					return green;
				}

				return red;

			}

		}
	}

	private ColorManager cm = new ColorManager();

	/**
	 * One label set shared by every LeagueControl this tab creates.
	 */
	private NameableLabelProvider.Labels labels = new NameableLabelProvider.Labels();

	public LeagueStageTab(LotPart pp, Stage stage) {
		super(pp, stage);

		gray = GUI.SWTColor(SWT.COLOR_DARK_GRAY);
		green = GUI.SWTColor(SWT.COLOR_GREEN);
		red = GUI.SWTColor(SWT.COLOR_RED);
		blue = GUI.SWTColor(SWT.COLOR_BLUE);

		bg = null;
	}

	@Override
	public Composite doCreateBody(Composite parent) {
		// Handler refreshes reach this tab only while it is selected.
		sh.addAnonymousViewer(new SimpleViewer(parent) {
			@Override
			public void refresh() {
				if (isSelected()) {
					doRefresh();
				}
			}
		});

		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);

		ButtonGrid buttonRow = body.createControl(ButtonGrid.class, SWT.NONE, false);
		buttonRow.setMargin(12);

		ImageLinkButton button = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		button.setText(T.T("Skapa en division"));
		button.addSelectionListener(new CreateLeagueAction(sh).getSelectionAction());
		button.setImage("images/silk/add.png");

		button = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		button.setText(T.T("Skapa divisioner automatiskt"));
		button.setImage("images/silk/cog.png");
		button.addSelectionListener(new GenerateLeaguesAction(sh).getSelectionAction());

		buttonRow.createSeparator();

		button = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		button.setText(T.T("Placera ut lag"));
		button.addSelectionListener(new DealTeamsAction(sh).getSelectionAction());
		button.setImage("images/silk/cog.png");

		button = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		button.setText(T.T("Dela ut tider"));
		button.addSelectionListener(new DealTimesAction(sh).getSelectionAction());
		button.setImage("images/silk/cog.png");

		buttonRow.createSeparator();

		button = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		button.setText(T.T("Skriv ut..."));
		button.setImage("images/silk/printer.png");
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Print data is gathered inside a progress task, one work unit per division, and
				// every division is cast to League.
				ProgressDialog pd = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						PrintReport pr = new PrintReport("templates/leagues.xslt",
								"templates/leagues2.xslt", "templates/leagues_teams.xslt",
								"templates/leagues_teams_byleague.xslt");

						List<Division> divisions = sh.getLocalCategory().getDivisions();
						pl.begin(T.T("Samlar data"), T.T("Samlar data till utskrifterna..."),
								divisions.size());

						for (Division d : divisions) {
							LeaguePrintWrapper lpw = new LeaguePrintWrapper((League) d, sh.getCup(),
									sh.getEdition(), sh.getSubCup());
							pr.addPrintData(lpw.getPrintData());
							pl.work(1);
						}
						pl.end(null);
						// The print wizard is opened afterwards, parented to the current display's
						// active shell.
						new ASyncRunnable() {
							@Override
							public void run() {
								PrintWizard wizard = new PrintWizard(pr);
								WizardDialog dialog = new WizardDialog(Display.getCurrent()
										.getActiveShell());
								dialog.setWizard(wizard);
								dialog.open();
							}
						};
					}
				});
				pd.open();
				pd.run();
			}
		});

		buttonRow.createSeparator();

		button = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		button.setText(T.T("Ta bort alla divisioner"));
		button.addSelectionListener(new RemoveAllDivisionsAction(sh).getSelectionAction());

		ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		// The panel is the scrolled content; its RowLayout places the division controls in a
		// wrapping row.
		stagePanel = new ConferenceStageTab.StageComposite(sc, SWT.NONE);
		sc.setContent(stagePanel);

		RowLayout rl = new RowLayout();
		rl.spacing = 3;
		stagePanel.setLayout(rl);

		buttonRow.pack();

		return body;
	}

	@Override
	public void doRefresh() {
		// Both a local category and a stage are needed to build anything; otherwise the panel is
		// emptied.
		if (sh.getLocalCategory() != null && sh.getStage() != null) {
			stagePanel.getParent().setRedraw(false);

			List<Division> divisions = sh.getLocalCategory().getDivisions();
			// Each existing control whose league is still listed gets the fresh instance and is
			// struck from the list, so only new divisions remain for the next loop; a control
			// whose league is gone is disposed.
			for (Control c : stagePanel.getChildren()) {
				League league = ((LeagueControl) c).getLeague();
				if (divisions.contains(league)) {
					((LeagueControl) c).setLeague((League) divisions.get(divisions.indexOf(league)));
					divisions.remove(league);
				} else {
					c.dispose();
				}
			}

			// A division that is not a League still gets a control, given a null league.
			for (Division d : divisions) {
				League l = null;
				if (d instanceof League) {
					l = (League) d;
				}
				LeagueControl lC = new LeagueControl(stagePanel, SWT.NONE);
				lC.setLeagueStageViewer(this);
				lC.setSelectionHandler(sh, labels);
				lC.setLeague(l);
			}

			// Redraw stays off until both the panel and the scrolled parent have been laid out
			// again.
			stagePanel.layout();
			stagePanel.getParent().layout();
			stagePanel.getParent().setRedraw(true);
		} else {
			for (Control c : stagePanel.getChildren()) {
				c.dispose();
			}
		}
	}

	@Override
	public Stage.StageType getStageType() {
		return Stage.StageType.league;
	}

	/**
	 * Every control is refreshed so that its league and team colours switch to drag mode.
	 */
	public void startDrag(LeagueControl lC) {
		cm.startDrag(lC.getLeague());

		for (Control c : stagePanel.getChildren()) {
			((LeagueControl) c).refresh();
		}
	}

	public void endDrag() {

		cm.endDrag();

		for (Control c : stagePanel.getChildren()) {
			((LeagueControl) c).refresh();
		}
	}

	public Color getColor(League league, TeamSlot team) {
		// Team id 0 marks an empty slot, which is always red.
		if (team.getTeamId() == 0) {
			return red;
		}
		return cm.getColor(team.getTeamId(), league);
	}

	public Color getColor(League league) {
		return cm.getColor(league);
	}

	public Color getDefaultColor() {
		return bg;
	}

	/**
	 * Reports the ColorManager flag; TeamLabelProvider reads it through the control to keep labels
	 * fixed during a drag.
	 */
	public boolean duringDrag() {
		return cm.dragging;
	}
}
