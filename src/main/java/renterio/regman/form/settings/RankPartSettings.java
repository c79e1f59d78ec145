/*
 * Lets a league form choose which earlier editions of the same cup are used to compute a team's
 * previous ranking. A checkbox table shows the cup's editions, filtered to those whose initial
 * stage is a league and which are not the current edition. Checking or unchecking an edition adds
 * it to or removes it from the form's rank edition list. init() binds that list and sets the table
 * input to the current edition's cup, so it must run before any check event.
 */
package renterio.regman.form.settings;

import common.T;

import db.Query;

import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.regman.iface.LeagueForm;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.impl.list.FormEntityList;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;

public class RankPartSettings extends FormPartSettings {

	/**
	 * Takes a single integer, the cup id, through the %d placeholder.
	 */
	private static final Query getEditions = new Query(RankPartSettings.class, 0, "SELECT e.* FROM cm.entityView_editions AS e\n" +
			"\tWHERE\te.cupId = %d\n");

	private FormEntityList<Edition> editions;
	private CheckboxTableViewer cbtv;

	public RankPartSettings(Composite parent, int style) {
		super(parent, style);

		Group g = createControl(Group.class, 0, false);
		g.setText(T.T("Tidigare utgåvor"));
		ColumnGrid cg = g.createBody(ColumnGrid.class, SWT.NONE);

		cbtv = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, false, 200);
		cbtv.setContentProvider(new EntityProvider<Edition>(Edition.class, getEditions));
		cbtv.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object object) {
				Edition edition = (Edition) object;

				// Editions with no initial stage are hidden before getType() is called, which
				// would otherwise throw a NullPointerException.
				if (edition.getInitialStage() == null) {
					return false;
				}

				return	!object.equals(form.sh.getEdition()) &&
							edition.getInitialStage().getType() == Stage.StageType.league;
			}
		});
		cbtv.setLabelProvider(new NameableLabelProvider("<'name'>", cbtv));
		cbtv.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Edition e = (Edition) event.getElement();

				if (event.getChecked()) {
					// The contains check keeps duplicates out of the list when an edition that is
					// already listed is checked again.
					if (!editions.contains(e)) {
						editions.add(e);
					}
				} else {
					editions.remove(e);
				}
			}
		});
	}

	@Override
	public void init() {
		TeamSubFormImpl teamForm = ((LeagueForm) form.getForm()).getTeamSubForm();
		editions = teamForm.getRankEditions();

		cbtv.setInput(form.sh.getEdition().getCup());

		// An empty list clears every check. Otherwise the stored editions are checked, and only
		// those that equal elements shown in the table appear checked.
		if (editions.isEmpty()) {
			cbtv.setAllChecked(false);
		} else {
			cbtv.setCheckedElements(editions.toArray());
		}
	}

	@Override
	public String getLongDescription() {
		return "";
	}

	@Override
	public String getShortDescription() {
		return T.T("Här kan du välja vilka olika tidigare utgåvor " +
				"som skall användas för att beräkna lagets tidigare ranking.\n ");
	}
}
