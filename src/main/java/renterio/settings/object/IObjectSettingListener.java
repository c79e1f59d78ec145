/*
 * Binds an SWT control of type C to a field of type V on selected templates. A controller reads
 * and writes the field, a supplied default fills in when nothing is read, and updateValue returns
 * the templates that changed.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;

import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.widgets.Control;

import renterio.settings.ITemplate;

public interface IObjectSettingListener <S extends ITemplate, V, C extends Control> {
	
	void setController(IObjectController<? super S, ? super V> controller);
	
	void setDefaultValue(Supplier<? extends V> defaultValue);
	
	boolean allowEdit(Collection<? extends S> currentObject, String currentField);
	
	void templateChanged(Collection<? extends S> currentObject, String currentField, C control);
	
	public void init(C control);
	
	public V getValue(C control);
	
	public <T extends S> Map<T, V> updateValue(Collection<T> currentObject, String currentField, C control);

}
