/*
 * Builds the overview tab of a league form, with a team name field, a status list and a notes
 * field, the name and notes both registered with the viewer's pwm under Forms.Main. doRefresh
 * empties the status list and starts the shared StatusTask. That task's runTask collects the
 * post's current statuses, and its updateGUI turns each one into a StatusControl.
 */
package renterio.regman.manager.tabs.league;

import java.util.List;

import common.T;

import modules.regman.iface.LeagueForm.LeagueFields;
import modules.regman.impl.forms.club.RegClubFormImpl.RegClubFields;
import modules.regman.wrap.club.LeaguePostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.async.AsyncTask;
import renterio.main.status.Status;
import renterio.main.status.StatusControl;
import renterio.main.status.StatusFactory;
import renterio.providers.content.posts.PostValueText;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.LeagueFormPostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;

public class LeagueFormOverviewTab extends PostViewerTab {
	
	/**
	 * runTask stores the statuses in a field that updateGUI reads, so updateGUI depends on runTask
	 * having run first.
	 */
	private class StatusTask extends AsyncTask {

		private List<Status> statuses;
		
		@Override
		protected void runTask() {
			statuses = StatusFactory.getCurrentStatus((LeaguePostWrapper)post);
		}

		@Override
		protected void updateGUI() {
			// The grid is cleared again before filling, so it holds exactly one control per status
			// from this run.
			statusGrid.clear();
			for (Status s : statuses) {
				StatusControl sc = statusGrid.createControl(StatusControl.class, SWT.None, false);
				sc.setStatus(s);
			}
			// The parent is laid out again so the group resizes to fit the new number of status
			// controls.
			statusGrid.getParent().layout();
		}
		
	}

	/**
	 * One task instance is created with the tab and reused on every refresh.
	 */
	private StatusTask statusTask = new StatusTask();
	private LeagueFormPostViewer viewer;
	private ColumnGrid statusGrid;
	private PostValueText notes;

	public LeagueFormOverviewTab(LeagueFormPostViewer viewer) {
		super(viewer, 0);
		this.viewer = viewer;
		this.setText(T.T("Översikt"));
	}

	@Override
	protected Control createControl(Composite parent) {
		
		ColumnGrid cg = new ColumnGrid(parent, SWT.None);
		cg.setMargin(24);
		cg.setSpacing(24);
		
		ExpandableGroup group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Lagets namn"));
		InputGrid ig = group.createBody(InputGrid.class, SWT.None);

		PostValueText text = ig.createInputControl(T.T("Namn:"), PostValueText.class, SWT.BORDER);
		viewer.formWrapper.pwm.register(Forms.Main, text);
		text.setKey(RegClubFields.Name);
		
		RowGrid rg = cg.createControl(RowGrid.class, SWT.None, true);
		rg.removeMargins();
		
		group = rg.createControl(ExpandableGroup.class, SWT.None, true, 200);
		group.setText(T.T("Status för anmälan"));
		statusGrid = group.createBody(ColumnGrid.class, SWT.None);
		statusGrid.removeMargins();
		
		group = rg.createControl(ExpandableGroup.class, SWT.None, true, 200);
		group.setText(T.T("Anteckningar (hemliga)")); 
		notes = group.createBody(PostValueText.class, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		viewer.formWrapper.pwm.register(Forms.Main, notes);
		notes.setKey(LeagueFields.Notes);
		
		return cg;
	}
	
	@Override
	protected void doRefresh() {
		// Nothing is cleared or loaded until a post has been set.
		if (post == null) return;
		new SyncRunnable<Object>() {
			public Object run() {
				statusGrid.clear();
				return null;
			}
		}.start();
		statusTask.start();
	}

}
