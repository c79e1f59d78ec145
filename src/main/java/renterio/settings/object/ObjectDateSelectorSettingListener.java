/*
 * Binds a DateSelector widget to a named date setting on template objects through an object
 * controller. templateChanged turns the controller's date, or the default when that is null, into
 * a calendar for the widget. getValue and updateValue read the widget's calendar back as a Date.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import renterio.DateSelector;
import renterio.settings.ITemplate;

public class ObjectDateSelectorSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Date, DateSelector>
{
	/**
	 * Suppliers.ofInstance evaluates new Date() once, so the default is the moment the listener
	 * was created, not the moment of each call.
	 */
	private Supplier<? extends Date> defaultValue = Suppliers.ofInstance(new Date());
	private IObjectController< ? super S, ? super Date> controller;

	public ObjectDateSelectorSettingListener(Date defaultValue, IObjectController< ? super S, ? super Date> controller)
	{
		this.defaultValue = Suppliers.ofInstance(defaultValue);
		this.controller = controller;
	}

	public ObjectDateSelectorSettingListener() { }

	@Override
	public void setController(IObjectController< ? super S, ? super Date> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Date> defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> object, String name)
	{
		return controller.allowEdit(object,name,defaultValue.get());
	}

	@Override
	public void templateChanged(Collection< ? extends S> object, String name, DateSelector control)
	{
		Date value = controller.getObjectValue(object, name, defaultValue.get());
		// When the controller has no date, the widget shows the default whenever a default
		// supplier is set, and is otherwise left as it is.
		if (value == null)
		{
			if (defaultValue != null)
				control.setCalendar(Util.createFromDate(defaultValue.get()));
		}
		else control.setCalendar(Util.createFromDate(value));
	}

	@Override
	public void init(DateSelector control) { }

	@Override
	public Date getValue(DateSelector control) { return control.getCalendar().getTime(); }

	@Override
	public <T extends S> Map<T, Date> updateValue(Collection<T> object, String name, DateSelector control)
	{
		return controller.setObjectValue(object, name, control.getCalendar().getTime(),defaultValue.get());
	}
}
