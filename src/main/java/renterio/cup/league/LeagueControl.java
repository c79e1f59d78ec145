/*
 * A panel that shows one league: a name hyperlink with a drop-down menu of league actions, a
 * date-lock checkbox beside a combo of time alternatives, a checkbox table of team slots, and a
 * collapsible row with a spinner for the number of meetings. Callers must call
 * setLeagueStageViewer, then setSelectionHandler, which builds the widgets and drag and drop, and
 * then setLeague, which rebuilds the time listener and the menu and calls init. init reads the
 * league's data in a background task and then fills and enables the widgets. Changing the meeting
 * count writes the league's vsCount setting and reruns the match update in a progress dialog.
 */
package renterio.cup.league;

import algorithm.league.LeagueWrapper;

import common.LocalTask;
import common.ProgressListener;
import common.T;

import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Setting;
import modules.common.iface.messages.MessageTemplate;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.League;
import modules.cup.iface.TeamSlot;
import modules.cup.iface.TimeAlternative;
import modules.cup.util.UpdateConferenceMatchesTask;
import modules.cup.wrap.LeaguePrintWrapper;
import modules.print.PrintReport;
import modules.regman.wrap.RootPostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.DropDownHyperlink;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.action.HandleTeamMatchesAction;
import renterio.action.RefreshAction;
import renterio.action.SendMessageAction;
import renterio.async.AsyncTask;
import renterio.cup.conference.actions.CreateLinkTeamsAction;
import renterio.cup.league.actions.ChangeNameAction;
import renterio.cup.league.actions.ChangeSizeAction;
import renterio.cup.league.actions.ChangeTimeAction;
import renterio.cup.league.actions.DecreaseSizeAction;
import renterio.cup.league.actions.IncreaseSizeAction;
import renterio.cup.league.actions.RemoveAction;
import renterio.cup.league.dnd.LeagueControlDragSourceListener;
import renterio.cup.league.dnd.LeagueControlDropTargetListener;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.content.FormatManager;
import renterio.providers.content.TeamSlotProvider;
import renterio.providers.content.TimeProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableLabelProvider.Labels;
import renterio.sorters.TeamSlotRankSorter;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

/**
 * Background colours and drag state come from the LeagueStageTab set with setLeagueStageViewer, so
 * refresh, getColor and duringDrag need it set first.
 */
public class LeagueControl extends ColumnGrid {

	/**
	 * Time-change listener for the current league; it is kept so setLeague can remove the previous
	 * league's listener before making a new one, otherwise the combo would still change the old
	 * league's time.
	 */
	private ISelectionChangedListener slistener;

