/*
 * Lets the user combine a main filter with any number of removable extra filter rows. The main
 * combo lists getFirst() entries, the filter collection, then getLast() entries. Each combo's
 * selection listener updates the shared filter state and notifies MultiFilterChangedListener
 * instances with the main selection and all chosen MultiFilter objects. The two ViewerFilter
 * instances read that state on every call and convert elements through the FilterCollection given
 * to setFilters; refresh then loads that collection into the combos. getSelectedFilters and
 * setSelectedFilters save and restore the whole state as a list whose first item is the main
 * selection.
 */
package renterio.filter;

import common.log.Logga;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.TreeCombo;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ExtraItemProvider;
import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.filters.FilterProvider;
import renterio.regman.manager.filters.InteractiveFilter;

/**
 * Klass som tillåter flera filter att väljas på samma gång, med ett initialt filter som ej kan tas bort.
 */
public abstract class MultiFilterViewer extends ColumnGrid {
	/**
	 * Placeholder first entry of every extra combo; the extra combo listener compares selections
	 * to it by reference and stores null for it.
	 */
	public static final String CHOOSE = common.T.T("(Välj ett filter)");
	protected TreeCombo filterViewer;
	private ImageButton addFilterButton;
	private FilterCollection filters = null;
	/**
	 * Maps each extra combo to its chosen filter, or to null while it shows CHOOSE; null values
	 * are skipped by both viewer filters, getSelectedFilters and getMultiFilters.
	 */
	protected Map<TreeCombo, MultiFilter<?>> extraFilters = new HashMap<>();
	/**
	 * Per-row removal actions, which setSelectedFilters runs to clear all extra rows before
	 * rebuilding them.
	 */
	private Map<TreeCombo, Runnable> extraFiltersRemovers = new HashMap<>();
	/**
	 * Builds one extra row; the add button and setSelectedFilters both use it.
	 */
	private Runnable extraFiltersAdder = null;

	protected ViewerFilter vf;
	protected ViewerFilter inverted_vf;
	protected ViewerFilter vf2;
	/**
	 * Current main selection. It may be a string from getFirst(), getLast() or getDefault(), or an
	 * entry from the filter collection, and it is passed as is to the abstract accept.
	 */
	protected Object filter;
	private List<MultiFilterChangedListener> listeners = new ArrayList<>();

	/**
	 * Composite that is laid out again after rows are added or removed; it starts as the parent
	 * and can be replaced through setMainControlToLayout.
	 */
	private Composite main;

	/**
	 * True while code sets a combo selection, so the selection listeners skip
	 * InteractiveFilter.init() and it runs only for choices the user makes.
	 */
	private boolean setProgrammatically = false;

