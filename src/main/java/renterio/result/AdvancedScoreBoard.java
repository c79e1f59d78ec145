/*
 * Displays one match's score board and writes edits straight back to the match's goal and event
 * entities. It shows score boxes for each team and, for each period, an editable table of goals
 * and card events. setMatch stores the match and selection handler, then calls refreshMatch, which
 * rebuilds everything: labels, score boxes through createScoreBoard and updateResults, and goal
 * tables through createGoalTable and createGoalTableViewer. Each table ends in a NEW_GOAL
 * placeholder row whose edited cells create a goal, while real rows can be edited, deleted or, for
 * basket, revalued. The match and sh fields must be set through setMatch before any button or
 * table handler runs, since every handler reads them.
 */
package renterio.result;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.name.Format;
import common.name.Name;
import common.name.Nameable;
import common.pusher.PusherManager;

import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.ActorEvent;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.RuleTemplate.PeriodTypes;
import modules.cup.iface.RuleTemplate.WinBy;
import modules.cup.iface.Team;
import modules.cup.impl.GreenCard;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.RedCard;
import modules.cup.impl.YellowCard;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.results.iface.Goal.Actor;
import modules.cup.results.impl.GoalImpl;
import modules.cup.results.impl.Start;
import modules.cup.results.impl.Stop;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionHandler;
import renterio.action.RemoveGoalAction;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.dialog.GreenCardDialog;
import renterio.dialog.QuestionDialog;
import renterio.dialog.RedCardDialog;
import renterio.dialog.YellowCardDialog;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.SyncNameableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyNumberListener;
import renterio.verifiers.VerifyObjectListener;
import renterio.wizard.TipControl;

/**
 * Shows a score board and ability to modify results
 */
public class AdvancedScoreBoard extends ScrolledComposite 
{
	/**
	 * Formatted with match id, actor and period, it returns that actor's goals for one period
	 * ordered by time; the Cached annotation ties it to the results taint.
	 */
	@Cached( Taints.results )
	private static final Query getGoals = new Query( AdvancedScoreBoard.class, 0,
		"SELECT * " +
		" FROM cm.entityView_goals WHERE matchId = %d AND actor = '%s' AND period = %d ORDER BY time ASC" );

	/**
	 * Takes the same three parameters as getGoals but reads the events view; createGoalTableViewer
	 * hands it to the EntityProvider that fills each period table.
	 */
	@Cached( Taints.results )
	private static final Query getEvents = new Query( AdvancedScoreBoard.class, 1,
		"SELECT * " +
		" FROM cm.view_events WHERE matchId = %d AND actor = '%s' AND period = %d ORDER BY time ASC" );

	/**
	 * Foreground colour for the placeholder row, so its hint texts stand apart from real events.
	 */
	private Color gray;
	/**
	 * Icons for the value column: value_0, value_1 and value_2 for goal values 0, 1 and 2, value_3
	 * for any other value; tick marks the penalty column of goals whose penalty setting is true.
	 */
	private Image value_3, value_2, value_1, value_0, tick;
	/**
	 * Card icons shown in the value column by event type; red_card_from_yellow is used for red
	 * cards that report coming from yellow cards.
	 */
	private Image yellow_card, red_card, green_card, red_card_from_yellow;
	/**
	 * Toggles the match between finished and unfinished; it stays disabled until the first
	 * refreshMatch.
	 */
	private ImageButton statusButton;

	/**
	 * Sentinel row object appended after the events in each table; every check compares by
	 * identity, so only this exact instance counts as the placeholder.
	 */
	private static final String NEW_GOAL = "NEW_GOAL";
	/**
	 * Hint text per column for the placeholder row, indexed like properties and the table columns;
	 * getObject also falls back to it for rows that are neither goals nor events.
	 */
	private static final String [] NEW_GOAL_STRINGS = new String [] {
		"", "-", "mm:ss", T.T("Tröjnr"), T.T("Namn"), T.T("Assist"), T.T("Namn Assist"), "" };

	/**
	 * Match being shown; it is null until setMatch, and every handler reads it.
	 */
	private Match match;
	private CLabel status;
	private ImageButton next, back;
	private CLabel homeTeamLabel, awayTeamLabel;
	/**
	 * Grids holding one read-only Text per score box, filled by createScoreBoard.
	 */
	private ColumnGrid homeTeamScore, awayTeamScore;
	private CLabel homeScoreLink, awayScoreLink;
	/**
	 * Grid for the home team's period tables; homeTeamViewers lists those tables in period order
	 * so resize and card handlers can reach all of them.
	 */
	private ColumnGrid homeTeamGoals;
	private ArrayList<TableViewer> homeTeamViewers;
	private ColumnGrid awayTeamGoals;
	private ArrayList<TableViewer> awayTeamViewers;
	/**
	 * Selection handler passed to setMatch; it supplies the edition, sub-cup and cup used for
	 * neighbours, formats and sport checks.
	 */
	private SelectionHandler sh;
	/**
	 * Only one listener is kept; the next and back buttons notify it after switching match.
	 */
	private ISelectionChangedListener listener;

	/**
	 * Score boxes in display order: one entry for a match won on goals, otherwise one per period;
	 * updateResults picks total or per-period results from this count.
	 */
	private List<Text> homeTeamPeriodScores = new ArrayList<Text>();
	private List<Text> awayTeamPeriodScores = new ArrayList<Text>();
	private CLabel topLabel;
	private Button liveButton;

