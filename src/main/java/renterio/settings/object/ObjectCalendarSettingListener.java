/*
 * Binds an SWTDaysCalendar to a Date field of the selected templates through an IObjectController.
 * Dates pass through Util.createFromDate on the way into the control, and come back out through
 * getCalendar().getTime(). A default date is shown whenever the controller reads null.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import renterio.datepicker.days.SWTDaysCalendar;
import renterio.settings.ITemplate;

public class ObjectCalendarSettingListener<S extends ITemplate> implements IObjectSettingListener<S, Date, SWTDaysCalendar> {
	/**
	 * The default date is fixed when the listener is created, because ofInstance keeps that one
	 * Date rather than taking the time on each get.
	 */
	private Supplier<? extends Date> defaultValue = Suppliers.ofInstance(new Date());
	private IObjectController<? super S, ? super Date> controller;
	
	public ObjectCalendarSettingListener(Date defaultValue, IObjectController<? super S, ? super Date> controller) {
		this.defaultValue = Suppliers.ofInstance(defaultValue);
		this.controller = controller;
	}

	public ObjectCalendarSettingListener() {
	}
	
	@Override
	public void setController(IObjectController<? super S, ? super Date> controller) {
		this.controller = controller;
	}
	
	@Override
	public void setDefaultValue(Supplier<? extends Date> defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	@Override
	public boolean allowEdit(Collection<? extends S> object, String fieldName) {
		return controller.allowEdit(object, fieldName, defaultValue.get());
	}
	
	@Override
	public void templateChanged(Collection<? extends S> object, String fieldName, SWTDaysCalendar control) {
		Date value = controller.getObjectValue(object, fieldName, defaultValue.get());
		// A null read, such as from an empty selection, shows the default date instead of leaving
		// the previous one.
		if (value == null) {
			if (defaultValue != null) {
				control.setCalendar(Util.createFromDate(defaultValue.get()));
			}
		} else {
			control.setCalendar(Util.createFromDate(value));
		}
	}
	
	@Override
	public void init(SWTDaysCalendar control) {
	}
	
	@Override
	public Date getValue(SWTDaysCalendar control) {
		return control.getCalendar().getTime();
	}
	
	@Override
	public <T extends S> Map<T, Date> updateValue(Collection<T> object, String fieldName, SWTDaysCalendar control) {
		// Sends the shown date, and the controller writes it only if all selected objects share
		// one value.
		return controller.setObjectValue(object, fieldName, control.getCalendar().getTime(), defaultValue.get());
	}

}
