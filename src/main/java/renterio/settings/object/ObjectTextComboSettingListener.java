/*
 * Connects a String setting to an SWT Combo, with a replaceable supplier giving the default text.
 * init and templateChanged show the default when there is no value. getValue and updateValue take
 * the combo's text as it stands. Edit checks, reads and writes go through an IObjectController,
 * which must be set before allowEdit, templateChanged or updateValue is called.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.widgets.Combo;

import renterio.settings.ITemplate;

public class ObjectTextComboSettingListener<S extends ITemplate> implements
		IObjectSettingListener<S, String, Combo> {

	/**
	 * Used when the no-argument constructor runs and no other default has been set.
	 */
	private Supplier<? extends String> defaultString = Suppliers.ofInstance("");
	/**
	 * Null until set by the constructor or setController.
	 */
	private IObjectController<? super S, ? super String> controller;

	public ObjectTextComboSettingListener(String defaultString,
			IObjectController<? super S, ? super String> controller) {
		this.defaultString = Suppliers.ofInstance(defaultString);
		this.controller = controller;
	}

	public ObjectTextComboSettingListener() {
	}

	@Override
	public void setController(
			IObjectController<? super S, ? super String> controller) {
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends String> defaultValue) {
		defaultString = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> template, String fieldName) {
		// The supplier is read on each call, so a default replaced through setDefaultValue takes
		// effect at once.
		return controller.allowEdit(template, fieldName, defaultString.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> template,
			String fieldName, Combo control) {
		Object value = controller.getObjectValue(template, fieldName,
				defaultString.get());
		// A null value from the controller shows the default text.
		if (value == null) {
			control.setText(defaultString.get());
		} else if (!Util.equals(control.getText(), value.toString())) {
			control.setText(value.toString());
		}
	}

	@Override
	public void init(Combo control) {
		control.setText(defaultString.get());
	}

	@Override
	public String getValue(Combo control) {
		return control.getText();
	}

	@Override
	public <T extends S> Map<T, String> updateValue(Collection<T> object,
			String fieldName, Combo control) {
		// Writes the raw combo text; the default is passed alongside for the controller.
		return controller.setObjectValue(object, fieldName, control.getText(),
				defaultString.get());
	}
}
