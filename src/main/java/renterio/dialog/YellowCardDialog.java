/*
 * Collects a period and a shirt number for a yellow card against the home or away side given by
 * actor, and shows the matching player's name as the number is typed. Each edit of the number
 * starts an AsyncTask that looks the player up in that team. runTask builds the card with
 * TournamentPenaltyImpl.createYellowCard, and when the period has a recorded start it times the
 * card just after that start.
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
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.impl.YellowCard;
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

public class YellowCardDialog extends ActionTitleAreaDialog {
	private Match match;
	private Goal.Actor actor;
	private CLabel playerLabel;
	/**
	 * Raw text of the shirt field, turned into a number with Util.toInt wherever it is used.
	 */
	private String shirt;
	/**
	 * Zero-based period, while the spinner counts from 1: a spinner value of 2 stores 1.
	 */
	private int period = 0;
	private Text shirtNumber;

	public YellowCardDialog(Match match, Goal.Actor actor) {
		this.match = match;
		this.actor = actor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		InputGrid grid = new InputGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		
		Spinner spinner = grid.createInputControl(T.T("Period/Halvlek:"), Spinner.class, SWT.BORDER);
		spinner.setMinimum(1);
		spinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				period = spinner.getSelection() - 1;
			}
		});
		
		shirtNumber = grid.createInputControl(T.T("Tröjnummer:"), Text.class, SWT.BORDER);
		shirtNumber.addVerifyListener(new VerifyNumberListener());
		shirtNumber.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				// Every edit starts its own lookup with the text as it is at that moment.
				shirt = shirtNumber.getText();

				/* Sök reda på spelare från spelarnummer */
				new AsyncTask() {
					private Player player;

					@Override
					protected void updateGUI() {
						// When no player is found the label keeps whatever name it showed before.
						if (player != null) {
							playerLabel.setText(player.getName().get("name"));
						}
					}

					@Override
					protected void runTask() {
						Entity bteam = null;
						// Home picks the home team; any other actor picks the away team.
						if (actor == Goal.Actor.home) {
							bteam = match.getHomeTeam();
						} else {
							bteam = match.getAwayTeam();
						}
						// The lookup runs only when the side is a Team, so player stays null
						// otherwise.
						if (bteam instanceof Team) {
							player = PlayerImpl.findPlayer((Team) bteam, Util.toInt(shirt));
						}
					}
				}.start("FindPlayer");
			}
		});
		playerLabel = grid.createInputControl("", CLabel.class, 0);

		getShell().setText(T.T("Lägg till gult kort"));
		setTitle(T.T("Lägg till gult kort"));
		setMessage(T.T("Lägg till ett gult kort i matchen"));
		return null;
	}

	@Override
	protected boolean doPrepare(int i) {
		// Only the step with index 0 is prepared.
		if (i == 0) return true;
		return false;
	}

	@Override
	protected void init() {
		shirtNumber.setFocus();
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		YellowCard card = TournamentPenaltyImpl.createYellowCard(match, actor, Util.toInt(shirt), period);
		MatchTimeWrapper mtw = new MatchTimeWrapper(match);
		Start start = mtw.getPeriodStart(period);
		if (start != null) {
			// One millisecond after the period start, so a start at 60000 ms gives the card 60001
			// ms; with no recorded start the card keeps its creation time.
			card.setRelativeTime(new Date(start.getRelativeTime().getTime() + 1));
		}
	}
}
