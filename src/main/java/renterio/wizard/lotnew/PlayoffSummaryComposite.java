/*
 * Shows a collapsible summary of team and match counts for one playoff stage, chosen by
 * playoffRank. Each figure appears twice: once computed from the wizard's slot counts, and once,
 * gray and right-aligned, from the registered team counts. setPlayoffRank sets the stage and the
 * provisional header. refresh then computes both sets of totals over the stage's categories in a
 * background task and writes them to the labels.
 */
package renterio.wizard.lotnew;

import common.LotUtil;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.async.AsyncTask;
import renterio.main.HeaderComposite;
import renterio.util.GUI;

public class PlayoffSummaryComposite extends HeaderComposite {
	
	// -----------------------------------------------------------------------
	//  Fields
	// -----------------------------------------------------------------------
	
	private int playoffRank;
	private CLabel nbrTeamsLabel;
	private CLabel nbrMatchesLabel;
	private CLabel nbrTeamsLabelOld;
	private CLabel nbrMatchesLabelOld;
	
	// -----------------------------------------------------------------------
	//  Inner types
	// -----------------------------------------------------------------------
	
	private abstract class AsyncTaskImpl extends AsyncTask {
		/**
		 * The field initializer copies the composite's rank when the task is built, so each task
		 * keeps the rank it started with.
		 */
		int playoffRank = PlayoffSummaryComposite.this.playoffRank;
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AsyncTaskImpl) {
				// Tasks are equal only when they carry the same rank. The constant hash code stays
				// consistent with this.
				return ((AsyncTaskImpl)obj).playoffRank == playoffRank;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return 11;
		}
	}
	
	// -----------------------------------------------------------------------
	//  Initialization
	// -----------------------------------------------------------------------
	
	public PlayoffSummaryComposite(Composite parent, int style) {
		super(parent, style | 0x11);

		InputGrid body = createBody(InputGrid.class, SWT.NONE);
		RowGrid rg;
		
		rg = body.createInputControl(common.T.T("Antal lag:"), RowGrid.class,
				SWT.NONE);
		rg.removeSpacing();
		rg.removeMargins();
		nbrTeamsLabel = rg.createControl(CLabel.class, SWT.NONE, true);
		nbrTeamsLabelOld = rg.createControl(CLabel.class, SWT.RIGHT, true);
		GUI.setGray(nbrTeamsLabelOld);
		
		rg = body.createInputControl(common.T.T("Antal matcher:"), RowGrid.class,
				SWT.NONE);
		rg.removeSpacing();
		rg.removeMargins();
		nbrMatchesLabel = rg.createControl(CLabel.class, SWT.NONE, true);
		nbrMatchesLabelOld = rg.createControl(CLabel.class, SWT.RIGHT, true);
		GUI.setGray(nbrMatchesLabelOld);
		
		GUI.highlight(body);
		body.setSpacing(0);
	}

	// -----------------------------------------------------------------------
	//  Logic
	// -----------------------------------------------------------------------
	
	public void setPlayoffRank(LotWizardNew wizard, int playoffRank) {
		this.playoffRank = playoffRank;
		// The header is set right away from the stage name. The next refresh replaces it with text
		// that also includes the category count.
		setHeaderText(wizard.getPlayoffStageName(playoffRank));
	}
	
	public void refresh(final LotWizardNew wizard) {
		new AsyncTaskImpl() {
			
			private int nbrCategories;
			LotUtil.PlayoffCounts counts, oldCounts;
			
			@Override
			protected void updateGUI() {
				if (isDisposed())
					return;

				// setExpanded runs after the disposal check, so it is never called on a disposed
				// composite.
				setExpanded(nbrCategories > 0);
				setHeaderText(common.T.T("X (Y klass(er):Y)", wizard.getPlayoffStageName(playoffRank), nbrCategories));
				
				nbrTeamsLabel.setText("" + counts.nbrTeams);
				nbrTeamsLabelOld.setText("" + oldCounts.nbrTeams);
				// totalNbrMatches() on each PlayoffCounts object gives the displayed match figure.
				nbrMatchesLabel.setText("" + counts.totalNbrMatches());
				nbrMatchesLabelOld.setText("" + oldCounts.totalNbrMatches());
			}

			@Override
			protected void runTask() {
				List<LocalCategory> categories = wizard.getPlayoffCategories(playoffRank);
				nbrCategories = categories.size();
				// Fresh counters are made for each run, so results never carry over from an
				// earlier refresh.
				counts = new LotUtil.PlayoffCounts();
				oldCounts = new LotUtil.PlayoffCounts();
				for (Category c : categories) {
					int teams = wizard.getTeamCount(c);
					int realTeams = wizard.getRealTeamCount(c);
					// The same per-category calculation is done twice: once from the wizard's slot
					// count and once from the registered count. add accumulates each result into
					// its running total.
					counts.add(getPlayoffCounts(wizard, c, teams));
					oldCounts.add(getPlayoffCounts(wizard, c, realTeams));
				}
			}
		}.start();
	}
	
	private LotUtil.PlayoffCounts getPlayoffCounts(LotWizardNew wizard, Category c, int teams) {
		// Pseudo slots and pseudo places depend on the team count given, while placements, fill
		// and endgame settings depend only on the category and rank. All are passed on to
		// LotUtil.getPlayoffCounts.
		return LotUtil.getPlayoffCounts(wizard.getPseudoSlots(c, playoffRank, teams),
				wizard.getPseudoPlaces(c, playoffRank, teams), wizard.getPlacements(c, playoffRank),
				teams, wizard.getFillPlayoff(c, playoffRank),
				wizard.getUseEndgames(c, playoffRank));
	}

}
