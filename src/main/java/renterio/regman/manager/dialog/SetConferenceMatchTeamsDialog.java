/*
 * Lets the user change which two teams meet in a conference match. The constructor reads the
 * match's current home and away positions from a ConferenceMatch view and looks up those slots in
 * the conference. The two combo viewers then edit hometeam and awayteam, and validate runs after
 * every change to block OK while both sides are the same slot. runTask writes the chosen slots'
 * conference ranks back through a new ConferenceMatch.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

import java.util.List;

import modules.cup.iface.Conference;
import modules.cup.iface.Match;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceMatch;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class SetConferenceMatchTeamsDialog extends ActionTitleAreaDialog {

	/**
	 * Evaluated once when the class is initialized, so the context must already hold a cup at that
	 * point, and its baseTeam_simple format is kept for all later dialogs.
	 */
	private static final String format = Context.getContext().getCup()
			.getFormats().format("<*'baseTeam_simple'*>");

	private Match match;

	private TeamSlot hometeam, awayteam;
	private Conference conference;
	private SelectionHandler sh;
	private ComboViewer homeTeamViewer, awayTeamViewer;

	public SetConferenceMatchTeamsDialog(SelectionHandler sh, Match match) {
		this.match = match;
		// The match's round must belong to a Conference, otherwise the cast throws.
		conference = (Conference) match.getRound().getDivision();

		ConferenceMatch cm = new ConferenceMatch(match);
		List<TeamSlot> slots = conference.getSlots();

		// The stored positions serve as indexes into the conference's slot list and must be within
		// its size.
		hometeam = slots.get(cm.getHomeTeamPosition());
		awayteam = slots.get(cm.getAwayTeamPosition());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());

		InputGrid ig = grid.createControl(InputGrid.class, 0, false);

		homeTeamViewer = ig.createInputViewer(T.T("Hemmalag:"),
				ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		homeTeamViewer.setContentProvider(new CollectionContentProvider());
		homeTeamViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				TeamSlot slot = (TeamSlot) element;
				// Slots show their rank plus one, so an empty slot at rank 0 reads as place 1; a
				// filled slot also shows the team name in the shared format.
				if (slot.getTeam() == null)
					return T.T("Plats X", slot.getConferenceRank() + 1);
				return T.T("Plats X (Y)", slot.getConferenceRank() + 1, slot
						.getTeam().getName().format(format));
			}
		});
		homeTeamViewer
				.addSelectionChangedListener(new SelectionChangedListener<TeamSlot>() {
					@Override
					public void selectionChanged(TeamSlot object) {
						hometeam = object;
						// Each change re-checks the pair, so choosing the other side's slot
						// disables OK at once.
						validate();
					}
				});

		awayTeamViewer = ig.createInputViewer(T.T("Bortalag:"),
				ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		awayTeamViewer.setContentProvider(new CollectionContentProvider());
		awayTeamViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				TeamSlot slot = (TeamSlot) element;
				if (slot.getTeam() == null)
					return T.T("Plats X", slot.getConferenceRank() + 1);
				return T.T("Plats X (Y)", slot.getConferenceRank() + 1, slot
						.getTeam().getName().format(format));
			}
		});
		awayTeamViewer
				.addSelectionChangedListener(new SelectionChangedListener<TeamSlot>() {
					@Override
					public void selectionChanged(TeamSlot object) {
						awayteam = object;
						validate();
					}
				});

		return grid;
	}

	@Override
	protected boolean doPrepare(int i) {
		return i == IDialogConstants.OK_ID;
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Välj motståndare"));
		setTitle(T.T("Välj motståndare"));
		setMessage(T.T("Välj vilka lag som ska mötas i matchen"));

		// Both viewers list the same slots, and the preselection shows the match's current pairing
		// before validate checks it.
		homeTeamViewer.setInput(conference.getSlots());
		awayTeamViewer.setInput(conference.getSlots());

		homeTeamViewer.setSelection(new StructuredSelection(hometeam));
		awayTeamViewer.setSelection(new StructuredSelection(awayteam));

		validate();
	}

	protected void validate() {
		// Slots are compared with equals; on a match an error message is shown and OK is disabled,
		// otherwise the message is cleared and OK is enabled again.
		if (hometeam.equals(awayteam)) {
			setErrorMessage(T.T("Man får inte spela mot sig själv"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		ConferenceMatch cm = new ConferenceMatch(match);
		
		// Only the conference ranks of the chosen slots are written, not the slots themselves.
		cm.setHomeTeam(hometeam.getConferenceRank());
		cm.setAwayTeam(awayteam.getConferenceRank());
	}
}
