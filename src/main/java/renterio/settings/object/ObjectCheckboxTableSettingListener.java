/*
 * Binds a CheckboxTableViewer's checked rows to a collection-valued field of the selected
 * templates. The constructors wrap the viewer's content provider, so the values being checked
 * always appear as rows. templateChanged and init first store the values in currentSelection,
 * refresh, and only then check them. getValue returns the checked rows as a set for the controller
 * to write.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;

import renterio.settings.ITemplate;

public class ObjectCheckboxTableSettingListener<S extends ITemplate, V> implements IObjectSettingListener<S, Collection<? extends V>, Table> {

	private CheckboxTableViewer table;
	private Supplier<? extends Collection<? extends V>> defaultSelection = Suppliers.ofInstance(new ArrayList<>());
	private IObjectController<? super S, ? super Collection<? extends V>> controller;
	/**
	 * Values that must appear as rows even when the wrapped provider does not list them; it is
	 * read by the wrapping provider on each refresh.
	 */
	private Collection<?> currentSelection;

	public ObjectCheckboxTableSettingListener(CheckboxTableViewer table, Collection<V> defaultSelection, IObjectController<? super S, ? super Collection<? extends V>> controller) {
		this.table = table;
		this.defaultSelection = Suppliers.ofInstance(defaultSelection);
		this.controller = controller;
		setContentProvider();
	}
	
	public ObjectCheckboxTableSettingListener(CheckboxTableViewer table, IObjectController<? super S, ? super Collection<? extends V>> controller, V ... defaultSelection) {
		this.table = table;
		this.defaultSelection = Suppliers.ofInstance(Arrays.asList(defaultSelection));
		this.controller = controller;
		setContentProvider();
	}
	
	//add current selected items to the list, before the checked are set.
	@SuppressWarnings("unchecked")
	private void setContentProvider() {
		// The viewer's content provider must already be set, since it is captured here and
		// receives every call. getElements adds currentSelection after the original elements and
		// drops repeats in order: input [a, b] with selection [c, a] gives rows [a, b, c].
		IStructuredContentProvider cp = (IStructuredContentProvider) table.getContentProvider();
		table.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void inputChanged (Viewer viewer, Object oldInput, Object newInput) {
				cp.inputChanged(viewer, oldInput, newInput);
			}
			
			@Override
			public void dispose () {
				cp.dispose();
			}
			
			@Override
			public Object[] getElements (Object inputElement) {
				Object[] elements = cp.getElements(inputElement);
				Set<Object> set = new LinkedHashSet<>(Arrays.asList(elements));
				if (currentSelection != null) {
					set.addAll(currentSelection);					
				}
				return set.toArray();
			}
		});
		
	}

	public ObjectCheckboxTableSettingListener(CheckboxTableViewer table) {
		this.table = table;
		setContentProvider();
	}

	@Override
	public void setController(IObjectController<? super S, ? super Collection<? extends V>> controller) {
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Collection<? extends V>> defaultValue) {
		this.defaultSelection = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> object, String fieldName) {
		return controller.allowEdit(object, fieldName, defaultSelection.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> object, String fieldName, Table control) {
		// A null read checks the default values and fires SWT.Selection on the table so listeners
		// react. A non-null read checks the read values, with no event.
		Collection<?> selection = controller.getObjectValue(object, fieldName, defaultSelection.get());
		// update table
		if (selection == null) {
			currentSelection = defaultSelection.get();
			// Refreshing before setCheckedElements lets the wrapping provider add the default
			// values as rows, so they can be checked.
			table.refresh();
			table.setCheckedElements(defaultSelection.get().toArray());
			table.getTable().notifyListeners(SWT.Selection, new Event());
		} else {
			currentSelection = selection;
			table.refresh();
			table.setCheckedElements(selection.toArray());
		}
	}

	@Override
	public void init(Table control) {
		// Same refresh-then-check order as templateChanged, but with the default values and no
		// selection event.
		currentSelection = defaultSelection.get();
		table.refresh();
		table.setCheckedElements(defaultSelection.get().toArray());
	}

	@Override
	public Collection<? extends V> getValue(Table control) {
		// Collects into a HashSet, so order is lost and each value counts once.
		Set<V> checked = new HashSet<>();
		for (Object c : table.getCheckedElements()) {
			checked.add((V) c);
		}
		return checked;
	}

	@Override
	public <T extends S> Map<T, Collection<? extends V>> updateValue(Collection<T> object, String fieldName, Table control) {
		return controller.setObjectValue(object, fieldName, getValue(control), defaultSelection.get());
	}
}
