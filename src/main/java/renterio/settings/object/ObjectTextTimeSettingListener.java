/*
 * Binds a time field, held as a Long, of one or more templates to an SWT Text box. Values coming
 * from the controller are rendered with Util.formatTime, and the box text goes back through
 * Util.parseTime before updateValue hands it to the controller for every object. The controller
 * has to be set through the constructor or setController first, because allowEdit, templateChanged
 * and updateValue all call it.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.widgets.Text;

import renterio.settings.ITemplate;

/**
 * Formats time as {@link Util#formatTime(long)} and parses with {@link Util#parseTime(String)} .
 */
public class ObjectTextTimeSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Long, Text>
{
	/**
	 * A zero default applies unless the full constructor or setDefaultValue supplies another
	 * supplier.
	 */
	private Supplier<? extends Long> defaultValue = Suppliers.ofInstance(0L);
	private IObjectController<? super S, ? super Long> controller;
	
	public ObjectTextTimeSettingListener(Long defaultValue, IObjectController<? super S, ? super Long> controller)
	{
		this.defaultValue = Suppliers.ofInstance(defaultValue);
		this.controller = controller;
	}
	
	public ObjectTextTimeSettingListener()
	{
		
	}
	
	@Override
	public void setController(IObjectController<? super S, ? super Long> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Long> defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	@Override
	public boolean allowEdit(Collection<? extends S> template, String fieldName)
	{
		return controller.allowEdit(template, fieldName, defaultValue.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> t, String fieldName, Text control) 
	{
		Long value = controller.getObjectValue(t, fieldName, defaultValue.get());
		// With no value from the controller, the box shows the formatted default.
		if (value == null)
		{
			control.setText(Util.formatTime(defaultValue.get()));
		}
		else if (!Util.equals(control.getText(), Util.formatTime(value)))
		{
			control.setText(Util.formatTime(value));
		}
	}

	@Override
	public void init(Text textBox) 
	{
		textBox.setText(Util.formatTime(defaultValue.get()));
	}

	@Override
	public Long getValue(Text control) 
	{
		return Util.parseTime(control.getText());
	}
	

	@Override
	public <T extends S> Map<T, Long> updateValue(Collection<T> object, String fieldName, Text c) 
	{
		// The current text is parsed at call time; whatever Util.parseTime returns is what gets
		// stored.
		Long value = getValue(c);
		return controller.setObjectValue(object, fieldName, value, defaultValue.get());
	}
}