	/**
	 * Ticking a row locks that team slot and unticking unlocks it; the listener is static and
	 * holds no state.
	 */
	private static class CheckStateListener implements ICheckStateListener {

		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			TeamSlot tS = (TeamSlot)event.getElement();			
			tS.lock(event.getChecked());
		}		
	}

	@Filter("taId=%d")
	private static final Query query01 =
		new Query(LeagueControl.class, 1, 
				  "SELECT *, taId" +
				  " FROM cm.entityView_leagues, och" +
				  " tidsalternativ från vad" +
				  " WHERE timeAlternativeId=%d\n");			   
	
	private CheckboxTableViewer teamTable;
	private DropDownHyperlink nameLabel;
	private ComboViewer dateCombo;	
	private Button dateLock;
	private League league;	
	private RowGrid vsCountGrid;
	private Spinner vsSpinner;
	private ImageButton resetVsCount;
	private MenuItem vsCountMenuItem;

	private SelectionHandler sh;
	private LeagueStageTab viewer;
	private Color red;
	public LeagueControl(Composite parent,
						 int type) {
		super(parent, type);
		setPack(false);
		// The colour is tied to this control through GUI.disposer so it is freed when the control
		// is disposed.
		red = GUI.SWTColor(new RGB(255,200,200));
		GUI.disposer(this, red);
	}

	public void setLeagueStageViewer(LeagueStageTab viewer) {
		this.viewer = viewer;		
	}

	/**
	 * It must run before setLeague, which uses the combo and name link built here, and after
	 * setLeagueStageViewer, because the drag listener is given the viewer at this point. Both drag
	 * and drop accept only moves of text data.
	 */
	public void setSelectionHandler(SelectionHandler sh,
									Labels labels) {
		this.sh = sh;
		
		createControls(labels);
		
		teamTable.addDragSupport(
				DND.DROP_MOVE,
				new Transfer[] { TextTransfer.getInstance() },
				new LeagueControlDragSourceListener(teamTable,viewer,this));
		
		teamTable.addDropSupport(
				DND.DROP_MOVE,
				new Transfer[] { TextTransfer.getInstance() },
				new LeagueControlDropTargetListener(teamTable));
		
	}	

	/**
	 * A null league is ignored and the previous one stays shown. The new listener is not added to
	 * the combo here; init adds it after setting the combo's selection, so setting that initial
	 * selection does not reach ChangeTimeAction.
	 */
	public void setLeague(League league) { 
		if (league == null) return;
		this.league = league;
		if (slistener != null)
			dateCombo.removeSelectionChangedListener(slistener);
			
		slistener = new ChangeTimeAction(dateCombo, sh, league).getSelectionAction();
		createDropDownMenu();
		init();
	}
	
	public void createControls(Labels labels) {
		
		RowGrid rg = createControl(RowGrid.class, SWT.NONE, false);		
		rg.setPack(false);
		rg.removeMargins();
		rg.createControl(Label.class, SWT.NONE, true);			
		nameLabel = rg.createControl(DropDownHyperlink.class, SWT.NONE, false);		
		nameLabel.setText("-= Not Loaded =-");
		rg.createControl(Label.class, SWT.NONE, true);			
		
		rg = createControl(RowGrid.class, SWT.NONE, false);		
		rg.setPack(false);
		rg.removeMargins();				

		// Two listeners are added: the first locks or unlocks the league's date, the second
		// refreshes through RefreshAction, and SWT calls them in the order they were added, so the
		// lock happens before the refresh.
		dateLock = rg.createControl(Button.class, SWT.CHECK, false);
		dateLock.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				league.lock(dateLock.getSelection());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}
		});
		dateLock.addSelectionListener(new RefreshAction(sh).getSelectionAction());
		
		dateCombo = rg.createViewer(ComboViewer.class, SWT.READ_ONLY, true, 100);
		dateCombo.setContentProvider(new TimeProvider());
		NameableLabelProvider nlp = new NameableLabelProvider(
				"<*'arena_short'*> [<key='weekTime' format='fixDate..date(EE HH:mm)'>]",
				dateCombo, sh);
		
		// Each time alternative's label is prefixed with the count LeagueWrapper returns for it,
		// so a count of 3 and a label "Arena [Mon 18:00]" give "[3] Arena [Mon 18:00]".
		nlp.setDecorator(new LabelDecorator() {
			
			@Override
			public String decorate(String original, Object object) {
				TimeAlternative tA = (TimeAlternative)object;
				int count = new LeagueWrapper(league).getContentWith(tA);
				return String.format("[%d] %s", count, original);
			}
		});
		
		
		dateCombo.getCombo().setVisibleItemCount(15);
		dateCombo.setLabelProvider(nlp);
		
		ViewerMenuManager menu = new ViewerMenuManager(sh);
		dateCombo.getCombo().setMenu(menu.createContextMenu(dateCombo));

		teamTable = createViewer(CheckboxTableViewer.class, SWT.BORDER, false, 150);		
		teamTable.setContentProvider(new TeamSlotProvider(sh));
		
		teamTable.addCheckStateListener(new CheckStateListener());
		teamTable.setSorter(new TeamSlotRankSorter());
		teamTable.setLabelProvider(
				new TeamLabelProvider(
						"<*'baseTeam_simple'*> <'rank' post=')' pre='('>",
						this, sh, labels));
		
		// The widgets stay disabled until init's updateGUI has loaded a league and enables them.
		dateCombo.getCombo().setEnabled(false);		
		teamTable.getTable().setEnabled(false);
		dateLock.setEnabled(false);
		nameLabel.setEnabled(false);
		
		// The meeting-count row spans three columns and starts with a height hint of 0, which
		// hides it; showVsCount switches the hint between 0 and SWT.DEFAULT.
		vsCountGrid = new RowGrid(this, SWT.NONE);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		data.horizontalSpan = 3;
		data.heightHint = 0;
		vsCountGrid.setLayoutData(data);
		vsCountGrid.setPack(false);
		
		CLabel label = vsCountGrid.createControl(CLabel.class, SWT.NONE, false);
		label.setText(T.T("Antal möten:"));
		
		vsSpinner = vsCountGrid.createControl(Spinner.class, SWT.BORDER, true);
		vsSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A setting of 0 means the category's rule template default applies, so the
				// current count is the setting, or the template's count when the setting is 0. The
				// setting is written and matches are updated only when the spinner differs from
				// that count: with a template of 2 and a setting of 0, moving the spinner to 3
				// stores 3 and updates the matches.
				Setting s = league.getSetting("vsCount");
				int vsCount = s.getInt();
				if (vsCount == 0) {
					vsCount = 
						league.getLocalCategory().getRuleTemplate().getVsCount();
				}
				
				if (vsCount != vsSpinner.getSelection()) {
					s.set(vsSpinner.getSelection());					
					// The match update runs as a LocalTask in a progress dialog, which is opened
					// and then run.
					ProgressDialog dialog = new ProgressDialog(
							new LocalTask() {
								@Override
								public void run(ProgressListener pl) {
									UpdateConferenceMatchesTask.updateMatches(league, pl);
								}
							}
					);
					dialog.open();
					dialog.run();
				}
			}
		});
		
		// The number of meetings can be chosen only from 1 to 5.
		vsSpinner.setMinimum(1);
		vsSpinner.setMaximum(5);
		
		resetVsCount = vsCountGrid.createControl(ImageButton.class, SWT.NONE, false);
		resetVsCount.setImage("images/silk/delete.png");
		resetVsCount.setToolTipText(T.T("Återställ antalet möten till standardvärdet"));
		resetVsCount.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showVsCount(false);
			}
		});
		
	}
	
	
	/**
	 * Showing expands the row, ticks the menu item and puts the current count (the setting, or the
	 * template default when it is 0) in the spinner, without writing the setting. Hiding collapses
	 * the row, unticks the item and, only when the setting is positive, resets it to 0 and reruns
	 * the match update. vsCountMenuItem is made in createDropDownMenu, so setLeague must have run.
	 */
	public void showVsCount(boolean show) {
		if (show) {
			((GridData)vsCountGrid.getLayoutData()).heightHint = SWT.DEFAULT;
			updateSize();
			vsCountMenuItem.setSelection(true);
			int vsCount=league.getSetting("vsCount").getInt();			
			if (vsCount == 0) {
				vsSpinner.setSelection(
						league.getLocalCategory().
						getRuleTemplate().getVsCount());
			} else {
				vsSpinner.setSelection(vsCount);
			}
		} else {
			((GridData)vsCountGrid.getLayoutData()).heightHint = 0;
			updateSize();			
			vsCountMenuItem.setSelection(false);
			if (league.getSetting("vsCount").getInt() > 0) {
				league.getSetting("vsCount").set(0);				
				ProgressDialog dialog = new ProgressDialog(
						new LocalTask() {
							@Override
							public void run(ProgressListener pl) {
								UpdateConferenceMatchesTask.updateMatches(league, pl);
							}
						}
				);
				dialog.open();
				dialog.run();
			}
		}
		layout();
	}
	
	private void updateSize() {
	}
	
	/**
	 * runTask only reads the league's time alternative, formatted name, lock state, slots and
	 * vsCount into the task's fields, and updateGUI then applies them to the widgets.
	 */
	public void init() {
		new AsyncTask() {

			
			TimeAlternative ta;

			String name;
			
			boolean locked;
			
			
			List<TeamSlot> slots;
			
			int vsCount;
			@Override
			protected void runTask() {
				ta = league.getTimeAlternative();
				name = league.getName().
						format(
								sh.getEdition().
								getCup().
								getFormats().
								format("<*'conference_simple'*>"));
				
				locked = league.isLocked();				
				slots = league.getSlots();
				vsCount = league.getSetting("vsCount").getInt();
			}
			
			@Override
			protected void updateGUI() {
				// The panel may have been disposed while the task ran, so no widget is touched
				// then.
				if (isDisposed()) return;
				
				dateCombo.setInput(league);
				if (ta != null)
					dateCombo.setSelection(new StructuredSelection(ta));
				else 
					dateCombo.setSelection(new StructuredSelection());
				// The listener is added only after the selection is set, so that setting it does
				// not fire a time change.
				dateCombo.addSelectionChangedListener(slistener);
				
				nameLabel.setText(name);
				
				
				teamTable.setInput(league);
				// Each slot's check mark is taken from its own lock state.
				for (TeamSlot tS : slots) {
					teamTable.setChecked(tS, tS.isLocked());					
				}

				dateLock.setSelection(locked);
				
				dateCombo.getCombo().setEnabled(true);
				teamTable.getTable().setEnabled(true);
				dateLock.setEnabled(true);
				nameLabel.setEnabled(true);
				
				// Only a positive setting opens the meeting-count row; with 0 the row is left as
				// it is.
				if (vsCount > 0) {
					showVsCount(true);
				}
				
				nameLabel.getParent().layout();
			}
		}.start();
	}
	
	/**
	 * The menu is cleared and rebuilt each time because setLeague may be called again for another
	 * league, and every action captures the league it was made with.
	 */
	private void createDropDownMenu() {
		nameLabel.clearMenu();
		
		nameLabel.createMenuItem(
				SWT.PUSH, T.T("Byt namn...")).
				addSelectionListener(new ChangeNameAction(sh, league).getSelectionAction());
		FormatManager.createFormatActions(league, nameLabel.getMenu(), sh);
		
		nameLabel.createSeparator();
		
		nameLabel.createMenuItem(SWT.PUSH, T.T("Schemalägg om")).addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first button, "Fortsätt", returns 0 and goes on with the rescheduling.
				if(QuestionDialog.openQuestion(
						T.T("Schemalägg på nytt?"), 
						T.T("Alla divisionens matcher kommer att schemaläggas på nytt! \n") + 
						T.T("Vill du fortsätta?"), 
						T.T("Fortsätt"), 
						T.T("Avbryt")) == 0) {			
					// Setting the time alternative to null and then back to the same value makes
					// the league take its time again, which reschedules all its matches as the
					// dialog warns.
					TimeAlternative ta = league.getTimeAlternative();
					league.setTimeAlternative(null);
					league.setTimeAlternative(ta);
				}			
			}
		});
		
		nameLabel.createMenuItem(SWT.PUSH, T.T("Ta bort")).
			addSelectionListener(new RemoveAction(sh, league).getSelectionAction());
		nameLabel.createSeparator();
		nameLabel.createMenuItem(
				SWT.PUSH, T.T("Byt storlek...")).addSelectionListener(
						new ChangeSizeAction(sh, league).getSelectionAction());
		nameLabel.createMenuItem(
				SWT.PUSH, T.T("Öka storlek (+1)")).addSelectionListener(
						new IncreaseSizeAction(sh, league).getSelectionAction());
		
		// The menu item is created first because DecreaseSizeAction is given the item itself.
		MenuItem item = nameLabel.createMenuItem(
				SWT.PUSH, T.T("Minska storlek (-1)"));
		item.addSelectionListener(
						new DecreaseSizeAction(item, sh, league).getSelectionAction());

		
		nameLabel.createSeparator();
		
		nameLabel.createMenuItem(SWT.PUSH, T.T("Skapa lag till Cup")).addSelectionListener(
				new CreateLinkTeamsAction(sh, league).getSelectionAction());
		
		nameLabel.createMenuItem(SWT.PUSH, T.T("Visa matcher")).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				new HandleTeamMatchesAction(sh, null, league).run();				
			}
		});
		
		vsCountMenuItem = nameLabel.createMenuItem(SWT.CHECK, T.T("Välj antal möten..."));
		vsCountMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showVsCount(vsCountMenuItem.getSelection());
			}
		});
		
		nameLabel.createMenuItem(SWT.PUSH, T.T("Skriv ut...")).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
		
				// The report uses two XSLT templates and gets its data from a LeaguePrintWrapper
				// built from the league and the handler's cup, edition and sub-cup.
				PrintReport pr = new PrintReport("templates/leagues.xslt", "templates/leagues2.xslt");
				LeaguePrintWrapper lpw = new LeaguePrintWrapper(
						league, 
						sh.getCup(), 
						sh.getEdition(), 
						sh.getSubCup());
				pr.addPrintData(lpw.getPrintData());
				
				PrintWizard wizard = new PrintWizard(pr);					
				// The wizard dialog opens on the display's active shell.
				WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
				dialog.setWizard(wizard);
				dialog.open();	
				
			}
		});
		
		// The receivers are the clubs of the league's teams at the time the menu is built; teams
		// added later are only included once setLeague rebuilds the menu.
		SendMessageAction sma = new SendMessageAction(sh);
		sma.tag(league, sh.getCup());
		sma.setSituation(MessageTemplate.MessageSituation.Team);
		List<RootPostWrapper> rcpws = new ArrayList<RootPostWrapper>();
		for (BaseTeam team : league.getTeams()) {
			rcpws.add(team.getRegClub().getPostWrapped());
		}
		sma.setReceivers(rcpws);
		nameLabel.createMenuItem(SWT.PUSH, "Skicka meddelanden...").addSelectionListener(sma.getSelectionAction());
	}
	
	public League getLeague() {
		return league;
	}
	
	/**
	 * The background takes the colour the stage tab gives this league, the selection is cleared,
	 * and each row is updated so its label and colours are worked out again.
	 */
	public void refresh() {
		setBackground(viewer.getColor(league), false);
		teamTable.setSelection(new StructuredSelection());
		for (int i = 0; i < teamTable.getTable().getItemCount(); i++)
			teamTable.update(teamTable.getElementAt(i), null);
	}
	
	/**
	 * Slot colours come from the stage tab, which is given both the league and the slot.
	 */
	public Color getColor(TeamSlot team) {
		return viewer.getColor(league, team);
	}
	
	public StructuredViewer getViewer() {
		return teamTable;
	}
	
	/**
	 * The drag state is read from the stage tab rather than kept here.
	 */
	public boolean duringDrag() {
		return viewer.duringDrag();
	}
}
