/*
 * Creates one additional match between two team slots picked from all the category's conferences.
 * The listeners store the picks in `homeTeam` and `awayTeam`, and `validate` enables the first
 * button only when both viewers have a selection. It also shows the in-conference checkbox only
 * when both picks belong to the same conference. If that box is left ticked for such a pair,
 * `runTask` adds a new round holding one match to that conference. Otherwise it creates a new
 * two-team conference whose slots hold link teams pointing at the chosen positions.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.ConferenceMatch;
import modules.cup.impl.LinkTeamImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RoundImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public class CreateExtraMatchDialog extends ActionTitleAreaDialog {
	
	private LocalCategory category;
	/**
	 * Chosen slots, null until the matching viewer reports a selection.
	 */
	private TeamSlot homeTeam, awayTeam;
	/**
	 * Starts true to match the checkbox's initial ticked state; it matters only when both slots
	 * share a conference.
	 */
	private boolean inConference = true;
	private ComboViewer homeTeamViewer;
	private ComboViewer awayTeamViewer;
	private Button inConferenceButton;

	public CreateExtraMatchDialog(LocalCategory category) {
		this.category = category;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		createTopSeparator(parent);
		
		InputGrid grid = new InputGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		
		homeTeamViewer = grid.createInputViewer(T.T("Hemmalag"), ComboViewer.class,
				SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		homeTeamViewer.setContentProvider(new CollectionContentProvider());
		homeTeamViewer.setLabelProvider(new StandardLabelProvider() {

			@Override
			public String getText(Object object) {
				TeamSlot ts = (TeamSlot) object;
				BaseTeam team = ts.getTeam();
				// Labels a slot with its conference name and then its team name; an empty slot
				// shows its 1-based place instead.
				String cname = ts.getConference().getName().format(Context.getContext().getCup().getFormats().format("<*'conference_simple'*>"));
				String tname = "";
				if(team != null) {
					tname = team.getName().format(Context.getContext().getCup().getFormats().format("<*'team_simple'*>"));
				} else {
					tname = T.T("Plats X", ts.getConferenceRank() + 1);
				}
				return cname + ": " + tname;
			}
		});
		homeTeamViewer.addSelectionChangedListener(new SelectionChangedListener<TeamSlot>() {

			@Override
			public void selectionChanged(TeamSlot object) {
				homeTeam = object;
				validate();
			}
		});

		awayTeamViewer = grid.createInputViewer(T.T("Bortalag"), ComboViewer.class,
				SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		awayTeamViewer.setContentProvider(new CollectionContentProvider());
		awayTeamViewer.setLabelProvider(new StandardLabelProvider() {

			@Override
			public String getText(Object object) {
				TeamSlot ts = (TeamSlot) object;
				BaseTeam team = ts.getTeam();
				String cname = ts.getConference().getName().format(Context.getContext().getCup().getFormats().format("<*'conference_simple'*>"));
				String tname = "";
				if(team != null) {
					tname = team.getName().format(Context.getContext().getCup().getFormats().format("<*'team_simple'*>"));
				} else {
					tname = T.T("Plats X", ts.getConferenceRank() + 1);
				}
				return cname + ": " + tname;
			}
		});
		awayTeamViewer.addSelectionChangedListener(new SelectionChangedListener<TeamSlot>() {

			@Override
			public void selectionChanged(TeamSlot object) {
				awayTeam = object;
				validate();
			}
		});
		
		// Hidden until `validate` sees two slots from the same conference.
		inConferenceButton = grid.createInputControl("", Button.class, SWT.CHECK);
		inConferenceButton.setText(T.T("Lägg matchen i ny runda i lagens grupp"));
		inConferenceButton.setVisible(false);
		inConferenceButton.setSelection(true);
		inConferenceButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				inConference = inConferenceButton.getSelection();
			}
		});

		getShell().setText(T.T("Skapa en extra match"));
		setTitle(T.T("Ska en extra match"));
		setMessage(T.T("Skapa en extra match mellan lagen du väljer här"));
		
		return null;
	}

	/**
	 * Gates the first button on both viewer selections. The checkbox's visibility is updated only
	 * once both fields are non-null, so afterwards it keeps its last state.
	 */
	public void validate() {
		if(GUI.getSelection(homeTeamViewer) == null || GUI.getSelection(awayTeamViewer) == null) {
			setErrorMessage(T.T("Du måste välja både hemma och bortlag"));
			getButton(0).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(0).setEnabled(true);
		}
		
		if(homeTeam != null && awayTeam != null) {
			if(homeTeam.getConference().equals(awayTeam.getConference())) {
				inConferenceButton.setVisible(true);
			} else {
				inConferenceButton.setVisible(false);
			}
		}
	}

	@Override
	protected boolean doPrepare(int button) {
		if(button == OK) 
			return true;
		return false;
	}

	@Override
	protected void init() {
		// Gathers slots only from divisions that are conferences; both viewers receive the same
		// list.
		List<TeamSlot> allSlots = new ArrayList<TeamSlot>();
		for(Division d : category.getDivisions()) {
			if(d instanceof Conference) {
				Conference c = (Conference) d;
				allSlots.addAll(c.getSlots());
			}
		}
		homeTeamViewer.setInput(allSlots);
		awayTeamViewer.setInput(allSlots);
	}

	@Override
	protected void runTask(ProgressListener pl, int button) {
		//If in the same conference 
		if(inConference && homeTeam.getConference().equals(awayTeam.getConference())) {
			Conference c = homeTeam.getConference();
			// Using the current round count as the index appends the round after the existing
			// ones.
			Round r = EntityFactory.construct(RoundImpl.class, c, c.getRounds().size());
			Match match = EntityFactory.construct(MatchImpl.class, r, 0);
			ConferenceMatch cMatch = new ConferenceMatch(match);
			// Conference ranks are 0-based, as the "place X" label adding 1 shows.
			cMatch.setTeamPositions(homeTeam.getConferenceRank(), awayTeam.getConferenceRank());
			
		} else {
			Conference c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
			c.setName(T.T("Extra"));
			c.setSize(2);
			// Reads the first match of the new conference, which assumes that `setSize(2)` created
			// it.
			Match m  = c.getMatches().get(0);
			ConferenceMatch cm = new ConferenceMatch(m);
			cm.setHomeTeam(0);
			cm.setAwayTeam(1);
			
			// Link teams take the 1-based place (rank + 1) in the source conference, together with
			// that conference's category, edition, sub-cup and stage.
			LinkTeam ht = EntityFactory.construct(LinkTeamImpl.class, homeTeam.getConference(), homeTeam.getConferenceRank() + 1, homeTeam.getConference().getLocalCategory(), 
					homeTeam.getConference().getEdition(), homeTeam.getConference().getSubCup());
			ht.setStage(homeTeam.getConference().getStage());
			
			LinkTeam at = EntityFactory.construct(LinkTeamImpl.class, awayTeam.getConference(), awayTeam.getConferenceRank() + 1, awayTeam.getConference().getLocalCategory(), 
					awayTeam.getConference().getEdition(), awayTeam.getConference().getSubCup());
			at.setStage(awayTeam.getConference().getStage());
			
			c.getSlots().get(0).setTeam(ht);
			c.getSlots().get(1).setTeam(at);
			
			// Clears each source slot's team and sets the same team again, with the home slot
			// handled before the away slot.
			BaseTeam bt = homeTeam.getTeam();
			homeTeam.setTeam(null);
			homeTeam.setTeam(bt);
			bt = awayTeam.getTeam();
			awayTeam.setTeam(null);
			awayTeam.setTeam(bt);
		}
	}
}
