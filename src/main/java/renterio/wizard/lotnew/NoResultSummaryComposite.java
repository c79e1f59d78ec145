/*
 * Shows a collapsible summary of slot and match totals for the categories returned by
 * getNoResultsCategories. refresh starts a background task: runTask sums the per-category figures,
 * and updateGUI writes them into the two labels and the header. A category is split into several
 * groups only when the wizard's advanced option and that category's multiple-groups flag are both
 * on. Otherwise the whole category counts as one group.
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
import renterio.async.AsyncTask;
import renterio.main.HeaderComposite;
import renterio.util.GUI;

public class NoResultSummaryComposite extends HeaderComposite {

	private CLabel nbrMatchesLabel;
	private CLabel nbrSlotsLabel;

	public NoResultSummaryComposite(Composite parent, int style) {

		super(parent, style | 0x11);
		setHeaderText(common.T.T("Kämpande klasser (X klasser)", 0));

		InputGrid body = createBody(InputGrid.class, SWT.NONE);

		nbrSlotsLabel = body.createInputControl(common.T.T("Antal lagplatser:"),
				CLabel.class, SWT.NONE);
		nbrMatchesLabel = body.createInputControl(common.T.T("Antal matcher:"),
				CLabel.class, SWT.NONE);
		GUI.highlight(body);
		body.setSpacing(0);
	}

	/**
	 * Every instance of this anonymous task compares equal to the others and shares one hash code.
	 * Widgets are touched only in updateGUI, after runTask has filled the counters.
	 */
	public void refresh(final LotWizardNew wizard) {
		new AsyncTask() {
			
			private int nbrCategories = 0;
			private int nbrMatches = 0;
			private int nbrSlots = 0;
			private int nbrTeams = 0;
			private int nbrRealTeams = 0;

			@Override
			protected void updateGUI() {
				// The composite may be disposed while the task runs, so the update is skipped
				// rather than touching dead widgets.
				if (isDisposed())
					return;

				setExpanded(nbrCategories > 0);
				setHeaderText(common.T.T("Kämpande klasser (X klass(er):X)", nbrCategories));
				nbrMatchesLabel.setText("" + nbrMatches);
				// For example, 12 slots for 10 registered teams shows "12" and then the translated
				// text carrying 10. When the two totals match, only the number is shown.
				if (nbrSlots != nbrRealTeams) {
					nbrSlotsLabel.setText(""
							+ nbrSlots
							+ " "
							+ common.T.T("(X (anmält lag|anmälda lag):X)", nbrRealTeams));
				} else {
					nbrSlotsLabel.setText("" + nbrSlots);
				}
			}

			@Override
			protected void runTask() {
				
				List<LocalCategory> categories = wizard.getNoResultsCategories();
				nbrCategories = categories.size();
				for (Category c : wizard.getNoResultsCategories()) {
					nbrTeams += wizard.getTeamCount(c);
					nbrRealTeams += wizard.getRealTeamCount(c);
					// Split case: each group size returned by getDivisions adds its size and its
					// own match count. In the single-group case, a category with 10 slots adds 10
					// slots and getConferenceMatchCount(10, matchLimit) matches.
					if (wizard.getAdvancedNoResults() && wizard.getUseMultipleGroups(c)) {
						for (int size : LotUtil.getDivisions(wizard
								.getTeamCount(c), wizard.getConferenceSizes(c),
								wizard.getUseExtraConference(c))) {
							nbrMatches += LotUtil.getConferenceMatchCount(size,
									wizard.getMatchLimit(c));
							nbrSlots += size;
						}
					} else {
						nbrMatches += LotUtil.getConferenceMatchCount(wizard
								.getTeamCount(c), wizard.getMatchLimit(c));
						nbrSlots += wizard.getTeamCount(c);
					}
				}
			}

			@Override
			public boolean equals(Object obj) {
				return obj.getClass().equals(getClass());
			}

			@Override
			public int hashCode() {
				return 11;
			}
		}.start();
	}

}
