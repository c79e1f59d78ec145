/*
 * Shows a collapsible summary of group-stage figures for the categories returned by
 * getResultsCategories: number of team slots, the group sizes, and the number of matches. The
 * constructor builds the three labels once. Each refresh call starts a background task: runTask
 * sums the wizard's per-category settings, and updateGUI then writes the totals into the labels
 * and the header. The header is expanded only when at least one category is counted.
 */
package renterio.wizard.lotnew;

import common.CountMap;
import common.LotUtil;
import common.Util;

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

public class ConferenceSummaryComposite extends HeaderComposite {

	private CLabel nbrMatchesLabel;
	private CLabel nbrSlotsLabel;
	private CLabel divisionSizesLabel;

	public ConferenceSummaryComposite(Composite parent, int style) {

		// The caller's style is OR-ed with fixed flags before it reaches HeaderComposite, so those
		// flags are always set whatever the caller passes.
		super(parent, style | 0x11);
		setHeaderText(common.T.T("Gruppspel - Tävlande (X klasser)", 0));

		InputGrid body = createBody(InputGrid.class, SWT.NONE);

		nbrSlotsLabel = body.createInputControl(common.T.T("Antal lagplatser:"),
				CLabel.class, SWT.NONE);
		divisionSizesLabel = body.createInputControl(common.T.T("Grupper:"),
				CLabel.class, SWT.NONE);
		nbrMatchesLabel = body.createInputControl(common.T.T("Antal matcher:"),
				CLabel.class, SWT.NONE);
		GUI.highlight(body);
		body.setSpacing(0);
	}

	/**
	 * Work is split across the task: runTask reads the wizard and fills the task's own fields, and
	 * updateGUI only copies those fields into widgets. Every instance of this anonymous task
	 * compares equal to the others and shares one hash code, so tasks from successive refresh
	 * calls are equal to one another.
	 */
	public void refresh(final LotWizardNew wizard) {
		new AsyncTask() {

			// The counters start at zero as int fields and are only ever added to, inside the
			// category loop of runTask.
			private int nbrCategories;
			private int nbrTeams;
			private int nbrRealTeams;
			private int nbrMatches;
			private int nbrSlots;
			private int nbrMatchesOld;
			private int nbrSlotsOld;
			private CountMap<Integer> divisionSizes;
			private CountMap<Integer> divisionSizesOld;

			@Override
			protected void updateGUI() {
				// The composite can be disposed before the task finishes, and SWT throws when a
				// disposed widget is touched, so the update is dropped in that case.
				if (isDisposed())
					return;

				setExpanded(nbrCategories > 0);
				setHeaderText(common.T.T("Gruppspel - Tävlande (X klass(er):X)", nbrCategories));
				// Util.join turns the count map into text, with " och " as the separator before
				// the last item.
				divisionSizesLabel.setText(Util.join(divisionSizes, "", ", ",
						common.T.T(" och ")));
				nbrMatchesLabel.setText("" + nbrMatches);
				// When the slot total differs from the registered total, the registered count is
				// appended. For example, 12 slots for 10 registered teams shows "12" followed by
				// the translated text carrying 10.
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

				List<LocalCategory> categories = wizard
						.getResultsCategories();
				divisionSizes = new CountMap<Integer>();
				divisionSizesOld = new CountMap<Integer>();
				nbrCategories = categories.size();
				// Each group size returned by getDivisions adds itself to nbrSlots and adds
				// getConferenceMatchCount(size, matchLimit) to nbrMatches. For example, sizes [4,
				// 5] add 9 slots.
				for (Category c : wizard.getResultsCategories()) {
					nbrTeams += wizard.getTeamCount(c);
					nbrRealTeams += wizard.getRealTeamCount(c);
					List<Integer> divisions = LotUtil.getDivisions(wizard
							.getTeamCount(c), wizard.getConferenceSizes(c),
							wizard.getUseExtraConference(c));
					// divisionSizes counts how many groups of each size occur across all
					// categories; this map is what the Grupper label shows.
					divisionSizes.increaseAll(divisions);
					for (int size : divisions) {
						nbrMatches += LotUtil.getConferenceMatchCount(size,
								wizard.getMatchLimit(c));
						nbrSlots += size;
					}
					// The same split is repeated from the registered team count, and its results
					// go into the separate "Old" totals.
					divisions = LotUtil.getDivisions(wizard.getRealTeamCount(c),
							wizard.getConferenceSizes(c), wizard
									.getUseExtraConference(c));
					divisionSizesOld.increaseAll(divisions);
					for (int size : divisions) {
						nbrMatchesOld += LotUtil.getConferenceMatchCount(size,
								wizard.getMatchLimit(c));
						nbrSlotsOld += size;
					}
				}
			}

			@Override
			public boolean equals(Object obj) {
				// Equality depends only on the runtime class; no field values are compared.
				return obj.getClass().equals(getClass());
			}

			@Override
			public int hashCode() {
				return 11;
			}
		}.start();
	}
}
