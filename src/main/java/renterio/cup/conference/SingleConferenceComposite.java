/*
 * Builds the editing panel for one conference (a single group) of a cup category. The panel has a
 * table of team slots, a table of that conference's matches, settings for round count, meetings
 * between teams and matches per team, and a row of match buttons. A conference is loaded through
 * setConference. It reads slots, matches and settings in an AsyncTask, pushes them into the
 * viewers and settings controls, and ends in refresh, which sets which buttons are enabled and
 * starts more background checks. Regenerating matches goes through recalculateMatches or
 * newMatches: the user confirms, a LocalTask runs inside a progress dialog, then a Runnable
 * supplied by the caller runs. The match cell editors turn combo indexes into slots through
 * sortedSlots, which updateEditors rebuilds.
 */
package renterio.cup.conference;

import algorithm.match.ExistingMatchesCalc;

import com.google.common.base.Predicate;

import common.CountMap;
import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.name.NameableComparator;
import common.sort.Weight;
import common.sort.WeightUtil;
import common.task.ClientTaskProgressListener;
import common.task.TaskManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Conference.ConferenceMatchData;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.ConferenceMatch;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RoundImpl;
import modules.cup.util.UpdateConferenceMatchesTask;
import modules.cup.wrap.MatchTimeWrapper;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.Group;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.cup.LotPart;
import renterio.cup.conference.colorers.ConferenceColorer;
import renterio.cup.conference.dialog.MatchesPerTeamAndRoundCountDialog;
import renterio.cup.conference.dialog.SetMatchesPerTeamDialog;
import renterio.cup.conference.dnd.ColorerControlDragSourceListener;
import renterio.cup.conference.dnd.ConferenceControlDropTargetListener;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

/**
 * Panel whose anonymous listeners share its fields: the conference being edited, the selected slot
 * and match, the placeholder row for a match being added, and the slot order behind the team
 * combos. setSelectionHandler has to run after the constructor, because it installs the label
 * providers, sorter and filter, and most listeners use sh.
 */
public class SingleConferenceComposite extends ColumnGrid
{

	
	/**
	 * Format used for team names in both tables and in getTeamName. getTeamName passes it through
	 * the cup's formats before applying it to a team name.
	 */
	private static final String TEAM_NAME_FORMAT = "<'subCup.individual' "
		+"format='remove' post='<'players' post=' - '>'>"
		+"<*'baseTeam_simple'*>";

	private TableViewer teamViewer;
	private TableViewer matchViewer;
	private ColumnGrid settingsColumn;
	private ImageLinkButton createMatchButton;
	private ImageLinkButton removeMatchButton;
	private ImageLinkButton switchTeamsButton;
	private ConferenceColorer colorer;
	/**
	 * The conference being edited, or null when none is loaded. Most listeners read it directly,
	 * and refresh disables or hides the controls that reach them while it is null.
	 */
	private Conference conference;
	/**
	 * The slot last picked in the team table. It drives the match filter and the tick image in the
	 * match table, and setConference clears it when a different conference is loaded.
	 */
	private TeamSlot selectedSlot;
	
	/**
	 * Combo editors for the home, away and round columns of the match table. updateEditors fills
	 * their items in the background.
	 */
	private ComboBoxCellEditor homeTeamEditor;
	private ComboBoxCellEditor awayTeamEditor;
	private ComboBoxCellEditor roundEditor;
	
        /**
         * Settings viewers. setConference sets their selections from the stored settings, and
         * their listeners write back to the conference settings.
         */
        private ComboViewer roundCountViewer;
	private ComboViewer vsCountViewer;
	private ComboViewer matchLimitViewer;
	private ImageLinkButton useAllTeams;
	private ImageLinkButton removeEmptySlots;
	private Hyperlink clearLot;
	private ImageLinkButton updateMatches;
	/**
	 * Slots in the order their names appear in the home and away combos, so combo index i means
	 * sortedSlots.get(i). updateEditors rewrites it each time it runs.
	 */
	private List<TeamSlot> sortedSlots;
	
	private HeaderComposite matchGroup;
	private ColumnGrid matchLimitGrid;
        private ColumnGrid extraMatchGrid;
        private ColumnGrid matchCountGridTeams;
	private Button oneVsButton;
	private HeaderComposite vsCountGroup;
	private HeaderComposite roundCountGroup;
	private HeaderComposite matchLimitGroup;
	
	/**
	 * Column property keys. The cell modifier compares them with ==, which works because these
	 * same String instances are passed to setColumnProperties and handed back by JFace.
	 */
	private static String IMAGE = "IMAGE";
	private static String HOMETEAM = "HOMETEAM";
	private static String AWAYTEAM = "AWAYTEAM";
	private static String ROUND = "ROUND";
	/**
	 * Set while setConference's updateGUI changes the round-count viewer, so that viewer's
	 * listener does not treat the change as a user edit and rebuild the matches.
	 */
	private boolean roundCountUpdating;
	/**
	 * Either a Match or the MatchTemplate placeholder row. The remove and switch buttons act on
	 * it.
	 */
	private Object selectedMatch;
	private ImageLinkButton newMatches;
	private Hyperlink clearMatches;
	private Hyperlink divideIntoGroups;
	private Button filterMatchesButton;
	
	
	

	
	/**
	 * Holds the choices for a match being added in the match table: home slot, away slot and round
	 * index. A round of -1 means no round has been chosen yet.
	 */
	public class MatchTemplate
	{
		private TeamSlot homeTeam;
		private TeamSlot awayTeam;
		private int round = -1;
		
		
		/**
		 * Returns false until home, away and round are all set, and the cell modifier then opens
		 * the next editor. Once all three are set it builds the Match in the chosen round, drops
		 * the placeholder row, reloads the match table with the new match selected and returns
		 * true.
		 */
		public boolean validate()
		{
		    if (homeTeam != null)
		    {
		        if (awayTeam != null)
		        {
		            if (round > -1)
		            {
		                //All fields are set, create the match
		                createMatchButton.setEnabled(true);
		                // The round combo has one entry more than there are rounds. That last
		                // entry creates a new round, so with 3 rounds, index 3 constructs a
		                // RoundImpl of rank 3 instead of reading getRounds().get(3).
		                Round r = null;
		                if (round < conference.getRounds().size())
		                    r = conference.getRounds().get(round);
		                else
		                    r = EntityFactory.construct(RoundImpl.class, conference, round);
		                // The match gets the next free index in the round, which places it after
		                // the round's existing matches.
		                Match match = (Match)EntityFactory.construct(MatchImpl.class, r, r.getMatches().size());
		                ConferenceMatch cMatch = new ConferenceMatch(match);
		                // Matches store the slots' conference ranks, not teams. The label
		                // providers look up the team through conference.getSlots() each time they
		                // draw a row.
		                cMatch.setTeamPositions(newTemplate.homeTeam.getConferenceRank(), newTemplate.awayTeam.getConferenceRank());
		                // Cleared before setInput, so ExtraItemProvider.getLast no longer adds the
		                // placeholder row.
		                newTemplate = null;
                        createMatchButton.setEnabled(true);
                        matchViewer.setInput(getMatches());
                        matchGroup.setHeaderText(T.T("Matcher X st", getMatches().size()));
                        matchViewer.setSelection(new StructuredSelection(match));
                        refresh();
                        
                        return true;
		            }
		        }
		    }
		    return false;
		}
	}
	
	private MatchTemplate newTemplate;
	private SelectionHandler sh;
	private LotPart pp;
	
	
	/**
	 * Regenerates every match of the conference from its current settings. Returns true when the
	 * regeneration ran and false when the user cancelled, in which case only afterFailure runs.
	 */
	private boolean recalculateMatches(Runnable beforeRun, 
			Runnable afterSuccess,
			final Runnable afterFailure)
	{
		// With no existing matches nothing can be lost, so result stays 0 and no question is
		// shown. Answer 0 is the first button, which means continue.
		int result = 0;
		if (getMatches().isEmpty() == false)
		{
			result = QuestionDialog.openQuestion(T.T("Nya matcher?"),
					T.T("Fortsätter du kommer alla matcher i gruppen att "
							+ "skapas om!\nDet betyder att de också "
							+ "försvinner från schemaläggningen"),
					T.T("Fortsätt"), T.T("Avbryt"));
		}
		if (result == 0)
		{
			// Runs before the task so that setting changes made by the caller, such as a new
			// vsCount, are already stored when UpdateConferenceMatchesTask reads them.
			beforeRun.run();
			
			ProgressDialog_New dialog = new ProgressDialog_New(
					new LocalTask()
					{
						@Override
						public void run(final ProgressListener pl)
						{
							UpdateConferenceMatchesTask.updateMatches(conference, pl);
						}
					});
			// The dialog is opened and then runs the task; afterSuccess runs once run() returns.
			dialog.open();
			dialog.run();
			afterSuccess.run();
			return true;
		}
		else
		{
			afterFailure.run();
			return false;
		}
	}
		

