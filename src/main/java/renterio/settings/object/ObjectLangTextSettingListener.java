/*
 * Binds a multi-language text field to a setting whose value maps each Language to a string, read
 * and written through an object controller. templateChanged shows the controller's map, or the
 * default map when the controller returns null. updateValue sends the field's current map back and
 * returns the controller's per-object result.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;

import renterio.LangTextField;
import renterio.settings.ITemplate;

public class ObjectLangTextSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Map<Language,String>, LangTextField>
{
	/**
	 * Suppliers.ofInstance hands out this one HashMap on every get call, so any change made to the
	 * returned default is seen by later calls.
	 */
	private Supplier<? extends Map<Language,String>> defaultMap = Suppliers.ofInstance(new HashMap<Language,String>());
	private IObjectController< ? super S, ? super Map<Language,String>> controller;

	public ObjectLangTextSettingListener(IObjectController< ? super S, ? super Map<Language,String>> controller)
	{
		this.controller = controller;
	}

	/**
	 * Leaves the controller null, so setController must be called before allowEdit,
	 * templateChanged or updateValue.
	 */
	public ObjectLangTextSettingListener() { }

	@Override
	public void setController(IObjectController< ? super S, ? super Map<Language, String>> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Map<Language, String>> defaultValue)
	{
		this.defaultMap = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> template, String name)
	{
		return controller.allowEdit(template,name,defaultMap.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> template, String name, LangTextField control)
	{
		Map<Language,String> value = controller.getObjectValue(template, name, defaultMap.get());
		// Null means there is no stored value, so the default map is shown. Otherwise setText runs
		// only when the shown map differs, so an unchanged value leaves the field alone.
		if (value == null)
			control.setText(defaultMap.get());
		else if (!Util.equals(control.getText(), value))
			control.setText(value);
	}

	/**
	 * Fills the field with the default map before any template has been loaded.
	 */
	@Override
	public void init(LangTextField control) { control.setText(defaultMap.get()); }

	@Override
	public Map<Language,String> getValue(LangTextField control) { return control.getText(); }

	@Override
	public <T extends S> Map<T, Map<Language,String>> updateValue(Collection<T> object, String name, LangTextField control)
	{
		return controller.setObjectValue(object, name, control.getText(),defaultMap.get());
	}
}
