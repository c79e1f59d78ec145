/*
 * A read-only SWT combo that acts as a JFace StructuredViewer, with a checkbox table as its real
 * list inside a tip composite that createTip builds from the ToolTipManager callback. Until
 * createTip runs, table is null and the checked elements, check listeners, extra filters and hide
 * filters are kept in local lists, which createTip then replays onto the table. The combo holds a
 * single item: the label provider's text for the whole list of checked elements, or the none or
 * disabled text, rebuilt by refreshComboText after each change. The "all", "none", extra-filter
 * and hide-filter links wrap their bulk changes in setUpdating so the text is rebuilt once, and
 * send each row through handleSelection so table and combo selection events fire.
 */
package renterio;

import com.google.common.base.Predicate;

import common.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.async.AsyncFilter;
import renterio.util.GUI;

/**
 * The StructuredViewer selection is the set of checked elements, and ICheckable calls go to the
 * table once it exists and to checkedElements before that.
 */
public class CheckboxCombo extends StructuredViewer implements ICheckable {

	private Combo combo;
	private ICheckStateListener listener;
	/**
	 * Shown when the label provider returns an empty string for the checked list.
	 */
	private String noneText = T.T("Inga");
	/**
	 * Shown only while the combo is disabled and this is non-null, and it takes precedence over
	 * the none text.
	 */
	private String disabledText = null;
	/**
	 * While true, refreshComboText does nothing; setUpdating(false) clears it and refreshes once.
	 */
	private boolean updating;
	/**
	 * Only one listener is held; addModifyListener replaces any earlier one.
	 */
	private ModifyListener modifyListener;
	private ToolTipManager ttm;
	private CheckboxTableViewer table;
	private ColumnGrid extraFilters;
	private FormData extraData;
	private RowGrid mainFilters;
	private FormData filterData;
	private FormData tableData;
	private List<ExtraFilter> extraFilterList = new ArrayList();
	/**
	 * Serves as the checked set while table is null, and createTip copies it into the table; after
	 * that the table is the source of truth.
	 */
	private List checkedElements = new ArrayList();
	private List<ICheckStateListener> checkStateListeners = new ArrayList();
	private List<HideFilterTemplate> hideFilterList = new ArrayList<>();
	/**
	 * Maps each filter passed to addFilter(ViewerFilter) to its AsyncFilter wrapper, so
	 * removeFilter can be given the original and still remove the wrapper.
	 */
	private Map<ViewerFilter, ViewerFilter> asyncFilters = new HashMap<>();
	
	public CheckboxCombo(Composite parent, int style) {
		// READ_ONLY is always added, so the shown text comes only from the single item that
		// refreshComboText writes.
		combo = new Combo(parent, style | SWT.READ_ONLY);
		combo.setVisibleItemCount(0);

		ttm = new ToolTipManager(combo, GUI.isWindows() ? 3 : 26, 0, false, true);
		// The tip and everything in it (table, extraFilters, mainFilters and the FormData fields)
		// is created only from this callback, so every member must handle those fields still being
		// null.
		ttm.beforeFirstShow(new Runnable() {
			@Override
			public void run() {
				CheckboxCombo.this.combo.setVisibleItemCount(0);
				createTip();
			}
		});
	}

