/*
 * Binds a RestText widget to an integer setting on RuleTemplateTemplate objects through an object
 * controller, with a default of 1 unless another is given. init shows the default before any
 * template is loaded. templateChanged shows the controller's value, or the default when that value
 * is null. getValue and updateValue read the widget's current integer.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.Map;

import renterio.RestText;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;

public class ObjectRestTextSettingListener implements IObjectSettingListener<RuleTemplateTemplate, Integer, RestText>
{
	/**
	 * Starts at 1, so a listener built with the no-argument constructor shows 1 after init.
	 */
	private Supplier<? extends Integer> defaultInteger = Suppliers.ofInstance(1);
	private IObjectController< ? super RuleTemplateTemplate, ? super Integer> controller;


	public ObjectRestTextSettingListener(Integer defaultInteger, IObjectController< ? super RuleTemplateTemplate, ? super Integer> controller)
	{
		this.defaultInteger = Suppliers.ofInstance(defaultInteger);
		this.controller = controller;
	}

	/**
	 * Leaves the controller null, so setController must be called before allowEdit,
	 * templateChanged or updateValue.
	 */
	public ObjectRestTextSettingListener() { }

	@Override
	public void setController(IObjectController< ? super RuleTemplateTemplate, ? super Integer> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Integer> defaultValue)
	{
		this.defaultInteger = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends RuleTemplateTemplate> template, String name)
	{
		return controller.allowEdit(template,name,defaultInteger.get());
	}

	@Override
	public void templateChanged(Collection<? extends RuleTemplateTemplate> template, String name, RestText control)
	{
		// The value is held as an Object and cast to Integer only when it differs from the
		// widget's number, so setRest runs only on a real change.
		Object value = controller.getObjectValue(template, name, defaultInteger.get());
		if (value == null)
			control.setRest(defaultInteger.get());
		else if (!Util.equals(control.getRest(), value))
			control.setRest((Integer)value);
	}

	@Override
	public void init(RestText control) { control.setRest(defaultInteger.get()); }

	@Override
	public Integer getValue(RestText control) { return control.getRest(); }

	@Override
	public <T extends RuleTemplateTemplate> Map<T, Integer> updateValue(Collection<T> object, String name, RestText control)
	{
		return controller.setObjectValue(object, name, control.getRest(),defaultInteger.get());
	}
}
