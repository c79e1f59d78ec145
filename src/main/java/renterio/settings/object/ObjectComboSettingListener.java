/*
 * Binds a JFace combo viewer to a named setting on a collection of template objects, passing
 * values through an object controller together with a default supplier. templateChanged moves the
 * controller's value into the viewer's selection, and updateValue sends the current selection back
 * and returns the controller's per-object map. The controller must be set, by the three-argument
 * constructor or by setController, before allowEdit, templateChanged or updateValue runs.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;

import renterio.settings.ITemplate;
import renterio.util.GUI;

public class ObjectComboSettingListener<S extends ITemplate, V> implements IObjectSettingListener<S,V,Combo>
{
	private ComboViewer combo;
	/**
	 * Starts as a supplier of null, so a listener built with the one-argument constructor has no
	 * default selection until setDefaultValue is called.
	 */
	private Supplier<? extends V> defaultValue = Suppliers.ofInstance(null);
	private IObjectController<? super S, ? super V> controller;

	public ObjectComboSettingListener(ComboViewer combo, V defaultValue, IObjectController<? super S, ? super V> controller)
	{
		this.combo = combo;
		this.defaultValue = Suppliers.ofInstance(defaultValue);
		this.controller = controller;
	}

	/**
	 * Leaves the controller null, so setController must be called before the listener is used.
	 */
	public ObjectComboSettingListener(ComboViewer combo)
	{
		this.combo = combo;
	}

	@Override
	public void setController(IObjectController<? super S, ? super V> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends V> defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> object, String name)
	{
		return controller.allowEdit(object,name,defaultValue.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> object, String name, Combo control)
	{
		V value = controller.getObjectValue(object, name, defaultValue.get());
		// A null from the controller selects the default when there is one, and otherwise clears
		// the selection.
		if (value == null)
		{
			if (defaultValue != null && defaultValue.get() != null)
			{
				combo.setSelection(new StructuredSelection(defaultValue.get()));
				// Firing a Selection event after choosing the default lets listeners on the combo
				// react as if it had been picked; the other branches change the selection without
				// notifying them.
				combo.getControl().notifyListeners(SWT.Selection, new Event());
			}
			else combo.setSelection(new StructuredSelection());
		}
		else if (!ObjectUtils.equals(value, GUI.getFirstElement(combo.getSelection())))
			combo.setSelection(new StructuredSelection(value));
	}

	@Override
	public void init(Combo control)
	{
		// The default is preselected only when one exists; otherwise the combo keeps whatever
		// selection it already has.
		if (defaultValue != null && defaultValue.get() != null)
			combo.setSelection(new StructuredSelection(defaultValue.get()));
	}

	@Override
	public V getValue(Combo control) { return GUI.getSelection(combo); }

	@Override
	public <T extends S> Map<T, V> updateValue(Collection<T> object, String name, Combo control)
	{
		// GUI.getSelection supplies the element to write, and the default is passed along to the
		// controller with it.
		return controller.setObjectValue(object, name, GUI.getSelection(combo),defaultValue.get());
	}
}