	/**
	 * Adds matches to the existing ones instead of rebuilding them, so that every team reaches the
	 * match limit. When matches already exist the user confirms first; cancelling runs only
	 * afterFailure.
	 */
	private void newMatches(Runnable beforeRun, Runnable afterSuccess,
			Runnable afterFailure)
	{
		int result = 0;
		if (getMatches().isEmpty() == false)
		{
		    // A stored limit of 0 means automatic, which is one match against each other team:
		    // with 6 slots the limit is 5.
		    int matchLimit = (conference.getMatchLimit() == 0) 
		    	? (conference.size() - 1) : conference.getMatchLimit();
			result = QuestionDialog.openQuestion(T.T("Nya matcher?"),
					T.T("Fortsätter du kommer systemet lägga till matcher "
							+ "så att alla lag spelar minst X matcher.",
							matchLimit),
					T.T("Fortsätt"), T.T("Avbryt"));
		}
		if (result == 0)
		{
			beforeRun.run();
			ProgressDialog_New dialog = new ProgressDialog_New(
					new LocalTask()
					{
						@Override
						public void run(final ProgressListener pl)
						{
							RuleTemplate rt = conference.getLocalCategory().
								getRuleTemplate();
							algorithm.match.MatchTemplate template = null;
							// The calculator starts from the matches already in the conference;
							// calculate then works on top of them.
							ExistingMatchesCalc matchCalc = new ExistingMatchesCalc(conference);
	
							matchCalc.calculate(conference, pl);
	                        int roundCount = rt.getRoundCount();
	                        // A round count fixed in the rule template is used as it is. Otherwise
	                        // the round count is the number of template matches divided by the
	                        // matches per round, size / 2: 30 matches with 6 teams gives 30 / 3 =
	                        // 10 rounds. Both values are ints, so the division truncates.
	                        if (roundCount > 0)
	                        {
	                            matchCalc.reduceRounds(roundCount, false, pl);
	                        }
	                        else
	                        {
	                            template = matchCalc.getTemplate();
	                            matchCalc.reduceRounds(template.getMatches().size()
	                                    / (conference.size() / 2), true, pl);
	                        }
	                        
							// Read again after reduceRounds, because the template read in the else
							// branch was taken before the reduction.
							template = matchCalc.getTemplate();
				                
		                    UpdateConferenceMatchesTask task = new UpdateConferenceMatchesTask(conference, template);
		                    // The match update runs through TaskManager, and its progress is
		                    // reported to the dialog's listener.
		                    TaskManager.me().run(task, new ClientTaskProgressListener(pl));
						}
					});
			dialog.open();
			dialog.run();

			afterSuccess.run();
		}
		else
		{
			afterFailure.run();
		}	
	}

	
	/**
	 * Builds three areas: the team header with its actions and the team table, the match group
	 * with its table, editors and settings column, and the button row below. Listeners refer to
	 * fields that are created further down, which works because they only fire after the
	 * constructor has finished.
	 */
	public SingleConferenceComposite(final Composite parent, final int type)
	{
		super(parent, type);
		HeaderComposite eg = createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE, false);
		eg.setLayoutAncestor(this);
		useAllTeams = eg.createHeaderControl(ImageLinkButton.class, 0, false);
		useAllTeams.setText(T.T("Använd alla fria lag..."));
		useAllTeams.setImage("images/silk/cog.png");
		useAllTeams.setEnabled(false);
		eg.createHeaderSeparator();
		// Has two modes. Without a conference, it creates one holding all free teams of the
		// category. With a conference, it puts the free teams into empty slots and grows the
		// conference when they do not all fit.
		useAllTeams.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				if (conference == null)
				{
					// sh must already be set through setSelectionHandler for this to run.
					List<BaseTeam> teams = sh.getLocalCategory().getFreeTeams();
					
					MatchesPerTeamAndRoundCountDialog dialog = new MatchesPerTeamAndRoundCountDialog(null, 
						teams.size(), sh.getLocalCategory().getRuleTemplate().getRoundCount());
					// Only OK continues. The dialog receives the free team count and the rule
					// template's round count, and gives back matchLimit and roundCount.
					if (dialog.open() == Window.OK)
					{
						final Conference c = EntityFactory.construct(ConferenceImpl.class, 
								sh.getCategory(), sh.getStage(), 
								sh.getEdition(), sh.getSubCup());
						
	                    ProgressDialog_New pd = new ProgressDialog_New(new LocalTask()
	                    {
                            @Override
                            public void run(ProgressListener pl)
                            {
                                // A match limit is stored only when the user gave one above 0, so
                                // otherwise the setting keeps its default.
                                if (dialog.matchLimit > 0)
                                {
                                    Setting s = c.getSetting("matchLimit");
                                    s.set(dialog.matchLimit);
                                }
                                // The round count is written to the category's rule template, not
                                // to a setting of the new conference.
                                c.getLocalCategory().getRuleTemplate().setRoundCount(dialog.roundCount);
                                
                                // The conference gets exactly as many slots as there are free
                                // teams, so slot i gets team i.
                                c.setSize(teams.size());
                                List<TeamSlot> slots = c.getSlots();
                                for (int i = 0; i < slots.size(); ++i)
                                {
                                    slots.get(i).setTeam(teams.get(i));
                                }
                                UpdateConferenceMatchesTask.updateMatches(c, pl);
                            }
                        });
                        pd.open();
                        pd.run();
                        // Called after the progress dialog, so the new conference is loaded
                        // together with its generated matches.
                        setConference(c);
                        sh.refresh();
					}
				}
				else
				{
				    List<BaseTeam> teams = sh.getLocalCategory().getFreeTeams();
				    // Grows the conference only when the teams do not fit. With size 8, 6 placed
				    // teams and 4 free teams, 10 > 8, so the size becomes 10.
				    if (conference.getTeams().size() + teams.size() > conference.size())
				    {
				        conference.setSize(conference.getTeams().size() + teams.size());
				    }

				    List<TeamSlot> slots = conference.getSlots();
				    for (BaseTeam team : teams)
				    {
				        // Each team goes into the first empty slot it finds; break stops after one
				        // slot so that a team is not placed twice.
				        for (TeamSlot slot : slots)
				        {
				            if (slot.getTeam() == null)
				            {
				                slot.setTeam(team);
				                break;
				            }
				        }
				    }
				    
				    setConference(conference);
				    sh.refresh();
				}
			}
		});
		
		removeEmptySlots = eg.createHeaderControl(ImageLinkButton.class, 0, false);
		removeEmptySlots.setText(T.T("Ta bort tomma platser"));
		removeEmptySlots.setImage("images/silk/delete.png");
		removeEmptySlots.setEnabled(false);
		removeEmptySlots.addSelectionListener(new SelectionAdapter(){
			@Override
            public void widgetSelected(final SelectionEvent e)
			{
				// Shrinks the conference by the number of empty slots: 10 slots with 7 teams gives
				// size 7. Which slots go is up to the conference's setSize.
				int emptySlots = conference.getSlots().size() 
						- conference.getTeams().size();
				conference.setSize(conference.size() - emptySlots);
				setConference(conference);
				sh.refresh();
			}
		});
		
		eg.createHeaderSeparator();
		divideIntoGroups = eg.createHeaderControl(Hyperlink.class, 0, false);
		divideIntoGroups.setText(T.T("Dela upp klass i grupper"));
		divideIntoGroups.setEnabled(false);
		GUI.makeLinky(divideIntoGroups);
		GUI.setForeground(divideIntoGroups, GUI.SWTColor(GUI.RGB_RED_BLACK));
		divideIntoGroups.addHyperlinkListener(new HyperlinkAdapter()
		{
			@Override
			public void linkActivated(HyperlinkEvent e)
			{
				// Turns off single-conference mode in the rule template and asks the LotPart to
				// show the category again. pp must have been set through setProgramPart.
				sh.getLocalCategory().getRuleTemplate().setSingleConference(false);
				pp.setCategory(sh.getLocalCategory().getCategory());
			}
		});
		
		clearLot = eg.createHeaderControl(Hyperlink.class, 0, false);
		clearLot.setText(T.T("Rensa klass"));
		clearLot.setEnabled(false);
		GUI.makeLinky(clearLot);
		GUI.setForeground(clearLot, GUI.SWTColor(GUI.RGB_RED_BLACK));
		clearLot.addHyperlinkListener(new HyperlinkAdapter()
		{
			@Override
			public void linkActivated(HyperlinkEvent e)
			{
				// Answer 0 is yes. The conference is removed and the handler refreshed before the
				// panel is reset to no conference.
				int answer = QuestionDialog.openQuestion(T.T("Vill du ta bort lottning i klassen?"),
						T.T("Vill du verkligen ta bort lottningen?"), T.T("Ja"), T.T("Nej"));
				if (answer == 0)
				{
					conference.remove();
					sh.refresh();
					setConference(null);
				}
			}
		});
		
		
        eg.setHeaderText(T.T("Lag som ska spela"));
        // Table height is 150 on low-resolution screens and 250 otherwise.
        teamViewer = eg.createBody(ColumnGrid.class, 0).
        	createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, 
    			false, GUI.isLow() ? 150 : 250);
        teamViewer.getTable().setHeaderVisible(true);
        teamViewer.setContentProvider(new ListContentProvider());
        teamViewer.getControl().addFocusListener(new FocusAdapter()
        {
        	@Override
        	public void focusLost(final FocusEvent e)
        	{
        		// Clears the table selection when focus leaves. The listener below gets a null
        		// object for this and keeps selectedSlot, so the filter and tick images still use
        		// the last slot picked.
        		teamViewer.setSelection(new StructuredSelection());
        	}
        });
        teamViewer.addSelectionChangedListener(new SelectionChangedListener<TeamSlot>(){
			@Override
            public void selectionChanged(final TeamSlot object)
			{
				// On null only the match table is redrawn; selectedSlot keeps its previous value.
				if (object != null)
				{
				    selectedSlot = object;
				    BaseTeam team = selectedSlot.getTeam();
				    String name = null;
				    if (team == null)
				    {
				        // An empty slot is shown by its 1-based position, so rank 0 is shown as
				        // place 1.
				        name = T.T("Lag på plats X", selectedSlot.getConferenceRank() + 1);
				    }
				    else
				    {
				        name = getTeamName(team);
				    }
				    filterMatchesButton.setText(T.T("Visa bara {X}s matcher", 
					    name));
					    // Re-lays out the button row, since the checkbox text length changes with
					    // the team name.
					    filterMatchesButton.getParent().layout();
				}
				matchViewer.refresh();
			}
        });
        
    	// Columns 0 to 6 have to stay in this order, because the label provider installed in
    	// setSelectionHandler uses these indexes. Column 7 is added there.
    	TableColumn column = new TableColumn(teamViewer.getTable(), 0);
    	column.setText(T.T("Lagnamn"));
    	column.setWidth(100);
    	
    	column = new TableColumn(teamViewer.getTable(), 0);
    	column.setText(T.T("Antal matcher"));
    	column.setWidth(100);
    	
    	column = new TableColumn(teamViewer.getTable(), 0);
    	column.setWidth(200);
    	column.setText(T.T("Motståndare"));

    	column = new TableColumn(teamViewer.getTable(), 0);
    	column.setText(T.T("Stad"));
    	column.setWidth(100);
    	
    	column = new TableColumn(teamViewer.getTable(), 0);
    	column.setText(T.T("Kommun"));
    	column.setWidth(100);
    	
    	column = new TableColumn(teamViewer.getTable(), 0);
    	column.setText(T.T("Landskap"));
    	column.setWidth(100);
    	
    	column = new TableColumn(teamViewer.getTable(), 0);
    	column.setText(T.T("Land"));
    	column.setWidth(100);        	
		
    	RowGrid rg = createControl(RowGrid.class, 0, true);
    	rg.removeMargins();
    	
    	matchGroup = rg.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT, true);
		matchGroup.setHeaderText(T.T("Matcher"));
		updateMatches = matchGroup.createHeaderControl(ImageLinkButton.class, 0, false);
		updateMatches.setText(T.T("Generera om alla matcher..."));
		updateMatches.setImage("images/silk/cog.png");
		updateMatches.setEnabled(false);
		updateMatches.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Regenerates every match. On success it reloads the tables directly instead of
				// calling setConference, so the settings controls are left as they are.
				recalculateMatches(new Runnable(){
							public void run()
							{
								
							}
						}, 
				
						new Runnable(){
							public void run()
							{
								matchViewer.setInput(getMatches());
								matchViewer.refresh();
								teamViewer.refresh();
							}
						}, new Runnable(){
							public void run()
							{}
						});
			}
		});
		
		newMatches = matchGroup.createHeaderControl(ImageLinkButton.class, 0, false);
		newMatches.setText(T.T("Fyll ut med nya matcher"));
		newMatches.setImage("images/silk/cog.png");
		newMatches.setEnabled(false);
		newMatches.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Adds matches up to the limit. On success it reloads the whole panel through
				// setConference and refreshes the selection handler.
				newMatches(new Runnable(){
							public void run()
							{
								
							}
						}, 
				
						new Runnable(){
							public void run()
							{
								setConference(conference);
								sh.refresh();
							}
						}, new Runnable(){
							public void run()
							{}
						});
			}
		});
        
		matchGroup.createHeaderSeparator();
		
		clearMatches = matchGroup.createHeaderControl(Hyperlink.class, 0, false);
		clearMatches.setText(T.T("Rensa matcher"));
		clearMatches.setEnabled(false);
		GUI.makeLinky(clearMatches);
		GUI.setForeground(clearMatches, GUI.SWTColor(GUI.RGB_RED_BLACK));
		clearMatches.addHyperlinkListener(new HyperlinkAdapter()
		{
			@Override
			public void linkActivated(HyperlinkEvent e)
			{
				int answer = QuestionDialog.openQuestion(T.T("Vill du ta bort ALLA matcher i klassen?"),
						T.T("Vill du verkligen ta bort ALLA matcherna?"), T.T("Ja"), T.T("Nej"));
				if (answer == 0)
				{
					// Checks every match for a scheduled time before deleting. If any is
					// scheduled, the user must confirm a second time, and a no at that point
					// returns without deleting anything.
					boolean foundScheduled = false;
					for (Match m : conference.getMatches())
					{
						MatchTimeWrapper mtw = new MatchTimeWrapper(m, sh.getEdition());
						if (mtw.isScheduled())
							foundScheduled = true;
					}
					if (foundScheduled)
					{
						answer = QuestionDialog.openQuestion(T.T("Vill du ta bort ALLA matcher i klassen?"),
								T.T("Det finns matcher i klassen som är schemalagda!"
									+" Bekräfta att du verkligen vill ta bort ALLA matcherna?"), 
								T.T("Ja, fortsätt"), T.T("Nej, Avbryt"));
						if (answer != 0)
						{
							return;
						}
					}
					
					// Matches are cleared by removing each Round of the conference.
					for (Round r : conference.getRounds())
					{
						r.remove();
					}
					setConference(conference);
					sh.refresh();
				}
			}
		});
		
		// Uses MatchTableViewer, which stops an open cell editor from being applied or cancelled
		// while the table refreshes.
		matchViewer = matchGroup.createBody(ColumnGrid.class, 0).
			createViewer(MatchTableViewer.class, SWT.None | SWT.FULL_SELECTION |
					SWT.BORDER, true);
		matchViewer.getTable().setHeaderVisible(true);
		// Appends the placeholder row, if there is one, after the conference's matches.
		matchViewer.setContentProvider(new ExtraItemProvider(
        	new ListContentProvider())
    	{
    		@Override
    		public Object[] getLast()
    		{
    			if (newTemplate != null)
    				return new Object[]{newTemplate};
    			else
    				return new Object[]{};
    		}
    	});
		
		matchViewer.getControl().addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(final FocusEvent e)
			{
				// Keeps the selection when the placeholder row is selected, so that a half-entered
				// match is not dropped when a combo editor takes focus.
				if (GUI.getSelection(matchViewer) != newTemplate)
					matchViewer.setSelection(new StructuredSelection());
			}
		});
		matchViewer.getTable().addMouseMoveListener(new MouseMoveListener()
		{
			
			@Override
			public void mouseMove(final MouseEvent e)
			{
				// Shows a hand cursor only over columns 1 to 3, the home, away and round cells
				// that open a combo editor.
				TableItem item = matchViewer.getTable().getItem(new Point(e.x, e.y));
				if (item != null)
				{
					for (int i : new int[]{1, 2, 3})
					{
						if (item.getBounds(i).contains(e.x, e.y))
						{
							matchViewer.getTable().setCursor(GUI.getCursor(SWT.CURSOR_HAND));
							return;
						}
					}
				}
				matchViewer.getTable().setCursor(null);
			}
		});
		matchViewer.addSelectionChangedListener(new SelectionChangedListener<Object>()
		{

			public void selectionChanged(final Object object)
			{
				if (object != null)
				{
					selectedMatch = object;
					removeMatchButton.setEnabled(true);
					// The placeholder row can be removed but not switched, because it is not a
					// Match yet.
					switchTeamsButton.setEnabled(object instanceof Match);
				}
			}
		});
		
		// Column 0 only holds the tick image. It is followed by home, away, round, time and place.
		column = new TableColumn(matchViewer.getTable(), 0);
		column.setText(T.T(""));
		column.setWidth(20);
		
    	column = new TableColumn(matchViewer.getTable(), 0);
    	column.setText(T.T("Hemmalag"));
    	column.setWidth(100);
    	
    	column = new TableColumn(matchViewer.getTable(), 0);
    	column.setText(T.T("Bortalag"));
    	column.setWidth(100);
    	
    	column = new TableColumn(matchViewer.getTable(), 0);
    	column.setText(T.T("Omgång"));
    	column.setWidth(100);
    	
    	column = new TableColumn(matchViewer.getTable(), 0);
    	column.setText(T.T("Tid"));
    	column.setWidth(100);
    	
    	column = new TableColumn(matchViewer.getTable(), 0);
    	column.setText(T.T("Plats"));
    	column.setWidth(100);
    	
    	homeTeamEditor = new ComboBoxCellEditor(matchViewer.
    		getTable(), new String[]{}, SWT.CENTER);
    	// Opens the dropdown list as soon as the editor gets focus, so one click shows the
    	// choices.
    	homeTeamEditor.getControl().addListener(SWT.FocusIn, new Listener(){
			public void handleEvent(final Event event)
			{
				((CCombo)homeTeamEditor.getControl()).setListVisible(true);
			}});
    	((CCombo)homeTeamEditor.getControl()).addListener(SWT.Selection, new Listener(){
			public void handleEvent(final Event event)
			{
				// Forwards a plain Selection to the first DefaultSelection listener, so picking an
				// item commits the edit at once instead of waiting for Enter. This relies on the
				// first DefaultSelection listener being the cell editor's own.
				Listener l = ((CCombo)homeTeamEditor.getControl()).getListeners(SWT.DefaultSelection)[0];
				event.type = SWT.DefaultSelection;
				l.handleEvent(event);
			}});
    	
    	awayTeamEditor = new ComboBoxCellEditor(matchViewer.
    		getTable(), new String[]{}, SWT.CENTER);
    	awayTeamEditor.getControl().addListener(SWT.FocusIn, new Listener(){
			public void handleEvent(final Event event)
			{
				((CCombo)awayTeamEditor.getControl()).setListVisible(true);
			}});
    	((CCombo)awayTeamEditor.getControl()).addListener(SWT.Selection, new Listener(){
			public void handleEvent(final Event event)
			{
				// Same immediate commit as the home editor, for the away team.
				Listener l = ((CCombo)awayTeamEditor.getControl()).getListeners(SWT.DefaultSelection)[0];
				event.type = SWT.DefaultSelection;
				l.handleEvent(event);
			}});

    	roundEditor = new ComboBoxCellEditor(matchViewer.
    		getTable(), new String[]{}, SWT.CENTER);
    	((CCombo)roundEditor.getControl()).addListener(SWT.Selection, new Listener(){
			public void handleEvent(final Event event)
			{
				// Same immediate commit, for the round.
				Listener l = ((CCombo)roundEditor.getControl()).getListeners(SWT.DefaultSelection)[0];
				event.type = SWT.DefaultSelection;
				l.handleEvent(event);
			}});
    	// Opens the round list on focus, like the team editors.
    	roundEditor.getControl().addListener(SWT.FocusIn, new Listener(){
			public void handleEvent(final Event event)
			{
				((CCombo)roundEditor.getControl()).setListVisible(true);
			}});

    	// The order of the properties matches the column order, and only columns 1 to 3 get an
    	// editor.
    	matchViewer.setColumnProperties(new String[]{IMAGE, HOMETEAM, AWAYTEAM, ROUND, "", ""});
    	matchViewer.setCellEditors(new  CellEditor[]{null, homeTeamEditor, awayTeamEditor, roundEditor, null, null});
    	matchViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			
			public void selectionChanged(final SelectionChangedEvent event)
			{
				// Moving the selection away from the placeholder row drops the unfinished match
				// and turns the add button back on.
				if (newTemplate != null && GUI.getSelection(matchViewer)!= newTemplate)
				{
					newTemplate = null;
					matchViewer.refresh();
					createMatchButton.setEnabled(true);
				}
			}
		});
		matchViewer.setCellModifier(new ICellModifier()
		{
			
			public void modify(final Object element, 
					final String property, final Object value)
			{
				// Here JFace passes the TableItem, whereas getValue below receives the row object
				// itself.
				TableItem item = (TableItem) element;
				if (item.getData() instanceof Match)
				{
					//Existing match
					if (property == HOMETEAM) 
					{
						// The value is the combo index into sortedSlots. -1 means nothing was
						// chosen, and then nothing is changed.
						int index = (Integer) value;
						if (index == -1)
							return;
						ConferenceMatch cm = new ConferenceMatch(
								(Match) item.getData());
						// Writes only when the slot really changes, which avoids needless
						// refreshes.
						if (cm.getHomeTeamPosition() != sortedSlots.
								get(index).getConferenceRank())
						{
							cm.setHomeTeam(sortedSlots.get(index).getConferenceRank());							
							matchViewer.refresh(item.getData());
							teamViewer.refresh();
							// A changed match changes the match counts, so the enabling of new
							// matches and the order and labels of the combo items are recomputed.
							refreshNewMatch();
							updateEditors();
						}
					}
					if (property == AWAYTEAM) 
					{
						int index = (Integer) value;
						if (index == -1)
							return;
						ConferenceMatch cm = new ConferenceMatch(
								(Match) item.getData());
						if (cm.getAwayTeamPosition() != sortedSlots.
								get(index).getConferenceRank())
						{
							cm.setAwayTeam(sortedSlots.get(index).getConferenceRank());
							matchViewer.refresh(item.getData());
							teamViewer.refresh();
							refreshNewMatch();
							updateEditors();
						}
					}
					if (property == ROUND)
					{
						int index = (Integer) value;
						if (index == -1)
							return;
						Match m = (Match) item.getData();
						// Indexes below the round count move the match to an existing round; the
						// last combo entry creates a round with rank index and then rebuilds the
						// round list.
						if (index < conference.getRounds().size())
						{
							if (Util.equals(m.getRound(), conference.getRounds().get(index)) == false)
							{
								m.setRound(conference.getRounds().get(index));
							}
						}
						else
						{
							Round round = EntityFactory.construct(RoundImpl.class, 
									conference, index);
							m.setRound(round);
							updateEditors();
						}

						matchViewer.refresh(item.getData());
						teamViewer.refresh();
					}
				}
				else
				{
					
					//New match
					if (property == HOMETEAM)
					{
						int index = (Integer) value;
						if (index != -1)
						{
							// The combo index is turned into a slot through sortedSlots, which
							// updateEditors filled in the same order as the combo items.
							newTemplate.homeTeam = sortedSlots.get(index);
							
							if (newTemplate.validate() == false)
							{
								// When the template is still incomplete, the away editor (column
								// 2) is opened and its list dropped. This is deferred through
								// ASyncRunnable so it happens after the current edit is done.
								new ASyncRunnable(){
									@Override
                                    public void run()
									{
										matchViewer.refresh(newTemplate);
										matchViewer.editElement(newTemplate, 2);
										((CCombo)awayTeamEditor.getControl()).setListVisible(true);
									}
								};
							}
						}
					}
					
					
					//New match
					if (property == AWAYTEAM)
					{
						int index = (Integer) value;
						if (index != -1)
						{
							newTemplate.awayTeam = sortedSlots.get(index);

							if (newTemplate.validate() == false)
							{
								// The same chaining as for the home team, going on to the round
								// editor in column 3.
								new ASyncRunnable(){
									@Override
                                    public void run()
									{
										matchViewer.refresh(newTemplate);
										matchViewer.editElement(newTemplate, 3);
										((CCombo)roundEditor.getControl()).setListVisible(true);
									}
								};
							}
						}
						
					}
					
					//New match
					if (property == ROUND)
					{
						int index = (Integer) value;
						if (index == -1)
							return;
						// For the placeholder row the index is stored as chosen, including the
						// last entry that adds a round; validate resolves it.
						newTemplate.round = index;
						
						if (newTemplate.validate() == false)
						{
							matchViewer.refresh(newTemplate);
						}
						teamViewer.refresh();
					}
				}
			}
			
			
			// Returns the combo index for the row's current value. For an existing match it
			// searches the editor items for the team name; for the placeholder row it uses the
			// stored choices.
			public Object getValue(final Object element, final String property)
			{
				if (element instanceof Match)
				{

					ConferenceMatch m = new ConferenceMatch(
						(Match) element);
					if (property == HOMETEAM)
					{
						TeamSlot ts = Util.listGet(conference.getSlots(), 
								m.getHomeTeamPosition());
						// Gives null when the match refers to a position that has no slot.
						if (ts == null)
							return null;
						BaseTeam team = ts.getTeam();
						
						String name = null;
						
						if (team == null)
						{
						    name = T.T("Lag på plats X", m.getHomeTeamPosition() + 1);
						}
						else
						{
					        name = getTeamName(team);
						}
				        
				        
				        // Items end with a match-count suffix in parentheses that getTeamName does
				        // not produce. The regex strips a trailing group of digits, a space and a
				        // word, so "Team A (3 matches)" is compared as "Team A". -1 means no item
				        // matched.
				        for (int i = 0; i < homeTeamEditor.getItems().length; ++i)
				        {
				            String croppedName = homeTeamEditor.getItems()[i]
				                                               .replaceAll("\\(\\d+\\s[^)]+\\)$", "").trim();

				            if (Util.equals(croppedName, name))
				            {
				                return i;
				            }
				        }
				        
				        return -1;
					}
					if (property == AWAYTEAM)
					{
                        TeamSlot ts = Util.listGet(conference.getSlots(), 
                                m.getAwayTeamPosition());
                        if (ts == null)
                            return null;
                        
                        BaseTeam team = ts.getTeam();
                        
                        String name = null;
                        
                        if (team == null)
                        {
                            name = T.T("Lag på plats X", m.getAwayTeamPosition() + 1);
                        }
                        else
                        {
                            name = getTeamName(team);
                        }
                        
                        
                        for (int i = 0; i < awayTeamEditor.getItems().length; ++i)
                        {
                            String croppedName = awayTeamEditor.getItems()[i]
                                                               .replaceAll("\\(\\d+\\s[^)]+\\)$", "").trim();

                            if (Util.equals(croppedName, name))
                            {
                                return i;
                            }
                        }
                        return -1;
					}

					if (property == ROUND)
					{
						// The round rank is the combo index, since roundEditor item i shows round
						// i + 1.
						return m.getRound().rank();
					}
				}
				else
				{
					if (property == HOMETEAM)
					{
						// An unchosen team gives -1, so the combo opens with no item selected.
						if (newTemplate.homeTeam == null)
							return -1;
                        BaseTeam team = newTemplate.homeTeam.getTeam();
		                
                        String name = null;
                        if (team == null)
                        {
                            name = T.T("Lag på plats X", newTemplate.homeTeam.getConferenceRank() + 1);
                        }
                        else
                        {
                            name = getTeamName(team);
                        }
                        
						// For the placeholder row the index comes from Arrays.binarySearch over
						// the editor items, and a negative result means the name was not found.
						int index = Arrays.
							binarySearch(homeTeamEditor.getItems(), name);
						return index;
					}
					if (property == AWAYTEAM)
					{
						if (newTemplate.awayTeam == null)
							return -1;
                        BaseTeam team = newTemplate.awayTeam.getTeam();
                        
                        String name = null;
                        if (team == null)
                        {
                            name = T.T("Lag på plats X", newTemplate.awayTeam.getConferenceRank() + 1);
                        }
                        else
                        {
                            name = getTeamName(team);
                        }
                        
						int index = Arrays.
							binarySearch(awayTeamEditor.getItems(), name);
						return index;					
					}
					if (property == ROUND)
					{
						return newTemplate.round;
					}
				}
				return null;
			}
			

			public boolean canModify(final Object element, final String property)
			{
				// Home, away and round are editable on every row, the placeholder included; the
				// other columns are not.
				if (property == HOMETEAM || property == AWAYTEAM)
				{
					return true;
				}
				if (property == ROUND)
					return true;
				
				return false;
			}
		});	
		
		
		// The settings column is a fixed 350 wide next to the match table and starts hidden;
		// refresh shows it once a conference is loaded.
		HeaderComposite g = rg.createControl(HeaderComposite.class, 0, false, 350);
		g.setHeaderText(T.T("Inställningar - Matcher"));
		settingsColumn = g.createBody(ColumnGrid.class, 0);
		settingsColumn.removeMargins();
		g = settingsColumn.createControl(Group.class, 0, false);
		g.setHeaderText(T.T("Antalet omgångar"));
		ColumnGrid cg = g.createBody(ColumnGrid.class, 0);
		    
		    roundCountGroup = cg.createControl(HeaderComposite.class, 33,
	                false);
	        roundCountGroup.setHeaderText(T.T("Sätt antal omgångar"));
	        roundCountGroup.setHeaderColor(null);
	        roundCountGroup.setLayoutAncestor(settingsColumn);
	        roundCountGroup.addSelectionListener(new SelectionAdapter()
	        {

                @Override
                public void widgetSelected(final SelectionEvent e)
                {
                }
	            
	        });
            InputGrid ig = roundCountGroup.createBody(InputGrid.class, 0);
            roundCountViewer = ig.createInputViewer(T.T("Antal rundor:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
	        roundCountViewer.setContentProvider(new NumberContentProvider());
	        roundCountViewer.setLabelProvider(new RoundCountLabelProvider());
	        // A first input only. setConference replaces it with one sized by the current number
	        // of matches.
	        roundCountViewer.setInput(new Object[]{0, 20});
	        roundCountViewer.addSelectionChangedListener(new SelectionChangedListener<Integer>()
	        {
                @Override
                public void selectionChanged(Integer object)
                {
                    // roundCountUpdating is true while setConference sets this viewer, so
                    // programmatic selections do not rebuild matches.
                    if (conference != null && roundCountUpdating == false)
                    {
                        try
                        {
                            //Reduce the existing matches to the new round count
                            conference.getSetting("roundCount").set(object.intValue());

                            ExistingMatchesCalc matchCalc = new ExistingMatchesCalc(conference);
                            // 0 means automatic: size - 1 rounds for an even team count and one
                            // more for an odd count. 6 teams give 5 rounds; 7 teams give 6 + 1 =
                            // 7.
                            if (object == 0)
                                object = conference.size() - 1 + (conference.size() % 2);
                            
                            matchCalc.reduceRounds(object, true, new ProgressAdapter());
                            algorithm.match.MatchTemplate mt = matchCalc.getTemplate();
                            // The reduced template replaces the conference's matches, run directly
                            // through TaskManager with no progress dialog.
                            TaskManager.me().run(new UpdateConferenceMatchesTask(conference, mt));
                            
                        }
                        finally
                        {
                            // In finally, so the panel reloads from the stored state even if the
                            // reduction or update throws.
                            setConference(conference);
                        }
                    }
                }
	            
	        });
		
		
		g = settingsColumn.createControl(Group.class, 0, false);
		g.setHeaderText(T.T("Möten mellan lag"));
		cg = g.createBody(ColumnGrid.class, 0);
		oneVsButton = cg.createControl(Button.class, SWT.RADIO, false);
		oneVsButton.setText(T.T("Alla möter alla en gång"));
		oneVsButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
            public void widgetSelected(final SelectionEvent e)
			{
				// A vsCount setting of 0 means the rule template's value applies, so the effective
				// count is worked out before comparing.
				final Setting s = conference.getSetting("vsCount");
				int vsCount = s.getInt();
				final Setting s2 = conference.getSetting("matchLimit");
				int matchLimit = s2.getInt();
				if (vsCount == 0)
					vsCount = conference.getLocalCategory().getRuleTemplate().getVsCount();
				// Regenerates only when the current mode differs from one meeting each: a higher
				// vsCount or a set match limit.
				if (vsCount > 1 || matchLimit > 0)
				{
                    recalculateMatches(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Stores 1 only when the template differs. When the template already
                            // says 1, the setting is reset to 0 so that it follows the template.
                            if (conference.getLocalCategory().getRuleTemplate().getVsCount() != 1)
                                s.set(1);
                            else
                                s.set(0);
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        	// One meeting each excludes a per-team limit, so a stored match limit
                        	// is reset to 0.
                        	Setting s2 = conference.getSetting("matchLimit");
                        	if (s2.hasValue())
                        		s2.set(0);
                            setConference(conference);
                            sh.refresh();
                            
                        }
                    }, new Runnable()
                    {
                        public void run()
                        {
                            // On cancel the panel reloads, which puts the radio buttons back to
                            // the stored mode.
                            setConference(conference);
                        }
                    });
				}
			}
		});
		
		vsCountGroup = cg.createControl(HeaderComposite.class, 49,
	        	false);
	    vsCountGroup.setHeaderText(T.T("Alla möter alla fler än en gång"));
	    vsCountGroup.setHeaderColor(null);
	    vsCountGroup.setRadioButtons(oneVsButton);
	    vsCountGroup.setLayoutAncestor(settingsColumn);
	    vsCountGroup.addSelectionListener(new SelectionAdapter()
	    {
			@Override
            public void widgetSelected(final SelectionEvent e)
			{
				
			}
	    });
	    ig = vsCountGroup.createBody(InputGrid.class, 0);
	    vsCountViewer = ig.createInputViewer(T.T("Antal möten:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
	    vsCountViewer.setContentProvider(new NumberContentProvider());
	    // A first input range for the meeting-count choices.
	    vsCountViewer.setInput(new Object[]{0, 5});
	    vsCountViewer.addSelectionChangedListener(new SelectionChangedListener<Integer>()
	        {

				@Override
                public void selectionChanged(final Integer object)
				{
					final Setting s = conference.getSetting("vsCount");
					int vsCount = s.getInt();
					if (vsCount == 0)
						vsCount = conference.getLocalCategory().getRuleTemplate()
							.getVsCount();
					// Skips the regeneration when the choice equals the effective count, which
					// also covers the selection set by setConference.
					if (vsCount != object)
					{
	                    recalculateMatches(new Runnable()
	                    {
	                        @Override
	                        public void run()
	                        {
	                            s.set(object.intValue());
	                        }
	                    }, new Runnable()
	                    {
	                        @Override
	                        public void run()
	                        {
	                        	Setting s2 = conference.getSetting("matchLimit");
	                        	if (s2.hasValue())
	                        		s2.set(0);
	                            setConference(conference);
	                            sh.refresh();
	                        }
	                    }, new Runnable()
	                    {
	                        public void run()
	                        {
	                        	// On cancel the viewer goes back to the stored setting.
	                        	vsCountViewer.setSelection(new StructuredSelection(s.getInt()));
	                        }
	                    });
					}
				}
	        
	        });
	    
	    matchLimitGroup = cg.createControl(HeaderComposite.class, 49,
	        	false);
	    matchLimitGroup.setHeaderText(T.T("Sätt antalet matcher per lag"));
	    matchLimitGroup.setHeaderColor(null);
	    matchLimitGroup.setRadioButtons(oneVsButton);
	    matchLimitGroup.setLayoutAncestor(settingsColumn);
	   
	    
	    matchLimitGroup.addSelectionListener(new SelectionAdapter()
	    {
			@Override
            public void widgetSelected(final SelectionEvent e)
			{
				
			}
	    });
	    
	    cg = matchLimitGroup.createBody(ColumnGrid.class, 0);
	    cg.removeMargins();
	    
	    ig = cg.createControl(InputGrid.class, 0, false);
	    matchLimitViewer = ig.createInputViewer(T.T("Antal matcher/lag:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
	    matchLimitViewer.setContentProvider(new ExtraItemProvider(new NumberContentProvider())
	    {
			@Override
			public Object[] getLast()
			{
				// "OTHER" is the extra last item that opens the dialog for a custom limit.
				return new Object[]{"OTHER"};
			}
			
			@Override
			public Object[] getFirst(final Object input)
			{
				if (conference != null)
				{
					Setting s = conference.getSetting("matchLimit");
					// A stored limit above the last numeric choice, 6, is listed first so that it
					// can still be shown selected.
					if (s.hasValue() && s.getInt() > 6)
					{
						return new Object[]{s.getInt()};
					}
				}
				return new Object[]{};
			}
	    });
	    
	    
	    matchLimitViewer.getCombo().setVisibleItemCount(100);
	    matchLimitViewer.setLabelProvider(new StandardLabelProvider(){
			@Override
			public String getText(final Object object)
			{
				if (object != null)
				{
					if ("OTHER".equals(object))
						return T.T("Annat...");
					int value = ((Integer)object).intValue();
					// 0 is the automatic limit, shown with its value: with 6 teams and vsCount 2
					// it reads 5 * 2 = 10 (Auto).
					if (value == 0 && conference != null)
					{
						int vsCount = conference.getSetting("vsCount").getInt();
						if (vsCount == 0)
						{
							vsCount = conference.getLocalCategory().getRuleTemplate()
								.getVsCount();							
						}
						return ""+(conference.size() - 1) * vsCount
								+ " (Auto)";
					}
					else
					{
						return ""+value;
					}
				}
				else
					return "";
			}
	    });
	    // Numeric choices, shown after the stored-limit entry and before "OTHER".
	    matchLimitViewer.setInput(new Integer[]{0, 6});
	    
	    matchLimitViewer.addSelectionChangedListener(new SelectionChangedListener<Integer>()
        {

			@Override
            public void selectionChanged(final Integer object)
			{
				final Setting s = conference.getSetting("matchLimit");
				// Compares with the stored limit by unboxing, so re-selecting the current value
				// does nothing.
				if (object != null && object != s.getInt())
				{
					// Regenerates through recalculateMatches only once scheduling has started for
					// the sub-cup. Otherwise only the new limit is stored.
					if (conference.getEdition().hasStatusTag(conference.getSubCup(), Edition.EditionStatusTags.Scheduling_started.toString()))
					{
				        recalculateMatches(new Runnable()
				        {
				            @Override
				            public void run()
				            {
				        		s.set(object.intValue());
				            }
				        }, new Runnable()
				        {
				            @Override
				            public void run()
				            {
				            	Setting s2 = conference.getSetting("vsCount");
				            	// A per-team limit replaces the meeting count, so a stored vsCount
				            	// is reset to 0.
				            	if (s2.hasValue())
				            		s2.set(0);
				                setConference(conference);
				                sh.refresh();
				            }
				        }, new Runnable()
				        {
				            public void run()
				            {
				            	// On cancel the viewer goes back to the stored limit.
				            	matchLimitViewer.setSelection(new StructuredSelection(s.getInt()));
				            }
				        });
					}
					else
					{
						s.set(object.intValue());
					}
				}
			}
        
        });
	    
	    // Handles the "OTHER" entry. The listener above handles the numeric entries.
	    matchLimitViewer.addSelectionChangedListener(new SelectionChangedListener<String>()
	        {
				@Override
	            public void selectionChanged(final String object)
				{
					if (object != null)
					{
						final Setting s = conference.getSetting("matchLimit");
						SetMatchesPerTeamDialog dialog = new SetMatchesPerTeamDialog(null, conference);
						if (dialog.open() == Window.OK)
	            		{
							// Stores the limit from the dialog, regenerates the matches with
							// progress, and then resets vsCount because the two modes exclude each
							// other.
							s.set(dialog.matchesPerTeam);
							ProgressDialog_New pd = new ProgressDialog_New(new LocalTask()
			                {
	                            @Override
	                            public void run(ProgressListener pl)
	                            {
	                                UpdateConferenceMatchesTask.updateMatches(conference, pl);
	                            }
			                });
	                        pd.open();
	                        pd.run();
	                        
	                        //Reset the vsCount setting
	                        Setting s2 = conference.getSetting("vsCount");
	                        if (s2.hasValue())
	                        	s2.set(0);
	                        
	                        // The meeting viewer shows the template value after vsCount has been
	                        // reset.
	                        vsCountViewer.setSelection(new StructuredSelection(conference.getLocalCategory().getRuleTemplate().getVsCount()));
	                        
	                        setConference(conference);
	                        sh.refresh();
	                        
	                        //Finally, set the new match limit in the matchLimitViewer
	                        matchLimitViewer.setSelection(new StructuredSelection(s.getInt()));
	                        // Selects the new limit after setConference so the viewer shows it,
	                        // then brings the limit issue display up to date.
	                        updateMatchLimitIssues();
	            		}
						else
						{
							//Reset the matchLimitViewer selection
							matchLimitViewer.setSelection(new StructuredSelection(s.getInt()));
						}
					}
				}
	        
	        });
	    
		// These grids belong to MatchLimitIssuesTask, which fills them; extraMatchGrid and
		// matchCountGridTeams are indented under the limit choice.
		matchLimitGrid = cg.createControl(ColumnGrid.class, 0, false);
		extraMatchGrid = matchLimitGrid.createControl(ColumnGrid.class, 0, false);
		extraMatchGrid.removeMargins();
		extraMatchGrid.removeSpacing();
		((GridData)extraMatchGrid.getLayoutData()).horizontalIndent = 12;
		matchCountGridTeams = matchLimitGrid.createControl(ColumnGrid.class, 0, false);
		matchCountGridTeams.removeMargins();
		matchCountGridTeams.removeSpacing();
		((GridData)matchCountGridTeams.getLayoutData()).horizontalIndent = 12;
		
		
		ButtonGrid row = createControl(ButtonGrid.class, 0, false);
		((GridData)row.getLayoutData()).horizontalIndent = 20;
		createMatchButton = row.createControl(ImageLinkButton.class, 0, false);
		createMatchButton.setImage("images/silk/add.png");
		createMatchButton.setText(T.T("Lägg till match"));
		createMatchButton.setEnabled(false);
		createMatchButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Disabled until the placeholder row is completed or dropped, so only one match is
				// added at a time.
				createMatchButton.setEnabled(false);
				newTemplate = new MatchTemplate();
				matchViewer.refresh();
				// The row has to be refreshed into the table before it can be selected and edited;
				// editing starts at the home column, 1.
				matchViewer.setSelection(new StructuredSelection(newTemplate), true);
				matchViewer.editElement(newTemplate, 1);
				((CCombo)homeTeamEditor.getControl()).setListVisible(true);
			}
		});
		
		row.createSeparator();
		
		removeMatchButton = row.createControl(ImageLinkButton.class, 0, false);
		removeMatchButton.setImage("images/silk/delete.png");
		removeMatchButton.setText(T.T("Ta bort vald match"));
		removeMatchButton.setEnabled(false);
		removeMatchButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// The placeholder row is only dropped; real matches need a confirmation (answer 0
				// is yes) before they are removed.
				if (selectedMatch == newTemplate)
				{
					newTemplate = null;
					matchViewer.refresh();
					createMatchButton.setEnabled(true);
				}
				else
				{
					int answer = QuestionDialog.openQuestion(T.T("Ta bort match"),
							T.T("Vill du verkligen ta bort matchen?"), T.T("Ja"), T.T("Nej"));
					if (answer == 0)
					{
						((Match)selectedMatch).remove();
						setConference(conference);
						sh.refresh();
					}
				}
				// Disabled after any removal, since the selection it acted on is gone.
				removeMatchButton.setEnabled(false);
			}
		});
		
		row.createSeparator();
		
		switchTeamsButton = row.createControl(ImageLinkButton.class, 0, false);
		switchTeamsButton.setImage("images/silk/refresh.png");
		switchTeamsButton.setText(T.T("Byt hemma/bortalag"));
		switchTeamsButton.setEnabled(false);
		switchTeamsButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Swaps the two positions by reading both before writing either.
				ConferenceMatch match = new ConferenceMatch(
						(Match)selectedMatch);
				int home = match.getHomeTeamPosition();
				int away = match.getAwayTeamPosition();
				match.setAwayTeam(home);
				match.setHomeTeam(away);
				setConference(conference);
				sh.refresh();
			}
		});
		
		row.createSeparator();
		filterMatchesButton = row.createControl(Button.class,SWT.CHECK, false);
		filterMatchesButton.setText(T.T("Visa bara {X}s matcher",  T.T("[Välj ett lag]")));
		filterMatchesButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
			    // The filter in setSelectionHandler reads this flag; refreshing reapplies it.
			    filterMatches  = filterMatchesButton.getSelection();
				matchViewer.refresh();
			}
		});
		row.layout();
	}
	
	/**
	 * True while the checkbox is checked, which limits the match table to selectedSlot's matches.
	 */
	private boolean filterMatches = false;

	
	
	private void refreshMatchCountGrid()
	{
		
	}
	
	/**
	 * Installs everything that needs the selection handler: label providers, decorator, context
	 * menu, sorter and match filter. It should be called once, since each call adds another
	 * filter.
	 */
	public void setSelectionHandler(final SelectionHandler sh)
	{
        this.sh = sh;
        
        // From stage rank 2 on, a real-team column 7 is added. The column order shows it second,
        // right after the team name.
        if (sh.getStage().getRank() > 1)
        {
            TableColumn column = new TableColumn(teamViewer.getTable(), 0);
            column.setText(T.T("Real team"));
            column.setWidth(100);
            teamViewer.getTable().setColumnOrder(new int[]{0, 7, 1, 2, 3, 4, 5, 6});
        }
        
        // One format per team-table column, 0 to 7. Columns 1, 2 and 7 are supplied by getObject
        // below.
        NameableTableLabelProvider lp = new NameableTableLabelProvider(teamViewer, sh, TEAM_NAME_FORMAT, 
                "", 
                "<*'baseTeam_simple'*>",
                "<'address.city'>", 
                "<'address.adminArea2'>",
                "<'address.adminArea1'>",
                "<'address.nation.name'>",
                "<*'baseTeam_simple'*>")
		{
			@Override
			protected Object getObject(final Object object, final int column)
			{
			    if (conference == null)
			        return null;
			    
			    // Column 1 shows the slot's match count, plus its home-game count when the cup
			    // uses team scheduling.
			    if (column == 1)
			    {
			        TeamSlot ts = (TeamSlot)object;
			        ConferenceMatchData data = conference.getConferenceMatchData();
			        
			        if (data.getData(ts) == null)
			            return "";
			        
                    if (Context.getContext().getCup().uses(Cup.Modules.teamScheduling))
			        {
			            
			            return data.getData(ts).getMatches().size() + " ("+T.T("X st hemma", data.getData(ts).getHomeCount()) + ")";
			        }
			        else
			        {
			            return data.getData(ts).getMatches().size();
			        }
			    }
			    
			    if (column == 2)
			    {
			        TeamSlot ts = (TeamSlot)object;
			        ConferenceMatchData data = conference.getConferenceMatchData();
			        
			        if (data.getData(ts) == null)
			            return "";
			        
			        
			        // Opponents may contain null for a match without a second team. Those are
			        // shown as a placeholder text before the list is sorted by name.
			        List<Object> teams = Util.convertList(data.getData(ts).getOpponents());
			        
			        //Replace missing opponents with a placeholder text
			        teams = Util.filterList(teams, new Util.Converter<Object, Object>(){
                        @Override
                        public Object convert(Object t)
                        {
                            if (t == null)
                            {
	                            return T.T("-=Ingen motståndare=-");
	                        }
	                        return t;
                        }
			        });
	                
			        
			        // An empty list is shown as text, so a slot without opponents is not left
			        // blank.
			        if (teams.isEmpty())
			            return T.T("Inga matcher!");
			        
			        //Then sort by name
			        Collections.sort(teams, new NameableComparator("<'name'>"));
			        
			        return teams;
			    }
			    if (column == 7)
			    {
			        TeamSlot ts = (TeamSlot)object;
			        
			        //Shows the real team's name if it differs from the slot's team
			        
			        BaseTeam bt = ts.getTeam();
			        if (bt != null)
			        {
			            Team t = bt.getRealTeam();
			            if (t != null)
			            {
			                // Shows the real team only when it differs from the slot's team,
			                // otherwise an empty cell.
			                if (t.equals(bt) == false)
			                    return t;
			                else
			                    return "";
			            }
			            else
			            {
			                return "";
			            }
			        }
			        return "";
			    }
			    return object;
			}
			
			@Override
			public Color doGetColumnColor(final Object object, final int column)
			{
			    if (conference == null)
			        return null;
			    
			    // Sets the text colour to match the background below: white on red for repeated
			    // opponents, dark gray otherwise. Null opponents are dropped before the check.
			    if (column == 2 && object instanceof TeamSlot)
			    {
			        TeamSlot ts = (TeamSlot)object;
			        ConferenceMatchData data = conference.getConferenceMatchData();
			        
			        if (data.getData(ts) != null && 
			                data.getData(ts).isEmpty() == false)
			        {
			            List<BaseTeam> teams = Util.convertList(data.getData(ts).getOpponents());
			            teams = Util.filter(teams, new Predicate<BaseTeam>(){
                            @Override
                            public boolean apply(BaseTeam t)
                            {
                                return t != null;
                            }
			            });
			            // A repeat shows up as the set being smaller than the list: opponents [A,
			            // B, A] give a set of 2 against a list of 3.
			            Set<BaseTeam> uniqueTeams = new HashSet<BaseTeam>(teams);
			            if (uniqueTeams.size() < teams.size())
			            {
			                return GUI.SWTColor(GUI.RGB_WHITE);
			            }
			            else
			            {
			                return GUI.SWTColor(GUI.RGB_GRAY_DARK);
			            }
			        }
			        else
			        {
			            return GUI.SWTColor(GUI.RGB_WHITE);
			        }
			    }
                if (column == 1 && object instanceof TeamSlot)
                {
                    TeamSlot ts = (TeamSlot)object;
                    ConferenceMatchData data = conference.getConferenceMatchData();
                    
                    // White text for a slot without matches, shown on the red background set
                    // below.
                    if (data.getData(ts) == null || 
                            data.getData(ts).isEmpty())
                    {
                        return GUI.SWTColor(GUI.RGB_WHITE);
                    }
                }
				return null;
			}
			
			@Override
			public Color doGetColumnBackground(final Object object, final int column)
			{
			    if (object instanceof TeamSlot)
			    {

			        if (conference == null)
	                    return null;
			        
			        TeamSlot ts = (TeamSlot) object;

			        // Red marks a slot with no matches in the count or opponent column, and a
			        // repeated opponent in the opponent column.
			        if (column == 1 || column == 2)
			        {
	                    ConferenceMatchData data = conference.getConferenceMatchData();
	                    if (data.getData(ts) == null || 
	                            data.getData(ts).isEmpty())
	                    {
	                        return GUI.SWTColor(new RGB(255, 0, 0));
	                        
	                    }
	                    if (column == 2 && data.getData(ts).isEmpty() == false)
	                    {
                            List<BaseTeam> teams = Util.convertList(data.getData(ts).getOpponents());
                            teams = Util.filter(teams, new Predicate<BaseTeam>(){
                                @Override
                                public boolean apply(BaseTeam t)
                                {
                                    return t != null;
                                }
                            });
                            
                            Set<BaseTeam> uniqueTeams = new HashSet<BaseTeam>(teams);
                            if (uniqueTeams.size() < teams.size())
                            {
                                return GUI.SWTColor(new RGB(255, 0, 0));
                            }
	                    }
			        }
			        
			        // Otherwise a filled slot takes the colorer's colour, when one is set.
			        if (colorer != null && ts.getTeam() != null)
	                {
	                	return colorer.getColor(ts.getTeam(), conference);	
	                }
			    }
                return null;
			}
		};
        lp.setDecorator(new LabelDecorator(){
            public String decorate(final String original, final Object object)
            {
                if (object instanceof TeamSlot)
                {
                    TeamSlot slot = (TeamSlot) object;
                    if (slot.getTeam() == null)
                        return original;
                    if (slot.getTeam() instanceof LinkTeam)
                    {
                        LinkTeam lt = (LinkTeam)slot.getTeam();
                        
                        // A LinkTeam from a division in the same stage gets a copy suffix. It
                        // names the source category's short name when that category differs from
                        // this one.
                        if (lt.getLinkDivision().getStage().equals(conference.getStage()))
                        {
                            if (lt.getLinkDivision().getCategoryId() != conference.getLocalCategory().getId())
                                return original + " "+T.T("(kopia från X)", lt.getLinkDivision().getLocalCategory().getShortName());
                            else
                                return original + " "+T.T("(kopia)");
                        }
                    }
                }
                return original;
            }
        });
		teamViewer.setLabelProvider(lp);
		teamViewer.getControl().setMenu(new ViewerMenuManager(sh).createContextMenu(teamViewer));
		
        teamViewer.setSorter(new AsyncSorter(){
            @Override
            public Weight getWeight(final Object object)
            {
            	TeamSlot ts = (TeamSlot)object;
                Conference conference = SingleConferenceComposite.this.conference;
                if (conference == null)
                {
                	return new Weight();
                }
                // Sorts slots by rank unless the category is single-conference with one division.
                // In that case empty slots get key 1, ordered by rank, and filled slots key 2,
                // ordered by team.
                if (conference.getLocalCategory().getRuleTemplate().getSingleConference() 
                          && conference.getLocalCategory().getDivisions().size() == 1)
                {
                	if (ts.getTeam() == null)
                	{
	                    return new Weight(1, "", ts.getConferenceRank());                    		
                	}
                	else
                	{
                		return new Weight(2, WeightUtil.team(ts.getTeam()));
                	}
                }
                else
                {
                    return new Weight(ts.getConferenceRank());
                }
            }
            
        });
        
        matchViewer.addFilter(new AsyncFilter(new ViewerFilter(){
			@Override
			public boolean select(final Viewer viewer,
					final Object parentElement, final Object element)
			{
			    // Filters only when a slot is picked and the checkbox is on. The placeholder row
			    // is not a Match, so it always passes.
			    if (selectedSlot != null && filterMatches && element instanceof Match)
			    {
			        Match m = (Match) element;
			        ConferenceMatch cm = new ConferenceMatch(m);
			        if (cm.getAwayTeamPosition() == selectedSlot.getConferenceRank())
			            return true;
			        if (cm.getHomeTeamPosition() == selectedSlot.getConferenceRank())
			            return true;
			        
                    return false;
			    }
				return true;
			}}));
        // One format per match-table column, 0 to 5. Columns 1 and 2 of real matches are resolved
        // in getObject.
        matchViewer.setLabelProvider(new NameableTableLabelProvider(matchViewer, sh, 
        	"", TEAM_NAME_FORMAT, TEAM_NAME_FORMAT,
        	"<'round.rank' format='add(1)'>",
        	"<'date' format='date(dd/MM HH:mm)'>",
        	"<*'arena_simple' format='source(arena)'*>")
        {
            @Override
	        protected Object getObject(final Object object, final int column)
	        {
                // The placeholder row shows its chosen slots, and for the round a 1-based number
                // or a prompt.
                if (object == newTemplate)
                {
	                if (column == 1)
	                    return getTeamName(newTemplate.homeTeam);
	                if (column == 2)
	                    return getTeamName(newTemplate.awayTeam);
	                if (column == 3)
	                    if (newTemplate.round > -1)
	                        return ""+(1 + newTemplate.round);
                        else
                            return T.T("Välj runda");
	                return "";
                }
                Match m = (Match) object;
                ConferenceMatch cm = new ConferenceMatch(m);
                if (column == 1)
                {
                    // Teams are resolved only for matches in the current conference's data, so a
                    // match left over from another conference shows blank.
                    if (conference != null && getMatches().contains(m))
                    {
                    	TeamSlot ts = Util.listGet(conference.getSlots(), 
    							cm.getHomeTeamPosition());
                    	if (ts == null)
                    		return T.T("-=Inget lag=-");
                    	BaseTeam team = ts.getTeam();
                    	if (team == null)
                    		return T.T("-=Inget lag=-");
                    	else
                    		return team;
                    }
                    else
                    {
                        return "";
                    }
                }
                if (column == 2)
                {
                    if (conference != null && getMatches().contains(m))
                    {
                    	TeamSlot ts = Util.listGet(conference.getSlots(), 
    							cm.getAwayTeamPosition());
                    	if (ts == null)
                    		return T.T("-=Inget lag=-");
                    	BaseTeam team = ts.getTeam();
                    	if (team == null)
                    		return T.T("-=Inget lag=-");
                    	else
                    		return team;
                    }
                    else
                    {
                        return "";
                    }
                }
        		return object;
	        }
            
            @Override
            public Color doGetColumnColor(final Object object, final int column)
	        {
            	// White text on the invalid cells that get a red background below: both sides the
            	// same position, or a missing slot or team.
            	if (object instanceof Match)
                {
                	Match m = (Match) object;
					if (conference == null
							|| getMatches().contains(m) == false)
					{
						return null;
					}
					ConferenceMatch cm = new ConferenceMatch(
							(Match)object);
					
					if (column == 1)
					{
						if (cm.getHomeTeamPosition() == cm.getAwayTeamPosition())
							return GUI.SWTColor(GUI.RGB_WHITE);

						TeamSlot ts = Util.
							listGet(conference.getSlots(), 
									cm.getHomeTeamPosition());
						if (ts == null)
							return GUI.SWTColor(GUI.RGB_WHITE);
						BaseTeam team = ts.getTeam();
						if (team == null)
							return GUI.SWTColor(GUI.RGB_WHITE);
					}
					else if (column == 2)
					{
						if (cm.getHomeTeamPosition() == cm.getAwayTeamPosition())
							return GUI.SWTColor(GUI.RGB_WHITE);

						TeamSlot ts = Util.
							listGet(conference.getSlots(), 
									cm.getAwayTeamPosition());
						if (ts == null)
							return GUI.SWTColor(GUI.RGB_WHITE);
						BaseTeam team = ts.getTeam();
						if (team == null)
							return GUI.SWTColor(GUI.RGB_WHITE);
					}
                }
				return super.doGetColumnColor(object, column);
	        }
            
            @Override
            public Image doGetColumnImage(final Object object, final int column)
            {
                // Ticks every match in which the selected slot plays, whether home or away.
                if (object instanceof Match && column == 0 && selectedSlot != null)
                {
                    Match m = (Match)object;
                    ConferenceMatch cm = new ConferenceMatch(m);
                    if (cm.getAwayTeamPosition() == selectedSlot.getConferenceRank())
                    {
                        return GUI.loadImage("images/silk/tick.png", false);
                    }
                    if (cm.getHomeTeamPosition() == selectedSlot.getConferenceRank())
                    {
                        return GUI.loadImage("images/silk/tick.png", false);
                    }
                }
                return null;
            }
            
			@Override
            public Color doGetColumnBackground(final Object object, final int column)
	        {
            	// Red marks the same invalid cells. The colorer's team colour comes next, and
            	// otherwise odd round ranks are banded light gray: rank 1, shown as round 2, is
            	// gray.
            	if (object instanceof Match)
	            {
            		Match m = (Match) object;
					if (conference == null
							|| getMatches().contains(m) == false)
					{
						return null;
					}
	        		ConferenceMatch cm = new ConferenceMatch(
	        				(Match)object);
					if (column == 1)
					{
						if (cm.getHomeTeamPosition() == cm.getAwayTeamPosition())
							return GUI.SWTColor(new RGB(255, 0, 0));

						TeamSlot ts = Util.
							listGet(conference.getSlots(), 
									cm.getHomeTeamPosition());
						if (ts == null)
							return GUI.SWTColor(new RGB(255, 0, 0));
						BaseTeam team = ts.getTeam();
						if (team == null)
							return GUI.SWTColor(new RGB(255, 0, 0));
					}
					else if (column == 2)
					{
						if (cm.getHomeTeamPosition() == cm.getAwayTeamPosition())
							return GUI.SWTColor(new RGB(255, 0, 0));

						TeamSlot ts = Util.
							listGet(conference.getSlots(), 
									cm.getAwayTeamPosition());
						if (ts == null)
							return GUI.SWTColor(new RGB(255, 0, 0));
						BaseTeam team = ts.getTeam();
						if (team == null)
							return GUI.SWTColor(new RGB(255, 0, 0));
					}
					if (colorer != null)
					{
						if (column == 1 && conference != null)
						{
							TeamSlot ts = Util.
								listGet(conference.getSlots(), 
										cm.getHomeTeamPosition());
							if (ts == null)
								return null;
							Entity home = ts.getTeam();
							if (home!= null && home instanceof BaseTeam &&
									colorer != null)
							{
								return colorer.getColor((BaseTeam)home, conference);
							}
						}
						if (column == 2 && conference != null)
						{
							TeamSlot ts = Util.
								listGet(conference.getSlots(), 
										cm.getAwayTeamPosition());
							if (ts == null)
								return null;
							Entity away = ts.getTeam();
							if (away!= null && away instanceof BaseTeam &&
									colorer != null)
							{
								return colorer.getColor((BaseTeam)away, conference);
							}
						}
					}
					if (m.getRound() == null)
						return null;
					else if ((m.getRound().rank() % 2) == 1)
						return GUI.SWTColor(GUI.RGB_GRAY_LIGHT);
					else
						return null;
	            } 
				else
				{
					return null;
				}
	        }
        });
	}
	
	/**
	 * Sets controls in two steps. The fixed states are set at once, and the states that need
	 * conference queries come from an AsyncTask, which also decides whether clear-lot and
	 * divide-into-groups are shown.
	 */
	public void refresh()
	{
	    if (conference == null)
	    {
	        updateMatches.setEnabled(false);
	        newMatches.setEnabled(false);
	        createMatchButton.setEnabled(false);
	        removeEmptySlots.setEnabled(false);
	        // Without a conference, use-all-teams stays available, because in that case it creates
	        // a new conference.
	        useAllTeams.setEnabled(true);
	        clearLot.setEnabled(false);
	        settingsColumn.setVisible(false);
	        clearMatches.setEnabled(false);
	    }
	    else
	    {
	        settingsColumn.setVisible(true);
	        createMatchButton.setEnabled(true);
	        updateMatches.setEnabled(true);
	        removeEmptySlots.setEnabled(false);
	        useAllTeams.setEnabled(false);
	        clearMatches.setEnabled(false);
	        // Both links are hidden until the background task shows them, which it does only for a
	        // category with one division.
	        clearLot.setVisible(false);
	        divideIntoGroups.setVisible(false);
	        divideIntoGroups.setEnabled(true);
	        clearLot.setEnabled(true);
	        updateEditors();
	        updateMatchLimitIssues();
	        new AsyncTask(){
	            private boolean enableRemoveEmptySlots;
	            private boolean enableUseAllTeams;
	            private boolean enableClearMatches;
	            private boolean enableClearLot;
	            private boolean enableDivideIntoGroups;

	            @Override
	            protected void updateGUI()
	            {
	                removeEmptySlots.setEnabled(enableRemoveEmptySlots);
	                useAllTeams.setEnabled(enableUseAllTeams);
	                clearMatches.setEnabled(enableClearMatches);
	                clearLot.setVisible(enableClearLot);
	                divideIntoGroups.setVisible(enableDivideIntoGroups);
	            }

	            @Override
	            protected void runTask()
	            {
	                // Empty slots exist when there are fewer teams than slots.
	                enableRemoveEmptySlots = conference.getTeams().size() < conference.getSlots().size();
	                enableUseAllTeams = !conference.getLocalCategory().getFreeTeams().isEmpty();
	                enableClearMatches = getMatches().size() > 0;
	                enableClearLot = conference.getLocalCategory().getDivisions().size() == 1;
	                enableDivideIntoGroups = conference.getLocalCategory().getDivisions().size() == 1;
	            }
	        }.start();
	        refreshNewMatch();
	    }
	    teamViewer.refresh();
		matchViewer.refresh();
	}

    private void refreshNewMatch()
    {
        // Enables the fill-in button when matches exist and some position has fewer matches than
        // the limit.
        new AsyncTask(){
            private boolean enableNewMatches;

            @Override
            protected void updateGUI()
            {
                newMatches.setEnabled(enableNewMatches);
            }

            @Override
            protected void runTask()
            {
                CountMap<Integer> map = new CountMap<Integer>();
                // Every position starts at 0, so a slot without matches still counts toward the
                // minimum.
                for (int i = 0; i < conference.size(); ++i)
                {
                    map.add(i, 0);
                }
                for (Match m : getMatches())
                {
                    ConferenceMatch cm = new ConferenceMatch(m);
                    map.increase(cm.getHomeTeamPosition());
                    map.increase(cm.getAwayTeamPosition());
                }
                
                int matchLimit = (conference.getMatchLimit() == 0) 
                	? (conference.size() - 1) : conference.getMatchLimit();
                // With 4 slots the automatic limit is 3. Counts {3, 3, 2, 2} give a minimum of 2 <
                // 3, so the button is enabled.
                enableNewMatches= !getMatches().isEmpty() && map.min() < matchLimit;
            }
        }.start();
    }

    private void updateMatchLimitIssues()
    {
        // Shows match-limit problems in the limit grids. When the task asks for new matches it
        // goes through recalculateMatches, and drawing is paused between beforeUpdate and
        // afterUpdate.
        new MatchLimitIssuesTask(conference, matchLimitGrid, 
                matchCountGridTeams, extraMatchGrid)
        {
            @Override
            public boolean createNewMatches()
            {
                return recalculateMatches(new Runnable(){
                    public void run()
                    {
                        
                    }
                }, 
        
                new Runnable(){
                    public void run()
                    {
                        setConference(conference);
                        sh.refresh();
                        settingsColumn.layout();
                    }
                }, new Runnable(){
                    public void run()
                    {}
                });
            }
            @Override
            public void beforeUpdate()
            {
                matchLimitGrid.getParent().setRedraw(false);
            }
            @Override
            public void afterUpdate()
            {
                settingsColumn.layout();
                matchLimitGrid.getParent().getParent().layout();
                matchLimitGrid.getParent().layout();
                matchLimitGrid.getParent().setRedraw(true);
            }
        }.start();
    }

	/**
	 * Both tables redraw so that backgrounds use the new colorer.
	 */
	public void setColorer(final ConferenceColorer colorer)
    {
		this.colorer = colorer;
		teamViewer.refresh();
		matchViewer.refresh();
    }

	public void setProgramPart(final LotPart pp)
    {
        this.pp = pp;
        // Slots can be dragged and dropped with text transfer through the LotPart. Each finished
        // drag or drop refreshes the panel.
        teamViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] {
            TextTransfer.getInstance()
        },
                new ColorerControlDragSourceListener(teamViewer, pp)
                {
                    @Override
                    public void dragFinished(DragSourceEvent event)
                    {
                        super.dragFinished(event);
                        refresh();
                    }
                });
        teamViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] {
            TextTransfer.getInstance()
        },
                new ConferenceControlDropTargetListener(teamViewer, pp)
                {
                    @Override
                    public void drop(DropTargetEvent event)
                    {
                        super.drop(event);
                        refresh();
                    }
                });
    }
	
	public void setConference(final Conference c)
	{
	    // When a different conference is loaded, the slot selection and filter label are reset and
	    // both tables emptied, so old rows are not shown while the new data loads.
	    if (Util.equals(c, conference) == false)
	    {
	        selectedSlot = null;
            filterMatchesButton.setText(T.T("Visa bara {X}s matcher", T.T("[Välj ett lag]")));
	        newMatches.setEnabled(false);
	        teamViewer.setInput(Collections.EMPTY_LIST);
	        matchViewer.setInput(Collections.EMPTY_LIST);
	        matchGroup.setHeaderText(T.T("Matcher"));
	    }
		conference = c;
		if (c == null)
		{
		    layout();
			refresh();
		}
		else
		{
		    // Reads slots, matches and settings in runTask, then applies them to the viewers and
		    // settings controls in updateGUI.
		    new AsyncTask(){
                private List<TeamSlot> slots;
                private List<Match> matches;
                private int roundCount;
                private int settingRoundCount;
                private int matchLimit;
                private int rtVsCount;
                private int vsCount;

                @Override
                protected void updateGUI()
                {
                    teamViewer.setInput(slots);
                    matchViewer.setInput(matches);
                    matchGroup.setHeaderText(T.T("Matcher X st", matches.size()));
                    //Use the conference's own round count if it differs from the rule template
                    roundCountUpdating = true;
	        		// A round-count setting above 0 that differs from the template wins, and the
	        		// round-count option is checked.
	        		if (settingRoundCount > 0 && roundCount != settingRoundCount)
	        		{
	        		    roundCountGroup.setSelection(true);
	        			roundCount = settingRoundCount;
	        		}
	        		else
	        		    roundCountGroup.setSelection(false);
	        		// The round choices run up to the current number of matches.
	        		roundCountViewer.setInput(new Object[]{0, getMatches().size()});
	        		roundCountViewer.setSelection(new StructuredSelection(roundCount));
	        		roundCountUpdating = false;
	        		
	        		
	        		
	        		if (vsCount == 0)
	        		{
	        			vsCountViewer.setSelection(new StructuredSelection(rtVsCount));
	        		}
	        		else
	        		{
	        			vsCountViewer.setSelection(new StructuredSelection(vsCount));
	        		}
	        		
	        		
	        		matchLimitViewer.refresh();
	        		matchLimitViewer.setSelection(new StructuredSelection(matchLimit));
	        		
	        		// A match limit above 0 selects the limit option. Otherwise vsCount 0 or 1
	        		// selects one meeting each, and anything higher selects the meeting-count
	        		// option.
	        		if (matchLimit > 0)
	        		{
	        			matchLimitGroup.setSelection(true);
	        		}
	        		else
	        		{
		        		if (vsCount == 0 || vsCount == 1)
		        		{
			        		oneVsButton.setSelection(true);
		        			matchLimitGroup.setSelection(false);
		        			vsCountGroup.setSelection(false);
		        		}
		        		else
		        		{
			        		vsCountGroup.setSelection(true);
		        		}
	        		}
	        		
	        		// Any round count other than 0, from template or setting, checks the
	        		// round-count option.
	        		if (roundCount != 0)
	        		{
	        		    roundCountGroup.setSelection(true);
	        		}
	        		
	        		layout();
	        		refresh();
                }

                @Override
                protected void runTask()
                {
                    slots = c.getSlots();
                    matches = getMatches();
                    RuleTemplate rt = c.getLocalCategory().getRuleTemplate();
                    roundCount = rt.getRoundCount();
	        		rtVsCount = rt.getVsCount();
	        		// Reads the conference field, which has already been set to c above.
	        		vsCount = conference.getSetting("vsCount").getInt();
	        		settingRoundCount = conference.getSetting("roundCount").getInt(); 
	        		matchLimit = conference.getSetting("matchLimit").getInt();
	        		updateEditors();
                }
		    }.start(); 
		}
	}
	
    /**
     * Shows a prompt for a slot not yet chosen and the 1-based position for an empty slot.
     */
    private String getTeamName(TeamSlot slot)
    {
        if (slot == null)
            return T.T("Välj ett lag");
        
        BaseTeam team = slot.getTeam();
        if (team == null)
        {
            return T.T("Lag på plats X", slot.getConferenceRank() + 1);
        }
        else
        {
            return getTeamName(team);
        }
    }
	
    private String getTeamName(BaseTeam team)
    {
        // Applies TEAM_NAME_FORMAT after passing it through the cup's formats, using the context's
        // cup.
        return team.getName().format(Context.getContext().getCup().getFormats().
                format(TEAM_NAME_FORMAT));
    }

    /**
     * Needs a non-null conference; the callers check for that, or are only enabled when there is
     * one.
     */
    private List<Match> getMatches()
    {
        ConferenceMatchData data = conference.getConferenceMatchData();
        List<Match> matches = data.getMatches();
        
        return matches;
    }

    /**
     * A slot without match data counts as having no matches.
     */
    private int getMatchCount(ConferenceMatchData data, TeamSlot slot)
    {
        Conference.ConferencePositionMatchData slotData = data.getData(slot);
        if (slotData == null)
            return 0;
        return slotData.getMatches().size();
    }
    
    /**
     * Rebuilds the team combo items, sorted by fewest matches and then by name, with a match-count
     * suffix. It also rebuilds the round items as 1 to n plus a final entry that adds a round.
     */
    public void updateEditors()
    {
        new AsyncTask(){
            private String[] names;
            private String[] rounds;

            @Override
            protected void updateGUI()
            {
                homeTeamEditor.setItems(names);
                awayTeamEditor.setItems(names);
                roundEditor.setItems(rounds);
            }

            @Override
            protected void runTask()
            {
                names = new String[conference.size()];
                // The slot list is sorted in place and then kept as sortedSlots, so the combo
                // indexes keep matching it.
                List<TeamSlot> sortedSlots = conference.getSlots();
                final ConferenceMatchData data = conference.getConferenceMatchData();
                Collections.sort(sortedSlots, new Comparator<TeamSlot>(){
        
                    public int compare(final TeamSlot first,
                            final TeamSlot second)
                    {
                        int m1 = getMatchCount(data, first);
                        int m2 = getMatchCount(data, second);
                        if (m1 == m2)
                        {
                            return getTeamName(first).compareTo(getTeamName(second));
                        }
                        else
                        {
                            // Fewest matches first, so teams that still need matches are at the
                            // top of the list.
                            return m1 - m2;
                        }
                    }});
                SingleConferenceComposite.this.sortedSlots = sortedSlots;
                    
                for (int i = 0; i < names.length; ++i)
                {
                    String name = getTeamName(sortedSlots.get(i));
                    // The suffix added here is what getValue strips before comparing names.
                    names[i] = name + " (" +T.T("X matcher", getMatchCount(data, sortedSlots.get(i))) + ")";
                }
                
                
                int roundCount = conference.getRounds().size();
                rounds = new String[roundCount + 1];
                for (int i = 0; i < rounds.length; ++i)
                {
                    rounds[i] = ""+(i + 1);
                }
                // With 3 rounds the items are "1", "2", "3" and then the add entry at index 3,
                // which modify and validate treat as a new round.
                rounds[roundCount] = T.T("Lägg till omgång");
                
            }}.start();
    }
    
    public Conference getConference()
    {
        return conference;
    }

	private static class RoundCountLabelProvider extends StandardLabelProvider
	{
		@Override
		public String getText(final Object o)
		{
			// A round count of 0 is shown as automatic.
			if (o.equals(0))
				return T.T("Automatiskt");
			return ""+o;
		}
	}
	
    /**
     * Sets refreshing while it refreshes, and ignores applyEditorValue and cancelEditing during
     * that time. A refresh fired from inside a cell modifier therefore leaves the open editor
     * alone.
     */
    public static class MatchTableViewer extends TableViewer
    {
        private boolean refreshing;

        public MatchTableViewer(Composite parent, int style)
        {
            super(parent, style);
        }

        @Override
        protected void internalRefresh(Object element, boolean updateLabels)
        {
            refreshing = true;
            super.internalRefresh(element, updateLabels);
            refreshing = false;
        }

        @Override
        public void applyEditorValue()
        {
            if (!refreshing)
            {
                super.applyEditorValue();
            }
        }

        @Override
        public void cancelEditing()
        {
            if (!refreshing)
            {
                super.cancelEditing();
            }
        }

        @Override
        public void refresh(Object element)
        {
            refreshing = true;
            super.refresh(element);
            refreshing = false;
        }
    }
}
