/*
 * Binds an SWT Scale slider to an integer setting through an object controller, with a default of
 * 0 unless another is given. init moves the slider to the default, templateChanged sets it to the
 * controller's value, and updateValue writes the slider's position back.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.widgets.Scale;

import renterio.settings.ITemplate;

public class ObjectScaleSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Integer, Scale>
{
	/**
	 * A listener built with the no-argument constructor has a default of 0.
	 */
	private Supplier<? extends Integer> defaultInteger = Suppliers.ofInstance(0);
	private IObjectController< ? super S, ? super Integer> controller;

	public ObjectScaleSettingListener(Integer defaultInteger, IObjectController< ? super S, ? super Integer> controller)
	{
		this.defaultInteger = Suppliers.ofInstance(defaultInteger);
		this.controller = controller;
	}

	/**
	 * Leaves the controller null until setController is called.
	 */
	public ObjectScaleSettingListener() { }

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
	public void templateChanged(Collection<? extends S> object, String name, Scale control)
	{
		// The controller's Integer is unboxed into setSelection's int argument. The slider is set
		// even when it already shows that value.
		control.setSelection(controller.getObjectValue(object, name,defaultInteger.get()));
	}

	@Override
	public void init(Scale control) { control.setSelection(defaultInteger.get()); }

	/**
	 * Reads the slider position, boxed to an Integer.
	 */
	@Override
	public Integer getValue(Scale control) { return control.getSelection(); }

	@Override
	public <T extends S> Map<T, Integer> updateValue(Collection<T> object, String name, Scale control)
	{
		return controller.setObjectValue(object, name, control.getSelection(),defaultInteger.get());
	}
}
