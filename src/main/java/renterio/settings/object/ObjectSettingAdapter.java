/*
 * Base class for object setting listeners: setController and setDefaultValue store their arguments
 * in protected fields for subclasses, and init does nothing. Subclasses still supply
 * templateChanged, getValue and updateValue.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;

import java.util.Collection;

import org.eclipse.swt.widgets.Control;

import renterio.settings.ITemplate;

public abstract class ObjectSettingAdapter<S extends ITemplate,V,C extends Control> implements IObjectSettingListener<S,V,C>
{
	protected Supplier<? extends V> defaultValue;
	protected IObjectController<? super S,? super V> controller;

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
		// Editing is allowed only for exactly one object, so empty and multi-object selections are
		// read-only. The controller is not consulted.
		return object.size() == 1;
	}

	@Override
	public void init(C control) { }
}