	public MultiFilterViewer(Composite parent, int style) {
		super(parent, style);

		final MultiFilterViewer columnGrid = this;

		main = parent;
		removeMargins();
		final RowGrid row = createControl(RowGrid.class, 0, false);
		row.removeMargins();

		filterViewer = row.createViewer(TreeCombo.class, 8, true);

		addFilterButton = row.createControl(ImageButton.class, 0, false);
		addFilterButton.setImage("images/silk/plus.png");
		// Stays disabled until the main selection listener enables it.
		addFilterButton.setEnabled(false);
		addFilterButton.setToolTipText(common.T.T("Lägg till ett extra filter"));
		extraFiltersAdder = new Runnable() {
			@Override
			public void run() {
				final RowGrid row = createControl(RowGrid.class, 0, false);
				row.removeMargins();
				final TreeCombo combo = row.createViewer(TreeCombo.class, 8, true);
				FilterProvider fp = new FilterProvider();
				combo.setContentProvider(new ExtraItemProvider((fp)) {
					@Override
					public Object[] getFirst() {
						return new Object[]{CHOOSE};
					}
				});
				combo.setLabelProvider(fp.getLabelProvider());
				combo.setInput(filters);
				Logga.Debug("MFV", "setSelection CHOOSE");
				// Selected before the listener below is attached, so the placeholder produces no
				// change event.
				combo.setSelection(new StructuredSelection(CHOOSE));
				combo.addSelectionChangedListener(new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						Object filter = ((StructuredSelection) event.getSelection()).getFirstElement();
						if (filter == null) {
							return;
						}
						if (filter instanceof InteractiveFilter && !setProgrammatically) {
							((InteractiveFilter) filter).init();
						}
						if (filter == CHOOSE) {
							extraFilters.put(combo, null);
						} else {
							extraFilters.put(combo, (MultiFilter<?>) filter);
						}
						fireChangedListeners();
					}
				});
				// The new row starts with a null entry, so it counts as an extra combo but adds no
				// condition.
				extraFilters.put(combo, null);
				ImageButton button = row.createControl(ImageButton.class, 0, false);
				button.setImage("images/silk/minus.png");
				button.setToolTipText(common.T.T("Ta bort detta filtret"));
				final Runnable remover = new Runnable() {
					@Override
					public void run() {
						// The entry is removed before notifying, so listeners get the list without
						// this row; the row is then disposed and both composites are laid out to
						// close the gap.
						extraFilters.remove(combo);
						fireChangedListeners();
						row.dispose();
						columnGrid.layout();
						main.layout();
					}
				};
				extraFiltersRemovers.put(combo, remover);
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						remover.run();
					}
				});
				columnGrid.layout();
				main.layout();
			}
		};
		addFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				extraFiltersAdder.run();
			}
		});

		final FilterProvider fp = new FilterProvider();
		filterViewer.setContentProvider(new ExtraItemProvider((fp)) {
			@Override
			public Object[] getFirst() {
				return MultiFilterViewer.this.getFirst();
			}

			@Override
			public Object[] getLast() {
				return MultiFilterViewer.this.getLast();
			}
		});
		filterViewer.setLabelProvider(fp.getLabelProvider());
		filterViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				filter = ((StructuredSelection) event.getSelection()).getFirstElement();
				if (filter == null) {
					filter = getDefault();
				}
				if (filter instanceof InteractiveFilter && !setProgrammatically) {
					((InteractiveFilter) filter).init();
				}
				// Each extra combo and the add button end up enabled only when the main selection
				// is not among the getFirst() entries. For example, a getFirst() string disables
				// them, while any entry from the collection enables them.
				if (filter != getAll() && Arrays.asList(getFirst()).contains(filter)) {
					for (TreeCombo combo : extraFilters.keySet()) {
						combo.setEnabled(false);
					}
					addFilterButton.setEnabled(false);
				} else {
					for (TreeCombo combo : extraFilters.keySet()) {
						combo.setEnabled(!Arrays.asList(getFirst()).contains(filter));
					}
					addFilterButton.setEnabled(!Arrays.asList(getFirst()).contains(filter));
				}
				fireChangedListeners();
			}
		});

		// Shows an element only if the abstract accept passes it for the main selection, the main
		// selection itself accepts it when it is a MultiFilter, and every non-null extra filter
		// accepts it. Without a filter collection every element passes.
		vf = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (filters == null) {
					return true;
				}
				// The filters test the converted object, not the raw viewer element.
				Object object = filters.convertElement(element);
				if (filter != null) {
					if (!accept(object, filter, false)) {
						return false;
					}
					if (filter instanceof MultiFilter && !accept((MultiFilter) filter, object)) {
						return false;
					}
				}
				for (MultiFilter<?> filter : extraFilters.values()) {
					if (filter != null && !accept(filter, object)) {
						return false;
					}
				}
				return true;
			}
		};

		// Hides an element when the abstract accept with invert=true rejects it. Otherwise it
		// shows the element only if the main MultiFilter or at least one extra filter rejects it.
		// For example, if the main selection is not a MultiFilter and the only extra filter
		// accepts the element, the element is hidden.
		inverted_vf = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (filters == null) {
					return true;
				}
				Object object = filters.convertElement(element);
				if (filter != null) {
					if (!accept(object, filter, true)) {
						return false;
					}
					if (filter instanceof MultiFilter && !accept((MultiFilter) filter, object)) {
						return true;
					}
				}
				for (MultiFilter<?> filter : extraFilters.values()) {
					if (filter != null && !accept(filter, object)) {
						return true;
					}
				}
				return false;
			}
		};
	}


  /**
   * The unchecked cast lets a filter of any element type be called with the converted object.
   */
  @SuppressWarnings("unchecked")
	private <T> boolean accept(MultiFilter<T> filter, Object object) {
		return filter.accept((T) object);
	}

	public void setDefaultText(String text) {
		filterViewer.setDefaultSelection(text);
	}

	/**
	 * Släpper filtret igenom elementet?
	 */
	protected abstract boolean accept(Object element, Object filter, boolean invert);

	/**
	 * Vilka element ska finnas med i första listan med filter?
	 */
	protected abstract String[] getFirst();


	/**
	 * Vilka element ska finnas med i andra listan med filter?
	 */
	protected abstract String[] getLast();

	/**
	 * Vilket objekt ska vara standard-filter?
	 */
	protected abstract String getDefault();

	protected abstract String getAll();

	public ViewerFilter getViewerFilter() {
		return vf;
	}

	public ViewerFilter getInvertedViewerFilter() {
		return inverted_vf;
	}

	/**
	 * Falls back to getDefault() when nothing is selected. It reloads the collection into the main
	 * and extra combos and reselects the main filter with the programmatic flag set, so no
	 * InteractiveFilter is initialised again.
	 */
	public void refresh() {
		if (filter == null) {
			filter = getDefault();
		}
		filterViewer.setInput(filters);
		setProgrammatically = true;
		filterViewer.setSelection(new StructuredSelection(filter));
		for (TreeCombo combo : extraFilters.keySet()) {
			combo.setInput(filters);
			ViewerHandler.select(combo);
		}
		setProgrammatically = false;
	}

	public void setMainControlToLayout(Composite main) {
		this.main = main;
	}

	public void addChangedListener(MultiFilterChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners get the raw main selection plus only the MultiFilter objects, so a string
	 * selection appears as the first argument but not in the list.
	 */
	private void fireChangedListeners() {
		List<MultiFilter<?>> list = getMultiFilters();
		for (MultiFilterChangedListener listener : listeners) {
			listener.changed(filter, list);
		}
	}

	/**
	 * The main selection always comes first, even when it is null or not a MultiFilter, followed
	 * by the non-null extras; setSelectedFilters reads this same layout.
	 */
	public List<Object> getSelectedFilters() {
		List<Object> list = new ArrayList<>();
		list.add(filter);
		for (MultiFilter<?> f : extraFilters.values()) {
			if (f != null) {
				list.add(f);
			}
		}
		return list;
	}

	public void setFilters(FilterCollection filters) {
		this.filters = filters;
	}

	public FilterCollection getFilters() {
		return filters;
	}

	/**
	 * Expects a non-empty list laid out as getSelectedFilters returns it; an empty list throws
	 * from get(0).
	 */
	public void setSelectedFilters(List<Object> filters) {
		this.filter = filters.get(0);
		Logga.Debug("MFV", "setSelection filter");
		setProgrammatically = true;
		filterViewer.setSelection(new StructuredSelection(filter));
		setProgrammatically = false;
		// Clears every existing extra row before rebuilding, iterating over a copy of the
		// removers.
		for (Runnable r : new HashSet<>(extraFiltersRemovers.values())) {
			r.run();
		}
		// Items from index 1 onwards are extra filters, each rebuilt in its own new row.
		for (int i = 1; i < filters.size(); i++) {
			Object f = filters.get(i);
			extraFiltersAdder.run();
			// Each successful selection replaces the null via the combo's listener, so only the
			// newly added row is still null. Extra combos are set with setProgrammatically, so
			// their init() does not run.
			for (Map.Entry<TreeCombo, MultiFilter<?>> entry : extraFilters.entrySet()) {
				if (entry.getValue() == null) {
					Logga.Debug("MFV", "setSelection f");
					setProgrammatically = true;
					entry.getKey().setSelection(new StructuredSelection(f));
					setProgrammatically = false;
				}
			}
		}
	}

	/**
	 * Unlike getSelectedFilters, this returns only MultiFilter instances; a string main selection
	 * is left out, so the list may be empty.
	 */
	public List<MultiFilter<?>> getMultiFilters() {
		List<MultiFilter<?>> list = new ArrayList<>();
		if (filter instanceof MultiFilter) {
			list.add((MultiFilter<?>) filter);
		}
		for (MultiFilter<?> f : extraFilters.values()) {
			if (f != null) {
				list.add(f);
			}
		}
		return list;
	}

	/**
	 * Notified after every selection change in any combo and after each row removal.
	 */
	public interface MultiFilterChangedListener<T extends MultiFilter<?>> {
		void changed(Object selected, List<T> filters);
	}
}
