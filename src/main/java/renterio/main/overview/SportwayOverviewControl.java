/*
 * Offers manual exports of the selected edition's teams, unfinished matches and public players to
 * the SportWayManager queue, plus a button that clears that queue. The four buttons are built once
 * in the constructor and only when HierarchyGuard.isGod() is true; otherwise the body stays empty.
 * The click handlers read the edition and sub-cup through the field sh at click time.
 * setSelectionHandler stores the handler and runs an AsyncTask whose only visible effect is a
 * re-layout.
 */
package renterio.main.overview;

import common.privileges.HierarchyGuard;
import common.sportway.SportWayManager;

import java.util.List;

import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.TeamImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.main.HeaderComposite;

public class SportwayOverviewControl extends HeaderComposite {

	private SelectionHandler sh;
	private ColumnGrid body;
	
	public SportwayOverviewControl(Composite parent, int style) {
		super(parent, style);
		setHeaderText(common.T.T("Sportway-kö"));
		setHeaderImage("images/silk/world.png");
		
		body = createBody(ColumnGrid.class, SWT.NONE);
		// A single grid holds all four buttons; each one has an empty label and its own click
		// handler.
		InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, false);
		if (HierarchyGuard.isGod()) {
			ImageLinkButton sportway = ig.createInputControl("", ImageLinkButton.class, SWT.NONE);
			sportway.setText(common.T.T("Exportera lag"));
			sportway.setImage("images/silk/refresh.png");
			sportway.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Teams are looked up when the button is clicked rather than when the control
					// is built, so the export follows the current selection.
					List<Team> teams = TeamImpl.byEdition(sh.getEdition(), sh.getSubCup());
					SportWayManager.me().sendTeams(teams);
				}
			});
			
			sportway = ig.createInputControl("", ImageLinkButton.class, SWT.NONE);
			sportway.setText(common.T.T("Exportera matcher"));
			sportway.setImage("images/silk/refresh.png");
			sportway.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					List<Match> matches = MatchImpl.byEdition(sh.getEdition(), sh.getSubCup());
					List<Match> finished = MatchImpl.getFinishedMatches(sh.getEdition(), sh.getSubCup());
					// Finished matches are removed from the full list, so only unplayed ones are
					// sent; for example, 20 matches with 5 finished sends 15.
					matches.removeAll(finished);
					SportWayManager.me().sendMatches(matches);
				}
			});
			
			sportway = ig.createInputControl("", ImageLinkButton.class, SWT.NONE);
			sportway.setText(common.T.T("Exportera spelare"));
			sportway.setImage("images/silk/refresh.png");
			sportway.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					List<Team> teams = TeamImpl.byEdition(sh.getEdition(), sh.getSubCup());
					// Players are sent in one batch per team, and a team whose public player list
					// is empty sends nothing.
					for (Team team : teams) {
						List<Player> players = PlayerImpl.onlyPublicPlayers(PlayerImpl.getPlayers(team));
						if (!players.isEmpty()) {
							SportWayManager.me().sendPlayers(players);
						}
					}
				}
			});
			
			sportway = ig.createInputControl("", ImageLinkButton.class, SWT.NONE);
			sportway.setText(common.T.T("Rensa kö"));
			sportway.setImage("images/silk/refresh.png");
			sportway.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Empties the queue that the three export buttons add to.
					SportWayManager.me().clearQueue();
				}
			});
		}
	}

	public void setSelectionHandler(final SelectionHandler sh) {
		this.sh = sh;
		new AsyncTask() {
			@Override
			protected void updateGUI() {
				refreshGUI();
			}
			
			@Override
			protected void runTask() {
				refresh();
			}
		}.start();
	}

	/**
	 * The background step has nothing to load, because the buttons fetch their data when clicked.
	 */
	private void refresh() {}
	
	private void refreshGUI() {
		// Layout is redone up to the grandparent so the space used by the buttons created in the
		// constructor is reflected in the enclosing panes.
		body.pack();
		body.layout();
		body.getParent().layout();
		body.getParent().getParent().layout();
	}

}
