/*
 * Reassigns the referees of a match, one comma-separated list of referee IDs per referee position
 * of the match's rule template, plus a None row. init fills each field from the current
 * assignments. Every edit re-parses the lists, shows the matched names beside each field and
 * disables OK on the first invalid ID. runTask unassigns every current referee, then assigns the
 * parsed IDs to their positions.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.impl.RefereeImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;

public class ChangeRefereeDialog extends ActionTitleAreaDialog {

	private Match match;
	private Map<RefereePositions, Text> texts = new HashMap<RefereePositions, Text>();
	private Map<RefereePositions, CLabel> labels = new HashMap<RefereePositions, CLabel>();
	/**
	 * Raw text per position. It is filled only by the modify listeners, so validate and runTask
	 * see only positions whose field has changed, including changes made by init.
	 */
	private Map<RefereePositions, String> referees = new HashMap<RefereePositions, String>();
	private Edition edition;
	private SubCup subcup;

	public ChangeRefereeDialog(Match match) {
		this.match = match;
		edition = match.getEdition();
		subcup = match.getSubcup();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		RowGrid rg = new RowGrid(parent, SWT.NONE);
		rg.setLayoutData(getBodyGridData());

		InputGrid grid1 = rg.createControl(InputGrid.class, SWT.NONE, true, 250);
		ColumnGrid grid2 = rg.createControl(ColumnGrid.class, SWT.NONE, false, 200);

		List<RefereePositions> positions = match.getRuleTemplate().getRefereePositions();
		// Adds an extra row for referees with no specific position.
		positions.add(RefereePositions.None);
		for (final RefereePositions position : positions) {
			final Text text = grid1.createInputControl(translate(position), Text.class, SWT.BORDER);
			text.addModifyListener(new ModifyListener() {
				@Override public void modifyText(ModifyEvent e) {
					referees.put(position, text.getText());
					validate();
				}
			});

			// The label gets the text field's height so each name label lines up with its input
			// row.
			final CLabel label = grid2.createControl(CLabel.class, SWT.NONE, false, text.getSize().y);

			texts.put(position, text);
			labels.put(position, label);
		}

		getShell().setText(T.T("Byt domare"));
		setTitle(T.T("Byt domare som dömer matchen"));
		setMessage(T.T("Välj vilka domare som dömer matchen. Flera domare separeras med kommatecken."));
		return null;
	}

	@Override
	protected boolean doPrepare(int step) {
		if (step == 0)
			return true;
		return false;
	}

	private void validate() {
		boolean error = false;
		// Example: "12, 7,," splits into "12", " 7", "" and "". The blanks are skipped after
		// trimming, and 12 and 7 are each looked up by ID.
		for (RefereePositions position : referees.keySet()) {
			String refereeText = referees.get(position);
			String[] parts = refereeText.split(",");
			List<Referee> matched = new ArrayList<Referee>();
			for (String part : parts) {
				part = part.trim();
				if (part.isEmpty()) continue;
				if (!Util.isNumeric(part)) {
					// Only the first bad ID sets the message; later ones are still checked but do
					// not overwrite it.
					if (!error) {
						setErrorMessage(T.T("Du måste använda domar-IDn för att sätta domare.\n \"X\" är inte ett giltigt domar-ID!", part));
						error = true;
						getButton(IDialogConstants.OK_ID).setEnabled(false);
					}
				} else {
					Referee referee = RefereeImpl.byId(part, edition, subcup);
					if (referee == null) {
						if (!error) {
							setErrorMessage(T.T("Du måste använda domar-IDn för att sätta domare.\n Det finns ingen domare med \"X\" som ID!", part));
							error = true;
							getButton(IDialogConstants.OK_ID).setEnabled(false);
						}
					} else {
						matched.add(referee);
					}
				}
				// set label
				labels.get(position).setText(T.and(Util.getNamedList(matched, "<'name'>")));
			}
		}
		// OK is enabled again only when no part of any position failed.
		if (!error) {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}

	@Override
	protected void init() {
		MatchTimeWrapper mtw = new MatchTimeWrapper(match);
		Map<RefereePositions, Set<Referee>> map = mtw.getRefereePositions();
		for (RefereePositions position : map.keySet()) {
			List<String> numbers = new ArrayList<String>();
			for (Referee r : map.get(position))
				numbers.add(r.getRefereeNr());
			// In SWT, setText fires the modify listener, which also seeds the referees map and
			// runs validate.
			texts.get(position).setText(Util.join(numbers, ", "));
		}
	}

	@Override
	protected void runTask(ProgressListener progressListener, int step) {
		MatchTimeWrapper mtw = new MatchTimeWrapper(match);
		// Every current assignment is removed first, so positions left empty end up with no
		// referee.
		for (Referee referee : mtw.getReferees())
			referee.unAssignMatch(match);
		for (RefereePositions position : referees.keySet()) {
			String refereeText = referees.get(position);
			String[] parts = refereeText.split(",");
			for (String part : parts) {
				part = part.trim();
				// Invalid or unknown IDs are skipped silently here; validate keeps OK disabled
				// while any exist.
				if (part.isEmpty() || !Util.isNumeric(part)) continue;
				Referee referee = RefereeImpl.byId(part, edition, subcup);
				if (referee != null)
					referee.assignMatch(match, position);
			}
		}
	}

	private String translate(RefereePositions position) {
		return position.description();
	}
}
