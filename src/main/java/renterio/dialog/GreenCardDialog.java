/*
 * Records one or more green cards for the home or away side of a match. The dialog collects a
 * period, a card count and a comma-separated shirt list into fields. Each shirt edit starts a
 * background lookup of the player for the first number and shows that player's name. runTask
 * creates count cards, giving the i-th card the i-th shirt number, or 0 when the list is shorter.
 * When the period has a recorded start, it sets each card's time to one millisecond after that
 * start.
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
import modules.cup.impl.GreenCard;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.Start;
import modules.cup.wrap.MatchTimeWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.async.AsyncTask;
import renterio.verifiers.VerifyRegexListener;

public class GreenCardDialog extends ActionTitleAreaDialog {

	private Match match;
	private Goal.Actor actor;
	private CLabel playerLabel;
	private String shirt;
	/**
	 * Zero-based period index; the spinner shows it one higher.
	 */
	private int period = 0;
	/**
	 * Number of cards to create; the spinner minimum keeps it at 1 or more.
	 */
	private int count = 1; 
	private Text shirtNumber;
	
	public GreenCardDialog(Match match, Goal.Actor actor) {
		this.match = match;
		this.actor = actor;
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		
		final Spinner periodSpinner = grid.createInputControl( T.T("Period/Halvlek:"), Spinner.class, SWT.BORDER);
		periodSpinner.setMinimum( 1 );
		periodSpinner.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The spinner shows periods from 1 and the field stores them from 0: a spinner
				// value of 2 stores period 1.
				period = periodSpinner.getSelection() - 1;
			}
		});

		final Spinner countSpinner = grid.createInputControl( T.T("Antal kort:"), Spinner.class, SWT.BORDER);
		countSpinner.setMinimum( 1 );
		countSpinner.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				count = countSpinner.getSelection();
				if (count > 1) {
					// Only a hint message is set here; the OK button's state is not changed.
					setErrorMessage( T.T("Du kan fylla i flera tröjnummer med komma mellan"));
				} else {
					setErrorMessage(null);
				}								
			}
		});
		
		shirtNumber = grid.createInputControl( T.T("Tröjnummer:"), Text.class, SWT.BORDER);
		// Comma-separated list of shirt numbers
		shirtNumber.addVerifyListener( new VerifyRegexListener( "(\\d+(,\\d+)*,?)?" ) );
		shirtNumber.addModifyListener( new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent event) {
				shirt = shirtNumber.getText();
				new AsyncTask() {
					private Player player;
					
					@Override
					protected void updateGUI() {
						if(player!=null) {
							playerLabel.setText(player.getName().get("name"));
						}
					}
					
					@Override
					protected void runTask() {
						Entity bteam=null;
						// Any actor other than home is treated as the away side.
						if(actor == Goal.Actor.home) {
							bteam = match.getHomeTeam();
						} else {
							bteam = match.getAwayTeam();
						}
						// The lookup runs only when the side is a Team; for any other entity,
						// player stays null and the label keeps its text.
						if(bteam instanceof Team) {
							// Only the first number in the list is looked up: "12,7" shows player
							// 12.
							String shirt = GreenCardDialog.this.shirt.split(",")[0].trim();
							player = PlayerImpl.findPlayer( (Team) bteam, Util.toInt(shirt));					
						}	
					}
				}.start("FindPlayer");
			}
		});
		
		playerLabel = grid.createInputControl("", CLabel.class, SWT.NONE);
		
		getShell().setText( T.T("Lägg till grönt kort") );
		setTitle( T.T("Lägg till grönt kort") );
		setMessage( T.T("Lägg till ett grönt kort i matchen"));
				
		return null;
	}
	

	@Override
	protected boolean doPrepare(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID)
			return true;
		return false;
	}
	
	@Override
	protected void init() {
		shirtNumber.setFocus();
	}
	
	@Override
	protected void runTask(ProgressListener pl, int selection) {
		// coalesce covers a null shirt when the field was never edited. For example, count 3 with
		// "12,7" creates cards for shirts 12, 7 and 0.
		String[] shirts = Util.coalesce( shirt, "" ).split(",");		
		for(int i = 0; i < count; i++) {
			int shirtNbr = 0;
			if(shirts.length > i) {
				shirtNbr = Util.toInt(shirts[i]);
			}
			GreenCard card = TournamentPenaltyImpl.createGreenCard(match, actor, shirtNbr, period);
			MatchTimeWrapper mtw = new MatchTimeWrapper(match);
			Start start = mtw.getPeriodStart( period );
			// Without a recorded start for the period, the card keeps the time createGreenCard
			// gave it.
			if( start == null ) continue;
			
			// Places the card one millisecond after the period start: a start of 5000 ms gives
			// 5001 ms.
			card.setRelativeTime( new Date( start.getRelativeTime().getTime() + 1 ) );			 
		}
	}
}
