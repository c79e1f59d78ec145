/*
 * Binds an SWT Spinner to an integer setting through an object controller, with a default of 0
 * unless another is given. init shows the default and templateChanged shows the controller's
 * value. updateValue writes the spinner's current number back and returns the controller's
 * per-object map.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.widgets.Spinner;

import renterio.settings.ITemplate;

public class ObjectSpinnerSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Integer, Spinner>
{
	/**
	 * A listener built with the no-argument constructor has a default of 0.
	 */
	private Supplier<? extends Integer> defaultInteger = Suppliers.ofInstance(0);
	private IObjectController< ? super S, ? super Integer> controller;

	public ObjectSpinnerSettingListener(Integer defaultInteger, IObjectController< ? super S, ? super Integer> controller)
	{
		this.defaultInteger = Suppliers.ofInstance(defaultInteger);
		this.controller = controller;
	}

	/**
	 * Leaves the controller null, so setController must be called before allowEdit,
	 * templateChanged or updateValue.
	 */
	public ObjectSpinnerSettingListener() { }

	@Override
	public void setController(IObjectController< ? super S, ? super Integer> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Integer> defaultValue)
	{
		this.defaultInteger = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> object, String name)
	{
		return controller.allowEdit(object,name,defaultInteger.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> object, String name, Spinner control)
	{
		// The controller is given the default to fall back on, and its result is unboxed into an
		// int.
		int newValue = controller.getObjectValue(object, name,defaultInteger.get());
		// setSelection runs only when the number differs, so a value of 5 with the spinner already
		// at 5 leaves the widget untouched.
		if (newValue != control.getSelection())
			control.setSelection(newValue);
	}

	@Override
	public void init(Spinner control) { control.setSelection(defaultInteger.get()); }

	/**
	 * Reads the spinner's current number, boxed to an Integer.
	 */
	@Override
	public Integer getValue(Spinner control) { return control.getSelection(); }

	@Override
	public <T extends S> Map<T, Integer> updateValue(Collection<T> object, String name, Spinner control)
	{
		return controller.setObjectValue(object, name, control.getSelection(),defaultInteger.get());
	}
}
