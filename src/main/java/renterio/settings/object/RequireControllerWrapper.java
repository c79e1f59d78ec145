/*
 * Wraps an IObjectController and passes value reads and writes straight through, adding extra
 * conditions only to allowEdit. For the single field name given at construction, editing is
 * allowed only when the inner controller agrees and every Require in the collection accepts every
 * object being edited. Other field names depend on the inner controller alone.
 */
package renterio.settings.object;

import common.FieldObject;
import common.Util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import renterio.settings.ITemplate;

public class RequireControllerWrapper<S, V> implements IObjectController<S, V>
{
	private IObjectController<? super S, ? super V> controller;
	private Collection<Require<? super S>> require;
	private String fieldName;
	
	/**
	 * A predicate over one object; allowEdit calls it once per object and per requirement.
	 */
	public static abstract class Require<S>
	{
		public abstract boolean allow(S object);
		
		/**
		 * Rejects every object, so including it in the require collection locks the guarded field.
		 */
		public static Require NO = new Require()
		{
			@Override
			public boolean allow(Object template)
			{
				return false;
			}
		};
	}
	
	/**
	 * Checks by reflection that a named field of the template holds an expected value.
	 */
	public static class RequireFieldValue extends Require<ITemplate>
	{
		private String valueFieldName;
		private Object value;
		
		/**
		 * The implied object must have given value of the field, for objects where the fieldName is modifyable.
		 */
		public RequireFieldValue(String fieldName, Object value)
		{
			this.valueFieldName = fieldName; 
			this.value = value;
		}
		
		@Override
		public boolean allow(ITemplate template)
		{	
			try
			{
				Field field = FieldObject.getFieldByName(template.getClass(), valueFieldName);
				// Needed so private fields can be read too.
				field.setAccessible(true);
				Object value = field.get(template);
				// Util.equals compares the expected value, which may be null, with the field's
				// current value.
				return Util.equals(this.value, value);
			}
			catch(Exception e)
			{
				// Any reflection failure is printed with the template's class and rethrown
				// unchecked, so allowEdit aborts instead of returning false.
				System.err.println("Class is "+template.getClass());
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * @param require the implied <S> must allow for controller to work.
	 */
	public RequireControllerWrapper(String fieldName, IObjectController<? super S, ? super V> controller, Collection<Require<? super S>> require)
	{
		this.fieldName = fieldName;
		this.controller = controller;
		this.require = require;
	}
	
	@Override
	public <T extends V> T getObjectValue(Collection<? extends S> object, String fieldName, T defaultValue)
	{
		return controller.getObjectValue(object, fieldName, defaultValue);
	}

	@Override
	public <T extends V, P extends S> Map<P, T> setObjectValue(Collection<? extends P> object, String fieldName, T value, T defaultValue)
	{
		return controller.setObjectValue(object, fieldName, value, defaultValue);
	}

	@Override
	public <T extends V> boolean allowEdit(Collection<? extends S> object, String fieldName, T defaultValue)
	{
		// The inner controller's veto is checked first, so a requirement can only narrow what it
		// allows.
		boolean allowEdit = controller.allowEdit(object, fieldName, defaultValue);
		if(!allowEdit)
			return false;
		// Requirements apply only to the field name fixed at construction.
		if(this.fieldName.equals(fieldName))
		{
			// An empty require collection or an empty object collection leaves editing allowed.
			for(Require<? super S> limit : require)
				for(S o:object)
					if(!limit.allow(o))
						return false;				
		}
		return true;
	}
}
