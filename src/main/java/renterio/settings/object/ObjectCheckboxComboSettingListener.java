/*
 * Binds a CheckboxCombo's checked items to a collection-valued field of the selected templates.
 * The controller reads the collection to set the checks and writes back the checked set. All work
 * goes through the CheckboxCombo given at construction, not through the Combo passed to each
 * method.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;

import renterio.CheckboxCombo;
import renterio.settings.ITemplate;

public class ObjectCheckboxComboSettingListener <S extends ITemplate, V> implements IObjectSettingListener<S, Collection<? extends V>, Combo> {
	
	/**
	 * The widget actually read and updated; the Combo arguments of the interface methods are not
	 * used.
	 */
	private CheckboxCombo combo;
	private Supplier<? extends Collection<? extends V>> defaultSelection = Suppliers.ofInstance(new ArrayList<>());
	private IObjectController<? super S, ? super Collection<? extends V>> controller;

	public ObjectCheckboxComboSettingListener(CheckboxCombo combo, List<V> defaultSelection, IObjectController<? super S, ? super Collection<? extends V>> controller) {
		this.combo = combo;
		this.defaultSelection = Suppliers.ofInstance(defaultSelection);
		this.controller = controller;
	}
	
	/**
	 * Arrays.asList gives a fixed-size list backed by the varargs array.
	 */
	public ObjectCheckboxComboSettingListener(CheckboxCombo combo, IObjectController<? super S, ? super Collection<? extends V>> controller, V ... defaultSelection) {
		this.combo = combo;
		this.defaultSelection = Suppliers.ofInstance(Arrays.asList(defaultSelection));
		this.controller = controller;
	}
	

	/**
	 * Leaves the controller unset, so setController must be called before the controller-backed
	 * methods.
	 */
	public ObjectCheckboxComboSettingListener(CheckboxCombo combo) {
		this.combo = combo;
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
	public void templateChanged(Collection<? extends S> object, String fieldName, Combo control) {
		// A null read checks the default items and fires SWT.Selection on the combo's control so
		// its listeners react. A non-null read only sets the checks, with no event.
		Collection<?> list = controller.getObjectValue(object, fieldName, defaultSelection.get());
		//update combo
		if (list == null && defaultSelection != null) {
			//set combo to default
			combo.setCheckedElements(defaultSelection.get().toArray());
			combo.getControl().notifyListeners(SWT.Selection, new Event());
		} else {
			combo.setCheckedElements(list.toArray());
		}
	}
	
	@Override
	public void init(Combo control) {
		// Starts the combo with the default items checked.
		combo.setCheckedElements(defaultSelection.get().toArray());
	}
	
	@Override
	public Collection<V> getValue(Combo control) {
		// Collects into a HashSet, so order is lost and each item counts once.
		Collection<V> checked = new HashSet<>();
		for (Object c : combo.getCheckedElements()) {
			checked.add((V)c);
		}
		return checked;
	}

	@Override
	public <T extends S> Map<T, Collection<? extends V>> updateValue(Collection<T> object, String fieldName, Combo control) {
		return controller.setObjectValue(object, fieldName, getValue(control), defaultSelection.get());
	}

}
