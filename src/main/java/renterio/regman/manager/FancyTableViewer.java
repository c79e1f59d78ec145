package renterio.regman.manager;

import com.google.common.base.Function;

import common.Runnable1;
import common.sort.ScalePart;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SearchFilterControl;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.filter.MultiFilterViewer;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.label.ColumnTableLabelProvider;
import renterio.regman.manager.column.Column;
import renterio.regman.manager.filters.SearchFilter;

/**
 * A table of posts with a search field above it and a sum row and a toolbar below it. The table
 * is filtered by a MultiFilterViewer (or by its inverse), searched through the columns' texts
 * plus the generated search tags, and sorted by the chosen scale part.
 */
public class FancyTableViewer<T> extends ColumnGrid {

	/**
	 * The buttons under the table. build makes them in the given row.
	 */
	public static abstract class FancyTableViewerToolbarManager {
		public abstract void build(RowGrid row);

		public abstract void refresh();

		public abstract void setEnabled(boolean enabled);
	}

	private TableViewer viewer;
	private ColumnTableLabelProvider labelProvider;
	private FancyTableViewerToolbarManager toolbarManager;
	private SearchFilter searchFilter;
	private List<Runnable1<Integer>> itemCountListeners = new ArrayList<Runnable1<Integer>>();

	private class ScaleSorter extends AsyncSorter {
		private ScalePart<T> part;

		public ScaleSorter(ScalePart<T> part) {
			this.part = part;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Weight getWeight(Object object) {
			// A column chosen in the table header sorts before the chosen scale part.
			if (labelProvider.selectedScalePart != null) {
				return new Weight(labelProvider.selectedScalePart.getComparable(object), part.getComparable((T) object));
			}
			return new Weight(part.getComparable((T) object));
		}
	}

	public FancyTableViewer(Composite parent, int style) {
		super(parent, style);
		removeMargins();
	}

	public void build(FancyTableViewerToolbarManager toolbarManager, MultiFilterViewer filterViewer,
			AsyncContentProvider contentProvider, Function<TableViewer, ColumnTableLabelProvider> labelProviderProvider,
			final Function<Object, String> searchTagGenerator, boolean invert, SelectionHandler sh) {
		this.toolbarManager = toolbarManager;

		SearchFilterControl search = createControl(SearchFilterControl.class, SWT.NONE, false);
		search.removeMargins();

		viewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI) {
			@Override
			protected void internalRefresh(Object element, boolean updateLabels) {
				super.internalRefresh(element, updateLabels);
				fireItemCountChanged(getTable().getItemCount());
			}
		};
		viewer.getTable().setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH));

		searchFilter = new SearchFilter() {
			@Override
			public String getExtraTags(Object element) {
				return searchTagGenerator.apply(element);
			}
		};
		search.setSearchFilter(searchFilter);
		search.addViewer(viewer);

		viewer.setContentProvider(contentProvider);
		labelProvider = labelProviderProvider.apply(viewer);
		labelProvider.setFilterViewer(invert, filterViewer);
		viewer.setLabelProvider(labelProvider);
		viewer.addFilter(invert ? filterViewer.getInvertedViewerFilter() : filterViewer.getViewerFilter());
		// the part's refresh (after a save, an import, the refresh button) reloads the table
		sh.addAnonymousViewer(viewer);

		ScrolledComposite sum = createControl(ScrolledComposite.class, SWT.BORDER, false);
		labelProvider.setSumViewer(sum);

		RowGrid row = createControl(RowGrid.class, SWT.NONE, false);
		row.removeMargins();
		toolbarManager.build(row);
		toolbarManager.setEnabled(false);

		filterViewer.addChangedListener(new MultiFilterViewer.MultiFilterChangedListener() {
			@Override
			public void changed(Object selected, List filters) {
				if (!viewer.getControl().isDisposed()) {
					refresh();
				}
			}
		});
	}

	private void fireItemCountChanged(int count) {
		for (Runnable1<Integer> listener : itemCountListeners) {
			listener.run(count);
		}
		if (labelProvider != null) {
			labelProvider.refreshSum();
		}
	}

	public void addItemCountChangedListener(Runnable1<Integer> listener) {
		itemCountListeners.add(listener);
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.addSelectionChangedListener(listener);
	}

	public ColumnTableLabelProvider getLabelProvider() {
		return labelProvider;
	}

	public void setColumns(List<Column> columns) {
		labelProvider.setColumns(columns);
	}

	public void setDefaultColumns(List<Class<? extends Column<?>>> defaultColumns) {
		labelProvider.setDefaultColumns(defaultColumns);
	}

	public void setScalePart(ScalePart<T> scalePart) {
		viewer.setSorter(new ScaleSorter(scalePart));
	}

	/**
	 * The count is unknown (-1) until the content provider has loaded the new input.
	 */
	public void setInput(Object input) {
		fireItemCountChanged(-1);
		viewer.setInput(input);
		toolbarManager.setEnabled(input != null);
	}

	public void clearItems() {
		setInput(null);
	}

	public void refresh() {
		viewer.refresh();
		toolbarManager.refresh();
	}

	public void refreshToolbar() {
		toolbarManager.refresh();
	}

	/**
	 * The shown elements in table order, after filtering, searching and sorting.
	 */
	@SuppressWarnings("unchecked")
	public List<T> getVisibleItems() {
		List<T> items = new ArrayList<T>();
		for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
			items.add((T) viewer.getElementAt(i));
		}
		return items;
	}

	/**
	 * A null selection clears the table's selection.
	 */
	public void setSelection(ISelection selection) {
		viewer.setSelection(selection == null ? new StructuredSelection() : selection);
	}

	/**
	 * Selects the selected elements again, so the selection listeners show them anew.
	 */
	public void reselect() {
		ISelection selection = viewer.getSelection();
		viewer.setSelection(new StructuredSelection());
		viewer.setSelection(selection);
	}

	public boolean isSearchActive() {
		return searchFilter.isActive();
	}
}
