/*
 * Binds one radio button to a setting whose value is the option that this button stands for, held
 * as the default selection. templateChanged checks the button when the controller's value equals
 * that option. updateValue writes the option only while the button is checked; otherwise it
 * returns an empty map and the objects stay as they are.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Button;

import renterio.settings.ITemplate;

public class ObjectRadioSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Object, Button>
{
	/**
	 * Holds the option value this button represents, not its checked state. It starts as Boolean
	 * false.
	 */
	private Supplier<? extends Object> defaultSelection = Suppliers.ofInstance(false);
	private IObjectController<? super S, ? super Object> controller;

	public ObjectRadioSettingListener(Object defaultSelection, IObjectController<? super S, ? super Object> controller)
	{
		this.defaultSelection = Suppliers.ofInstance(defaultSelection);
		this.controller = controller;
	}

	public ObjectRadioSettingListener() { }

	@Override
	public void setController(IObjectController<? super S, ? super Object> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Object> defaultValue)
	{
		this.defaultSelection = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> object, String name)
	{
		return controller.allowEdit(object,name,defaultSelection.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> object, String name, Button control)
	{
		Object value = controller.getObjectValue(object,name,defaultSelection.get());
		// With option "weekly" and controller value "weekly" the button is checked; any other
		// value unchecks it.
		control.setSelection(Util.equals(value,defaultSelection.get()));
	}

	@Override
	public void init(Button control) { }

	/**
	 * Returns the checked state as a Boolean, not the option value that updateValue writes.
	 */
	@Override
	public Object getValue(Button control)
	{
		return control.getSelection();
	}

	@Override
	public <T extends S> Map<T, Object> updateValue(Collection<T> object, String name, Button control)
	{
		// The option is passed both as the value to write and as the default.
		if (control.getSelection())
			return controller.setObjectValue(object, name, defaultSelection.get(),defaultSelection.get());
		else
			return new HashMap<>();
	}
}
