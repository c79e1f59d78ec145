/*
 * Shows how many of a category's teams have been drawn into the initial stage and how many matches
 * exist. The counts come from a background task and go into a single label, which shows a loading
 * text until then. The label turns gray once all teams are placed.
 */
package renterio.cup.overview.column;

import common.T;

import db.Query;

import modules.cup.iface.LocalCategory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.async.AsyncTask;
import renterio.cup.overview.CategoryLotOverviewColumn;
import renterio.util.GUI;

public class FreeTeamsColumn extends CategoryLotOverviewColumn {

	private CLabel countLabel;
	/**
	 * Counts matches over every round of every division for one edition, subcup and category; the
	 * three placeholders are filled from the arguments given to getIntValue.
	 */
	private static final Query getMatchCount = new Query(FreeTeamsColumn.class, 0,
			"SELECT count(*) FROM cm.matches, cm.rounds, cm.divisions WHERE " +
			"matches.roundId = rounds.id AND " +
			"rounds.divisionId = divisions.id AND\t" +
			"divisions.editionId = %d AND " +
			"divisions.subcupId = %d AND " +
			"divisions.categoryId = %d");

	public FreeTeamsColumn(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		GUI.removeMargings(layout);
		this.setLayout(layout);
		
		countLabel = new CLabel(this, SWT.CENTER | SWT.WRAP);
		countLabel.setText(T.T("(Laddar)")); //$NON-NLS-1$
		
		GridData data = new GridData(GridData.FILL_BOTH);
		countLabel.setLayoutData(data);
		
		GUI.highlight(countLabel);
		GUI.highlight(this);
	}

	@Override
	public int calculateSmallWidth() {
		// Compact and full widths are equal, so compaction in the layout never narrows this
		// column.
		return 100;
	}

	@Override
	public int calculateLargeWidth() {
		return 100;
	}

	@Override
	public void setCategory(final LocalCategory category) {
		new AsyncTask() {
			int lottedTeams, totalTeams, totalMatches;
			@Override
			protected void updateGUI() {
				// Skips the update if the label was disposed while the task ran.
				if (!countLabel.isDisposed()) {
					countLabel.setText(T.T("X/Y lag\ninlottade\nZ matcher", lottedTeams, totalTeams, totalMatches)); //$NON-NLS-1$
					if (lottedTeams == totalTeams)
						GUI.setGray(countLabel, true);
				}
			}

			@Override
			protected void runTask() {
				LocalCategory lc = category.withStage(category.getEdition().getInitialStage());
				
				totalTeams = lc.getTeams().size(); 
				// Teams still free at the initial stage are subtracted: 16 teams with 4 free give
				// 12 drawn.
				lottedTeams = totalTeams - lc.getFreeTeams().size();
				totalMatches = getMatchCount.getIntValue(category.getEdition(), category.getSubCup(), category);
			}
		}.start();
	}

}
