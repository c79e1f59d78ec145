/*
 * Dialog that records a red card for the home or away side of a match. The user picks a period
 * with a one-based spinner and types a shirt number. Each edit of the number starts a background
 * lookup that shows the matching player's name. The chosen period and shirt text are kept in
 * fields, and runTask turns them into a card whose time is placed just after that period's start.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.Date;

import modules.common.iface.Entity;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.RedCard;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.Start;
import modules.cup.wrap.MatchTimeWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.async.AsyncTask;
import renterio.verifiers.VerifyNumberListener;

public class RedCardDialog extends ActionTitleAreaDialog
{
	private Match					match;
	private Goal.Actor				actor;
	private CLabel					playerLabel;
	/**
	 * Raw shirt text as typed; it is converted with Util.toInt only when a player is looked up or
	 * the card is created.
	 */
	private String					shirt;
	/**
	 * Zero-based period; the default of 0 agrees with the spinner's minimum of 1, so it holds
	 * until the spinner is changed.
	 */
	private int						period			= 0;
	private Text					shirtNumber;

	/**
	 * Create a red card dialog
	 *
	 * @param match
	 * @param actor
	 */
	public RedCardDialog(Match match, Goal.Actor actor)
	{
		this.match = match;
		this.actor = actor;
	}

	@Override
	protected Control createDialogArea( Composite parent )
	{
		createTopSeparator( parent );

		InputGrid grid = new InputGrid( parent, SWT.NONE );
		grid.setLayoutData( getBodyGridData() );

		final Spinner spinner = grid.createInputControl( T.T( "Period/Halvlek:" ), Spinner.class, SWT.BORDER );
		spinner.setMinimum( 1 );
		spinner.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				// The spinner is one-based, periods are zero-based
				period = spinner.getSelection() - 1;
			}
		} );

		shirtNumber = grid.createInputControl( T.T( "Tröjnummer:" ), Text.class, SWT.BORDER );
		shirtNumber.addVerifyListener( new VerifyNumberListener() );
		shirtNumber.addModifyListener( new ModifyListener()
		{
			@Override
			public void modifyText( ModifyEvent e )
			{
				shirt = shirtNumber.getText();
				// A new lookup task is started for every change of the text, and it reads the
				// shirt and actor fields when its runTask executes.
				new AsyncTask()
				{
					private Player		player;

					@Override
					protected void updateGUI()
					{
						// The label is only written when a player was found, so a number with no
						// match leaves the previous text in place.
						if( player != null )
							playerLabel.setText( player.getName().get( "name" ) );
					}

					@Override
					protected void runTask()
					{
						Entity bteam = null;
						// Any actor other than home selects the away team.
						if( actor == Goal.Actor.home )
							bteam = match.getHomeTeam();
						else
							bteam = match.getAwayTeam();

						// The lookup is skipped when the team entity is not a Team, which leaves
						// player null.
						if( bteam instanceof Team )
							player = PlayerImpl.findPlayer( (Team)bteam, Util.toInt( shirt ) );
					}
				}.start( "FindPlayer" );
			}
		} );

		// Created after the shirt listener is registered; the listener only touches playerLabel
		// once text is typed, and by then the label exists.
		playerLabel = grid.createInputControl( "", CLabel.class, 0 );

		getShell().setText( T.T( "Lägg till rött kort" ) );
		setTitle( T.T( "Lägg till rött kort" ) );
		setMessage( T.T( "Lägg till ett rött kort i matchen" ) );

		return null;
	}

	/**
	 * @see renterio.dialog.ActionTitleAreaDialog#doPrepare(int)
	 */
	@Override
	protected boolean doPrepare( int current )
	{
		if( current == 0 )
			return true;
		return false;
	}

	/**
	 * @see renterio.dialog.ActionTitleAreaDialog#init()
	 */
	@Override
	protected void init()
	{
		// Depends on createDialogArea having already created shirtNumber.
		shirtNumber.setFocus();
	}

	/**
	 * @see renterio.dialog.ActionTitleAreaDialog#runTask(common.ProgressListener, int)
	 */
	@Override
	protected void runTask( ProgressListener pl, int current )
	{
		RedCard card = TournamentPenaltyImpl.createRedCard( match, actor, Util.toInt( shirt ), period );

		MatchTimeWrapper mtw = new MatchTimeWrapper( match );
		// Example: if the period began at relative time 2,700,000 ms, the card is set to 2,700,001
		// ms; when no start is known the card keeps whatever time createRedCard gave it.
		Start start = mtw.getPeriodStart( period );
		// Place the card just after the start of the period
		if( start != null )
			card.setRelativeTime( new Date( start.getRelativeTime().getTime() + 1 ) );
	}

}
