/*
 * Binds a MultiSelector widget to a list-valued setting through an object controller, always
 * passing an empty list as the default. templateChanged loads a copy of the controller's list into
 * the widget, and updateValue sends the widget's list back. setDefaultValue ignores its argument,
 * so the empty-list default cannot be changed.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import renterio.MultiSelector;
import renterio.settings.ITemplate;

public class ObjectMultiSelectorSettingListener<S extends ITemplate> implements IObjectSettingListener<S, List<?>, MultiSelector>
{
	private IObjectController<? super S, ? super List<?>> controller;

	public ObjectMultiSelectorSettingListener(IObjectController<? super S, ? super List<?>> controller)
	{
		this.controller = controller;
	}

	/**
	 * Leaves the controller null until setController is called.
	 */
	public ObjectMultiSelectorSettingListener() { }

	@Override
	public void setController(IObjectController<? super S, ? super List<?>> controller)
	{
		this.controller = controller;
	}

	/**
	 * Ignored, because every controller call here passes Collections.emptyList() instead of a
	 * stored default.
	 */
	@Override
	public void setDefaultValue(Supplier<? extends List<?>> defaultValue) { }

	@Override
	public boolean allowEdit(Collection<? extends S> object, String name)
	{
		return controller.allowEdit(object,name,Collections.emptyList());
	}

	@Override
	public void templateChanged(Collection<? extends S> object, String name, MultiSelector control)
	{
		// The list is copied into a new ArrayList before setInput, so the widget does not hold the
		// list object that the controller returned.
		List<Object> values = controller.getObjectValue(object, name, Collections.emptyList());
		control.setInput(new ArrayList<>(values));
	}

	@Override
	public void init(MultiSelector control) {}

	@Override
	public List<?> getValue(MultiSelector control) { return control.getList(); }

	@Override
	public <T extends S> Map<T, List<?>> updateValue(Collection<T> object, String name, MultiSelector control)
	{
		return controller.setObjectValue(object, name, control.getList(),Collections.emptyList());
	}
}