	private void createTip() {
		Composite tip = ttm.createTip(Composite.class, 0);

		tip.setLayout(new FormLayout());

		tip.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				// Chooses between two layouts. Side by side: the tip must be at least 250 px wide
				// and hold table width plus the wider filter row plus 10, e.g. table 200, filters
				// 150, tip 400 gives 360 ≤ 400. Otherwise the layout is stacked.
				int tableWidth = table.getTable().computeSize(-1, -1).x;
				Point extraSize = extraFilters.computeSize(-1, -1);
				Point filterSize = mainFilters.computeSize(-1, -1);
				boolean tableIsTooWide = tableWidth + Math.max(filterSize.x, extraSize.x) + 10 > ((Composite) e.widget).getBounds().width;
				// Side-by-side case: the table fills the whole tip, and both filter rows are
				// pinned 30 px from the right edge over it, with the extra row under the main row.
				if (((Composite) e.widget).getBounds().width >= 250 && !tableIsTooWide) {
					tableData.top = new FormAttachment(0, 0);
					tableData.bottom = new FormAttachment(100, 0);
					filterData.right = new FormAttachment(100, -30);
					extraData.right = new FormAttachment(100, -30);
					extraData.top = new FormAttachment(mainFilters, 2);
					extraData.bottom = null;
				} else {
					// With no extra links, the extra row is detached and given zero size so the
					// table can reach the bottom of the tip.
					if (extraFilters.getChildren().length == 0) {
						extraSize = new Point(0, 0);
						extraData.right = null;
						extraData.top = null;
						extraData.bottom = null;
					} else {
						// FormAttachment(50, w/2) puts the right edge at half the width plus half
						// the row width, which centers a row of natural width w; e.g. tip 300, row
						// 120 gives a right edge at 210 and a left at 90.
						extraData.right = new FormAttachment(50, extraSize.x / 2);
						extraData.top = new FormAttachment(table.getControl(), 2);
						extraSize.y += 4;
					}
					filterData.right = new FormAttachment(50, filterSize.x / 2);
					// The table stops above the extra row's height, which includes the 4 px added
					// for the 2 px gap under the table.
					tableData.bottom = new FormAttachment(100, -extraSize.y);
					tableData.top = new FormAttachment(0, GUI.isWindows() ? 24 : 26);
				}
			}

			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
		
		mainFilters = new RowGrid(tip, 0);
		mainFilters.removeMargins();
		mainFilters.setPack(false);
		((GridLayout) mainFilters.getLayout()).marginLeft = 6;
		((GridLayout) mainFilters.getLayout()).marginRight = 6;
		mainFilters.setSpacing(1);

