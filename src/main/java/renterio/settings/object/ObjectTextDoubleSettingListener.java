/*
 * Binds a double-valued field of one or more templates to an SWT Text box, routing reads, writes
 * and edit checks through an IObjectController. templateChanged asks the controller for the shared
 * value and writes its formatted form into the box; updateValue parses the box and hands the
 * number back to the controller for every object. The controller must be supplied, through the
 * constructor or setController, before any other method runs.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.widgets.Text;

import renterio.settings.ITemplate;

public class ObjectTextDoubleSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Double, Text>
{
	/**
	 * Shared by all instances; "0.##" prints at most two decimals and drops trailing zeros, so 2.5
	 * shows as "2.5", 3.0 as "3" and 1.234 as "1.23".
	 */
	private static DecimalFormat format = new DecimalFormat("0.##");
	/**
	 * Used when the no-argument constructor is chosen and setDefaultValue is never called; the
	 * supplier is queried again on each use.
	 */
	private Supplier<? extends Double> defaultValue = Suppliers.ofInstance(0d);
	private IObjectController<? super S, ? super Double> controller;
	
	public ObjectTextDoubleSettingListener(Double defaultValue, IObjectController<? super S, ? super Double> controller)
	{
		this.defaultValue = Suppliers.ofInstance(defaultValue);
		this.controller = controller;
	}
	
	public ObjectTextDoubleSettingListener()
	{
		
	}
	
	@Override
	public void setController(IObjectController<? super S, ? super Double> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Double> defaultValue)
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
		Double value = controller.getObjectValue(t, fieldName, defaultValue.get());
		// A null from the controller resets the box to the formatted default.
		if(value==null)
			control.setText(format.format(defaultValue.get()));
		else if(!Util.equals(control.getText(), format.format(value)))
			control.setText(format.format(value));
	}

	@Override
	public void init(Text textBox) 
	{
		textBox.setText(format.format(defaultValue.get()));
	}

	@Override
	public Double getValue(Text control) 
	{
		return Util.toDouble(control.getText());
	}
	

	@Override
	public <T extends S> Map<T, Double> updateValue(Collection<T> object, String fieldName, Text c) 
	{
		// The parsed value goes to every object in the collection; the returned map is whatever
		// the controller reports.
		Double value = getValue(c);
		return controller.setObjectValue(object, fieldName, value, defaultValue.get());
	}
}
