/*
 * Standings table for a Conference or BestRankConference, with one row per team from
 * DivisionWrapper.getTeamTable and nine fixed columns. setSelectionHandler installs the label
 * provider that fills the cells. highlight(match) colours the two teams of a match yellow until
 * the input changes. A CacheManager listener refreshes the table when division data is tainted,
 * and it is unregistered when the table is disposed.
 */
package renterio.result;

import common.T;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Taints;

import modules.cup.iface.BestRankConference;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Match;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;

public class ConferenceResultTable extends TableViewer {

	/**
	 * Maps each ConferenceTeamWrapper to the nine columns by index and colours rows from the outer
	 * match field.
	 */
	private class TableLabelProvider extends NameableTableLabelProvider implements IColorProvider {

		public TableLabelProvider(SelectionHandler sh, StructuredViewer viewer) {
			super(viewer, sh, T.T("PLATS"), "<*'baseTeam_simple'*>", T.T("SPELADE"), T.T("VUNNA"),
					T.T("OAVGJORDA"), T.T("FÖRLORADE"), T.T("GJORDA/INSLÄPPTA"), T.T("SKILLNAD"), T.T("POÄNG"));
		}

		@Override
		protected Object getObject(Object object, int column) {
			ConferenceTeamWrapper ctw = (ConferenceTeamWrapper) object;
			switch (column) {
			case 0:
				// Rank followed by a dot, e.g. rank 3 shows as "3.".
				return "" + ctw.getRank() + ".";
			case 1:
				return ctw.getTeam();
			case 2:
				return ctw.get("played");
			case 3:
				return ctw.get("won");
			case 4:
				return ctw.get("tied");
			case 5:
				return ctw.get("lost");
			case 6:
				// Goals for and against joined by one space, e.g. "12" and "5" give "12 5".
				return ctw.goalsWonString() + " " + ctw.goalsLostString();
			case 7:
				return ctw.goalDiffString();
			case 8:
				return ctw.pointsString();
			default:
				return "";
			}
		}

		public Color getBackground(Object object, int column) {
			return getBackground(object);
		}

		public Color getBackground(Object object) {
			// With no match highlighted, null leaves every row in the default background.
			if(match != null) {
				ConferenceTeamWrapper ctw = (ConferenceTeamWrapper) object;
				if(Util.equals(match.getHomeTeam(), ctw.getTeam()) || Util.equals(match.getAwayTeam(), ctw.getTeam()))
					return GUI.SWTColor(GUI.RGB_YELLOW);
			}
			return null;
		}

	}

	/**
	 * Read by the label provider to pick rows to colour; cleared whenever the input changes.
	 */
	private Match match;
	private CacheManagerListener listener;

	public ConferenceResultTable(Composite parent, int style) {
		super(parent, style | SWT.FULL_SELECTION);
		TableColumn col1 = new TableColumn(getTable(), SWT.LEFT);  col1.setText(T.T("Plats")); col1.setWidth(40);
		col1 = new TableColumn(getTable(), SWT.LEFT);  col1.setText(T.T("Lag")); col1.setWidth(170);
		col1 = new TableColumn(getTable(), SWT.CENTER); col1.setText(T.T("Spelade")); col1.setWidth(80);
		col1 = new TableColumn(getTable(), SWT.CENTER); col1.setText(T.T("Vunna")); col1.setWidth(80);
		col1 = new TableColumn(getTable(), SWT.CENTER); col1.setText(T.T("Oavgjorda")); col1.setWidth(80);
		col1 = new TableColumn(getTable(), SWT.CENTER); col1.setText(T.T("Förlorade")); col1.setWidth(80);
		col1 = new TableColumn(getTable(), SWT.CENTER); col1.setText(T.T("+/- Mål")); col1.setWidth(80);
		col1 = new TableColumn(getTable(), SWT.CENTER); col1.setText(T.T("Målskillnad")); col1.setWidth(80);
		col1 = new TableColumn(getTable(), SWT.CENTER); col1.setText(T.T("Poäng")); col1.setWidth(80);
		getTable().setHeaderVisible(true);
		getTable().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Losing focus clears any selection, so a selected row does not stay marked while
				// the user is elsewhere.
				if(!((StructuredSelection) getSelection()).isEmpty()) setSelection(new StructuredSelection());
			}
		});
		setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object input) {
				// Conference and BestRankConference inputs both go through DivisionWrapper; any
				// other input gives an empty table.
				if(input instanceof Conference) {
					Conference conference = (Conference) getInput();
					if(conference == null) return new Object[0];
					DivisionWrapper wrapper = new DivisionWrapper(conference);
					return wrapper.getTeamTable().toArray();
				}
				else if(input instanceof BestRankConference) {
					BestRankConference brc = (BestRankConference) input;
					DivisionWrapper wrapper = new DivisionWrapper(brc);
					return wrapper.getTeamTable().toArray();
				}
				return new Object[0];
			}
			public void dispose() {}
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		});
		listener = new CacheManagerListener() {
			public void handle(CacheKey key) {
				// Refreshes on any division taint, or on a division_id taint whose first id equals
				// the current input's id; with no input, nothing happens.
				if(getInput() != null && (key.taint == Taints.division ||
						(key.taint == Taints.division_id && key.getId(0) == getInput().getId()))) {
					// The refresh is wrapped in an ASyncRunnable rather than called directly
					// inside the cache callback.
					new ASyncRunnable() {
						public void run() {
							ConferenceResultTable.this.refresh();
						}
					};
				}
			}

			public void reset() {}
		};
		CacheManager.me().register(listener, CacheManager.CacheListenerPriorities.external);
		// Unregistering on dispose stops the shared CacheManager from calling back into a disposed
		// table.
		getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				CacheManager.me().unregister(listener);
			}
		});
	}

	/**
	 * Narrows the input to Division; any other input type returns null.
	 */
	public Division getInput() {
		if(super.getInput() instanceof Conference) return ((Conference) super.getInput());
		if(super.getInput() instanceof BestRankConference) return ((BestRankConference) super.getInput());
		return null;
	}

	public void setSelectionHandler(SelectionHandler sh) {
		// Rows cannot be labelled until this is called; each call installs a new provider.
		setLabelProvider(new TableLabelProvider(sh, this));
	}

	public void highlight(Match match) {
		// Stores the match and refreshes so its two teams are recoloured.
		this.match = match;
		refresh();
	}

	protected void inputChanged(Object input, Object oldInput) {
		// Cleared before the superclass handles the new input, so a highlight from the previous
		// conference is not carried over.
		match = null;
		super.inputChanged(input, oldInput);
	}

}
