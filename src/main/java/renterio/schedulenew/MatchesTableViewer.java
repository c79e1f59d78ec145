package renterio.schedulenew;

import common.T;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.schedulenew.markings.MarkingFactory;

/**
 * A TableViewer which displays matches in a table.
 */

public class MatchesTableViewer extends TableViewer {
	
	/**
	 * The Marking factory
	 */
	protected MarkingFactory markingFactory;
	
	/**
	 * The Title of this timetable.
	 */
	private String title = T.T("MatchTabell");

	/**
	 * True while a refresh is running. Editor commits and cancels are ignored during that time, so
	 * a refresh does not apply or discard an open cell edit.
	 */
	private boolean refreshing;

	/**
	 * Creates a new Control
	 * @param parent SWT-parent object.
	 * @param style SWT-constants.
	 */
	public MatchesTableViewer(Composite parent, int style) {
		// FULL_SELECTION is always added to whatever style the caller passes.
		super(parent, style | SWT.FULL_SELECTION);
		markingFactory = new MarkingFactory(this);		
	}

	/**
	 * Returns the MarkingFactory for this viewer
	 * @return Marking Factory.
	 */
	public MarkingFactory getMarkingFactory() { return markingFactory; }
	
	/**
	 * @return Title of TimeTable.
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Sets the timetable title.
	 * 
	 * @param title New timetable title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	@Override protected void internalRefresh(Object element, boolean updateLabels) {
		refreshing=true;
		super.internalRefresh(element, updateLabels);
		refreshing=false;
	}
	
	/**
	 * Skipped during a refresh, see refreshing.
	 */
	@Override public void applyEditorValue() {
		if (!refreshing) super.applyEditorValue();
	}
	
	@Override public void cancelEditing() {
		if (!refreshing) super.cancelEditing();
	}
	
	/**
	 * Sets the same guard as internalRefresh, for refreshes of a single element.
	 */
	@Override public void refresh(Object element) {
		refreshing=true;
		super.refresh(element);
		refreshing=false;
	}



}
