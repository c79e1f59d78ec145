/*
 * Presents a structured viewer as a read-only text field that counts the checked elements, while
 * the checkable list itself appears only in a tooltip dropdown. Columns, providers, filters, input
 * and check listeners given to this viewer are stored and replayed onto a fresh
 * CheckboxTableViewer each time the tip is about to show. The selected array is shared by the
 * dropdown, the selection methods and the count text. Ticking a box writes back into it and fires
 * a post-selection event from this viewer.
 */
package renterio;

import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import renterio.util.GUI;

public class DropdownCountViewer extends StructuredViewer {
	private CheckboxTableViewer viewer;
	private Object[] selected = {};
	private List<ICheckStateListener> stListeners = new ArrayList<ICheckStateListener>();
	/**
	 * Each entry is {style Integer, header text, width Integer}, as built by createTableColumn and
	 * cast back when a dropdown is built.
	 */
	private List<Object[]> columns = new ArrayList<Object[]>();
	private Text text;
	
	private boolean headerVisible;
	private boolean hasLabelProvider;
	
	public DropdownCountViewer(Composite parent, final int type) {
		this.text = new Text(parent, SWT.BORDER);
		this.text.setEditable(false);
		this.text.setText("0");
		GUI.highlight(text);
		
		ToolTipManager ttm = new ToolTipManager(this.text, 3, 7);
		ttm.setDisposeOnClose(true);
			ttm.setToolTipListener(new ToolTipManager.ToolTipListener() {
				@Override public void tipAboutToShow(ToolTipManager manager) {
					// Create new viewer
					viewer = manager.createTipViewer(CheckboxTableViewer.class, SWT.BORDER);
					aboutToShow(viewer);
					manager.connect(viewer.getControl(), 0, 7);
					manager.connect(viewer.getControl(), 0, 16);
					
					/* Create columns */					
					for (Object[] column : columns) {
						TableColumn c = new TableColumn(viewer.getTable(), (Integer) column[0]);
						c.setText(column[1] + "");
						c.setWidth((Integer) column[2]);
					}

					// Set variables for viewer
					viewer.setContentProvider(getContentProvider());
					if(hasLabelProvider) {
						viewer.setLabelProvider(getLabelProvider());	
					}
					viewer.getTable().setHeaderVisible(headerVisible);					
					for (ViewerFilter filter : getFilters()) {
						viewer.addFilter(filter);
					}
					viewer.setInput(getInput());					
					viewer.refresh();
					
					// Set checked
					for (Object o : selected) {
						viewer.setChecked(o, true);
					}
					
					// Add listeners
					viewer.addCheckStateListener(new ICheckStateListener() {
						@Override public void checkStateChanged(CheckStateChangedEvent event) {
							// Update self and create selection changed event and relay to its listeners
							selected = viewer.getCheckedElements();
							// The count uses the dropdown's checked items, which the copied
							// filters already limit to visible elements.
							DropdownCountViewer.this.text.setText(viewer.getCheckedElements().length + "");
							DropdownCountViewer.this.firePostSelectionChanged(new SelectionChangedEvent(
									DropdownCountViewer.this, 
									new StructuredSelection(viewer.getCheckedElements()))
							);
						}
					});
					// Add listeners from this viewer to the new instance
					for (ICheckStateListener listener : stListeners) {
						viewer.addCheckStateListener(listener);
					}
				}
			});
	}
	
	public int getCount() {
		return Util.toInt(text.getText());
	}
	
	private void handleChange() {
		// Disables the count field when the input has no children left after filtering, e.g. an
		// empty input or one the filters reject entirely. Runs after input, provider, filter and
		// refresh changes.
		this.text.setEnabled(getFilteredChildren(getInput()).length > 0);
	}
	
	public void addModifyListener(ModifyListener listener) {
		this.text.addModifyListener(listener);
	}
	
	@Override protected void inputChanged(Object input, Object oldInput) {
		handleChange();
	}

	protected Widget doFindInputItem(Object object) {
		throw new RuntimeException("Not implemented!");
	}
	protected Widget doFindItem(Object object) {
		throw new RuntimeException("Not implemented!");
	}
	protected void doUpdateItem(Widget widget, Object object, boolean fullMap) {
		throw new RuntimeException("Not implemented!");
	}	

	protected List getSelectionFromWidget() {
		// Returns the stored array unfiltered, even though the count text shows only the filtered
		// number.
		return Arrays.asList(selected);
	}

	protected void internalRefresh(Object object) {
		// The dropdown viewer exists only after the first show and may already be disposed, so it
		// is refreshed only while alive.
		if(viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh(object, true);
		}
		handleChange();
	}
	
	/* Do nothing */
	public void reveal(Object object) {}

	protected void setSelectionToWidget(List selection, boolean reveal) {
		selected = selection.toArray();
		// filter() applies this viewer's filters, so rejected elements stay in selected but are
		// not counted. For example, three checked with one filtered out shows 2.
		text.setText(filter(selected).length + "");
	}
	
	public Control getControl() {
		return this.text;
	}
	
	public void setContentProvider(IContentProvider provider) {
		super.setContentProvider(provider);
		handleChange();
	}
	
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		super.setLabelProvider(labelProvider);
		hasLabelProvider = true;
	}
	
	/**
	 * Invoked before the dropdown is shown. Override to make any configurations
	 * @param viewer	- the viewer that will be shown
	 */
	public void aboutToShow(CheckboxTableViewer viewer) {}
	
	public void createTableColumn(int type, String text, int width) {
		Object[] column = new Object[3];
		column[0] = type;
		column[1] = text;
		column[2] = width;
		this.columns.add(column);
	}
	
	public void setHeadersVisible(boolean show) {
		this.headerVisible = show;
	}
	
	public void addFilter(ViewerFilter filter) {
		super.addFilter(filter);
		handleChange();
	}
	
	public void setChecked(Object... elements) {
		selected = elements;
		text.setText(filter(selected).length + "");
	}
	
	/* Only applies to viewer instance in dropdown */
	public void addCheckStateListener(ICheckStateListener listener) {
		// Stored, then attached to every dropdown viewer created afterwards, after the internal
		// listener that updates the count.
		stListeners.add(listener);
	}
}
