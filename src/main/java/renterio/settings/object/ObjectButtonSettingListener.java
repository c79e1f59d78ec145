/*
 * Binds an SWT Button's selection to a Boolean field of the selected templates through an
 * IObjectController. The default selection, false unless given, is handed to the controller on
 * every read, edit check and write.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.widgets.Button;

import renterio.settings.ITemplate;

public class ObjectButtonSettingListener <S extends ITemplate> implements IObjectSettingListener<S, Boolean, Button> {
	
	private Supplier<? extends Boolean> defaultSelection = Suppliers.ofInstance(false);
	private IObjectController<? super S, ? super Boolean> controller;

	/**
	 * Takes a controller over Boolean values or a supertype of them, as the setter does.
	 */
	public ObjectButtonSettingListener(Boolean defaultSelection, IObjectController<? super S, ? super Boolean> controller) {
		this.defaultSelection = Suppliers.ofInstance(defaultSelection);
		this.controller = controller;
	}

	/**
	 * Leaves the controller null, so setController must be called before allowEdit,
	 * templateChanged or updateValue.
	 */
	public ObjectButtonSettingListener() {
	}
	
	@Override
	public void setController(IObjectController<? super S, ? super Boolean> controller) {
		this.controller = controller;
	}
	
	@Override
	public void setDefaultValue(Supplier<? extends Boolean> defaultValue) {
		this.defaultSelection = defaultValue;
	}
	
	@Override
	public boolean allowEdit(Collection<? extends S> object, String fieldName) {
		return controller.allowEdit(object, fieldName, defaultSelection.get());
	}
	
	@Override
	public void templateChanged(Collection<? extends S> object, String fieldName, Button control) {
		// When the controller yields null, for example for an empty selection, the button keeps
		// its current state.
		Boolean value = controller.getObjectValue(object, fieldName, defaultSelection.get());
		if (value != null) {
			control.setSelection(value);
		}
	}
	
	@Override
	public void init(Button control) {
	}
	
	@Override
	public Boolean getValue(Button control) {
		return control.getSelection();
	}

	@Override
	public <T extends S> Map<T, Boolean> updateValue(Collection<T> object, String fieldName, Button control) {
		// Writes the button's current selection, and the controller applies it only if all objects
		// already agree.
		return controller.setObjectValue(object, fieldName, control.getSelection(), defaultSelection.get());
	}

}
