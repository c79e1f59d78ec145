/*
 * Dialog for adding a round of matches to a conference, each match a home and away pair of the
 * conference's team slots. Every row added in the UI owns one Tuple in matches, and its two combos
 * write into that tuple directly. validate() re-checks the whole list after each change to switch
 * OK on or off. On confirmation, runTask creates a Round whose rank is the number of rounds
 * already stored, then creates one match per tuple in list order.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.context.Context;

import db.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceMatch;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RoundImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public class AddConferenceRoundDialog extends ActionTitleAreaDialog {
	
	/**
	 * %d is filled with the conference when the query runs. The rows' count becomes the new
	 * round's rank.
	 */
	private static final Query getRounds = new Query(AddConferenceRoundDialog.class, 0,
            "SELECT DISTINCT rounds.* \n"+
		"\tFROM cm.entityView_rounds AS rounds \n"+
			"\t\tWHERE  \n"+
			"\t\t\t rounds.divisionId = %d \n"
	);
	/**
	 * One entry per visible match row, in creation order. Entries are compared by identity when a
	 * row is removed.
	 */
	private List<Tuple<TeamSlot, TeamSlot>> matches = new ArrayList<Tuple<TeamSlot, TeamSlot>>();
	private Conference conference;
	private ColumnGrid matchGrid;
	
	public AddConferenceRoundDialog(final Conference conference) {
		this.conference = conference;
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		createTopSeparator(parent);
		
		final ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		body.setLayoutData(getBodyGridData());
		
		// The grid that receives one RowGrid per match.
		matchGrid = body.createControl(ColumnGrid.class, SWT.NONE, true, 250);
		
		final RowGrid rg = body.createControl(RowGrid.class, SWT.NONE, false);
		
		final Button add = rg.createControl(Button.class, SWT.NONE, false);
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				addMatch();
			}
		});
		add.setText(T.T("Lägg till en match"));
		GUI.setImage(add, "images/silk/add.png");
		
		getShell().setText(T.T("Lägg till runda"));
		setTitle(T.T("Lägg till runda"));
		setMessage(T.T("Lägg till runda"));
		
		return body;
	}
	
	private void addMatch() {
		// Precondition: the conference must have at least one slot, since both sides default to
		// slots.get(0).
		final List<TeamSlot> slots = conference.getSlots();
		final String format = Context.getContext().getCup().getFormats().format("<*'baseTeam_simple'*>");
			
		// Home and away both start as the first slot, so a new row is invalid until one side is
		// changed.
		final Tuple<TeamSlot, TeamSlot> match = new Tuple<TeamSlot, TeamSlot>(slots.get(0), slots.get(0));
		
		matches.add(match);
		
		final RowGrid rg = matchGrid.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		
		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Hemma:"));
		
		final ComboViewer homeViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, false);
		homeViewer.setContentProvider(new ListContentProvider());
		homeViewer.setInput(conference.getSlots());
		
		homeViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
            public String getText(final Object element) {
				final TeamSlot slot = (TeamSlot)element;
				
				// Ranks are zero-based, so a slot with conference rank 0 is shown as "Plats 1".
				// The team name is added only when a team is assigned.
				if(slot.getTeam() == null)
					return T.T("Plats X", slot.getConferenceRank() + 1);
				else
					return T.T("Plats X (Y)", slot.getConferenceRank() + 1, slot.getTeam().getName().format(format));
			}
		});
		
		homeViewer.setSelection(new StructuredSelection(slots.get(0)));
		
		// The listener is attached after the initial selection. The tuple already holds
		// slots.get(0), so nothing is lost.
		homeViewer.addSelectionChangedListener(new SelectionChangedListener<TeamSlot>() {
			@Override
            public void selectionChanged(final TeamSlot object) {
				// An empty selection is ignored, so the tuple keeps its last valid slot.
				if(object != null) {
					match.setFirst(object);
					validate();
				}
			}
		});
		
		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Borta:"));
		
		final ComboViewer awayViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, false);
		awayViewer.setContentProvider(new ListContentProvider());
		awayViewer.setInput(conference.getSlots());
		awayViewer.setSelection(new StructuredSelection(slots.get(0)));
		
		awayViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
            public String getText(final Object element) {
				final TeamSlot slot = (TeamSlot)element;
				
				if(slot.getTeam() == null)
					return T.T("Plats X", slot.getConferenceRank() + 1);
				else
					return T.T("Plats X (Y)", slot.getConferenceRank() + 1, slot.getTeam().getName().format(format));
			}
		});
		
		awayViewer.addSelectionChangedListener(new SelectionChangedListener<TeamSlot>() {
			@Override
            public void selectionChanged(final TeamSlot object) {
				if(object != null) {
					match.setSecond(object);
					validate();
				}
			}
		});
		
		final ImageButton remove = rg.createControl(ImageButton.class, SWT.NONE, false);
		remove.setImage("images/silk/delete.png");
		remove.setToolTipText(T.T("Ta bort matchen"));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Removal compares by identity (==), so only this row's tuple goes, even if
				// another row holds equal slots.
				for(final Iterator<Tuple<TeamSlot, TeamSlot>> it = matches.iterator(); it.hasNext();) {
					final Tuple<TeamSlot, TeamSlot> m = it.next();
					if(m == match) {
						it.remove();
						break;
					}
				}
				
				// Disposing the row removes its widgets. The grid is then re-packed, and
				// validation reruns because the list may now be empty.
				rg.dispose();
				
				matchGrid.pack();
				matchGrid.layout();
				
				validate();
			}
		});
		
		matchGrid.getParent().pack();
		matchGrid.getParent().layout();
		
		matchGrid.pack();
		matchGrid.layout();
		
		// Each size is grown only, never reduced. For example, a 400x300 shell whose content needs
		// 350x360 becomes 400x360.
		final Point p = getShell().getSize();
		getShell().setSize(
				Math.max(p.x, getShell().computeSize(SWT.DEFAULT, p.y, true).x),
				Math.max(p.y, getShell().computeSize(p.x, SWT.DEFAULT, true).y)
		);
	}
	
	private void validate() {
		// An empty round is rejected before the pair check runs.
		if(matches.isEmpty()) {
			getButton(OK).setEnabled(false);
			setErrorMessage(T.T("Du måste ha minst en match i rundan!"));
			return;
		}
		
		// The first match that has the same slot on both sides disables OK. Later matches are not
		// checked.
		for(final Tuple<TeamSlot, TeamSlot> match : matches) {
			if(match.getFirst().equals(match.getSecond())) {
				System.out.println(match.getFirst().getConferenceRank() + " == " + match.getSecond().getConferenceRank());
				getButton(OK).setEnabled(false);
				setErrorMessage(T.T("Du kan inte ha samma lag som hemma och bortalag!"));
				return;
			}
		}
		
		getButton(OK).setEnabled(true);
		setErrorMessage(null);
	}
	
	/**
	 * Only OK confirms, so any other button gives CANCEL and the task does not run.
	 */
	@Override
	protected boolean doPrepare(final int i) {
		if(i == Dialog.OK)
			return true;
		return false;
	}
	
	@Override
	protected void init() {
		// Starts with half as many rows as the conference size, rounded down. For example, 5 teams
		// give 2 rows.
		for(int i = 0; i < conference.size() / 2; i++)
			addMatch();
		
		// validate() is called once here, because addMatch itself does not validate.
		validate();
	}
	
	@Override
	protected void runTask(final ProgressListener pl, final int i) {
		// The existing round count is used as the new rank. For example, with rounds 0, 1 and 2
		// stored, the new round gets rank 3.
		final int roundRank = getRounds.getEntities(Round.class, conference).size();
		
		final Round round = EntityFactory.construct(RoundImpl.class, conference, roundRank);
		
		// Match ranks follow the list order starting at 0, so the first visible row becomes match
		// 0.
		int matchRank = 0;
		for(final Tuple<TeamSlot, TeamSlot> e : matches) {
			final Match match = EntityFactory.construct(MatchImpl.class, round, matchRank++);
			final ConferenceMatch cMatch = new ConferenceMatch(match);
			
			// The pair is stored as conference ranks, not as slot objects.
			cMatch.setTeamPositions(e.getFirst().getConferenceRank(), e.getSecond().getConferenceRank());
		}
	}
}