	/**
	 * @param parent
	 * @param style
	 */
	public AdvancedScoreBoard( Composite parent, int style )
	{
		// Vertical scrolling is added to whatever style the caller passes, so a tall stack of
		// period tables can be scrolled.
		super( parent, style | SWT.V_SCROLL );
		gray = GUI.SWTColor( SWT.COLOR_GRAY );

		// All icons used by the value and penalty columns are assigned inside this ASyncRunnable.
		new ASyncRunnable()
		{
			@Override
			public void run()
			{
				value_3 = GUI.loadImage( "images/silk/triple_asterix_3.png", false );
				value_2 = GUI.loadImage( "images/silk/triple_asterix_2.png", false );
				value_1 = GUI.loadImage( "images/silk/triple_asterix_1.png", false );
				value_0 = GUI.loadImage( "images/silk/triple_asterix_0.png", false );
				tick = GUI.loadImage( "images/silk/tick_wide.png", false );
				yellow_card = GUI.loadImage( "images/silk/hand_yellow_card_wide.png", false );
				red_card = GUI.loadImage( "images/silk/hand_red_card_wide.png", false );
				green_card = GUI.loadImage( "images/silk/hand_green_card_wide.png", false );
				red_card_from_yellow = GUI.loadImage( 
						"images/silk/hand_red_card_from_yellow_wide.png", false );
			}
		};

		Composite body = new Composite( this, SWT.NONE );

		// body becomes the scrolled content; every widget below is placed in it with FormLayout,
		// anchored under topLabel.
		setContent( body );
		body.setLayout( new FormLayout() );

		topLabel = new CLabel( body, SWT.CENTER );
		GUI.setLarge( topLabel );
		FormData fdata = new FormData();
		fdata.top = new FormAttachment( 0, 0 );
		fdata.left = new FormAttachment( 0, 0 );
		fdata.right = new FormAttachment( 100, 0 );
		topLabel.setLayoutData( fdata );

		// composite holds the three-column team grid; the status, live, status text and navigation
		// widgets are placed over it and raised with moveAbove so they are not hidden behind it.
		Composite composite = new Composite( body, SWT.NONE );
		fdata = new FormData();
		fdata.top = new FormAttachment( topLabel, 3 );
		fdata.left = new FormAttachment( 0, 0 );
		fdata.right = new FormAttachment( 100, 0);
		composite.setLayoutData( fdata );

		// Status button: 64 pixels wide, centred, 24 pixels below topLabel.
		fdata = new FormData();
		fdata.top = new FormAttachment( topLabel, 24 );
		fdata.left = new FormAttachment( 50, -32 );
		fdata.right = new FormAttachment( 50, 32 );

		statusButton = new ImageButton( body, SWT.NONE );
		statusButton.setToolTipText( "" );
		statusButton.setImage( "images/results/boring.png" );
		statusButton.setEnabled( false );
		statusButton.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				// Flips the finished flag and pushes the new state out, then rebuilds so the icon,
				// status text and live checkbox follow.
				match.setFinished( !match.isFinished() );
				PusherManager.pushMatchFinishedChange( match.getId(), match.isFinished() );
				refreshMatch();
			}
		} );

		statusButton.setLayoutData( fdata );
		statusButton.moveAbove( composite );

		liveButton = new Button( body, SWT.CHECK );
		liveButton.setText( T.T( "Visa live" ) );
		liveButton.moveAbove( composite  );

		fdata = new FormData();
		fdata.top = new FormAttachment( statusButton, 32 );
		fdata.left = new FormAttachment( 50, -32 );
		fdata.right = new FormAttachment( 50, 32 );
		liveButton.setLayoutData( fdata );

		liveButton.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				// The live flag is kept on the cached match and is written only when the checkbox
				// disagrees with it.
				CachedMatch cm = MatchCache.me().getMatch( match.getId() );
				if ( liveButton.getSelection() != cm.isLive() )
				{
					cm.setLive( liveButton.getSelection() ); 
				}
			}
		} );

		// Status text: 150 pixels wide, centred, 94 pixels below topLabel.
		fdata = new FormData();
		fdata.top = new FormAttachment( topLabel, 94 );
		fdata.left = new FormAttachment( 50, -75 );
		fdata.right = new FormAttachment( 50, 75 );
		status = new CLabel( body, SWT.CENTER );
		GUI.setMedium( status );
		GUI.setGray( status );
		status.setText( T.T( "Ingen match vald" ) );
		status.setLayoutData( fdata );
		status.moveAbove( composite );

		fdata = new FormData();
		fdata.top = new FormAttachment( topLabel, 36 );
		fdata.right = new FormAttachment( 100, -24 );

		next = new ImageButton( body, SWT.NONE );
		next.setToolTipText( T.T( "Nästa match" ) );
		next.setImage( "images/results/next.png" );
		next.setEnabled( false );
		next.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				// refreshMatch enables this button only when a next match exists. After switching,
				// a throwaway selection provider wraps the new match, so the listener sees it as
				// the selection.
				Match m = new MatchTimeWrapper( match, sh.getEdition() ).getNextMatch();
				setMatch( m, sh );
				if ( listener != null )
				{
					SelectionChangedEvent e = new SelectionChangedEvent( new ISelectionProvider()
					{
						public void setSelection( ISelection arg0 )
						{
						}

						public void removeSelectionChangedListener(
								ISelectionChangedListener arg0 )
						{
						}

						public ISelection getSelection()
						{
							return new StructuredSelection( match );
						}

						public void addSelectionChangedListener(
								ISelectionChangedListener arg0 )
						{
						}
					}, new StructuredSelection( match ) );
					listener.selectionChanged( e );
				}
			}
		} );

		next.setLayoutData( fdata );
		next.moveAbove( composite );

		fdata = new FormData();
		fdata.top = new FormAttachment( topLabel, 36 );
		fdata.left = new FormAttachment( 0, 24 );

		back = new ImageButton( body, SWT.NONE );
		back.setToolTipText( T.T( "Förra matchen" ) );
		back.setImage( "images/results/back.png" );
		back.setEnabled( false );
		back.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				// Mirrors the next button, moving to the previous match and notifying the listener
				// the same way.
				Match m = new MatchTimeWrapper( match, sh.getEdition() ).getPreviousMatch();
				setMatch( m, sh );
				if ( listener != null )
				{
					SelectionChangedEvent e = new SelectionChangedEvent( new ISelectionProvider()
					{
						public void setSelection( ISelection arg0 )
						{
						}

						public void removeSelectionChangedListener(
								ISelectionChangedListener arg0 )
						{
						}

						public ISelection getSelection()
						{
							return new StructuredSelection( match );
						}

						public void addSelectionChangedListener(
								ISelectionChangedListener arg0 )
						{
						}
					}, new StructuredSelection( match ) );
					listener.selectionChanged( e );
				}
			}
		} );

		back.setLayoutData( fdata );
		back.moveAbove( composite );

		// Three columns of home, a narrow spacer and away; the rows below fill left to right:
		// captions, team names, score grids, goal captions, goal tables.
		GridLayout layout = new GridLayout( 3, false );

		composite.setLayout( layout );
		// Shared by every spacer label so the middle column keeps its default narrow size.
		GridData separatorData = new GridData();

		GridData data = new GridData( GridData.FILL_HORIZONTAL );

		CLabel label = new CLabel( composite, SWT.CENTER );
		label.setLayoutData( data );
		GUI.setMedium( label );
		label.setText( T.T( "Hemmalag:" ) );

		new Label( composite, SWT.NONE ).setLayoutData( separatorData );

		label = new CLabel( composite, SWT.CENTER );
		label.setLayoutData( data );
		GUI.setMedium( label );
		label.setText( T.T( "Bortalag:" ) );

		homeTeamLabel = new CLabel( composite, SWT.CENTER | SWT.WRAP );
		homeTeamLabel.setLayoutData( data );
		homeTeamLabel.setText( "" );
		GUI.setLarge( homeTeamLabel );

		new Label( composite, SWT.NONE ).setLayoutData( separatorData );

		awayTeamLabel = new CLabel( composite, SWT.CENTER | SWT.WRAP );
		awayTeamLabel.setLayoutData( data );
		awayTeamLabel.setText( "" );
		GUI.setLarge( awayTeamLabel );

		// Score grids are centred with a 60 pixel width hint.
		data = new GridData( GridData.GRAB_HORIZONTAL | 
				GridData.HORIZONTAL_ALIGN_CENTER );
		data.widthHint = 60;

		homeTeamScore = new ColumnGrid( composite, SWT.NONE );
		homeTeamScore.setPack( false );
		homeTeamScore.setLayoutData( data );

		new Label( composite, SWT.NONE );

		awayTeamScore = new ColumnGrid( composite, SWT.NONE );
		awayTeamScore.setPack( false );
		awayTeamScore.setLayoutData( data );

		data = new GridData( GridData.GRAB_HORIZONTAL | 
			GridData.HORIZONTAL_ALIGN_CENTER );
		data.verticalIndent = 24;

		// Captions above the goal tables, hidden until refreshMatch shows a match.
		homeScoreLink = new CLabel( composite, SWT.NONE );
		homeScoreLink.setVisible( false );
		homeScoreLink.setLayoutData( data );
		GUI.setMedium( homeScoreLink );
		homeScoreLink.setText( T.T( "Tider/Målgörare:" ) );

		new Label( composite, SWT.NONE );

		awayScoreLink = new CLabel( composite, SWT.NONE );
		awayScoreLink.setLayoutData( data );
		awayScoreLink.setVisible( false );
		GUI.setMedium( awayScoreLink );
		awayScoreLink.setText( T.T( "Tider/Målgörare:" ) );
		
		// Goal table grids take all remaining space in both directions.
		data = new GridData( GridData.FILL_BOTH );

		homeTeamGoals = new ColumnGrid( composite, SWT.NONE );
		homeTeamGoals.setPack( false );
		homeTeamGoals.setLayoutData( data );
		homeTeamViewers = new ArrayList<TableViewer>();
		homeTeamGoals.removeSpacing();
		new Label( composite, SWT.NONE );

		awayTeamGoals = new ColumnGrid( composite, SWT.NONE );
		awayTeamGoals.setPack( false );
		awayTeamViewers = new ArrayList<TableViewer>();
		awayTeamGoals.setLayoutData( data );
		awayTeamGoals.removeSpacing();
	}

	/**
	 * Sets the match to view
	 * @param match
	 * @param sh 
	 */
	public void setMatch( Match match, SelectionHandler sh )
	{
		// Both fields are set before refreshing, because refreshMatch and every handler read them.
		this.match = match;
		this.sh = sh;

		// Redraw is suspended while the whole board is torn down and rebuilt, so intermediate
		// states are not painted.
		setRedraw( false );
		refreshMatch();
		setRedraw( true );
	}

	private void refreshMatch()
	{
		// Team names come from the match name, formatted through the cup's templates, with home
		// and away picked by source.
		Format format = sh.getCup().getFormats();
		Name name = match.getName();
		homeTeamLabel.setText( name.format( format.format(
			"<*'matchActor_simple' format='source(home)'*>" ) ) );
		awayTeamLabel.setText( name.format( format.format( 
			"<*'matchActor_simple' format='source(away)'*>" ) ) );

		boolean finished = match.isFinished();
		CachedMatch cm = MatchCache.me().getMatch( match.getId() );

		MatchTimeWrapper mtw = new MatchTimeWrapper( match, sh.getEdition() );

		// The top label shows the arena name and the match date as dd/MM HH:mm, with category and
		// division on a second line.
		var divFormat = Context.getContext().getCup().getFormats().
			format( "<*'division_simple' format='source(division)'*>" );
		topLabel.setText( 
				mtw.getLocation().getName().format( format.format( "<*'arena_simple'*>" ) ) + 
			" - " + new SimpleDateFormat( "dd/MM HH:mm" ).format( mtw.getDate().getTime() ) + "\n" +
			match.getName().format( "<'category.name'>, " + divFormat ) );

		homeTeamLabel.setToolTipText( "" );
		awayTeamLabel.setToolTipText( "" );

		// make sure all results are cleared
		createScoreBoard();
		// Must follow createScoreBoard, since it writes into the Text lists that createScoreBoard
		// has just refilled.
		updateResults();

		// A finished match can be toggled back and flagged live; for an unfinished one the live
		// checkbox is disabled and its checked state is left as it was.
		if ( finished )
		{
			statusButton.setImage( "images/results/finished.png" );
			statusButton.setEnabled( true );
			statusButton.setToolTipText( T.T( "Sätt matchen som icke färdigspelad" ) );
			status.setText( T.T( "Färdigspelad" ) );
			liveButton.setSelection( cm.isLive() );
			liveButton.setEnabled( true );
		}
		else
		{
			statusButton.setImage( "images/results/boring.png" );
			statusButton.setEnabled( true );
			statusButton.setToolTipText( T.T( "Sätt matchen som färdigspelad" ) );
			status.setText( T.T( "Ospelad" ) );
			liveButton.setEnabled( false );
		}

		Util.tack();
		awayScoreLink.setVisible( true );
		homeScoreLink.setVisible( true );
		// Goal tables are rebuilt after the score boxes, using the same match and rule template.
		createGoalTable( homeTeamGoals, homeTeamViewers, Actor.home );
		createGoalTable( awayTeamGoals, awayTeamViewers, Actor.away );
		Util.tack();

		if ( finished )
		{
			for ( TableViewer tv : homeTeamViewers )
			{
			}
			for ( TableViewer tv : awayTeamViewers )
			{
			}
		}

		Util.tack();
		// Navigation buttons are enabled only when a neighbouring match exists, so their handlers
		// never receive null from the wrapper.
		next.setEnabled( mtw.getNextMatch() != null );
		back.setEnabled( mtw.getPreviousMatch() != null );
		Util.tack();
		// Packs and lays out from the goal grids up through the scrolled body, so the sizes of the
		// new tables reach every ancestor.
		awayTeamGoals.getParent().getParent().pack();
		homeTeamGoals.pack();
		awayTeamGoals.pack();
		homeTeamScore.pack();
		homeTeamScore.layout();
		awayTeamScore.pack();
		awayTeamScore.layout();
		homeTeamLabel.getParent().layout();
		awayTeamLabel.getParent().layout();
		homeTeamGoals.getParent().layout();
		awayTeamGoals.getParent().layout();
		awayTeamGoals.getParent().getParent().layout();
		layout();
		Util.tack();
	}

	private void createScoreBoard()
	{
		// Clears both grids and both lists, then creates fresh boxes that start at 0.
		RuleTemplate rt = match.getRuleTemplate();
		homeTeamScore.clear();
		awayTeamScore.clear();
		homeTeamPeriodScores.clear();
		awayTeamPeriodScores.clear();

		// A match won on goals gets one total box per team; otherwise there is one box per period
		// from the rule template, so three periods give three boxes per side.
		if ( rt.getWinBy() == WinBy.goals )
		{
			Text text = homeTeamScore.createControl( Text.class, SWT.CENTER | SWT.BORDER, 
				false );
			// Boxes are display-only; scores change only through goals edited in the tables.
			text.setEditable( false );
			text.addVerifyListener( new VerifyNumberListener() );
			GUI.setLarge( text );
			text.setText( "0" );
			homeTeamPeriodScores.add( text );
			text = awayTeamScore.createControl( Text.class, SWT.CENTER | SWT.BORDER, 
				false );
			text.setEditable( false );
			text.addVerifyListener( new VerifyNumberListener() );
			GUI.setLarge( text );
			text.setText( "0" );
			awayTeamPeriodScores.add( text );
		}
		else
		{
			for ( int i = 0; i < rt.getPeriodCount(); i++ )
			{
				final int j = i;

				Text text = homeTeamScore.createControl( Text.class, SWT.CENTER | SWT.BORDER, 
					false );
				text.setEditable( false );
				text.addVerifyListener( new VerifyNumberListener() );
				GUI.setLarge( text );
				text.setText( "0" );
				homeTeamPeriodScores.add( text );
				text = awayTeamScore.createControl( Text.class, SWT.CENTER | SWT.BORDER, false );
				text.setEditable( false );
				text.addVerifyListener( new VerifyNumberListener() );
				GUI.setLarge( text );
				text.setText( "0" );
				awayTeamPeriodScores.add( text );
			}
		}
	}

	private void updateResults()
	{
		// Reads from the cached match: a single box shows that actor's total, while several boxes
		// show the result for each period index, so box 1 shows the second period.
		CachedMatch cm = match.getCachedMatch();
		if ( homeTeamPeriodScores.size() == 1 )
		{
			homeTeamPeriodScores.get( 0 ).setText( "" + cm.getResult( Goal.Actor.home ));
		}
		else
		{
			for ( int i = 0; i < homeTeamPeriodScores.size(); i++ )
			{
				homeTeamPeriodScores.get( i ).setText( "" + cm.getResult( Goal.Actor.home, i ));
			}
		}
		if ( awayTeamPeriodScores.size() == 1 )
		{
			awayTeamPeriodScores.get( 0 ).setText( "" + cm.getResult( Goal.Actor.away ));
		}
		else
		{
			for ( int i = 0; i < awayTeamPeriodScores.size(); i++ )
			{
				awayTeamPeriodScores.get( i ).setText( "" + cm.getResult( Goal.Actor.away, i ));
			}
		}
	}

	/**
	 * Cell-modifier property per column, matching the column order built in createGoalTableViewer:
	 * 0 hidden, 1 value, 2 time, 3 shirt, 4 name, 5 assist shirt, 6 assist name, 7 penalty.
	 */
	private static String [] properties = { "", "VALUE", "TIME", "SHIRT", "NAME",
		"ASSISTSHIRT", "ASSISTNAME", "PENALTY" };

	/**
	 * @param columnGrid
	 * @param viewers
	 * @param actor 
	 */
	private void createGoalTable( final ColumnGrid columnGrid, final List<TableViewer> viewers,
		final Actor actor )
	{
		// The table count is the rule's period count, plus one when the period type list is empty
		// or ends in a normal period, plus one when the cup uses the sportway module; for example,
		// 2 periods with types [period, period] give 3 tables, or 4 with sportway.
		int basePeriods = match.getRuleTemplate().getPeriodCount();
		List<PeriodTypes> periodTypes = match.getRuleTemplate().getPeriodTypes();
		int periods = basePeriods;

		if ( periodTypes.isEmpty() || periodTypes.get( periodTypes.size() - 1 ) == PeriodTypes.period )
		{
			periods++;
		}
		if ( Context.getContext().getCup().uses( Cup.Modules.sportway ))
		{
			periods++;
		}

		columnGrid.clear();
		viewers.clear();

		// A team with composite goals, outside basket, gets an explanation and a split button
		// instead of tables; splitting and then refreshing switches this side to per-period
		// tables.
		if ( GoalImpl.hasCompositeGoals( match, actor ) && !sh.getSubCup().getSport().isBasket() )
		{
			columnGrid.setMargin( 30 );
			columnGrid.setSpacing( 30 );
			TipControl control = columnGrid.createControl( TipControl.class, SWT.BORDER, false );
			control.setTitle( T.T( "Inte live" ) );
			control.setText( T.T( "Laget har mål som inte är inmatade live. Vill du redigera " +
				"målgörare eller annan information så klicka på knappen här nedanför" ) );
			Button fromLive = columnGrid.createControl( Button.class, SWT.NONE, false );
			fromLive.setText( "Ställ in deltajerad information..." );
			fromLive.addSelectionListener( new SelectionAdapter()
			{
				@Override
				public void widgetSelected( SelectionEvent e )
				{
					GoalImpl.splitCompositeGoal( match, actor );
					refreshMatch();
				}
			} );
		}
		else
		{
			// Tables sit flush, with no margin or spacing carried over from the composite-goal
			// layout.
			columnGrid.removeMargins();
			columnGrid.removeSpacing();
			Util.tack();
			for ( int i = 0; i < periods; i++ )
			{
				final int index = i;
				Util.tack( "A" );
				// A table is a penalty round when its index is past the base period count or its
				// period type is not a normal period; with 2 base periods and types [period,
				// period], index 3 is a penalty round and index 2 is not.
				final boolean penaltyRound = i > basePeriods || ( i < periodTypes.size() && 
					periodTypes.get( i ) != PeriodTypes.period );

				// Every table after the first is preceded by a pause label; it shows plain text
				// first and gains the period start minute once the async task has it.
				if ( i > 0 )
				{
					final CLabel label = columnGrid.createControl( CLabel.class, SWT.CENTER, false );
					label.setText( T.T( "Paus" ) + (penaltyRound ? T.T( " (straffar)" ) : "") );
	
					new AsyncTask()
					{
						String suffix = "";
		
						@Override
						protected void updateGUI()
						{
							// The board may have been rebuilt while the task ran, so the label is
							// checked for disposal before it is written.
							if ( !label.isDisposed() )
							{
								label.setText( T.T( "Paus X", suffix ) + ( penaltyRound ? 
									T.T( " (straffar)" ) : "" ) );
							}
						}
		
						@Override
						protected void runTask()
						{
							// Adds the minute at which this period started when a start event
							// exists; without one, the suffix stays empty.
							MatchTimeWrapper mtw = new MatchTimeWrapper( match );
							Start start = mtw.getPeriodStart( index );
							if ( start != null )
							{
								suffix += " vid " + start.getName().format( 
									"<'time' format='minute'>" );
							}
						}
					}.start();
				}
				Util.tack( "B" );
				final TableViewer viewer = columnGrid.createViewer( TableViewer.class,
					SWT.FULL_SELECTION | SWT.BORDER, 
					false, 150 );
				// Columns, editors and providers are attached before the viewer is listed and
				// given input.
				createGoalTableViewer( viewer, viewers, actor, i, penaltyRound );
				Util.tack( "C" );
				viewers.add( viewer );
				// Only the first period's table shows headers; the tables below it line up under
				// those headers.
				if ( i == 0 )
				{
					viewer.getTable().setHeaderVisible( true );
				}
				Util.tack( "D" );
				// The input carries the match, actor and period index for the content provider.
				viewer.setInput( new Object [] { match, actor, i } );
				Util.tack( "E" );
			}

			// Card buttons sit in a row under the tables; each opens its dialog and, on return
			// code 0, runs the dialog's task and refreshes every table on this side.
			RowGrid rg = columnGrid.createControl( RowGrid.class, SWT.NONE, false );
			Button yellow = rg.createControl( Button.class, SWT.NONE, false );
			yellow.setText( T.T( "Gult kort..." ) );
			GUI.setImage( yellow, "images/silk/hand_yellow_card.png" );
			yellow.addSelectionListener( new SelectionAdapter()
			{
				@Override
				public void widgetSelected( SelectionEvent event )
				{
					YellowCardDialog dialog = new YellowCardDialog( match, actor );
					if ( dialog.open() == 0 )
					{
						dialog.getTask().run( new ProgressAdapter() );
						for ( TableViewer viewer : viewers ) viewer.refresh();
					}
				}
			} );
	
			Button red = rg.createControl( Button.class, SWT.NONE, false );
			red.setText( T.T( "Rött kort..." ) );
			GUI.setImage( red, "images/silk/hand_red_card.png" );
			red.addSelectionListener( new SelectionAdapter()
			{
				@Override
				public void widgetSelected( SelectionEvent event )
				{
					RedCardDialog dialog = new RedCardDialog( match, actor );
					if ( dialog.open() == 0 )
					{
						dialog.getTask().run( new ProgressAdapter() );
						for ( TableViewer viewer : viewers ) viewer.refresh();
					}
				}
			} );
	
			Button green = rg.createControl( Button.class, SWT.NONE, false );
			green.setText( T.T( "Grönt kort..." ) );
			GUI.setImage( green, "images/silk/hand_green_card.png" );
			green.addSelectionListener( new SelectionAdapter()
			{
				@Override
				public void widgetSelected( SelectionEvent event )
				{
					GreenCardDialog dialog = new GreenCardDialog( match, actor );
					if ( dialog.open() == 0 )
					{
						dialog.getTask().run( new ProgressAdapter() );
						for ( TableViewer viewer : viewers ) viewer.refresh();
					}
				}
			} );
			Util.tack();
		}
	}

	/**
	 * @param viewer
	 * @param viewers 
	 * @param actor 
	 * @param period 
	 * @param penalties 
	 */
	private void createGoalTableViewer( final TableViewer viewer, 
		final List<TableViewer> viewers, final Actor actor, final int period,
		final boolean penalties )
	{
		// The side's entity is used as a team only when it is a Team; otherwise team stays null
		// and is passed as null to PlayerImpl.findPlayer.
		Entity e;

		if ( actor == Actor.home )
		{
			e = match.getHomeTeam();
		}
		else
		{
			e = match.getAwayTeam();
		}

		Team team;
		if ( e instanceof Team )
		{
			team = (Team)e;
		}
		else
		{
			team = null;
		}

		// The players of this side feed the shirt and name editors; canModify refuses every edit
		// when this list is null.
		final List<Player> players = PlayerImpl.getPlayers( match, actor );
		// Pressing Delete removes the selected goal or event after a yes answer, ignoring the
		// placeholder and an empty selection. Goals go through RemoveGoalAction and other events
		// remove themselves; either way the whole board is rebuilt so the scores update.
		viewer.getTable().addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyReleased( KeyEvent event )
			{
				if ( event.keyCode == SWT.DEL )
				{
					Object o = ((StructuredSelection)viewer.getSelection()).getFirstElement();

					if ( o == null || o == NEW_GOAL )
					{
						return;
					}

					int answer = QuestionDialog.openQuestion( T.T( "Ta bort händelse" ),
						T.T( "Vill du ta bort den markerade händelsen?" ), T.T( "Ja" ),
						T.T( "Nej" ) );

					if ( answer == 0 )
					{
						if ( o instanceof Goal )
						{
							Goal g = (Goal)o;
							new RemoveGoalAction( sh, g ).run();
							refreshMatch();
						}
						if ( o instanceof ActorEvent )
						{
							((ActorEvent)o).remove();
							refreshMatch();
						}
					}
				}
			}
		} );

		viewer.getTable().setLinesVisible( true );

		// Rows come from the events query, with the NEW_GOAL placeholder appended after them.
		viewer.setContentProvider( new ExtraItemProvider( 
			new EntityProvider<ActorEvent>( ActorEvent.class, getEvents, sh ) )
		{
			@Override
			public Object[] getLast()
			{
				return new Object [] { NEW_GOAL };
			}
		} );

		// The placeholder sorts last whichever side of the comparison it is on; all other rows are
		// ordered by event time, ascending.
		viewer.setSorter( new ViewerSorter()
		{
			@Override
			public int compare( Viewer viewer, Object element1, Object element2 )
			{
				if ( element1 == NEW_GOAL )
				{
					return 1;
				}
				else if ( element2 == NEW_GOAL )
				{
					return -1;
				}

				BaseEvent adam = (BaseEvent)element1;
				BaseEvent eve = (BaseEvent)element2;

				return adam.getTime().compareTo( eve.getTime() );
			}
		} );

		// Templates per column; columns 0, 1 and 7 have none because getObject and getColumnImage
		// fill them.
		viewer.setLabelProvider( new NameableTableLabelProvider( viewer, "",
			"", "<'time' format='minute'>", "<'shirtNbr'>", "<'name'>", "<'assistShirtNbr'>",
			"<'name'>", "" )
		{
			@Override
			protected Object getObject( Object object, int column )
			{
				// Chooses what each cell formats. For goals, columns 0 and 1 are blank (1 carries
				// an icon), 4 is the scorer, 6 the assist player, and 2, 3, 5 and 7 format the
				// goal itself. For events, 0, 1, 5 and 6 are blank, 4 is the player, and the rest
				// format the event. A missing player gives an empty cell.
				if ( object == NEW_GOAL )
				{
					return NEW_GOAL_STRINGS[ column ];
				}

				if ( object instanceof Goal )
				{
					Goal g = (Goal)object;

					if ( column < 2 )
					{
						return "";
					}

					if ( column == 6 )
					{
						Player p = g.getAssistPlayer();
						return p == null ? "" : p; 
					}

					if ( column >= 4 && column != 7 && column != 5 )
					{
						Player p = g.getScorer(); 
						return p == null ? "" : p;
					}

					return g;
				}

				if ( object instanceof ActorEvent )
				{
					ActorEvent e = (ActorEvent)object;

					if ( column < 2 )
					{
						return "";
					}

					if ( column == 5 || column == 6 )
					{
						return "";
					}

					if ( column >= 4 && column != 7 )
					{
						Player p = e.getPlayer();
						return p == null ? "" : p;
					}

					return e;
				}

				// Any other row object shows the placeholder hints.
				return NEW_GOAL_STRINGS[ column ];
			}

			@Override
			public Color getForeground( Object object, int column )
			{
				if ( object == NEW_GOAL )
				{
					return gray;
				}

				return super.getForeground( object, column );
			}

			@Override
			public Image getColumnImage( Object object, int column )
			{
				// Column 1 shows value_0 for the placeholder, a value icon for goals and a card
				// icon for red, yellow or green cards; other objects get no icon there.
				if ( column == 1 )
				{
					if ( object == NEW_GOAL )
					{
						return value_0;
					}

					if ( object instanceof Goal )
					{
						Goal g = (Goal)object;

						if ( g.getValue() == 0 )
						{
							return value_0;
						}

						if ( g.getValue() == 1 )
						{
							return value_1;
						}

						if ( g.getValue() == 2 )
						{
							return value_2;
						}

						return value_3;
					}

					if ( object instanceof RedCard )
					{
						RedCard card = (RedCard)object;
						if ( card.isFromYellowCards() )
						{
							return red_card_from_yellow;
						}
						else
						{
							return red_card;
						}
					}

					if ( object instanceof YellowCard )
					{
						return yellow_card;
					}

					if ( object instanceof GreenCard )
					{
						return green_card;
					}
				}

				// Column 7 gets a tick only for goals whose penalty setting is true.
				if ( object != NEW_GOAL && object instanceof Goal )
				{
					Goal g = (Goal)object;
					if ( column == 7 && g.getSetting( "penalty" ).isTrue() )
					{
						return tick;
					}
				}

				return null;
			}
		} );

		// Column 0 is zero-width and fixed, so the visible data starts at column 1.
		TableColumn col = new TableColumn( viewer.getTable(), SWT.RIGHT );
		col.setWidth( 0 );
		col.setResizable( false );

		col = new TableColumn( viewer.getTable(), SWT.RIGHT );
		col.setText( T.T( "Värde" ) );
		col.setToolTipText( T.T( "Värde" ) );
		col.setWidth( 45 );
		col.setResizable( false );

		col = new TableColumn( viewer.getTable(), SWT.CENTER );
		col.setText( T.T( "Tid" ) );
		col.setToolTipText( T.T( "Tid då målet gjordes under matchen" ) );
		col.setWidth( 50 );
		col.setResizable( false );

		col = new TableColumn( viewer.getTable(), SWT.CENTER );
		col.setText( T.T( "Tröjnr" ) );
		col.setToolTipText( T.T( "Tröjnummer på spelaren som gjorde målet" ) );
		col.setWidth( 50 );
		col.setResizable( false );

		col = new TableColumn( viewer.getTable(), SWT.NONE );
		col.setText( T.T( "Namn" ) );
		col.setToolTipText( T.T( "Namn på spelaren som gjorde målet" ) );
		col.setWidth( 130 );
		col.addControlListener( new ControlAdapter()
		{
			@Override
			public void controlResized( ControlEvent e )
			{
				// Resizing the name column copies its width to the same column in every other
				// table on this side; the inequality check keeps each copied resize from firing
				// back again.
				int width = viewer.getTable().getColumns()[ 4 ].getWidth();
				for ( TableViewer tv : viewers )
				{
					if ( tv != viewer &&
						tv.getTable().getColumns()[ 4 ].getWidth() != width )
					{
						tv.getTable().getColumns()[ 4 ].setWidth( width );
					}
				}
			}
		} );

		col = new TableColumn( viewer.getTable(), SWT.CENTER );
		col.setText( T.T( "Assist" ) );
		col.setToolTipText( T.T( "Tröjnummer på spelarens som assisterade målet" ) );
		col.setWidth( 50 );
		col.addControlListener( new ControlAdapter()
		{
			@Override
			public void controlResized( ControlEvent e )
			{
				int width = viewer.getTable().getColumns()[ 5 ].getWidth();
				for ( TableViewer tv : viewers )
				{
					if ( tv != viewer &&
						tv.getTable().getColumns()[ 5 ].getWidth() != width )
					{
						tv.getTable().getColumns()[ 5 ].setWidth( width );
					}
				}
			}
		} );

		col = new TableColumn( viewer.getTable(), SWT.NONE );
		col.setText( T.T( "Assist - Namn" ) );
		col.setToolTipText( T.T( "Namn på spelaren som assisterade målet" ) );
		col.setWidth( 130 );
		col.addControlListener( new ControlAdapter()
		{
			@Override
			public void controlResized( ControlEvent e )
			{
				int width = viewer.getTable().getColumns()[ 6 ].getWidth();
				for ( TableViewer tv : viewers )
				{
					if ( tv != viewer &&
						tv.getTable().getColumns()[ 6 ].getWidth() != width )
					{
						tv.getTable().getColumns()[ 6 ].setWidth( width );
					}
				}
			}
		} );

		col = new TableColumn( viewer.getTable(), SWT.CENTER );
		col.setText( T.T( "Straff" ) );
		col.setToolTipText( T.T( "Kryssa i rutan om det var ett straffmål" ) );
		col.setWidth( 45 );
		col.setResizable( false );

		// Separate combo editors for scorer and assist shirts, each listing a blank first item and
		// then every player's shirt number.
		final ComboBoxCellEditor shirt =
			new ComboBoxCellEditor( viewer.getTable(), getShirtNumbers( players, true ), SWT.CENTER );
		// The combos are kept so getValue, modify and the listeners can read and rewrite their
		// items and text directly.
		final CCombo shirtCombo = (CCombo)shirt.getControl();

		final ComboBoxCellEditor assistShirt =
			new ComboBoxCellEditor( viewer.getTable(), getShirtNumbers( players, true ), SWT.CENTER );
		final CCombo assistShirtCombo = (CCombo)assistShirt.getControl();

		final ComboBoxCellEditor name = new ComboBoxCellEditor( viewer.getTable(), 
			getNames( players, true ) );
		final CCombo nameCombo = (CCombo)name.getControl();

		// Properties must line up with the columns and with the cell editor array set further
		// down.
		viewer.setColumnProperties( properties );
		viewer.setCellModifier( new ICellModifier()
		{
			public boolean canModify( Object object, String property )
			{
				// No edits are allowed when players is null. Penalty, shirt and assist shirt are
				// editable on goal rows, value only while the match is unfinished, and time on any
				// row. The placeholder is a String, so only time and, while unfinished, value can
				// be edited on it.
				if ( players == null )
				{
					return false;
				}

				if ( object != NEW_GOAL && property.equals( "PENALTY" ) && object instanceof Goal )
				{
					return true;
				}

				if ( property.equals( "SHIRT" ) && object instanceof Goal )
				{
					return true;
				}

				if ( property.equals( "ASSISTSHIRT" ) && object instanceof Goal )
				{
					return true;
				}

				return property.equals( "VALUE" ) && !match.isFinished() ||
					property.equals( "TIME" );
			}

			public Object getValue( Object object, String property )
			{
				// The placeholder opens the time editor with the mm:ss hint; real rows show their
				// stored time in minutes.
				if ( property.equals( "TIME" ))
				{
					if ( object == NEW_GOAL )
					{
						return "mm:ss";
					}
					else
					{
						return new Nameable( (Entity)object ).getName().format( 
							"<'time' format='minute'>" );
					}
				}
				
				// Uses the scorer's shirt number, else the number stored on the goal. A listed
				// number returns its combo index; zero or an unlisted number falls through to
				// return index 0, the blank or last typed item.
				if ( property.equals( "SHIRT" ) )
				{
					if ( object == NEW_GOAL )
					{
						shirtCombo.setItem( 0, "" );
						shirtCombo.setText( "" );
					}
					else if ( object instanceof Goal )
					{
						Goal g = (Goal)object;
						Player p = g.getScorer();
						int shirtNbr = 0;
	
						if ( p != null )
						{
							shirtNbr = p.getShirtNr();
						}
	
						if ( shirtNbr == 0 )
						{
							shirtNbr = g.getScorerNumber();
						}
	
						if ( shirtNbr == 0 )
						{
							shirtCombo.setItem( 0, "" );
							shirtCombo.setText( "" );
						}
						else for ( int i = 0; i < shirtCombo.getItemCount(); i++ )
						{
							if ( shirtCombo.getItem( i ).equals( "" + shirtNbr ) )
							{
								shirtCombo.setText( "" + shirtNbr );
								return i;
							}
						}
					}
				}

				if ( property.equals( "ASSISTSHIRT" ) )
				{
					if ( object == NEW_GOAL )
					{
						assistShirtCombo.setItem( 0, "" );
						assistShirtCombo.setText( "" );
					}
					else if ( object instanceof Goal )
					{
						Goal g = (Goal)object;
						Player p = g.getAssistPlayer();
						int shirtNbr = 0;
	
						if ( p != null )
						{
							shirtNbr = p.getShirtNr();
						}
	
						if ( shirtNbr == 0 )
						{
							shirtNbr = g.getAssistShirtNr();
						}
	
						if ( shirtNbr == 0 )
						{
							assistShirtCombo.setItem( 0, "" );
							assistShirtCombo.setText( "" );
						}
						else for ( int i = 0; i < assistShirtCombo.getItemCount(); i++ )
						{
							if ( assistShirtCombo.getItem( i ).equals( "" + shirtNbr ) )
							{
								assistShirtCombo.setText( "" + shirtNbr );
								return i;
							}
						}
					}
				}

				// The checkbox editors need a Boolean; false is only a starting value, because
				// modify toggles or cycles instead of reading it.
				if ( property.equals( "VALUE" ) || property.equals( "PENALTY" ) )
				{
					return false;
				}
				return 0;
			}

			public void modify( Object element, String property, Object value )
			{
				// The placeholder row creates goals only while the match is unfinished; other rows
				// edit the event they hold.
				if ( ((TableItem)element).getData() == NEW_GOAL && !match.isFinished() )
				{
					// a new goal is added
					if ( property.equals( "TIME" ) )
					{
						String s = (String)value;
						// Only exact mm:ss is accepted; '12:34' becomes 12*60000 + 34*1000 =
						// 754000 ms, which setRelativeTime then clamps into the period.
						if ( s == null || !s.matches( "\\d\\d:\\d\\d" ))
						{
							return;
						}
						String [] ss = s.split( ":" );
						Date time = new Date( Integer.parseInt( ss[ 0 ] ) * 60000 + 
							Integer.parseInt( ss[ 1 ] ) * 1000 );

						// Every created goal is worth 1; in a penalty-round table the match is
						// also flagged as having penalties, and then the scores and the table
						// refresh.
						Goal goal = EntityFactory.construct( GoalImpl.class, actor, period,
							match );
						setRelativeTime( goal, time, period );
						goal.setValue( 1 );
						if ( penalties ) match.setPenalties( true );
						updateResults();
						viewer.refresh();
					}
					else if ( property.equals( "SHIRT" ) )
					{
						// Needs a listed, non-blank shirt; the scorer is looked up on team by that
						// number, and initGoal places the goal at the period start.
						if ( shirtCombo.getSelectionIndex() < 0 )
						{
							return;
						}
						String s = shirtCombo.getItem( shirtCombo.getSelectionIndex() );
						if ( s.equals( "" ) )
						{
							return;
						}

						Goal goal = EntityFactory.construct( GoalImpl.class, 
							actor, period, match );
						int shirtNbr = Integer.parseInt( s );

						goal.setScorer( PlayerImpl.findPlayer( team, shirtNbr ));
						goal.setValue( 1 );
						initGoal( goal, period );
						if ( penalties ) match.setPenalties( true );
						updateResults();
						viewer.refresh();
					}
					else if ( property.equals( "VALUE" ) && !match.isFinished() )
					{
						// Editing the value cell of the placeholder adds a goal worth 1 at the
						// period start.
						Goal goal = EntityFactory.construct( GoalImpl.class, 
							actor, period, match );
						goal.setValue( 1 );
						initGoal( goal, period );
						if ( penalties ) match.setPenalties( true );
						updateResults();
						viewer.refresh();
					}
				}
				else if ( ((TableItem)element).getData() != NEW_GOAL )
				{
					if ( property.equals( "TIME" ))
					{
						BaseEvent event = (BaseEvent)((TableItem)element).getData();
						String s = (String)value;
						// Existing rows ignore times that are not mm:ss; valid times are clamped
						// the same way as for new goals.
						if ( s.matches( "\\d\\d:\\d\\d" ))
						{
							String [] ss = s.split( ":" );
							Date time = new Date( Integer.parseInt( ss[ 0 ] ) * 60000 + 
								Integer.parseInt( ss[ 1 ] ) * 1000 );
							setRelativeTime( event, time, period );
							viewer.refresh( true );
						}
					}
					else if ( property.equals( "SHIRT" ) )
					{
						BaseEvent event = (BaseEvent)((TableItem)element).getData();
						if ( event instanceof Goal )
						{
							Goal goal = (Goal)event;
							// Index -1 means a number was typed rather than picked, so the scorer
							// is cleared and the typed number stored. A picked blank only clears
							// the scorer. A picked number is always stored, and the scorer is set
							// only when the team has that player.
							if ( shirtCombo.getSelectionIndex() == -1 )
							{
								goal.setScorer( null );
								goal.setScorerNumber( Util.toInt( shirtCombo.getText() ));
							}
							else
							{
								String s = shirtCombo.getItem( shirtCombo.getSelectionIndex() );
	
								if ( s.equals( "" ) )
								{
									goal.setScorer( null );
								}
								else
								{
									int shirtNbr = Integer.parseInt( s );
									Player p = PlayerImpl.findPlayer( team, shirtNbr );
									if ( p != null )
									{
										goal.setScorerNumber( shirtNbr );
										goal.setScorer( p );
									}
									else
									{
										goal.setScorerNumber( shirtNbr );
									}
								}
							}
							viewer.refresh(	goal, true );
						}
					}
					else if ( property.equals( "ASSISTSHIRT" ) )
					{
						// Applies the scorer-shirt rules to the assist player and assist number.
						BaseEvent event = (BaseEvent)((TableItem)element).getData();
						if ( event instanceof Goal )
						{
							Goal goal = (Goal)event;
							if ( assistShirtCombo.getSelectionIndex() == -1 )
							{
								goal.setAssistPlayer( null );
								goal.setAssistNumber( Util.toInt( assistShirtCombo.getText() ));
							}
							else
							{
								String s = assistShirtCombo.getItem( 
									assistShirtCombo.getSelectionIndex() );
	
								if ( s.equals( "" ) )
								{
									goal.setAssistPlayer( null );
								}
								else
								{
									int shirtNbr = Integer.parseInt( s );
									Player p = PlayerImpl.findPlayer( team, shirtNbr );
									if ( p != null )
									{
										goal.setAssistNumber( shirtNbr );
										goal.setAssistPlayer( p );
									}
									else
									{
										goal.setAssistNumber( shirtNbr );
									}
								}
							}
							viewer.refresh(	goal, true );
						}
					}
					else if ( property.equals( "VALUE" ) )
					{
						BaseEvent event = (BaseEvent)((TableItem)element).getData();
						// Only basket goals cycle, using (value + 1) % 4 with a floor of 1, so 1
						// goes to 2, 2 to 3, and 3 to 0 and then 1; the scores refresh afterwards.
						if ( event instanceof Goal &&
							sh.getSubCup().getSport().isBasket() )
						{
							Goal goal = (Goal)event;
							int i = Math.max( 1, (goal.getValue() + 1 ) % 4 );
							goal.setValue( i );
							viewer.refresh( goal, true );
							updateResults();
						}
					}
					else if ( property.equals( "PENALTY" ) )
					{
						// Each edit flips the goal's penalty setting.
						BaseEvent event = (BaseEvent)((TableItem)element).getData();
						if ( event instanceof Goal )
						{
							Goal goal = (Goal)event;
							Setting s = goal.getSetting( "penalty" );
							s.set( !s.isTrue() );
							viewer.refresh( goal, true );
						}
					}
				}
			}
		} );

		// The time editor accepts only the two-digit, colon, two-digit mask, with mm:ss as the
		// hint.
		TextCellEditor time = new TextCellEditor( viewer.getTable(), SWT.CENTER );
		Text t = (Text)time.getControl();
		t.addVerifyListener( new VerifyMaskListener( "%d%d:%d%d", "mm:ss" ) );

		// Typing in the shirt combo is limited to digits and checked against the players' shirt
		// numbers.
		shirtCombo.addVerifyListener( new VerifyNumberListener() );
		VerifyObjectListener verifyShirt = new VerifyObjectListener( new ArrayContentProvider(),
			new SyncNameableLabelProvider( "", sh ) );
		shirtCombo.addVerifyListener( verifyShirt );
		verifyShirt.setInput( getShirtNumbers( players, false ));
		// Typed text that is not already an item replaces item 0 so it can be selected; typing 99
		// with items blank, 7 and 10 makes item 0 '99'.
		shirtCombo.addModifyListener( new ModifyListener()
		{
			@Override
			public void modifyText( ModifyEvent arg0 )
			{
				for ( String text: shirtCombo.getItems() )
				{
					if ( text.equals( shirtCombo.getText() ))
					{
						return;
					}
				}
				shirtCombo.setItem( 0, shirtCombo.getText() );
			}
		} );

		assistShirtCombo.addVerifyListener( new VerifyNumberListener() );
		VerifyObjectListener verifyAssistShirt = new VerifyObjectListener( new ArrayContentProvider(),
			new SyncNameableLabelProvider( "", sh ) );
		assistShirtCombo.addVerifyListener( verifyAssistShirt );
		verifyAssistShirt.setInput( getShirtNumbers( players, false ));
		assistShirtCombo.addModifyListener( new ModifyListener()
		{
			@Override
			public void modifyText( ModifyEvent arg0 )
			{
				for ( String text: assistShirtCombo.getItems() )
				{
					if ( text.equals( assistShirtCombo.getText() ))
					{
						return;
					}
				}
				assistShirtCombo.setItem( 0, assistShirtCombo.getText() );
			}
		} );

		// The name combo is verified against the players' formatted names.
		VerifyObjectListener verifyName = new VerifyObjectListener( new ArrayContentProvider(),
			new SyncNameableLabelProvider( "<'name'>", sh ) );
		nameCombo.addVerifyListener( verifyName );
		verifyName.setInput( getNames( players, false ));

		CheckboxCellEditor penalty =
			new CheckboxCellEditor( viewer.getTable() );

		CheckboxCellEditor value =
			new CheckboxCellEditor( viewer.getTable() );

		// Editor order follows the columns; columns 0 and 6 have no editor.
		viewer.setCellEditors( new CellEditor [] { null, value, time, shirt, name, assistShirt,
			null, penalty } );

		// The context menu is rebuilt on each show, with one remove action bound to the row
		// selected at that moment; it follows the same confirm-and-remove rules as the Delete key.
		MenuManager menuManager = new MenuManager();

		viewer.getControl().setMenu( menuManager.createContextMenu( viewer.getControl() ) );
		menuManager.addMenuListener( new IMenuListener()
		{
			public void menuAboutToShow( IMenuManager man )
			{
				final Object o = GUI.getSelection( viewer );

				Action remove = new Action( T.T( "Ta bort" ) )
				{
					@Override
					public void run()
					{
						if ( o == null || o == NEW_GOAL )
						{
							return;
						}

						int answer = QuestionDialog.openQuestion( T.T( "Ta bort händelse" ),
							T.T( "Vill du ta bort den markerade händelsen?" ), T.T( "Ja" ),
							T.T( "Nej" ) );

						if ( answer == 0 )
						{
							if ( o instanceof Goal )
							{
								Goal g = (Goal)o;
								new RemoveGoalAction( sh, g ).run();
								refreshMatch();
							}
							if ( o instanceof ActorEvent )
							{
								((ActorEvent)o).remove();
								refreshMatch();
							}
						}
					}
				};

				man.add( remove );
			}
		} );
	}

	/**
	 * Clamps a time into the period: times after the period stop become the stop time, and times
	 * at or before the start become start plus 1 ms. For example, with start 20:00 and stop 40:00,
	 * a typed 45:00 stores 40:00 and a typed 10:00 stores 20:00 plus 1 ms.
	 */
	private void setRelativeTime( BaseEvent event, Date time, int period )
	{
		MatchTimeWrapper mtw = new MatchTimeWrapper( match );
		Stop stop = mtw.getPeriodStop( period );
		Start start = mtw.getPeriodStart( period );
		Date stopTime = time;
		// These defaults make both checks pass when the period has no start or stop event, leaving
		// that bound open.
		Date startTime = new Date( time.getTime() - 1 );

		if ( stop != null )
		{
			stopTime = stop.getRelativeTime();
		}

		if ( start != null )
		{
			startTime = start.getRelativeTime();
		}

		if ( startTime.before( time ) )
		{
			if ( stopTime.before( time ))
			{
				// The time is after the period was stopped
				event.setRelativeTime( stopTime );
			}
			else
			{
				// All is well
				event.setRelativeTime( time );
			}
		}
		else
		{
			event.setRelativeTime( new Date( startTime.getTime() + 1 ));
		}
	}

	/**
	 * @param players
	 * @param empty 
	 * @return names
	 */
	private static String [] getNames( List<Player> players, boolean empty )
	{
		// With empty set, index 0 is blank and the players follow, so two players give a blank
		// entry and then two names; without it the array holds only names. An empty list gives a
		// single blank entry or an empty array.
		String [] strings = null;
		int i = 0;

		if ( empty )
		{
			strings = new String [ players.size() + 1 ];
			strings[ i++ ] = "";
		}
		else
		{
			strings = new String [ players.size() ];
		}

		for ( Player p: players )
		{
			strings[ i++ ] = "" + p.getNameString();
		}

		return strings;
	}

	/**
	 * @param players
	 * @param empty 
	 * @return birth dates
	 */
	private static String [] getBirthdates( List<Player> players, boolean empty )
	{
		// Uses the same layout as getNames, filled with each player's birth date as a string.
		String [] strings = null;
		int i = 0;

		if ( empty )
		{
			strings = new String [ players.size() + 1 ];
			strings[ i++ ] = "";
		}
		else
		{
			strings = new String [ players.size() ];
		}

		for ( Player p: players )
		{
			strings[ i++ ] = "" + p.getBirthDate();
		}

		return strings;
	}

	/**
	 * @param players
	 * @param empty 
	 * @return shirt numbers
	 */
	private static String [] getShirtNumbers( List<Player> players, boolean empty )
	{
		// Uses the same layout as getNames: players wearing 7 and 10 give blank, "7", "10" with
		// empty set, or "7", "10" without it.
		String [] strings = null;
		int i = 0;

		if ( empty )
		{
			strings = new String [ players.size() + 1 ];
			strings[ i++ ] = "";
		}
		else
		{
			strings = new String [ players.size() ];
		}

		for ( Player p: players )
		{
			strings[ i++ ] = "" + p.getShirtNr();
		}

		return strings;
	}

	/**
	 * @param goal 
	 * @param period 
	 */
	private void initGoal( Goal goal, int period )
	{
		// Places a new goal at the recorded start of its period, or at time 0 when that period has
		// no start event.
		MatchTimeWrapper wrap = new MatchTimeWrapper( match, sh.getEdition() );
		Start start = wrap.getPeriodStart( period );
		if ( start == null )
		{
			goal.setRelativeTime( new Date( 0 ));
		}
		else
		{
			goal.setRelativeTime( start.getRelativeTime() );
		}
	}

	/** 
	 * @param listener
	 */
	public void addSelectionChangedListener( ISelectionChangedListener listener )
	{
		// Replaces any listener registered earlier.
		this.listener = listener;
	}
}
