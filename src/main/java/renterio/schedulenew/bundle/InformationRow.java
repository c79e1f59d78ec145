/*
 * Shows read-only details of the selected schedule round or match in a row of small labelled text
 * fields. Each setter starts an AsyncTask that works out the display strings in runTask and writes
 * them to the widgets only in updateGUI. setScheduleChanges must be called before setRound or
 * setMatch, because both tasks read sh and setMatch also reads changes.
 */
package renterio.schedulenew.bundle;

import common.T;
import common.Util;

import modules.cup.iface.Match;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.ScheduleRound;
import renterio.util.GUI;

public class InformationRow extends RowGrid {
	private Text matchNbr;
	private Text category;
	private Text division;
	private Text round;
	private Text homeTeam;
	private Text awayTeam;
	private ScheduleChanges changes;
	private SelectionHandler sh;
		
	public InformationRow(Composite parent, int style) {
		super(parent, style);
		// Each label is created just before its field, so the row reads as label and field pairs;
		// only the two team fields pass true to createControl.
		CLabel c = createControl(CLabel.class, SWT.NONE, false);
		GUI.setSmall(c);
		c.setText(T.T("Matchnr:"));

		matchNbr = createControl(Text.class, SWT.BORDER, false);
		matchNbr.setEditable(false);
		GUI.setSmall(matchNbr);

		c = createControl(CLabel.class, SWT.NONE, false);
		GUI.setSmall(c);
		c.setText(T.T("Klass:"));

		category = createControl(Text.class, SWT.BORDER, false);
		category.setEditable(false);
		GUI.setSmall(category);
		
		c = createControl(CLabel.class, SWT.NONE, false);
		GUI.setSmall(c);
		c.setText(T.T("Grupp:"));

		division = createControl(Text.class, SWT.BORDER, false);
		division.setEditable(false);
		GUI.setSmall(division);

		c = createControl(CLabel.class, SWT.NONE, false);
		GUI.setSmall(c);
		c.setText(T.T("Omgång:"));

		round = createControl(Text.class, SWT.BORDER, false);
		round.setEditable(false);
		GUI.setSmall(round);

		c = createControl(CLabel.class, SWT.NONE, false);
		GUI.setSmall(c);
		c.setText(T.T("Lag:"));

		homeTeam = createControl(Text.class, SWT.BORDER, true);
		homeTeam.setEditable(false);
		GUI.setSmall(homeTeam);

		c = createControl(CLabel.class, SWT.NONE, false);
		GUI.setSmall(c);
		// This plain dash label sits between the home and away team fields.
		c.setText("-");
		
		awayTeam = createControl(Text.class, SWT.BORDER, true);
		awayTeam.setEditable(false);
		GUI.setSmall(awayTeam);
	}

	public void setScheduleChanges(ScheduleChanges changes, SelectionHandler sh) {
		this.changes = changes;
		this.sh = sh;
	}

	/**
	 * Blanks all six fields at once, synchronously, without starting a task.
	 */
	public void clearTexts() {
		matchNbr.setText("");
		category.setText("");
		division.setText("");
		round.setText("");
		homeTeam.setText("");
		awayTeam.setText("");
	}

	public void setRound(final ScheduleRound scheduleRound) {
		new AsyncTask(GUI.PRIORITY_FAST) {

			private String c;
			private String d;
			private String r;

			@Override
			protected void runTask() {
				// The category name is read directly, while the division and round names are
				// formatted with format strings taken from the cup reached through sh.
				c = scheduleRound.getEntity().getDivision().getLocalCategory().getNameString();
				d = scheduleRound.getEntity().getDivision().getName().format(sh.getEdition().getCup().getFormats().format("<*'conference_simple'*>"));
				r = scheduleRound.getEntity().getName().format(sh.getEdition().getCup().getFormats().format("<*'round_simple'*>"));
			}
			
			@Override
			protected void updateGUI() {
				// A round has no match number or teams, so those fields are blanked to drop values
				// left over from a previously shown match.
				matchNbr.setText("");
				category.setText(c);
				division.setText(d);
				round.setText(r);
				homeTeam.setText("");
				awayTeam.setText("");
			}

		}.start();
	}

	public void setMatch(final ScheduleMatch scheduleMatch) {
		new AsyncTask(GUI.PRIORITY_FAST) {

			private String mn;
			private String c;
			private String d;
			private String r;
			private String t1;
			private String t2;

			@Override
			protected void runTask() {
				Match match = scheduleMatch.getEntity();
				// A match with unsaved changes shows a not-saved text instead of its stored match
				// number.
				if (changes.isChanged(match))
					mn = T.T("Inte sparad");
				else
					mn = match.getMatchNumber().getMatchNr();
				c = match.getRound().getDivision().getLocalCategory().getNameString();
				d = match.getRound().getDivision().getName().format(sh.getEdition().getCup().getFormats().format("<*'conference_simple'*>"));
				r = match.getRound().getName().format(sh.getEdition().getCup().getFormats().format("<*'round_simple'*>"));
				// If the cup's round format yields an empty string, the round name is formatted
				// from its rank instead; otherwise a second format on the match's own name is
				// appended to it.
				if (r.isEmpty())
					r = match.getRound().getName().format("<'rank' format='add(1)'>");
				else
					r+= match.getName().format("<'round.matchCount' plural='|<'roundRank'pre=' ' format='add(1)'>'>");
				
				// Home and away texts come from the same cup format, differing only in
				// source(home) versus source(away).
				t1 = match.getName().format(sh.getEdition().getCup().getFormats().format("<*'matchActor_simple' format='source(home)'*>"));
				t2 = match.getName().format(sh.getEdition().getCup().getFormats().format("<*'matchActor_simple' format='source(away)'*>"));
			}
			
			@Override
			protected void updateGUI() {
				// Only mn is passed through Util.coalesce with an empty default before setText;
				// the other values are set as computed.
				matchNbr.setText(Util.coalesce(mn, ""));
				category.setText(c);
				division.setText(d);
				round.setText(r);
				homeTeam.setText(t1);
				awayTeam.setText(t2);
			}

		}.start();
	}

}
