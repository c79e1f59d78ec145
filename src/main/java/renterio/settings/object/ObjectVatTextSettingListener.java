/*
 * Binds a Price field of one or more templates to a VatText control, which reads and writes Price
 * objects directly, so no text conversion happens here. templateChanged copies the controller's
 * shared value into the control, while updateValue sends the control's current price back through
 * the controller to every object. The controller must be set before those calls.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.Map;

import modules.regman.impl.economy.Price;

import renterio.VatText;
import renterio.settings.ITemplate;

public class ObjectVatTextSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Price, VatText>
{
	/**
	 * Default price built once from zero arguments; replaced by the full constructor or
	 * setDefaultValue.
	 */
	private Supplier<? extends Price> defaultPrice = Suppliers.ofInstance(new Price(0.0, 0.0, 0));
	private IObjectController<? super S, ? super Price> controller;
	
	public ObjectVatTextSettingListener(Price defaultPrice, IObjectController<? super S, ? super Price> controller)
	{
		this.defaultPrice = Suppliers.ofInstance(defaultPrice);
		this.controller = controller;
	}
	
	public ObjectVatTextSettingListener()
	{
		
	}
	
	@Override
	public void setController(IObjectController<? super S, ? super Price> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Price> defaultValue)
	{
		this.defaultPrice = defaultValue;
	}
	
	@Override
	public boolean allowEdit(Collection<? extends S> template, String fieldName)
	{
		return controller.allowEdit(template, fieldName, defaultPrice.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> t, String fieldName, VatText control)
	{
		// The value arrives as Object and is cast to Price below, so the controller must return a
		// Price for this field.
		Object value = controller.getObjectValue(t, fieldName, defaultPrice.get());
		if(value==null)
			control.setPrice(defaultPrice.get());
		else if(!Util.equals(control.getPrice(), value))
			control.setPrice((Price)value);
	}

	@Override
	public void init(VatText textBox)
	{
		textBox.setPrice(defaultPrice.get());
	}

	@Override
	public Price getValue(VatText control)
	{
		return control.getPrice();
	}
	

	@Override
	public <T extends S> Map<T, Price> updateValue(Collection<T> object, String fieldName, VatText c) 
	{
		// The price is read from the control at call time and passed on together with the default.
		return controller.setObjectValue(object, fieldName, c.getPrice(), defaultPrice.get());
	}
}
