/*
 * Wraps another controller and converts between null and nullValue on the way in and out.
 * allowEdit is passed through unchanged. Example: with nullValue 0, a stored null reads as 0,
 * writing 0 stores null and writing 5 stores 5.
 */
package renterio.settings.object;

import common.Util;

import java.util.Collection;
import java.util.Map;

/**
 * Controller in which nullValue stands in for null: a null value reads as nullValue, and writing
 * nullValue stores null.
 */
public class ValueMeansNullWrapper<S, V> implements IObjectController<S, V>
{
	private IObjectController<? super S, ? super V> controller;
	private Object nullValue;
	
	public ValueMeansNullWrapper(IObjectController<? super S, ? super V> controller, Object nullValue)
	{
		this.controller = controller;
		this.nullValue = nullValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends V> T getObjectValue(Collection<? extends S> object, String fieldName, T defaultValue)
	{
		T value = controller.getObjectValue(object, fieldName, defaultValue);
		// The cast is unchecked. If nullValue does not fit the caller's T, a ClassCastException
		// shows up at the caller.
		return value == null ? (T) nullValue : value;
	}

	@Override
	public <T extends V, P extends S> Map<P, T> setObjectValue(Collection<? extends P> object, String fieldName, T value, T defaultValue)
	{
		// Util.equals is used for the check, so null and equal values both count as nullValue.
		return controller.setObjectValue(object, fieldName, Util.equals(value, nullValue) ? null : value, defaultValue);
	}

	@Override
	public <T extends V> boolean allowEdit(Collection<? extends S> object, String fieldName, T defaultValue)
	{
		return controller.allowEdit(object, fieldName, defaultValue);
	}
}
