/*
 * Binds a string field of one or more templates to an SWT Text box without any conversion. The
 * controller supplies the shared value, which is shown through toString, and the raw box text is
 * written back unchanged to every object by updateValue. A controller must be set before use,
 * since every method except init and getValue calls it.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.widgets.Text;

import renterio.settings.ITemplate;

public class ObjectTextSettingListener<S extends ITemplate> implements IObjectSettingListener<S, String, Text>
{
	/**
	 * Empty text is the default until the full constructor or setDefaultValue replaces it.
	 */
	private Supplier<? extends String> defaultString = Suppliers.ofInstance("");
	private IObjectController<? super S, ? super String> controller;
	
	public ObjectTextSettingListener(String defaultString, IObjectController<? super S, ? super String> controller)
	{
		this.defaultString = Suppliers.ofInstance(defaultString);
		this.controller = controller;
	}
	
	public ObjectTextSettingListener()
	{
		
	}
	
	@Override
	public void setController(IObjectController<? super S, ? super String> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends String> defaultValue)
	{
		this.defaultString = defaultValue;
	}
	
	@Override
	public boolean allowEdit(Collection<? extends S> template, String fieldName)
	{
		return controller.allowEdit(template, fieldName, defaultString.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> t, String fieldName, Text control)
	{
		// Typed as Object, so a value of another type is still displayed via toString.
		Object value = controller.getObjectValue(t, fieldName, defaultString.get());
		if(value==null)
			control.setText(defaultString.get());
		else if(!Util.equals(control.getText(), value.toString()))
			control.setText(value.toString());
	}

	@Override
	public void init(Text textBox)
	{
		textBox.setText(defaultString.get());
	}

	@Override
	public String getValue(Text control)
	{
		return control.getText();
	}
	

	@Override
	public <T extends S> Map<T, String> updateValue(Collection<T> object, String fieldName, Text c) 
	{
		// The text is passed through as typed, so an empty box stores an empty string rather than
		// the default.
		return controller.setObjectValue(object, fieldName, c.getText(), defaultString.get());
	}
}
