/*
 * Binds an integer field of one or more templates to an SWT Text box, with reads, writes and edit
 * checks delegated to an IObjectController. templateChanged pulls the shared value and writes it
 * into the box only when the displayed text differs; updateValue parses the box with Util.toInt
 * and pushes the result to every object. setController or the two-argument constructor must run
 * before the other methods, which dereference the controller.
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

public class ObjectTextIntSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Integer, Text>
{
	/**
	 * The "0.##" pattern has no effect on whole numbers beyond plain printing, so 42 shows as "42"
	 * and no decimals ever appear for an Integer.
	 */
	private static DecimalFormat format = new DecimalFormat("0.##");
	/**
	 * Zero is the default when neither the full constructor nor setDefaultValue supplies one.
	 */
	private Supplier<? extends Integer> defaultValue = Suppliers.ofInstance(0);
	private IObjectController<? super S, ? super Integer> controller;
	
	public ObjectTextIntSettingListener(Integer defaultValue, IObjectController<? super S, ? super Integer> controller)
	{
		this.defaultValue = Suppliers.ofInstance(defaultValue);
		this.controller = controller;
	}
	
	public ObjectTextIntSettingListener()
	{
		
	}
	
	@Override
	public void setController(IObjectController<? super S, ? super Integer> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Integer> defaultValue)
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
		Integer value = controller.getObjectValue(t, fieldName, defaultValue.get());
		// A null value means the field has no shared value, so the box falls back to the formatted
		// default.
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
	public Integer getValue(Text control) 
	{
		return Util.toInt(control.getText());
	}
	

	@Override
	public <T extends S> Map<T, Integer> updateValue(Collection<T> object, String fieldName, Text c) 
	{
		// The box text is parsed anew here rather than cached, so the stored value always matches
		// what is currently typed.
		Integer value = getValue(c);
		return controller.setObjectValue(object, fieldName, value, defaultValue.get());
	}
}