		mainFilters.createControl(CLabel.class, 0, false).setText(T.T("Snabbval:"));
		Hyperlink allLink = mainFilters.createControl(Hyperlink.class, 0, false);
		GUI.makeLinky(allLink);
		allLink.setText(T.T("Alla"));
		((GridData) allLink.getLayoutData()).verticalIndent = 2;
		// Checks every row the table currently shows (the loop stops at the first null element).
		// Each row goes through handleSelection with multi true, except the last, so the final
		// event carries a plain stateMask.
		allLink.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				setUpdating(true);
				for (int i = 0; table.getElementAt(i) != null; i++) {
					Object element = table.getElementAt(i);
					table.setChecked(element, true);
					TableItem item = table.getTable().getItem(i);
					handleSelection(e, item, element, table.getElementAt(i + 1) != null);
				}
				table.getControl().setFocus();
				setUpdating(false);
			}
		});
		// Keyboard focus is sent on to the table so the link does not keep it.
		allLink.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				table.getControl().setFocus();
			}
		});
		mainFilters.createControl(CLabel.class, 0, false).setText("/");
		Hyperlink noneLink = mainFilters.createControl(Hyperlink.class, 0, false);
		((GridData) noneLink.getLayoutData()).verticalIndent = 2;
		GUI.makeLinky(noneLink);
		noneLink.setText(T.T("Ingen"));
		// Same as the "all" link, but unchecks each shown row.
		noneLink.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				setUpdating(true);
				for (int i = 0; table.getElementAt(i) != null; i++) {
					Object element = table.getElementAt(i);
					table.setChecked(element, false);
					/*
					 * We need to fire an event here to make sure the table 
					 * selection updates. If we don't, it is not possible to 
					 * attach simple selection-based operations to the 
					 * checkbox combo. 
					 */ 
					TableItem item = table.getTable().getItem(i);
					handleSelection(e, item, element, table.getElementAt(i + 1) != null);
				}
				table.getControl().setFocus();
				setUpdating(false);
			}
		});
		noneLink.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				table.getControl().setFocus();
			}
		});
		
		// Starting attachments only; the resize listener replaces them whenever the tip changes
		// size.
		filterData = new FormData();
		filterData.right = new FormAttachment(100, -36);
		filterData.top = new FormAttachment(0, 3);
		mainFilters.setLayoutData(filterData);

		extraFilters = new ColumnGrid(tip, 0);
		extraFilters.removeMargins();
		((GridLayout)extraFilters.getLayout()).marginLeft = 6;
		((GridLayout)extraFilters.getLayout()).marginRight = 6;
		extraFilters.setPack(false);
		
		extraData = new FormData();
		extraData.right = new FormAttachment(100, -36);
		extraData.top = new FormAttachment(mainFilters, 2);
		// Height 0 keeps the empty extra row collapsed; adding a link sets it to -1 (SWT.DEFAULT)
		// so the row takes its preferred height.
		extraData.height = 0;
		extraFilters.setLayoutData(extraData);

		GUI.highlight(mainFilters);
		GUI.highlight(tip);
		GUI.highlight(extraFilters);
		
		// The table is created after the filter rows, so the moveAbove calls below are needed to
		// put the rows above it in z-order where they overlap.
		table = CheckboxTableViewer.newCheckList(tip, SWT.BORDER);

		tableData = new FormData();
		tableData.left = new FormAttachment(0, 0);
		tableData.right = new FormAttachment(100, 0);
		tableData.top = new FormAttachment(0, 24);
		tableData.bottom = new FormAttachment(100, 0);
		table.getControl().setLayoutData(tableData);

		// The viewer's own listener rebuilds the combo text after each check change.
		// doAddCheckStateListener keeps it last, so callers' listeners run before the modify
		// listener fires.
		listener = new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent arg0) {
				refreshComboText(false);
			}
		};
		table.addCheckStateListener(listener);

		// Forwards table clicks as Selection events on the combo, so listeners on getControl() see
		// them.
		table.getTable().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				combo.notifyListeners(SWT.Selection, event);
			}
		});

		mainFilters.moveAbove(table.getControl());
		extraFilters.moveAbove(table.getControl());

		// Replays state gathered before the tip existed. Input is set before the checked elements
		// because the table can only check elements it already shows.
		if (getContentProvider() != null) {
			table.setContentProvider(getContentProvider());
		}

		if (getLabelProvider() != null) {
			table.setLabelProvider(getLabelProvider());
		}

		for (ViewerFilter filter : getFilters()) {
			table.addFilter(filter);
		}

		for (ExtraFilter<?> filter : extraFilterList) {
			createExtraFilter(filter);
		}

		for (HideFilterTemplate filter : hideFilterList) {
			addHideFilter(filter);
		}

		for (ICheckStateListener listener : checkStateListeners) {
			doAddCheckStateListener(listener);
		}
		
		if (getInput() != null) {
			table.setInput(getInput());
		}
		
		if (checkedElements != null) {
			table.setCheckedElements(checkedElements.toArray());
		}
	}

	/**
	 * Redraw is off while updating; clearing the flag does one non-internal refresh, which also
	 * notifies the modify listener.
	 */
	private void setUpdating(boolean updating) {
		combo.setRedraw(!updating);
		this.updating = updating;
		if (!updating) {
			refreshComboText(false);
		}
	}

	/**
	 * A labelled predicate behind a link that toggles the checks of the matching rows.
	 */
	public static class ExtraFilter<T> {
		final String label;
		final Predicate<T> p;
		public ExtraFilter(String label, Predicate<T> p) {
			this.label = label;
			this.p = p;
		}
	}
	
	/**
	 * Creates the link at once if the tip exists, otherwise queues it for createTip.
	 */
	public <T> void addFilter(String label, Predicate<T> p) {
		if (extraFilters != null) {
			createExtraFilter(new ExtraFilter<T>(label, p));
		} else {
			extraFilterList.add(new ExtraFilter<T>(label, p));
		}
	}
	
	/**
	 * A click first looks for any shown matching row that is unchecked; if one exists, all
	 * matching rows are checked, otherwise all are unchecked. E.g. A and B checked and C
	 * unchecked, all matching: the click checks C, and a second click unchecks all three.
	 */
	private <T> void createExtraFilter(ExtraFilter<T> filter) {
		Hyperlink filterLink = extraFilters.createControl(Hyperlink.class, 0, false);
		filterLink.setText(filter.label);
		GUI.highlight(filterLink);
		GUI.makeLinky(filterLink);
		GUI.setSmall(filterLink);
		extraData.height = -1;
		
		filterLink.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				boolean foundUnchecked = false;
				for (int i = 0; table.getElementAt(i) != null; i++) {
					Object element = table.getElementAt(i);
					if (filter.p.apply((T) element)) {
						if (!table.getChecked(element)) {
							foundUnchecked = true;
							break;
						}
					}
				}
				setUpdating(true);
				for (int i = 0; table.getElementAt(i) != null; i++) {
					Object element = table.getElementAt(i);
					if (filter.p.apply((T) element)) {
						table.setChecked(element, foundUnchecked);
						TableItem item = table.getTable().getItem(i);
						handleSelection(e, item, element, false);
					}
				}
				table.getControl().setFocus();
				setUpdating(false);
			}
		});
		filterLink.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				table.getControl().setFocus();
			}
		});
	}

	/**
	 * Reuses the incoming event for each row: its item and widget are pointed at the row and its
	 * stateMask set from multi. A SelectionEvent with detail CHECK and the element as data goes to
	 * the table's handleSelect, and then the combo's Selection listeners get the same event.
	 */
	private void handleSelection(Event e, TableItem item, Object element, boolean multi) {
		e.item = item;
		e.widget = e.item;
		if (multi) {
			e.stateMask = 2;
		} else {
			e.stateMask = 0;
		}
		
		SelectionEvent event = new SelectionEvent(e);
		event.detail = SWT.CHECK;
		event.item = e.item;
		event.data = element;
		if (multi) {
			event.stateMask = 2;
		} else {
			event.stateMask = 0;
		}

		table.handleSelect(event);
		combo.notifyListeners(SWT.Selection, e);
	}

	/**
	 * The provider must be an ILabelProvider that accepts a List, since refreshComboText passes it
	 * the whole checked list as one element.
	 */
	private ILabelProvider getTableLabelProvider() {
		if (table != null) {
			return (ILabelProvider) table.getLabelProvider();
		} else {
			return (ILabelProvider) getLabelProvider();
		}
	}

	/**
	 * Always leaves exactly one item and selects it. internal is true only from internalRefresh,
	 * which then skips the modify listener.
	 */
	private void refreshComboText(boolean internal) {
		if (!updating) {
			String string = getTableLabelProvider().getText(getSelectionFromWidget());
			combo.removeAll();
			if (!combo.isEnabled() && disabledText != null) {
				combo.add(disabledText);
			} else if (string.isEmpty()) {
				combo.add(noneText);
			} else {
				combo.add(string);
			}
			combo.select(0);
			if (!internal && modifyListener != null) {
				Event e = new Event();
				e.widget = combo;
				e.display = combo.getDisplay();
				modifyListener.modifyText(new ModifyEvent(e));
			}
		}
	}

	public void setNoneText(String text) {
		noneText = text;
	}
	
	public void setDisabledText(String text) {
		disabledText = text;
	}

	/**
	 * The viewer maps no widgets of its own: item lookups return null, and item updates, reveal
	 * and setSelectionToWidget do nothing, so all per-row work happens in the table.
	 */
	@Override
	protected Widget doFindInputItem(Object input) {
		return null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		return null;
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
	}

	/**
	 * Arrays.asList returns a fixed-size list over the table's array; before the table exists, the
	 * live checkedElements list is returned.
	 */
	@Override
	protected List getSelectionFromWidget() {
		if (table != null) {
			return Arrays.asList(table.getCheckedElements());
		} else {
			return checkedElements;
		}
	}

	@Override
	protected void internalRefresh(Object element) {
		if (table != null) {
			table.refresh(element);
		}
		refreshComboText(true);
	}

	@Override
	public void reveal(Object element) {
	}

	@Override
	protected void setSelectionToWidget(List selection, boolean reveal) {
	}

	@Override
	public Combo getControl() {
		return combo;
	}

	/**
	 * The provider is stored in super as well, so that createTip can hand it to the table later;
	 * setLabelProvider and setSorter follow the same pattern.
	 */
	@Override
	public void setContentProvider(IContentProvider provider) {
		if (table != null) {
			table.setContentProvider(provider);
		}
		super.setContentProvider(provider);
	}

	@Override
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		if (table != null) {
			table.setLabelProvider(labelProvider);
		}
		super.setLabelProvider(labelProvider);
	}

	/**
	 * Because setSelectionToWidget is empty, this does not change which rows are checked.
	 */
	@Override
	public void setSelection(ISelection selection, boolean reveal) {
		super.setSelection(selection, reveal);
	}

	@Override
	public void setSorter(ViewerSorter sorter) {
		if (table != null) {
			table.setSorter(sorter);
		}
		super.setSorter(sorter);
	}

	@Override
	public void addCheckStateListener(ICheckStateListener listener) {
		/*
		 * Until the table has been created, the listeners are kept in a list
		 * and handed to the table when it is created.
		 */
		if (table != null) {
			doAddCheckStateListener(listener);
		} else {
			checkStateListeners.add(listener);
		}
	}

	/*
	 * Make sure our own checkStateListener is always last in the table's listener
	 * list. 
	 */
	private void doAddCheckStateListener(ICheckStateListener listener) {
		// Removing the caller's listener first keeps a repeated add from registering it twice, and
		// re-adding this.listener puts the text refresh after it.
		table.removeCheckStateListener(this.listener);
		table.removeCheckStateListener(listener);
		table.addCheckStateListener(listener);
		table.addCheckStateListener(this.listener);
	}
	
	@Override
	public boolean getChecked(Object element) {
		if (table != null) {
			return table.getChecked(element);
		} else {
			return checkedElements.contains(element);
		}
	}

	public Object[] getCheckedElements() {
		if (table != null) {
			return table.getCheckedElements();
		} else {
			return checkedElements.toArray();
		}
	}

	/**
	 * Before the table exists, checking all means storing the input's filtered children as the
	 * checked set.
	 */
	public void setAllChecked(boolean state) {
		if (table != null) {
			table.setAllChecked(state);
		} else {
			checkedElements = state ? getAllElements() : new ArrayList();
		}
		refreshComboText(false);
	}

	/**
	 * Before the table exists, removing and then re-adding keeps a single copy of the element, and
	 * the queued listeners are told directly because they are not yet on any table. In that case
	 * the result stays false.
	 */
	@Override
	public boolean setChecked(Object element, boolean state) {
		boolean result = false;
		if (table != null) {
			result = table.setChecked(element, state);
		} else {
			checkedElements.remove(element);
			if (state) {
				checkedElements.add(element);
			}
			for (ICheckStateListener listener : checkStateListeners) {
				listener.checkStateChanged(new CheckStateChangedEvent(this, element, state));
			}
		}
		refreshComboText(false);
		return result;
	}

	/**
	 * Replaces the pending set entirely; a null array would fail at Arrays.asList.
	 */
	public void setCheckedElements(Object[] elements) {
		if (table != null) {
			table.setCheckedElements(elements);
		} else {
			checkedElements.clear();
			checkedElements.addAll(Arrays.asList(elements));
		}
		refreshComboText(false);
	}

	/**
	 * The table gets the new input and is refreshed before the combo text is rebuilt from its
	 * checked elements.
	 */
	@Override
	protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
		if (table != null) {
			table.setInput(input);
			table.refresh();
		}
		refreshComboText(false);
	}

	/**
	 * The next refreshComboText replaces this text with its own single item.
	 */
	public void setText(String string) {
		combo.setText(string);
	}

	public void setEnabled(boolean b) {
		combo.setEnabled(b);
	}

	/**
	 * With a table, lists the rows after filtering; before it, the filtered children of the input.
	 * A fresh list is returned, so setAllChecked can store it as its own.
	 */
	public List<Object> getAllElements() {
		if (table != null) {
			List objects = new ArrayList();
			for (int i = 0; i < table.getTable().getItemCount(); i++) {
				objects.add(table.getElementAt(i));
			}
			return objects;
		} else {
			return new ArrayList(Arrays.asList(getFilteredChildren(getInput())));
		}
	}

	public void addFilter(ViewerFilter filter) {
		/* 
		 * The filter is wrapped so that the combo text is refreshed once the
		 * asynchronous filtering has finished and changed something.
		 */
		ViewerFilter original = filter;
		filter = new AsyncFilter(filter) {
			@Override
			public void handleFinish(boolean hasChanged) {
				if (hasChanged)
					refreshComboText(false);
			}
		};
		asyncFilters.put(original, filter);
		super.addFilter(filter);
		if (table != null) {
			table.addFilter(filter);
		}
		refreshComboText(false);
	}
	
	/**
	 * Added unwrapped: it is not recorded in asyncFilters, and the combo text is not refreshed
	 * here.
	 */
	public void addSyncFilter(ViewerFilter filter) {
		super.addFilter(filter);
		if (table != null) {
			table.addFilter(filter);
		}
	}

	@Override
	public void setFilters(ViewerFilter[] filters) {
		super.setFilters(filters);
		if (table != null) {
			table.setFilters(filters);
		}
		refreshComboText(false);
	}

	@Override
	public void removeFilter(ViewerFilter filter) {
		// A filter added through addSyncFilter is not in the map and is removed as given.
		ViewerFilter wrapper = asyncFilters.remove(filter);
		if (wrapper != null) {
			filter = wrapper;
		}
		super.removeFilter(filter);
		if (table != null) {
			table.removeFilter(filter);
		}
		refreshComboText(false);
	}

	@Override
	public void resetFilters() {
		super.resetFilters();
		if (table != null) {
			table.resetFilters();
		}
		refreshComboText(false);
	}

	public boolean isChecked(Object element) {
		if (table != null) {
			return table.getChecked(element);
		} else {
			return checkedElements.contains(element);
		}
	}

	@Override
	public void removeCheckStateListener(ICheckStateListener listener) {
		throw new RuntimeException("Not implemented!");
	}

	public org.eclipse.swt.widgets.Table getTable() {
		return table.getTable();
	}

	/**
	 * Once the tip exists this goes to extraFilters.clear(); before that it empties only the
	 * pending extra filters, not hideFilterList.
	 */
	public void clearExtraFilters() {
		if (extraFilters != null) {
			extraFilters.clear();
		} else {
			extraFilterList.clear();
		}
	}

	public List<Object> getCheckedElementList() {
		return Arrays.asList(getCheckedElements());
	}
	
	/**
	 * When enabled, only elements in the set pass; when disabled, every element passes. The set is
	 * the one from the template.
	 */
	private static class HideFilter extends ViewerFilter {
		private Set<Object> objects;
		private boolean enabled;

		public HideFilter(Set<Object> objects) {
			this.objects = objects;
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return !enabled || objects.contains(element); 
		}
	}

	/*
	 * Why not just a ViewerFilter? Because we might call addHideFilter before table 
	 * has been created.
	 */
	public static class HideFilterTemplate {
		final String labelOff;
		final String labelOn;
		final Set<Object> objects;
		final boolean enabled;
		public HideFilterTemplate(String labelOff, String labelOn, Set<Object> objects, boolean enabled) {
			this.labelOff = labelOff; 
			this.labelOn = labelOn; 
			this.objects = objects; 
			this.enabled = enabled;
		}
	}
	
	/**
	 * Builds the link now if the table exists, otherwise queues the template for createTip.
	 */
	public void addHideFilter(String labelOff, String labelOn, Set<Object> objects, boolean enabled) {
		if (table != null) {
			addHideFilter(new HideFilterTemplate(labelOff, labelOn, objects, enabled));
		} else {
			hideFilterList.add(new HideFilterTemplate(labelOff, labelOn, objects, enabled));
		}
	}
	
	/**
	 * The filter is added only to the table. A click toggles it, relabels and relays out the link,
	 * then unchecks every shown row outside the set before refreshing. Turning it on unchecks rows
	 * about to be hidden; turning it off finds nothing to uncheck, because only set members were
	 * shown, and the refresh then reveals the rest.
	 */
	private void addHideFilter(HideFilterTemplate f) {
		Hyperlink filterLink = extraFilters.createControl(Hyperlink.class, 0, false);
		filterLink.setText(f.enabled ? f.labelOn : f.labelOff);
		GUI.highlight(filterLink);
		GUI.makeLinky(filterLink);
		GUI.setSmall(filterLink);
		extraData.height = -1;

		final HideFilter filter = new HideFilter(f.objects);
		filter.enabled = f.enabled;
		table.addFilter(filter);
		filterLink.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				extraFilters.setRedraw(false);
				filter.enabled = !filter.enabled;
				if (filter.enabled) {
					filterLink.setText(f.labelOn);
				} else {
					filterLink.setText(f.labelOff);
				}
				extraFilters.getParent().layout();
				extraFilters.setRedraw(true);
				setUpdating(true);
				for (int i = 0; table.getElementAt(i) != null; i++) {
					Object element = table.getElementAt(i);
					if (!f.objects.contains(element)) {
						table.setChecked(element, false);
						TableItem item = table.getTable().getItem(i);
						handleSelection(e, item, element, false);
					}
				}
				setUpdating(false);
				table.refresh();
			}
		});
		filterLink.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				table.getControl().setFocus();
			}
		});
	}

	/**
	 * Called with a synthetic ModifyEvent whose widget is the combo on every non-internal text
	 * refresh.
	 */
	public void addModifyListener(ModifyListener modifyListener) {
		this.modifyListener = modifyListener;
	}
}
